package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseDialogFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.shareview.ShareAdapter;

/**
 * Lists the apps that take the photo (ShareAdapter) and shares BUNDLE_KEY_URI to the one tapped.
 * Arguments: BUNDLE_KEY_TITLE, BUNDLE_KEY_MESSAGE (may be null), BUNDLE_KEY_URI.
 */
public class ShareDialog extends BaseDialogFragment {
    public enum TitleType {
        /**
         * The title string is resolved once, when the enum class initializes, and stored in a
         * final field, so it stays as first read.
         */
        DEFAULT(R.string.share_dialog_title);

        public final String title;

        TitleType(int titleRes) {
            this.title = Globals.getInstance().getString(titleRes);
        }
    }

    /**
     * Stays null until onCreateView, which is why refreshShareList checks it.
     */
    private ShareAdapter adapter;
    private DialogInterface.OnDismissListener dismissListener;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        // Without arguments every key reads null: an empty title, a hidden message and a null URI.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) view.findViewById(R.id.shareDialogTitle)).setText(args.getString("BUNDLE_KEY_TITLE"));
        TextView message = view.findViewById(R.id.shareDialogMessage);
        message.setText(args.getString("BUNDLE_KEY_MESSAGE"));
        // Only null hides the message; an empty string leaves the view shown.
        message.setVisibility(args.getString("BUNDLE_KEY_MESSAGE") == null ? View.GONE : View.VISIBLE);
        // Final so the click listener captures it; the list passed to shareTo holds just this URI.
        final Uri uri = args.getParcelable("BUNDLE_KEY_URI");
        adapter = new ShareAdapter(getActivity(), "image/*");
        ListView list = view.findViewById(R.id.shareDialogList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                adapter.shareTo(position, Collections.singletonList(uri));
                // Allowing state loss means a tap that lands after the activity saved its state
                // does not throw.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    /** Queries the share targets again (after an update check changed the list). */
    public void refreshShareList() {
        // Before onCreateView there is no adapter, so nothing is reloaded.
        if (adapter != null) {
            adapter.loadItems();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Base handling runs first, then the listener.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
