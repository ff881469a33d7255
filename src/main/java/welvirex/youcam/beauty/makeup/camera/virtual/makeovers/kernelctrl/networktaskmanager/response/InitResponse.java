/*
 * Parses the init reply once, in its constructor, into final fields. The domain and server strings
 * fall back to null when missing, except alternateDomain, which falls back to domain. The config
 * objects are turned into maps, and upgradeInfo and consultationInfo become small Gson objects.
 * Any missing object leaves its field null, so every getter may return null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.pf.common.gson.GsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * The init reply: the domains the app talks to and the settings the server hands out at start.
 */
public final class InitResponse extends ApiResponse {
    private final String domain;
    private final String testDomain;
    private final String aiDomain;
    private final String alternateDomain;
    private final String communityServer;
    private final String ruleServer;
    private final String ruleVersion;
    private final String featureSwitch;
    private final String consultationDate;
    private final Map<String, Object> initConfig;
    private final Map<String, Object> serverConfig;
    private final Map<String, Object> launchSetting;
    private final UpgradeInfo upgradeInfo;
    private final ConsultationInfo consultationInfo;

    public InitResponse(String response) throws IOException, JSONException {
        super(response);
        // The null fallback makes a missing key return null instead of an empty string, so callers
        // can tell absent from blank.
        domain = json.optString("domain", null);
        testDomain = json.optString("testDomain", null);
        aiDomain = json.optString("aiDomain", null);
        // Relies on domain being assigned first: with no "alternateDomain" key, it takes the
        // domain just read, which may itself be null.
        alternateDomain = json.optString("alternateDomain", domain);
        communityServer = json.optString("communityServer", null);
        ruleServer = json.optString("ruleServer", null);
        ruleVersion = json.optString("ruleVersion", null);
        featureSwitch = json.optString("featureSwitch", null);
        consultationDate = json.optString("consultationDate", null);
        // Each object is converted by Gson through its JSON text. A missing object gives null, not
        // an empty map.
        initConfig = toMap(json.optJSONObject("initConfig"));
        serverConfig = toMap(json.optJSONObject("serverConfig"));
        launchSetting = toMap(json.optJSONObject("launchSetting"));
        upgradeInfo = fromJson(json.optJSONObject("upgradeInfo"), UpgradeInfo.class);
        consultationInfo = fromJson(json.optJSONObject("consultationInfo"), ConsultationInfo.class);
    }

    /**
     * Map.class is a raw type, so the result is cast to Map<String, Object> without a check.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JSONObject object) {
        return fromJson(object, Map.class);
    }

    /**
     * Round-trips through toString so Gson can read org.json objects. Gson fills the type's fields
     * by name, and keys it does not know are ignored.
     */
    private static <T> T fromJson(JSONObject object, Class<T> type) {
        return object == null ? null : GsonHelper.GSON.fromJson(object.toString(), type);
    }

    public String getDomain() {
        return domain;
    }

    public String getTestDomain() {
        return testDomain;
    }

    public String getAiDomain() {
        return aiDomain;
    }

    public String getAlternateDomain() {
        return alternateDomain;
    }

    public String getCommunityServer() {
        return communityServer;
    }

    public String getRuleServer() {
        return ruleServer;
    }

    public String getRuleVersion() {
        return ruleVersion;
    }

    public String getFeatureSwitch() {
        return featureSwitch;
    }

    public String getConsultationDate() {
        return consultationDate;
    }

    public Map<String, Object> getInitConfig() {
        return initConfig;
    }

    public Map<String, Object> getServerConfig() {
        return serverConfig;
    }

    public Map<String, Object> getLaunchSetting() {
        return launchSetting;
    }

    public UpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public ConsultationInfo getConsultationInfo() {
        return consultationInfo;
    }

    /** What the upgrade dialog shows; mandatory upgrades can't be dismissed. */
    public static final class UpgradeInfo {
        /**
         * These are public fields filled by Gson from "upgradeInfo". Any key absent from the reply
         * leaves its field null or false.
         */
        public String title;
        public String buildHint;
        public String buttonText;
        public boolean mandatory;

        /** The server offers an upgrade: it names the build and titles the notice. */
        public boolean isAvailable() {
            // Both title and buildHint must be non-empty. mandatory and buttonText are not
            // considered, so a reply with only a title reports no upgrade.
            return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(buildHint);
        }
    }

    /** When the consultation period of this device ends (server date text). */
    public static final class ConsultationInfo {
        /**
         * The text is kept as the server sent it; it is not parsed into a date.
         */
        public String time;
    }
}
