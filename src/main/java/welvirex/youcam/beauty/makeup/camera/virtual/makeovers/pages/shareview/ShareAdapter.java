package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.shareview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.ToastUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ShareActionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class ShareAdapter extends BaseAdapter {

    /**
     * Created once per process and shared by every adapter instance.
     */
    public static final UUID sessionId = UUID.randomUUID();

    private final Activity activity;
    private final ShareActionProvider provider;

    private List<ShareActionProvider.ShareTarget> shareItems;

    private Future pendingTask;


    private final FutureCallback<List<ShareActionProvider.ShareTarget>> callback = new ResultCallback2<List<ShareActionProvider.ShareTarget>>() {
        @Override
        public void onSuccess(final List<ShareActionProvider.ShareTarget> result) {
            updateItems(result);
        }

        public void updateItems(final List<ShareActionProvider.ShareTarget> result) {
            shareItems = result;
            notifyDataSetChanged();
        }
    };

    public ShareAdapter(final Activity activity, final String mimeType) {
        this.activity = activity;

        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ) {
            this.provider = new ShareActionProvider.ActivityShareSender(activity);
        } else {
            this.provider = "image/*".equals( mimeType ) ? new ShareActionProvider.ChooserShareSender(activity) : new ShareActionProvider.VideoShareProvider(activity);
        }

        loadItems();
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        // shareItems stays null until the background query finishes, so the count is 0 until then.
        // The field is read once so a concurrent update cannot change it between the check and the
        // use.
        final List<ShareActionProvider.ShareTarget> items = shareItems;
        return items != null ? items.size() : 0;
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(final int position) {
        return getShareItem(position);
    }

    public ShareActionProvider.ShareTarget getShareItem(final int position) {
        final List<ShareActionProvider.ShareTarget> items = shareItems;
        return items != null ? items.get(position) : null;
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return Always 0.
     */
    @Override
    public long getItemId(final int position) {
        return 0;
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     * A non-null {@code convertView} is reused and populated with the data.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Callers must not request a position while shareItems is null, because getShareItem then
        // returns null and the next line would throw.
        final ShareActionProvider.ShareTarget shareItem = getShareItem(position);
        final Drawable icon = shareItem.getIcon();
        final CharSequence label = shareItem.getLabel();

        View mainView;
        ImageView shareItemIcon;
        TextView shareItemLabel;
        if (convertView == null) {
            mainView = new ShareItemView(activity);
        } else {
            mainView = convertView;
        }

        View divider = mainView.findViewById(R.id.shareItemDivider);
        shareItemIcon = (ImageView) mainView.findViewById(R.id.shareItemIcon);
        shareItemLabel = (TextView) mainView.findViewById(R.id.shareItemLabel);

        shareItemIcon.setImageDrawable(icon);
        shareItemLabel.setText(label);
        // The last row hides its divider, and recycled views need it turned back on, so both
        // branches are required.
        if (position == getCount() - 1) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        return mainView;
    }

    public void shareTo(final int position, final List<Uri> mediaList) {
        final List<ShareActionProvider.ShareTarget> items = shareItems;
        if (items == null) {
            return;
        }

        // The position must be within the current list, because get throws outside it.
        final ShareActionProvider.ShareTarget targetItem = items.get(position);
        if (targetItem.isInstalled()) {
            // Only the latest share future is kept, so cancelShare can cancel only the most recent
            // share.
            pendingTask = targetItem.share(provider, mediaList);
        } else {
            ToastUtils.show(R.string.app_uninstall);
        }
    }

    private ListenableFuture<List<ShareActionProvider.ShareTarget>> fetchShareItems() {
        // The SettableFuture is returned rather than the task itself. If the query throws, the
        // exception is also set on result, so the callback still runs.
        final SettableFuture<List<ShareActionProvider.ShareTarget>> result = SettableFuture.create();
        final ListenableFutureTask<List<ShareActionProvider.ShareTarget>> task = ListenableFutureTask.create(new Callable<List<ShareActionProvider.ShareTarget>>() {
            @Override
            public List<ShareActionProvider.ShareTarget> call() throws Exception {
                // The first argument 1 is passed through to the provider as it stands.
                try {
                    final List<ShareActionProvider.ShareTarget> shareTargets = provider.getShareTargets(1, provider.getPackageNames());
                    result.set(shareTargets);
                    return shareTargets;
                } catch (Exception e) {
                    result.setException(e);
                    throw e;
                }
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return result;
    }

    /**
     * Each call starts a new query, and whichever finishes last replaces shareItems.
     */
    public void loadItems() {
        AsyncHelper.addCallback(fetchShareItems(), callback);
    }

    public void cancelShare(final boolean mayInterruptIfRunning) {
        final Future task = pendingTask;
        if (task != null) {
            task.cancel(mayInterruptIfRunning);
        }
    }
}
