/*
 * Resolves the API domain through one init request that concurrent callers share. requestDomain
 * creates the request once under LOCK. chooseDomains picks a primary and two backup domains, and
 * requestInit calls the primary on a new thread and, on most errors, races both backups. A success
 * stores the InitResponse in a static field, applies its configs and completes the future with the
 * response's domain. A failure completes it exceptionally and posts a reset so the next call
 * starts over, while a successful future stays cached until reset() is called.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.network.DomainHandler;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.AppInfoUtils;
import com.pf.common.utility.UserIdProvider;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.Locale;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.InitResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UpgradeNoticeDialogUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLog;

public final class YMKInitDomainHandler implements DomainHandler {
    /**
     * Static, so it guards pendingInit and the initResponse update across every instance of the
     * handler.
     */
    private static final Object                          LOCK = new Object();
    /**
     * Null when no init is running or after a failure's reset; otherwise it holds the future every
     * caller receives, including a completed one after success.
     */
    private ListenableFuture<String> pendingInit;
    /**
     * Written under LOCK in onInitSuccess, but volatile so getInitResponse can read it without
     * locking; null until the first success.
     */
    private static volatile InitResponse initResponse;

    public static InitResponse getInitResponse() {
        return initResponse;
    }

    @Override
    @SuppressWarnings("FutureReturnValueIgnored")
    public ListenableFuture<String> requestDomain(final NetworkTaskManager.MakeupNetworkRequests request) {
        // A local copy, so the common path needs no lock; the null check is repeated inside LOCK
        // so only one init starts when callers race.
        ListenableFuture<String> pendingInit = this.pendingInit;
        if (pendingInit == null) {
            synchronized (YMKInitDomainHandler.LOCK) {
                if (this.pendingInit == null) {
                    this.pendingInit = requestInit(request, chooseDomains());
                    // Only failure matters here: success leaves the future cached, so later calls
                    // get the same domain without a new request.
                    AsyncHelper.addCallback(
                            this.pendingInit,
                            new ResultCallback2<String>() {
                                @Override
                                public void onSuccess(String result) {
                                }

                                @Override
                                public void onFailure(Throwable thrown) {
                                    // allow retry next time
                                    Globals.post(resetPending());
                                }

                                private Runnable resetPending() {
                                    return new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (YMKInitDomainHandler.LOCK) {
                                                YMKInitDomainHandler.this.pendingInit = null;
                                            }
                                        }
                                    };
                                }
                            },
                            CallingThread.ANY);
                }
                // Read again under LOCK, so a thread that lost the race returns the winner's
                // future.
                pendingInit = this.pendingInit;
            }
        }
        return pendingInit;
    }

    /** Drops the pending init, so the next request asks the server again. */
    public void reset() {
        synchronized (YMKInitDomainHandler.LOCK) {
            pendingInit = null;
        }
    }

    private static DomainUrls chooseDomains() {
        final DomainUrls domainUrls;
        // The ymk.server setting (YMKNetworkAPI.getLocalServer) points every domain at that server.
        final String localServer = YMKNetworkAPI.getLocalServer();
        if (localServer != null) {
            // All three slots get the same server, so the backup race also goes to it.
            return new DomainUrls(localServer, localServer, localServer);
        }
        // A China store, a China locale code or a saved CN country code (any one suffices) puts
        // the China domain first; the other two become backups in the order given.
        if (StoreProvider.CURRENT.isChina() ||
                TextUtils.equals(UserIdProvider.getLocaleCode(), AppInfoUtils.toLocaleCode(Locale.CHINA)) ||
                "CN".equalsIgnoreCase(CountryPrefs.getCountryCode())) {
            // main: China domain; backup: global domains
            domainUrls = new DomainUrls(
                    "https://app-api.appservice-cn.example",
                    "https://app-api-01.appservice.example",
                    "https://app-api-02.appservice.example"
            );
        } else {
            // main: global domain; backup: China domain
            domainUrls =
                    new DomainUrls(
                            "https://app-api-01.appservice.example",
                            "https://app-api.appservice-cn.example",
                            "https://app-api-02.appservice.example"
                    );
        }
        return domainUrls;
    }

    // cancel request (via future) will do nothing
    private static ListenableFuture<String> requestInit(
            final NetworkTaskManager.MakeupNetworkRequests request,
            DomainUrls                          urls) {
        SettableFuture<String> result = SettableFuture.create();
        // defer makes initDomain run only at subscription, on the new thread, so building the
        // request and its first call stay off the caller's thread.
        Single.defer((Callable<SingleSource<InitResponse>>) () ->
                initDomain(urls, request))
                  .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                  .onErrorResumeNext(e -> onInitError(request, urls, e))
                  .subscribe(productList -> onInitSuccess(result, productList), result::setException);
        return result;
    }

    private static SingleSource<InitResponse> initDomain(
            DomainUrls                           domainUrls,
            NetworkTaskManager.MakeupNetworkRequests request) throws Exception {
        return new DomainInitRequest(domainUrls.primaryUrl).fetch(request);
    }

    private static SingleSource<InitResponse> onInitError(
            NetworkTaskManager.MakeupNetworkRequests request,
            DomainUrls domainUrls,
            Throwable throwable) throws Exception {
        // retry next domain if necessary
        if (shouldRetry(throwable)) {
            // Both backups are raced as the fallback after the primary fails; the first
            // success wins, and an error is only passed on if both backups fail.
            return Single.mergeDelayError(
                            requestInitForDomain(request, domainUrls.secondaryUrl),
                            requestInitForDomain(request, domainUrls.tertiaryUrl)
                    ).firstOrError();
        }
        // A NoConnectionException skips the backups; it is logged and passed on unchanged, which
        // fails the future.
        ConsultationLog.debug("InitDomain", "init domain failed", throwable);
        return Single.error(throwable);
    }


    /**
     * Storing and applying happen together under LOCK; the future is completed after the lock is
     * released, so callers get the domain only once the configs are applied.
     */
    private static void onInitSuccess(SettableFuture<String> result, InitResponse productList) throws Exception {
        synchronized (LOCK) {
            initResponse = productList;
            applyInitResponse(productList);
        }

        result.set(productList.getDomain());
    }

    private static Single<InitResponse> requestInitForDomain(
            final NetworkTaskManager.MakeupNetworkRequests request,
            final String domain
            ) {
        return Single.defer(new Callable<SingleSource<InitResponse>>() {
            @Override
            public SingleSource<InitResponse> call() throws Exception {
                return new DomainInitRequest(domain).fetch(request);
            }
        });
    }

    /**
     * Every error other than NoConnectionException, status errors included, sends the request to
     * the backups.
     */
    private static boolean shouldRetry(Throwable throwable) {
        return !(throwable instanceof YMKNetworkAPI.NoConnectionException);
    }

    /**
     * Spreads the response over YMKNetworkAPI, the quick-launch preferences, the global feature
     * flag and the upgrade dialog. The flag is true only for "on" in any case, so "ON" gives true
     * and null or "off" give false.
     */
    private static void applyInitResponse(InitResponse productList) {
        YMKNetworkAPI.setInitResponse(productList);
        QuickLaunchPreferenceHelper.setInitConfig(productList.getInitConfig());
        QuickLaunchPreferenceHelper.setServerConfig(productList.getServerConfig());
        Globals.featureSwitchOn = "on".equalsIgnoreCase(productList.getFeatureSwitch());
        UpgradeNoticeDialogUnit.setUpgradeInfo(productList.getUpgradeInfo());
    }

    /**
     * One instance per domain attempt; switchedDomain and forceSwitched change during its retry,
     * so each instance keeps its own state.
     */
    private static final class DomainInitRequest {
        private final String  domain;
        private       String  switchedDomain;
        private       boolean forceSwitched;

        private DomainInitRequest(String domain) {
            this.domain = Preconditions.checkNotNull(domain);
        }

        private String currentDomain() {
            // Falls back to the original domain when the switch happened but the response had no
            // test domain.
            return forceSwitched && switchedDomain != null ? switchedDomain : domain;
        }

        Single<InitResponse> fetch(final NetworkTaskManager.MakeupNetworkRequests request) {
            Single<InitResponse> source =
                    Single.fromCallable(() -> {
                        ConsultationLog.debug("InitDomain", "call init api with domain " + currentDomain());
                        return request.execute(RequestBuilderHelper.getDomainInfo(currentDomain()).build());
                    });

            return
                    source
                            .observeOn(io.reactivex.schedulers.Schedulers.newThread())
                            .map(productList -> {
                                // Any status other than OK becomes StatusErrorException, which
                                // retryWhen passes on and onInitError then handles.
                                if (productList.getStatus() == YMKNetworkAPI.ResponseStatus.OK) {
                                    return productList;
                                }
                                throw new YMKNetworkAPI.StatusErrorException();
                            })
                            .map(productList -> {
                                // in test server mode, switch once to the domain given by the response
                                if (YMKNetworkAPI.isTestServer() && !forceSwitched) {
                                    // In test server mode the first good response is discarded:
                                    // its test domain is stored, and the throw triggers one
                                    // resubscription.
                                    switchedDomain = productList.getTestDomain();
                                    throw new ForceSwitchTestServerException();
                                }

                                return productList;
                            })
                            .retryWhen(
                                    flowable ->
                                            flowable.flatMap(
                                                    throwable -> {
                                                        // retry with the switched domain
                                                        if (throwable instanceof ForceSwitchTestServerException) {
                                                            // Set before resubscribing, so the second response
                                                            // skips the switch branch and passes through; any
                                                            // other error ends the chain.
                                                            forceSwitched = true;
                                                            return io.reactivex.Flowable.just(0);
                                                        }

                                                        return io.reactivex.Flowable.error(throwable);
                                                    })
                                                                     );
        }
    }

    /**
     * Holds the primary and two backups; the constructor rejects null for any of them.
     */
    private static final class DomainUrls {

        private DomainUrls(String primaryUrl, String secondaryUrl, String tertiaryUrl) {
            this.primaryUrl = Preconditions.checkNotNull(primaryUrl);
            this.secondaryUrl = Preconditions.checkNotNull(secondaryUrl);
            this.tertiaryUrl = Preconditions.checkNotNull(tertiaryUrl);
        }

        final private String primaryUrl;
        final private String secondaryUrl;
        final private String tertiaryUrl;
    }

    /**
     * Thrown only in fetch as a signal that retryWhen consumes, so it never reaches callers.
     */
    private static final class ForceSwitchTestServerException extends RuntimeException {
    }
}
