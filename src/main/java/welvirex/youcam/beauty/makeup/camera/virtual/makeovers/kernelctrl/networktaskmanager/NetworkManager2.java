/*
 * Holds a process-wide singleton that applies the server's init response once the network task
 * manager's init future completes. On success it updates the shared badge state, stores launch and
 * consultation settings, configures the community SDK and, when feature flags allow, points rule
 * notifications at the rule server and requests rules changed since their last fetch. One callback
 * object is built in the constructor and attached to the first init future and to any later reinit
 * future, so its stored response tracks the latest result. Registered listeners are called through
 * notifyListeners, and the badge state is created lazily on first use.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager;

import android.os.Environment;

import com.cyberlink.beautycircle.utility.SdkInitializer;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.rulenotification.RuleNotificationManager;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BaseConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.ModifiedSinceParams;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.InitResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.state.NewBadgeState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

public final class NetworkManager2 {
    /**
     * Both paths are plain concatenation, so any separator must already end dataFolderPath.
     */
    public static final String REG_ID_FILE_PATH = BaseConfigHelper.dataFolderPath + "regid.txt";
    public static final String BAIDU_ID_FILE_PATH = BaseConfigHelper.dataFolderPath + "BaiduID.txt";

    /**
     * Static monitor guarding only the lazy creation of badgeState.
     */
    private static final Object lock = new Object();
    private volatile NewBadgeState badgeState;

    private final List<Listener> listeners;
    private FutureCallback<String> initCallback;

    /**
     * The holder class defers construction until getInstance is first called, and class
     * initialization makes that creation happen once.
     */
    private static final class InstanceHolder {
        static final NetworkManager2 INSTANCE = new NetworkManager2();
    }

    public static NetworkManager2 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private NetworkManager2() {
        final TraceLogger.TraceSection trace = TraceLogger.begin("NetworkManager", " - construct NetworkManager");

        // The server setting is applied before the init callback is attached, so requests made
        // afterwards use it.
        NetworkTaskManager.setServerSetting(TestConfigHelper.getInstance().getServerSetting());

        this.listeners = new ArrayList<>();

        TraceLogger.TraceSection initTrace = TraceLogger.begin("NetworkManager", " - init (background thread)");
        setupInitCallback();

        initTrace.close();
        trace.close();
    }

    private void setupInitCallback() {
        initCallback = new ResultCallback2<String>() {
            // Shared by onSuccess, sendDownloadRequest and scheduleBadgeUpdate; onFailure resets
            // it to null.
            private InitResponse response;

            @Override
            public void onSuccess(String result) {
                // The local shadows the field; both hold the same object for the rest of this
                // method.
                final InitResponse response = YMKInitDomainHandler.getInitResponse();
                this.response = response;

                TraceLogger.begin("NetworkManager", " - init - InitTask - onSuccess - SettingHelper.setDefaultCountryForNewUser").close();
                TraceLogger.TraceSection trace = TraceLogger.begin("NetworkManager", " - init - InitTask - onSuccess - mNewBadgeState.updateServerValue");
                NetworkManager2.this.getBadgeState().updateServerValue(response);
                trace.close();

                QuickLaunchPreferenceHelper.setLaunchSetting(response.getLaunchSetting());

                sendDownloadRequest();
                scheduleBadgeUpdate();

                try {
                    // Parses the consultation time to epoch millis, stores it, then checks
                    // migration against the current time and the parsed consultation date.
                    final long nextToYour = ConsultationModeUnit.dateFormat.parse(response.getConsultationInfo().time).getTime();
                    QuickLaunchPreferenceHelper.setConsultationTime(nextToYour);
                    ConsultationModeUnit.checkMigration(System.currentTimeMillis(), ConsultationModeUnit.dateFormat.parse(response.getConsultationDate()).getTime(), nextToYour);
                } catch (Throwable e) {
                    Log.error("NetworkManager", "" + e);
                    ConsultationModeUnit.checkMigration(System.currentTimeMillis(), 0L, QuickLaunchPreferenceHelper.getConsultationTime());
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                response = null;
                ConsultationModeUnit.checkMigration(System.currentTimeMillis(), 0L, QuickLaunchPreferenceHelper.getConsultationTime());
            }

            void sendDownloadRequest() {
                // Failures are only logged, so scheduleBadgeUpdate and the consultation check
                // still run.
                try {
                    SdkInitializer.init(new com.cyberlink.beautycircle.model.SdkConfig.Builder()
                            .setDownloadPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                            .setServerUrl(YMKNetworkAPI.getServerUrl())
                            .setCommunityServer(response.getCommunityServer())
                            .setSdkVersion("1.0")
                            .setAppVersion("38.0")
                            .setApiVersion(String.valueOf(4.0F))
                            .build());
                } catch (Exception e) {
                    Log.error("NetworkManager", e);
                }
            }

            void scheduleBadgeUpdate() {
                // Both bits of mask 5 must be set: flags 7 gives 5 and continues, while flags 4
                // gives 4 and returns.
                if ((Globals.featureFlags & 5) != 5) {
                    return;
                }

                if (response != null) {
                    RuleNotificationManager.setServer(response.getRuleServer(), response.getRuleVersion());
                }

                // The timestamp is read before the request is built, so the request asks only for
                // rules modified after the last known change.
                final long timestamp = RuleNotificationManager.getLastModified();

                // With no scheduler given, the Completable runs the request on the thread that
                // subscribes, here the callback's thread.
                io.reactivex.Completable.fromRunnable((Runnable) () -> reportModifiedSince(timestamp))
                        .subscribe(com.pf.common.rx.RxObservers.empty());
            }

            private void reportModifiedSince(final long timestamp) {
                RuleNotificationManager.requestRules(ModifiedSinceParams.buildParams(timestamp));
            }

        };

        AsyncHelper.addCallback(NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture(), initCallback);
    }

    /** An init asked again (YMKNetworkAPI.reinitialize) is handed on as the first: its community server and rules are taken. */
    void onReinitialize(com.google.common.util.concurrent.ListenableFuture<String> init) {
        // Reusing the same callback object means a later success replaces the stored response and
        // a later failure clears it to null.
        AsyncHelper.addCallback(init, initCallback);
    }

    synchronized public void addListener(final Listener listener) {
        // Duplicates are ignored by equals, so a listener is notified at most once per call.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    synchronized public void removeListener(final Listener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    synchronized public void notifyListeners() {
        // Runs while holding this object's monitor, so listeners are called one after another in
        // the order they were added.
        for (Listener listener : listeners) {
            listener.onStateChanged();
        }
    }

    public NewBadgeState getBadgeState() {
        // Double-checked locking: the volatile field makes a fully built state visible to other
        // threads, and the second check inside the lock stops two threads from both creating one.
        if (badgeState == null) {
            synchronized (lock) {
                if (badgeState == null) {
                    badgeState = new NewBadgeState(this);
                }
            }
        }
        return badgeState;
    }

    public interface Listener {
        void onStateChanged();
    }
}
