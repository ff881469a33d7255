/*
 * Downloads the makeup looks listed in the current consultation item and reports progress through
 * a ConsultationListener. The look GUID list is read once when a helper is constructed. countLooks
 * reports its size. downloadLooks fetches metadata for those GUIDs and then downloads each look in
 * turn. It calls onConfirm after each look and onCancel once all of them succeed. All instances
 * share one static single-thread scheduler.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.app.Activity;

import com.google.common.collect.Lists;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public final class ConsultationLookHelper {
    /**
     * Static, so every helper instance subscribes on the same single thread and their look work is
     * queued rather than run side by side.
     */
    private static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor((new ThreadFactoryBuilder()).setName("ConsultationLookUnitthread").setPriority(0).build()));
    /**
     * Keeps the list obtained at construction; a consultation item set later is not seen by this
     * instance.
     */
    private final List<String> looks = ConsultationModeUnit.getConsultationItem().getLookGuids();

    public Single<Integer> countLooks() {
        ConsultationModeUnit.logConsultationEvent("Test_Log", "start consultation look get download count single");
        // The size is read when countLooks is called, not when the Single is subscribed.
        return Single.just(this.looks.size());
    }

    Completable downloadLooks(Activity activity, ConsultationModeUnit.ConsultationListener onConfirmHandler) {
        ConsultationModeUnit.logConsultationEvent("Test_Log", "start downloadLook");
        // An empty or null look list completes at once. The metadata fetch runs on the
        // Schedulers.computation() scheduler, the downloads on the single look thread, and the results are
        // delivered on the main thread.
        return CollectionUtils.isEmpty(this.looks) ? Completable.complete() : (new NetworkCacheRequests.MetadataFetchSingle(this.looks)).build(activity).toSingle().observeOn(Schedulers.computation()).subscribeOn(scheduler).flatMap((Function<List, SingleSource<List>>) list -> {
            // Receives the fetched metadata list; downloadLookBatch blocks on each download, so
            // the thread running this step is held until every look is done.
            return downloadLookBatch(onConfirmHandler, list);
        }).ignoreElement().doOnError((Consumer<Throwable>) e -> {
            logLookError(e);
        }).doOnComplete(() -> {
            completeLookDownloads(onConfirmHandler);
        }).observeOn(AndroidSchedulers.mainThread());
    }

    // Downloads the looks one by one on the caller's thread, in reverse order
    private static SingleSource downloadLookBatch(ConsultationModeUnit.ConsultationListener onConfirmHandler, List list) throws Exception {
        List reports = new ArrayList();
        // Lists.reverse is a view, so metadata [A, B, C] is downloaded as C, B, A, and onConfirm
        // fires three times.
        Iterator iterator = Lists.reverse(list).iterator();

        while (iterator.hasNext()) {
            MakeupItemMetadata item = (MakeupItemMetadata) iterator.next();
            DownloadCompleteReport report = DownloadTaskFactory.MakeupDownloader.create(item)
                    .setKey(DownloadKey.Guid.of(item.getGuid())).setPriority(NetworkTaskManager.TaskPriority.HIGH).build()
                    .observeComplete().blockingGet();
            onConfirmHandler.onConfirm();
            ConsultationModeUnit.logConsultationEvent("Test_Log", "downloadLook complete:" + report.getFile());
            reports.add(report);
        }

        // Reports are in download order, the reverse of the metadata order.
        return Single.just(reports);
    }

    private static void logLookError(Throwable e) throws Exception {
        ConsultationModeUnit.logConsultationError("Test_Log", "downloadLook all failed", e);
    }

    /**
     * Called on successful completion; it signals onCancel on the same listener that received
     * onConfirm for each look.
     */
    private static void completeLookDownloads(ConsultationModeUnit.ConsultationListener onCancelHandler) throws Exception {
        onCancelHandler.onCancel();
        ConsultationModeUnit.logConsultationEvent("Test_Log", "downloadLook all complete");
    }
}
