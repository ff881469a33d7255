/*
 * Download callbacks that report analytics for downloads of looks. forCategory chooses the
 * callback: the three look categories get a new EventReportingCallback for each download, and
 * every other category shares noOp, which reports only timeouts. An EventReportingCallback records
 * the time in onRequested. The started, completed and available events then carry the milliseconds
 * elapsed since then, and they are skipped if onRequested never ran. After onCancelled, every
 * event is tagged as cancelled and errors are no longer reported.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.lookdownload;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.network.DownloadCallback;

import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDownloadLookEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDownloadTimeoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.DownloadFailureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;

public final class LookDownloadCallbacks {
    /** Ignores every callback except timeouts, which are reported. */
    private static class NoOpCallback implements DownloadCallback {
        @Override
        public void onRequested() {
        }

        @Override
        public void onDownloadStarted() {
        }

        @Override
        public void onDownloadCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onAvailable() {
        }

        @Override
        public void onCancelled() {
        }

        /**
         * A timeout sends two separate events, a timeout event and a download-failure report, both
         * built from the same TaskSet. Subclasses inherit this.
         */
        @Override
        public void onTimeout(MultiPartTaskManager.TaskSet item) {

            new YMKDownloadTimeoutEvent.TimeoutEventBuilder(item).send();

            new DownloadFailureEvent.DownloadFailureReport(item).send();

        }
    }

    /**
     * Holds state for a single download, so each one needs its own instance. Timeout reporting is
     * inherited unchanged.
     */
    private static class EventReportingCallback extends NoOpCallback {
        private final String lookId;
        private final long lastModified;
        private final YMKDownloadLookEvent.Source source;

        /**
         * Zero means onRequested has not run yet. The stage callbacks below check this and send
         * nothing in that case.
         */
        private long startTimeNanos;
        /**
         * volatile, so a cancel flagged on one thread is seen by callbacks running on another.
         */
        private volatile boolean cancelled;

        private EventReportingCallback(final String lookId,
                                       final long lastModified,
                                       final YMKDownloadLookEvent.Source source) {
            this.lookId = lookId;
            this.lastModified = lastModified;
            this.source = source;
        }

        @Override
        public void onRequested() {
            // Set before the click event is sent, so every later duration is measured from the
            // moment the download was requested.
            this.startTimeNanos = System.nanoTime();

            new YMKDownloadLookEvent.LookEventBuilder(
                    YMKDownloadLookEvent.Status.CLICK_DOWNLOAD, source)
                    .setLastModified(lastModified)
                    .setLookId(lookId)
                    .setCancelled(cancelled)
                    .send();
        }

        @Override
        public void onDownloadStarted() {
            if (startTimeNanos == 0) {
                return;
            }

            new YMKDownloadLookEvent.LookEventBuilder(
                    YMKDownloadLookEvent.Status.START_DOWNLOAD, source)
                    .setLastModified(lastModified)
                    .setLookId(lookId)
                    .setDurationMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNanos))
                    .setCancelled(cancelled)
                    .send();
        }

        @Override
        public void onDownloadCompleted() {
            if (startTimeNanos == 0) {
                return;
            }

            new YMKDownloadLookEvent.LookEventBuilder(
                    YMKDownloadLookEvent.Status.COMPLETE_DOWNLOAD, source)
                    .setLastModified(lastModified)
                    .setLookId(lookId)
                    .setDurationMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNanos))
                    .setCancelled(cancelled)
                    .send();
        }

        @Override
        public void onAvailable() {
            if (startTimeNanos == 0) {
                return;
            }

            new YMKDownloadLookEvent.LookEventBuilder(
                    YMKDownloadLookEvent.Status.LOOK_AVAILABLE, source)
                    .setLastModified(lastModified)
                    .setLookId(lookId)
                    .setDurationMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNanos))
                    .setCancelled(cancelled)
                    .send();
        }

        @Override
        public void onCancelled() {
            // Only sets the flag and sends no event itself. Stage events sent after this carry
            // cancelled=true.
            cancelled = true;
        }

        @Override
        public void onError(Throwable e) {
            // Once cancelled, errors are not reported as failures. Otherwise the failure event is
            // sent even if onRequested never ran, and it has no duration.
            if (cancelled) {
                return;
            }

            new YMKDownloadLookEvent.LookEventBuilder(
                    YMKDownloadLookEvent.Status.FAIL_DOWNLOAD, source)
                    .setLastModified(lastModified)
                    .setLookId(lookId)
                    .setCancelled(cancelled)
                    .send();
        }
    }

    /**
     * One instance is shared by every caller; this is possible because NoOpCallback keeps no
     * state.
     */
    public static final DownloadCallback noOp = new NoOpCallback();

    public static DownloadCallback forCategory(CategoryType categoryType,
                                               MakeupItemMetadata item,
                                               YMKDownloadLookEvent.Source source) {
        // Only LOOKS, COSTUME_LOOKS and NATURAL_LOOKS get event reporting. The item is read only
        // in that branch, so it is not touched for any other category.
        return (categoryType != CategoryType.LOOKS
                && categoryType != CategoryType.COSTUME_LOOKS
                && categoryType != CategoryType.NATURAL_LOOKS)
            ? noOp
            : create(source, item.getGuid(), item.getLastModified());

    }

    public static DownloadCallback create(final YMKDownloadLookEvent.Source source,
                                          final String lookId,
                                          final long lastModified) {
        // Returns a new instance on every call, because the start time and the cancel flag belong
        // to a single download. Sharing one instance would mix timings across downloads.
        return new EventReportingCallback(lookId, lastModified, source);
    }
}
