/*
 * Downloads, counts and deletes launcher banners for the consultation brand, wrapping
 * LauncherBannerRequest's callbacks in RxJava types. downloadLauncherBanners starts the request
 * within the call itself. A serialized PublishSubject turns the callback's onComplete or onError
 * into completion or failure of the returned Completable. The listener gets onConfirm for each
 * downloaded banner and once more when the whole download completes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

public final class LauncherBannerHelper {

    public static Completable downloadLauncherBanners(ConsultationModeUnit.ConsultationListener consultationHandler) {
        ConsultationModeUnit.logConsultationEvent("Test_Log", "start download banner");
        // An empty brand id fails the Completable before any request is made.
        if (TextUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getBrandId())) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "download banner error, brand id is empty");
            return Completable.error(new RuntimeException("downloadLauncherBanners brand id should not be empty"));
        } else {
            // toSerialized lets onComplete and onError arrive from different threads one at a
            // time.
            Subject subject = PublishSubject.create().toSerialized();
            // The request starts here, not on subscription. Subscribe to the returned Completable
            // before the request can report back, because a PublishSubject does not replay
            // terminal events to late subscribers.
            LauncherBannerRequest.requestBanners(null, new BannerDownloadCallback(subject, consultationHandler), LauncherBannerRequest.ResultCallback.EMPTY_CALLBACK);
            // doFinally runs after either completion or failure, so the finish log follows both
            // the onConfirm call and the failure log.
            return Completable.fromObservable(subject).doOnComplete(consultationHandler::onConfirm).doOnError((Consumer<Throwable>) error -> {
                logBannerFailure(error);
            }).doFinally(() -> {
                logBannerFinish();
            });
        }
    }

    private static void logBannerFailure(Throwable error) throws Exception {
        ConsultationModeUnit.logConsultationError("Test_Log", "download banner failed", error);
    }

    private static void logBannerFinish() throws Exception {
        ConsultationModeUnit.logConsultationEvent("Test_Log", "download banner finish");
    }

    public static Completable deleteBanners() {
        // The brand id is checked when deleteBanners is called, while the cleanup itself runs only
        // when the Completable is subscribed.
        return TextUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getBrandId()) ? Completable.error(new RuntimeException("deleteBanners brand id should not be empty")) : Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                LauncherBannerRequest.cleanLiveAndBuiltInBanner();
            }
        });
    }

    static Single<Integer> countBanners() {
        // The count is computed on an io thread when subscribed.
        return LauncherBannerRequest.createDownloadCountSingle().subscribeOn(Schedulers.io());
    }

    /**
     * Passes the banner request result to the subject. onBannerDownloaded only notifies the listener;
     * completion comes from onComplete.
     */
    private static final class BannerDownloadCallback implements LauncherBannerRequest.BannerCallback {
        private final Subject<Integer> subject;
        private final ConsultationModeUnit.ConsultationListener listener;

        private BannerDownloadCallback(Subject<Integer> subject, ConsultationModeUnit.ConsultationListener listener) {
            this.subject = Objects.requireNonNull(subject);
            this.listener = Objects.requireNonNull(listener);
        }

        /**
         * Failures reach the subject, so the Completable from downloadLauncherBanners errors.
         */
        @Override
        public void onError(Throwable error) {
            this.subject.onError(error);
        }

        @Override
        public void onBannerDownloaded() {
            this.listener.onConfirm();
        }

        @Override
        public void onComplete() {
            // The only path to completion; until it is called, the Completable from
            // downloadLauncherBanners stays pending.
            this.subject.onComplete();
        }
    }
}
