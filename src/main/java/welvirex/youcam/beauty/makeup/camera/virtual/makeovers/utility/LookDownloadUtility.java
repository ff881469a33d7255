/*
 * Builds high-priority download tasks for looks and keeps a weak handle on the looks list so
 * download progress, completion and deletion can update its adapter. LooksAdapterRef reads the
 * RecyclerView on each call and looks up its adapter, skipping the UI update when the view has
 * been collected or shows a different adapter type.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.support.v7.widget.RecyclerView;

import com.pf.common.network.DownloadHandle;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.References;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDownloadLookEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.lookdownload.LookDownloadCallbacks;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.LooksImageAdapter;

public class LookDownloadUtility {

    /**
     * The download is keyed by its URL, filed under the LOOKS category and unzipped after
     * fetching; the callback records the CAM source plus the look's GUID and last-modified value.
     */
    public static DownloadHandle buildLookDownloadTask(MakeupItemMetadata metadata) {
        return DownloadTaskFactory.MakeupItemTask.newBuilder(metadata)
                .setCategory(CategoryType.toCategoryId(CategoryType.LOOKS)).setUnzip(true).toTaskBuilder().setKey(DownloadKey.Guid.of(metadata.getDownloadUrl()))
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setCallback(LookDownloadCallbacks.create(YMKDownloadLookEvent.Source.CAM, metadata.getGuid(), metadata.getLastModified())).build();
    }

     public static class LooksAdapterRef {
        private Reference<RecyclerView> recyclerViewRef;

        /**
         * After this, the field always yields recyclerView: either the empty reference already
         * returns that object or a new WeakReference wraps it, which does not keep the view alive.
         */
        public LooksAdapterRef(RecyclerView recyclerView) {
            this.recyclerViewRef = References.empty();
            if (this.recyclerViewRef.get() != recyclerView) {
                this.recyclerViewRef = new WeakReference<>(recyclerView);
            }

        }

        /**
         * Returns null when the view has been collected or its adapter is not a LooksImageAdapter;
         * callers then skip their adapter work.
         */
        private LooksImageAdapter getLooksAdapter() {
            RecyclerView recyclerView = this.recyclerViewRef.get();
            if (recyclerView == null) {
                return null;
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                return adapter instanceof LooksImageAdapter ? (LooksImageAdapter)adapter : null;
            }
        }

        /**
         * The progress value is passed through unchanged, together with the view read again from
         * the weak reference.
         */
        public void updateDownloadProgress(MakeupItemMetadata metadata, double progress) {
            LooksImageAdapter adapter = this.getLooksAdapter();
            if (adapter != null) {
                adapter.updateDownloadProgress(metadata.getGuid(), this.recyclerViewRef.get(), progress);
            }

        }

        /**
         * Refreshes the single item by GUID, then notifyDataSetChanged redraws the whole list.
         */
        public void refreshLookItem(MakeupItemMetadata metadata) {
            LooksImageAdapter adapter = this.getLooksAdapter();
            if (adapter != null) {
                adapter.refreshItem(metadata.getGuid());
                adapter.notifyDataSetChanged();
            }

        }

        /**
         * The look's download folder is deleted even when no adapter is reachable; only the list
         * refresh depends on the view still existing.
         */
        public void deleteLookDownload(MakeupItemMetadata metadata) {
            FileUtils.deleteRecursively(new File(DownloadFolderHelper.getFolderPath(metadata)));
            LooksImageAdapter adapter = this.getLooksAdapter();
            if (adapter != null) {
                adapter.refreshItem(metadata.getGuid());
                adapter.notifyDataSetChanged();
            }

        }
    }
}
