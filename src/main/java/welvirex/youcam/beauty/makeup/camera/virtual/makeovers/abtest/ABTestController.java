/*
 * Reads remote-config values and turns them into typed settings: a skin-care intro A/B flag, a
 * one-to-one log mode, integer timeout lists, a geo flag, worker ping configs parsed from JSON,
 * and a JSON device list. Every read goes through RemoteConfigUtils with the app context and the
 * bundled defaults resource. The skin-care check also has side effects. It stores the variant in
 * preferences, logs a remote-config event when the stored choice changes, and sends an A/B
 * analytics event once per process.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.perfectcorp.utility.RemoteConfigUtils;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.Log;
import com.pf.heartbeat.PfWorkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.ABTestEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;

public class ABTestController {

    private static boolean introLogged = false;
    private static final long expiryMillis = 100 * TimeUnit.DAYS.toMillis(365);
    public ABTestController() {
    }

    public static boolean isSkinCareIntroEnabled() {
        // Example: the remote value with_intro maps to YES and enables the intro. Any unknown
        // string, or the undefined default, maps to UNDEFINED and returns false.
        ABTestSkinCareIntro value = ABTestSkinCareIntro.fromValue(RemoteConfigUtils.getString(AppContext.getContext(), R.xml.remote_config_defaults,
                "A_abtest_skincare_intro", ABTestSkinCareIntro.UNDEFINED.getValue()));

        boolean enable = value == ABTestSkinCareIntro.YES;
        Log.debug("ABTestController", "ABTestSkinCareIntro: " + value.getValue() + ", enable: " + enable);

        // send to analytic
        ABTestSkinCareIntro preValue = PreferenceHelper.getSkinCareIntro();
        // The preference and event are written on the first save or when the variant differs from
        // the stored one, but never for UNDEFINED. A missing remote value therefore leaves the
        // earlier choice in place.
        if (!PreferenceHelper.isSkinCareIntroSaved() || value != preValue) {
            if (value != ABTestSkinCareIntro.UNDEFINED) {
                // set
                PreferenceHelper.setSkinCareIntro(value);
                PreferenceHelper.setSkinCareIntroSaved(true);

                Bundle params = new Bundle();
                params.putString("behavior", value.getValue());
                RemoteConfigUtils.logEvent(Globals.getInstance(), "SKINCARE_INTRO_BEHAVIOR", params);
            }
        }

        // The static flag limits the analytics event to the first defined result seen in this
        // process.
        if (!introLogged && value != ABTestSkinCareIntro.UNDEFINED) {
            new ABTestEvent.ABTestEventBuilder(value).send();
            introLogged = true;
        }

        return enable;
    }

    public static OneToOneLog getOneToOneLog() {
        String val = RemoteConfigUtils.getString(AppContext.getContext(), R.xml.remote_config_defaults,
                "A_one_to_one_log", OneToOneLog.ENABLE.getName());

        OneToOneLog log = OneToOneLog.fromName(val);
        Log.debug("ABTestController", "OneToOneLog: " + log.getName());

        // fromName yields ENABLE for unknown text, and UNDEFINED is swapped for the default, so
        // callers only ever get ENABLE or DISABLE.
        return log == OneToOneLog.UNDEFINED ? OneToOneLog.getDefault() : log;
    }

    // Parses a comma-separated list of integers from the remote config value.
    private static List<Integer> getIntegerListConfig(String configName){
        List<Integer> retList = new ArrayList<>();
        String value = RemoteConfigUtils.getString(AppContext.getContext(), R.xml.remote_config_defaults, configName, "");
        // An unset or empty value returns an immutable empty list, while a parsed result is a new
        // mutable ArrayList.
        if(TextUtils.isEmpty(value))
            return Collections.emptyList();

        // Example: 5000,10000 gives [5000, 10000]. Each piece is parsed as-is, so a space or other
        // non-integer text throws NumberFormatException to the caller.
        String[] valueAry = value.split(",");
        for (String valueStr : valueAry) {
            retList.add(Integer.parseInt(valueStr));
        }
        Log.debug("ABTestController","get key:" + configName + ", value:" + retList);
        return retList;
    }

    public static List<Integer> getDownloadConnectionTimeouts() {
        return getIntegerListConfig("A_download_connection_timeout");
    }

    public static List<Integer> getDownloadReadTimeouts() {
        return getIntegerListConfig("A_download_read_timeout");
    }

    public static boolean isGeoForegroundEnabled() {
        return RemoteConfigUtils.getBoolean(AppContext.getContext(), R.xml.remote_config_defaults, "A_geo_foreground_enable", false);
    }

    public static PfWorkManager.PingConfig getWorkerPingConfig(PfWorkManager.DataType dataType) {
        Gson gson = new GsonBuilder().create();
        // Each data type reads its own JSON key. A type without a case here falls through to a
        // default-constructed PingConfig, and malformed JSON makes Gson throw to the caller.
        switch (dataType) {
            case NOTIFICATION:
                return gson.fromJson(RemoteConfigUtils.getString(AppContext.getContext(),R.xml.remote_config_defaults,
                        "A_worker_ping_notification", ""), PfWorkManager.PingConfig.class);
            case LOCATION:
                return gson.fromJson(RemoteConfigUtils.getString(AppContext.getContext(),R.xml.remote_config_defaults,
                        "A_worker_ping_location", ""), PfWorkManager.PingConfig.class);
            case FLUSH:
                return gson.fromJson(RemoteConfigUtils.getString(AppContext.getContext(),R.xml.remote_config_defaults,
                        "A_worker_ping_flush", ""), PfWorkManager.PingConfig.class);
            case LIVE:
                return gson.fromJson(RemoteConfigUtils.getString(AppContext.getContext(), R.xml.remote_config_defaults,
                        "A_worker_ping_live", ""), PfWorkManager.PingConfig.class);
        }
        return new PfWorkManager.PingConfig();
    }

    public static List<HuaweiDevice> getHuaweiUpdateList() {
        try {
            String raw = RemoteConfigUtils.getString(AppContext.getContext(), R.xml.remote_config_defaults, "A_huawei_device_list", "");
            // The anonymous TypeToken keeps the generic element type, so Gson builds HuaweiDevice
            // objects rather than maps.
            List<HuaweiDevice> list = new GsonBuilder().create().fromJson(raw, new TypeToken<List<HuaweiDevice>>() {}.getType());
            return Collections.unmodifiableList(list);
        } catch (Throwable e) {
            // Any config or parse failure is logged, and the method returns an empty list instead
            // of throwing.
            Log.error(ABTestController.class.getSimpleName(), "", e);
        }
        return Collections.emptyList();
    }

    @JsonModel
    public static class HuaweiDevice {
        public String manufacturer;
        public String model;
        /**
         * Maps the JSON key valid_os_ver; manufacturer and model use their field names as keys.
         */
        @SerializedName("valid_os_ver")
        public int validOSVer;

        @Override
        public String toString() {
            return "HuaweiDevice manufacturer: " + manufacturer + ", model: " + model + ", validOSVer: " + validOSVer;
        }
    }

    public enum OneToOneLog {
        ENABLE("enable"),
        DISABLE("disable"),
        UNDEFINED("undefined");

        private final String mName;

        OneToOneLog(String name) {
            this.mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Scans every constant without stopping. Names are distinct, so at most one matches, and
         * no match (null included) leaves ENABLE.
         */
        public static OneToOneLog fromName(String name) {
            OneToOneLog result = OneToOneLog.ENABLE;
            for (OneToOneLog value : OneToOneLog.values()) {
                if (value.getName().equals(name)) {
                    result = value;
                }
            }
            return result;
        }

        public static OneToOneLog getDefault() {
            return OneToOneLog.ENABLE;
        }
    }

    public enum ABTestSkinCareIntro {
        YES("with_intro"), NO("no_intro"), UNDEFINED("undefined");

        private final String value;

        ABTestSkinCareIntro(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns the first constant whose value equals the input; null or unknown text gives
         * UNDEFINED.
         */
        public static ABTestSkinCareIntro fromValue(String value) {
            ABTestSkinCareIntro result = ABTestSkinCareIntro.UNDEFINED;
            for (ABTestSkinCareIntro intro : ABTestSkinCareIntro.values()) {
                if (intro.value.equals(value)) {
                    result = intro;
                    break;
                }
            }
            return result;
        }
    }
}
