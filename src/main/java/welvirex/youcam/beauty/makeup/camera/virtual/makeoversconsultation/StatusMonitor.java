/*
 * Checks whether this device is still bound to the configured consultation store and publishes the
 * answer to UI subscribers. checkDeviceStatus fetches the store record and isDeviceBound reduces
 * it to a boolean, which is saved in preferences and emitted on statusChangeSubject; on failure
 * the last saved value is emitted instead. Two static flags gate the flow: isInquiring keeps one
 * request in flight at a time, and isIdling, set while the reselect prompt is up, suppresses
 * checks until the prompt's OK button schedules a delayed recheck that clears it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.StoreResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

import widget.dialogs.AlertDialog;

public class StatusMonitor {

    /**
     * Set while the reselect prompt is showing or its delayed recheck is pending; while true,
     * checkDeviceStatus does nothing.
     */
    private static final AtomicBoolean isIdling = new AtomicBoolean(false);
    /**
     * True while a store request is in flight; the compareAndSet in checkDeviceStatus and the
     * doFinally reset keep at most one request running.
     */
    private static final AtomicBoolean isInquiring = new AtomicBoolean(false);

    /**
     * Emits true when this device is bound to the store and false otherwise, or the saved
     * preference value after a failed request. Being a PublishSubject, it gives late subscribers
     * only later values.
     */
    public static final Subject<Boolean> statusChangeSubject = PublishSubject.create();

    public static void resetIdling() {
        Log.debug("StatusMonitor", "Set IS_IDLING to false");
        isIdling.set(false);
    }

    public static void checkDeviceStatus() {
        Log.debug("StatusMonitor", "Begin checkDeviceStatus");

        // Checks are skipped while idling, or until both a store id and a brand title are set,
        // because the request needs the store id.
        if (!isIdling.get() &&
                !TextUtils.isEmpty(ConsultationModeUnit.getStoreId()) &&
                !TextUtils.isEmpty(ConsultationModeUnit.getBrandTitle())) {

            // Atomically claims the inquiring flag so that concurrent callers drop out instead of
            // starting a second request.
            if (isInquiring.compareAndSet(false, true)) {
                Log.debug("StatusMonitor", "Begin to call getDeviceInfo api, set IS_INQUIRING to true");

                // doFinally clears the flag after success or error, so the next call can start a
                // new request; without it, no check would run after the first one.
                new NetworkCacheRequests.StoreRequest(ConsultationModeUnit.getStoreId())
                        .fetch()
                        .map(StatusMonitor::isDeviceBound)
                        .doFinally(StatusMonitor::resetInquiring)
                        .subscribe(StatusMonitor::handleDeviceStatus, StatusMonitor::handleStatusError);
            }
        } else {
            Log.debug("StatusMonitor", "checkDeviceStatus early return, IS_IDLING: " + isIdling + "\n" +
                    "storeId: " + ConsultationModeUnit.getStoreId() + ", deviceId:" + ConsultationModeUnit.getBrandTitle());
        }
    }

    // True when this device's UMA id is among the devices bound to the store.
    private static Boolean isDeviceBound(
            StoreResponse storeResponse) throws Exception {
        final Collection<String> deviceIds = new ArrayList<>();
        // A null response counts as not bound rather than as an error, so it is saved and emitted
        // as false.
        if (storeResponse == null) {
            Log.debug("StatusMonitor", "getDeviceInfoResponse is null");
            return false;
        }

        List<StoreResponse.BindDevice> bindDevices = storeResponse.getStoreInfo().getBindDevices();
        if (CollectionUtils.isEmpty(bindDevices)) {
            Log.debug("StatusMonitor", "bindDevices is empty");
            return false;
        }

        for (final StoreResponse.BindDevice bindDevice : bindDevices) {
            Log.debug("StatusMonitor", "bindDevice.getId(): " + bindDevice.getId() + "\n" +
                    "bindDevice.getDeviceName(): " + bindDevice.getDeviceName() + "\n" +
                    "bindDevice.getDeviceId(): " + bindDevice.getDeviceId());
            deviceIds.add(bindDevice.getDeviceId());
        }

        String deviceUMAID = UMAUniqueID.getId(AppContext.getContext());
        Log.debug("StatusMonitor", "deviceUMAID: " + deviceUMAID);
        // Plain string match: bound ids [a1, b2] with this device's UMA id b2 give true, and any
        // other id gives false.
        return deviceIds.contains(deviceUMAID);
    }

    private static void resetInquiring() throws Exception {
        Log.debug("StatusMonitor", "DoFinally, set IS_INQUIRING to false");
        isInquiring.set(false);
    }

    private static void handleDeviceStatus(Boolean isCMDeviceStatusCorrect) throws Exception {
        Log.debug("StatusMonitor", "onSuccess, set IS_CM_DEVICE_STATUS_CORRECT and call SHOW_STATUS_CHANGING_SUBJECT onNext, isCMDeviceStatusCorrect: " + isCMDeviceStatusCorrect);
        // Saved before emitting, so that a later failed check re-emits this value.
        PreferenceHelper.setCMDeviceStatusCorrect(isCMDeviceStatusCorrect);
        statusChangeSubject.onNext(isCMDeviceStatusCorrect);
    }

    private static void handleStatusError(Throwable throwable) throws Exception {
        Log.debug("StatusMonitor", "onError, Something wrong when device's status checking", throwable);
        statusChangeSubject.onNext(PreferenceHelper.isCMDeviceStatusCorrect());
    }

    public static void showReselectPrompt(Activity activity) {
        Log.debug("StatusMonitor", "Enter showReselectStoreAndDevicePrompt(), activity: " + activity + "\n" +
                "HangUp.filter(activity):" + PermissionChecker.forActivity(activity).pass());
        // The prompt appears only when the permission checker passes for this activity; otherwise
        // nothing happens and isIdling stays false.
        if (PermissionChecker.forActivity(activity).pass()) {
            // Claiming the idle flag keeps a second prompt from stacking and pauses status checks
            // until the delayed recheck clears it.
            if (isIdling.compareAndSet(false, true)) {
                Log.debug("StatusMonitor", "Show ReselectStoreAndDevicePrompt, set IS_IDLING to true");
                // The dialog is not cancelable, so the OK button, which schedules the recheck, is
                // the only way out of it.
                new AlertDialog.Builder(activity)
                        .setDefaultStyle()
                        .setMessage(R.string.consultation_reselect_store_prompt)
                        .setPositiveButton(R.string.dialog_Ok, StatusMonitor::onReselectDismissed)
                        .setCancelable(false)
                        .show();
            }
        }
    }

    private static void onReselectDismissed(DialogInterface dialog, int which) {
        Log.debug("StatusMonitor", "ReselectStoreAndDevicePrompt dialog dismiss");
        // The interval is read from test config as a string of minutes: "5" waits 300000 ms.
        // Integer.valueOf throws if the string is not a number.
        AppContext.postDelayed(StatusMonitor::recheckAfterDelay,
                TimeUnit.MINUTES.toMillis(Integer.valueOf(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval())));
    }

    private static void recheckAfterDelay() {
        Log.debug("StatusMonitor", "CheckDeviceStatus after postDelayed");
        // Idling must be cleared first, or checkDeviceStatus would return early.
        StatusMonitor.resetIdling();
        StatusMonitor.checkDeviceStatus();
    }
}
