/*
 * Sends a NOTIFICATION heartbeat carrying the UMA id, app version, device model and Firebase and
 * JPush tokens. Its period comes from the A/B test worker-ping config, with a 12-hour fallback if
 * that throws, and runs fall on slots shifted by PfWorkManager.computeOffset of that period.
 * getPushToken, shared with the CN payload, reads a stored token and turns an empty one into null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat;

import com.cyberlink.uma.UMAUniqueID;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.JsonMaps;
import com.pf.heartbeat.PfWorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest.ABTestController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class NotificationHeartbeatProvider implements PfWorkManager.Provider {
    private static final long INTERVAL = TimeUnit.MINUTES.toMillis(30L);

    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {
        @Override
        public long getPeriod() {

            try {
                return ABTestController.getWorkerPingConfig(this.getDataType()).period;
            } catch (Throwable t) {
                //12 hours
                return 12 * 60 * 60 * 1000L;
            }
        }

        @Override
        public long getOffset() {
            // The offset is derived from the current period, so a config change moves the slot
            // boundaries as well as the cadence.
            return PfWorkManager.computeOffset(getPeriod());
        }

        @Override
        public long getMinInterval() {
            return INTERVAL;
        }

        @Override
        public long getNextTime(long l) {
            // With offset 2h and period 12h, a last run at 15h aligns to 14h, so the next run is
            // 26h.
            return alignToPeriod(l) + getPeriod();
        }

        @Override
        public boolean isOverdue(long l) {
            long currentTime = System.currentTimeMillis();
            // Overdue when the last run lies before the start of the slot containing now.
            return l < alignToPeriod(currentTime);
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.NOTIFICATION;
        }

        private long alignToPeriod(long last) {
            long offset = getOffset();
            long period = getPeriod();
            // Both values are read fresh from the config on each call; getOffset itself reads the
            // period again.
            return (last - offset) / period * period + offset;
        }
    };

    @Override
    public boolean isEnabled() {
        try {
            // Any Throwable from the config lookup leaves the heartbeat enabled.
            return ABTestController.getWorkerPingConfig(schedule.getDataType()).isEnable;
        } catch (Throwable e) {
            return true;
        }
    }

    @Override
    public Map<String, String> getParams() {
        // A fresh payload per call means tokens and ids are re-read for each heartbeat.
        return JsonMaps.toMap(new NotificationPayload());
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }


    public static String getPushToken(String proxy) {
        // Null and empty stored tokens both come back as null, so callers need only one check.
        return emptyToNull(QuickLaunchPreferenceHelper.getPushToken(proxy));
    }

    private static String emptyToNull(String key) {
        return key == null || key.isEmpty() ? null : key;
    }

    @JsonModel
    private static class NotificationPayload {
        @SerializedName("UMAId")
        final String uma_id = UMAUniqueID.getId(AppContext.getContext());

        @SerializedName("ap")
        final String app = "Youcam Beauty ";

        @SerializedName("appversion")
        final String app_version = Value.getAppVersion();

        @SerializedName("model")
        final String device_model = (Value.model);

        final String fcm_id = NotificationHeartbeatProvider.getPushToken("FIREBASE");

        final String jpush_id = NotificationHeartbeatProvider.getPushToken("JPush");

        @Override
        public String toString() {
            // Returns the same JSON that JsonMaps.JSON produces for this object.
            return JsonMaps.JSON.toJson(this);
        }
    }
}
