/*
 * Supplies a PfWorkManager heartbeat on a fixed 12-hour period whose runs fall on period slots
 * shifted by an offset from PfWorkManager.computeOffset. HeartbeatPayload reads the UMA id, app
 * version, push tokens and serial number when it is constructed, takes an operation name and
 * optional chained fields, and is turned into a string map through JsonMaps. getParams sends it
 * with operation "heartbeat", and NotificationReceiver reuses it for "click" reports.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat;

import com.cyberlink.uma.UMAUniqueID;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.JsonMaps;
import com.pf.heartbeat.PfWorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;

public class CnNotificationProvider implements PfWorkManager.Provider {
    /**
     * PERIOD also feeds computeOffset, so changing it moves both the cadence and the phase of the
     * slots.
     */
    private static final long PERIOD = TimeUnit.HOURS.toMillis(12L);
    private static final long MIN_INTERVAL = TimeUnit.MINUTES.toMillis(30L);

    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {
        @Override
        public long getPeriod() {
            return PERIOD;
        }

        @Override
        public long getOffset() {
            return PfWorkManager.computeOffset(PERIOD);
        }

        @Override
        public long getMinInterval() {
            return MIN_INTERVAL;
        }

        @Override
        public long getNextTime(long l) {
            // The next run is the start of the slot holding the last run plus one period; with
            // offset 0, a run at 13h aligns to 12h, giving 24h.
            return alignToPeriod(l) + getPeriod();
        }

        @Override
        public boolean isOverdue(long l) {
            long currentTime = System.currentTimeMillis();
            // Overdue means the last run falls before the start of the current slot, so no run has
            // happened in this slot yet.
            return l < alignToPeriod(currentTime);
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.CN_NOTIFICATION;
        }

        private long alignToPeriod(long last) {
            long offset = getOffset();
            long period = getPeriod();
            // Division floors to the slot start for times at or after the offset: offset 1h,
            // period 12h, last 20h gives 19h/12h = 1, so 12h + 1h = 13h. For times below the
            // offset, Java division truncates toward zero, so the result is the offset itself.
            return (last - offset) / period * period + offset;
        }
    };

    @Override
    public Map<String, String> getParams() {
        // Each call builds a new payload, so ids and push tokens are looked up again for every
        // heartbeat.
        return new HeartbeatPayload("heartbeat").toMap();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @JsonModel
    public final static class HeartbeatPayload {
        /**
         * Field initializers run in every constructor call, so each payload instance performs its
         * own id and token lookups.
         */
        @SerializedName("UMAId")
        final String uma_id = UMAUniqueID.getId(AppContext.getContext());

        @SerializedName("ap")
        final String app = "Youcam Beauty ";

        @SerializedName("appversion")
        final String appVersion = Value.getAppVersion();

        @SerializedName("fcm_id")
        final String fcmId = NotificationHeartbeatProvider.getPushToken("FIREBASE");

        final String jPushId = NotificationHeartbeatProvider.getPushToken("JPush");

        @SerializedName("sr_no")
        final String srNo = Value.getSrNumber(Globals.getInstance());

        private final String operation;

        public HeartbeatPayload(String operation) {
            // Guava's checkNotNull throws NullPointerException with this message when operation is
            // null.
            this.operation = Preconditions.checkNotNull(operation, "operation can't be null");
        }

        private String provider;
        /**
         * Each setter returns this so calls can be chained; a field never set stays null.
         */
        public HeartbeatPayload setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        private String filteredReason;
        public HeartbeatPayload setFilteredReason(String filteredReason) {
            this.filteredReason = filteredReason;
            return this;
        }

        private String nId;
        public HeartbeatPayload setNotificationId(String notificationId) {
            this.nId = notificationId;
            return this;
        }

        private String iId;
        public HeartbeatPayload setInstallId(String installId) {
            this.iId = installId;
            return this;
        }

        public Map<String, String> toMap() {
            // The whole object is converted, including fields left unset.
            return JsonMaps.toMap(this);
        }
    }

}
