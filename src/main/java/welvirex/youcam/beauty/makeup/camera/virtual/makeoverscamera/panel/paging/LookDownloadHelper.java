/*
 * Builds the download task for a look and passes its progress, success and failure back to the
 * look list. buildDownloadTask sets up the task for the item. DownloadCallback holds the adapter
 * only weakly and finds the row by guid through findItemPosition, then redraws it. On success or
 * failure it first takes the guid out of the adapter's deleting set, the set that markDeleting
 * adds to. On failure it also deletes the item's download folder, whether or not the adapter is
 * still alive.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging;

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

class LookDownloadHelper
{
    /**
     * The task is filed under the looks category and unzipped once downloaded, and the analytics
     * callback is tagged with the camera source and the item's last-modified value.
     */
    static com.pf.common.network.DownloadHandle buildDownloadTask(MakeupItemMetadata itemMetaData)
    {
        // Overwrites existing files and runs at high priority, keyed by the item's guid, which the
        // looks list looks a running download up by and analytics use too.
        return DownloadTaskFactory.MakeupItemTask.newBuilder(itemMetaData)
                .setCategory(CategoryType.toCategoryId(CategoryType.LOOKS))
                .setUnzip(true)
                .toTaskBuilder()
                .setKey(DownloadKey.Guid.of(itemMetaData.getGuid()))
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setCallback(LookDownloadCallbacks.create(YMKDownloadLookEvent.Source.CAM, itemMetaData.getGuid(), itemMetaData.getLastModified())).build();
    }

    static class DownloadCallback
    {
        /**
         * Held weakly so a pending download does not keep the adapter alive; once it is cleared,
         * every callback skips its adapter work.
         */
        private Reference<LookEffectAdapter> adapterRef;

        DownloadCallback(LookEffectAdapter lookItemAdapter)
        {
            // Starts from an empty reference and swaps in a weak one only when the given adapter
            // differs from what the empty reference yields.
            this.adapterRef = References.empty();
            if (this.adapterRef.get() != lookItemAdapter)
                this.adapterRef = new WeakReference<>(lookItemAdapter);
        }

        private LookEffectAdapter getAdapter()
        {
            return this.adapterRef.get();
        }

        public void onDownloadProgress(MakeupItemMetadata itemMetadata, double progress)
        {
            LookEffectAdapter adapter = this.getAdapter();
            // Progress is sent as a payload so only that row rebinds; if the guid is no longer
            // listed, findItemPosition returns -1 and that position is what gets notified.
            if (adapter != null)
                adapter.notifyItemChanged(adapter.findItemPosition(itemMetadata.getGuid()), Double.valueOf(progress));
        }

        public void onDownloadSuccess(MakeupItemMetadata itemMetadata)
        {
            LookEffectAdapter adapter = this.getAdapter();
            if (adapter != null)
            {
                // Clearing the guid before the redraw lets the row bind without its in-progress
                // state.
                adapter.unmarkDeleting(itemMetadata.getGuid());
                adapter.notifyItemChanged(adapter.findItemPosition(itemMetadata.getGuid()));
            }
        }

        public void onDownloadFailed(MakeupItemMetadata itemMetadata)
        {
            // Deletes the partly written folder before the adapter check, so the cleanup happens
            // even when the panel is gone.
            FileUtils.deleteRecursively(new File(DownloadFolderHelper.getFolderPath(itemMetadata)));
            LookEffectAdapter adapter = this.getAdapter();
            if (adapter != null)
            {
                adapter.unmarkDeleting(itemMetadata.getGuid());
                adapter.notifyItemChanged(adapter.findItemPosition(itemMetadata.getGuid()));
            }
        }
    }
}
