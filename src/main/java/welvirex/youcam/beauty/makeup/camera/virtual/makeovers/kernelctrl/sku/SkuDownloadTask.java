/*
 * Wraps a cancellable download job with its SKU metadata and a network priority, so it can be
 * queued and run as a Runnable. Two wrappers count as the same task when their metadata GUIDs
 * match, whatever their priority.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import android.text.TextUtils;

import com.pf.common.network.NetworkTaskManager;
import com.google.common.base.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

final class SkuDownloadTask extends SkuTask implements Runnable {
    private final CancellableTask task;
    private final SkuMetadata metadata;

    SkuDownloadTask(CancellableTask task, SkuMetadata metadata, NetworkTaskManager.TaskPriority taskPriority) {
        super(taskPriority);
        this.task = task;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        task.run();
    }

    SkuMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object that) {
        // Priority is not compared, so a reprioritised copy equals its original, and a set or
        // queue that relies on equality treats them as one download.
        return that instanceof SkuDownloadTask && TextUtils.equals(metadata.getGuid(), ((SkuDownloadTask) that).metadata.getGuid());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(metadata.getGuid());
    }

    void cancel() {
        try {
            task.cancel();
        } catch (Exception e) {
            // failures while cancelling are ignored
        }
    }

    static SkuDownloadTask copyWithPriority(SkuDownloadTask task, NetworkTaskManager.TaskPriority taskPriority) {
        // The copy reuses the same CancellableTask, so cancelling either wrapper flags both.
        return new SkuDownloadTask(task.task, task.metadata, taskPriority);
    }

    abstract static class CancellableTask implements CancellationToken, Runnable {
        /**
         * Volatile so that a cancel made on one thread is seen by the thread running the job.
         */
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
