/*
 * Supplies a LOCATION-type PfWorkManager ping whose parameters are a fixed event key and version,
 * a Base64-encoded MAC address, and whether limited ad tracking is on for the advertising id. Its
 * period and enabled flag come from the A/B test worker-ping config; when that lookup throws, it
 * falls back to 3600000 ms and to disabled, unlike the Flush and Notification providers. The next
 * run is the last run plus one period, with zero offset.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pf.common.AppContext;
import com.pf.common.android.DeviceUtils;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.utility.Log;
import com.pf.common.utility.Base64Text;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest.ABTestController;

public class YMKTorterraProvider implements PfWorkManager.Provider {
    private final static String LOCATION_PING_KEY = "YMK_torterra";
    private final static long interval = TimeUnit.MINUTES.toMillis(5L);
    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {
        @Override
        public long getPeriod() {
            try {
                // The config is read on each call, so the cadence follows config changes.
                return ABTestController.getWorkerPingConfig(this.getDataType()).period;
            } catch (Throwable t) {
                return 3600000L;
            }
        }

        @Override
        public long getOffset() {
            return 0;
        }

        @Override
        public long getMinInterval() {
            return interval;
        }

        @Override
        public long getNextTime(long l) {
            return l + this.getPeriod();
        }

        @Override
        public boolean isOverdue(long currentTime) {
            // Overdue once more than one full period has passed since the given time.
            return currentTime + this.getPeriod() < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.LOCATION;
        }
    };

    @Override
    public boolean isEnabled() {
        try {
            return ABTestController.getWorkerPingConfig(schedule.getDataType()).isEnable;
        } catch (Throwable e) {
            // Any Throwable from the config lookup turns this ping off.
            return false;
        }
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> param = new HashMap<>();
        param.put("location_event_key", LOCATION_PING_KEY);
        param.put("ver", "4");
        // The enum constant is created on first access, so the MAC address is read and encoded
        // once and reused by every later call.
        param.put("size1", LazyInitInfo.INSTANCE.macAddress);
        // This call blocks on Play services, so getParams has to run off the main thread to get a
        // real value.
        param.put("user_idfa_limited", getAdvertisingIdLimited());
        return param;
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }

    public enum LazyInitInfo {
        INSTANCE;

        /**
         * Runs once, when LazyInitInfo is first used.
         */
        public final String macAddress = Base64Text.encode(DeviceUtils.getMacAddress());
    }

    public static String getAdvertisingIdLimited() {
        try {
            // If this assertion or the advertising-id lookup throws an Exception, the error is
            // logged and "false" is returned.
            ThreadAssert.assertNotMainThread();
            // The boolean is sent as the string "true" or "false".
            return String.valueOf(AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getContext()).isLimitAdTrackingEnabled());
        } catch (Exception e) {
            Log.error("TorterraProvider", "exception", e);
            return "false";
        }
    }
}
