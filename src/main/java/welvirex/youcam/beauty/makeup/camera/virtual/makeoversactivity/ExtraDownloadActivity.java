/*
 * Lists one makeup category's items from the server and downloads the one the user taps. onCreate
 * takes the category name and id from the intent, binds a plain text list to the shared items
 * list, and requests the first page of items; the response is appended on the main thread and the
 * list is redrawn. A tap builds a download handle keyed by the item's guid. When that download
 * completes, onDownloaded decides from the intent whether to hand the first downloaded pattern to
 * the edit screen and close.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.network.DownloadKey;
import com.pf.common.rx.MainScheduler;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

/**
 * The extra-downloads page of one category, opened from the More page's rows and the panels' download
 * buttons with the category's id, name and type: the category's items from the server, by name; a
 * tapped item is downloaded and its template imported (DownloadTaskFactory.MakeupDownloader). Opened
 * to use what it downloads (DownloadUseUtils), it hands the item's pattern to the edit screen and closes.
 */
public class ExtraDownloadActivity extends BaseFragmentActivity {
    /**
     * Only one request is made, at offset 0, so only the first page of up to 50 items is ever
     * asked for.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Starts empty, so the list shows no rows until the response arrives; only the fetch callback
     * adds to it, on the main thread where the adapter reads it.
     */
    private final List<MakeupItemMetadata> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_download);
        String name = getIntent().getStringExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME");
        // A missing name falls back to the common download string.
        setTitle(name != null ? name : getString(R.string.common_download));
        RecyclerView list = findViewById(R.id.extraDownloadList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The root view of simple_list_item_1 is a TextView, which onBindViewHolder relies
                // on when it casts itemView.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final MakeupItemMetadata item = items.get(position);
                ((TextView) holder.itemView).setText(item.getName());
                // Each bind sets the listener again, so a recycled row downloads the item it now
                // shows.
                holder.itemView.setOnClickListener(view -> download(item));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        // A missing id gives -1, which is passed to the request unchanged.
        long categoryId = getIntent().getLongExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", -1L);
        // Results are observed on the main thread because the callback changes items and notifies
        // the adapter.
        addDisposable(new NetworkCacheRequests.MakeupItemListRequest(categoryId, 0, PAGE_SIZE, GetMakeupItemList.Order.NEW).fetch()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // addAll appends to the list; one request per onCreate means it holds a single
                    // response.
                    items.addAll(response.getItems());
                    list.getAdapter().notifyDataSetChanged();
                }, MainScheduler.ERROR_CONSUMER));
    }

    private void download(MakeupItemMetadata item) {
        // Keying the download by the item's guid identifies this download by that item.
        final DownloadTaskFactory.DownloadMakeupHandle download = DownloadTaskFactory.MakeupDownloader.create(item)
                .setKey(DownloadKey.Guid.of(item.getGuid())).build();
        // The process result is read only after completion, on the main thread, where onDownloaded
        // may start the edit screen.
        addDisposable(download.observeComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(report -> onDownloaded(download.getProcessResult()), MainScheduler.ERROR_CONSUMER));
    }

    /** Opened to use the download: the edit screen below takes the item's first pattern (its open panel applies it). */
    private void onDownloaded(TemplateUtils.ProcessResult result) {
        // Returns without leaving when the page was not opened to use the download, or when the
        // imported template has no patterns.
        if (!DownloadUseUtils.isUseAfterDownload(getIntent()) || result.patternInfos.isEmpty()) {
            return;
        }
        TemplateUtils.ItemInfo pattern = result.patternInfos.get(0);
        // Enum.valueOf throws IllegalArgumentException if feature names no BeautyMode constant.
        BeautyMode mode = BeautyMode.valueOf(pattern.feature);
        // With CLEAR_TOP and SINGLE_TOP, an edit screen already in the task gets this intent
        // through onNewIntent, and the screens above it are closed.
        Intent edit = new Intent(this, EditViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The makeup mode is derived from the pattern's beauty mode, so both describe the same
        // feature.
        DownloadUseUtils.setUseTemplate(edit, new DownloadUseUtils.UseTemplate(pattern.guid, null, mode.getMakeupMode(), mode));
        startActivity(edit);
        // Closing here means going back from the edit screen does not return to this page.
        finish();
    }
}
