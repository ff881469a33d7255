/*
 * Keeps debug test settings as string key-value pairs in one in-memory Properties table, shared
 * through a single instance, and persists them to a properties file in the app's internal files
 * directory. Typed getters parse their key on every call. When a key is absent or unparsable they
 * fall back to false, the empty string, 0 or a stated default. Setters change only memory, so
 * nothing reaches disk until save() is called, and reload() replaces memory with the file's
 * contents. Whether the settings count as on depends only on whether that file exists, so setters
 * without a later save() leave them off.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import android.os.Environment;

import com.pf.common.AppContext;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The test settings that debug builds set from the test setting pages; save() keeps them in a
 * config file, reload() reads it back.
 */
public final class TestConfigHelper {

    /** Where the test pages export feedback files. */
    public static final String EXPORT_FOLDER = new File(Environment.getExternalStorageDirectory(), "YMKTestExport").getPath();

    /**
     * Built when the class first loads. If the app context is not set yet, the constructor's
     * reload() finds nothing, and the settings stay empty until reload() is called again.
     */
    private static final TestConfigHelper INSTANCE = new TestConfigHelper();

    /**
     * Every accessor shares this table. Values are stored as text: setCameraConfig(true, 90)
     * stores "true" and "90". Properties is a Hashtable, so passing a null value to any setter
     * throws NullPointerException.
     */
    private final Properties values = new Properties();

    /**
     * Private, so INSTANCE is the only object; it loads any saved file at once.
     */
    private TestConfigHelper() {
        reload();
    }

    public static TestConfigHelper getInstance() {
        return INSTANCE;
    }

    /** Which database the next open reports as failing its integrity check. */
    public enum DBIntegrity {
        /**
         * The file stores the constant's name(), not displayName: BUILT_IN is saved as "BUILT_IN",
         * not "Built-in".
         */
        NONE("None"), BUILT_IN("Built-in"), LIVE("Live");

        public final String displayName;

        DBIntegrity(String displayName) {
            this.displayName = displayName;
        }

        /** NONE for a name that none has. */
        public static DBIntegrity fromDisplayName(String displayName) {
            // A linear search over the constants. A null or unknown name matches none, since
            // equals(null) is false, and so yields NONE.
            for (DBIntegrity value : values()) {
                if (value.displayName.equals(displayName)) {
                    return value;
                }
            }
            return NONE;
        }
    }

    /** The skin-care engine's face detection options, as the test settings give them. */
    public static final class DetectionConfig {
        /**
         * getDetectionConfig returns null instead of building one with an empty value, so an
         * instance it hands out never holds the empty string.
         */
        private final String value;

        DetectionConfig(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The skin-care engine's test parameters, as the test settings give them. */
    public static final class TestParameters {
        /**
         * As with DetectionConfig, getTestParameters returns null rather than an instance holding
         * the empty string.
         */
        private final String value;

        TestParameters(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The camera (front or rear) and orientation, in degrees, that the camera pages are forced to. */
    public static final class CameraConfig {
        public final boolean isFront;
        public final int orientation;

        /**
         * Only getCameraConfig builds one here, from the stored cameraFront and cameraOrientation
         * keys.
         */
        CameraConfig(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }
    }

    /**
     * Builds a new File on each call. It needs AppContext.getContext() to be non-null, otherwise
     * the getFilesDir() call throws NullPointerException.
     */
    private static File configFile() {
        return new File(AppContext.getContext().getFilesDir(), "test_config.properties");
    }

    /** The test settings are on once they have been saved on this device. */
    public boolean isTestSettingsEnabled() {
        // True right after save() writes the file, even if every flag in it is false. False after
        // deleteConfigFile() succeeds.
        return hasConfigFile();
    }

    public boolean hasConfigFile() {
        return configFile().exists();
    }

    /**
     * Removes both the file and the in-memory values, so the getters report their defaults at once
     * and a later save() writes an empty table. The delete's result is not checked.
     */
    public void deleteConfigFile() {
        //noinspection ResultOfMethodCallIgnored
        configFile().delete();
        values.clear();
    }

    /**
     * Synchronized with reload() so the two never interleave on the file. The setters are not
     * synchronized, but each Hashtable call is itself synchronized.
     */
    public synchronized void save() {
        // Opening the stream truncates the file, then store() writes every key plus a timestamp
        // comment line. On IOException the error is only logged, so callers cannot tell that the
        // save failed.
        try (OutputStream out = new FileOutputStream(configFile())) {
            values.store(out, null);
        } catch (IOException e) {
            Log.error("TestConfigHelper", "save", e);
        }
    }

    public synchronized void reload() {
        // Clearing first drops keys that no longer appear in the file.
        values.clear();
        // The context check must come before hasConfigFile(), which dereferences the context. With
        // no context or no file, the table simply stays empty.
        if (AppContext.getContext() == null || !hasConfigFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(configFile())) {
            values.load(in);
        } catch (IOException e) {
            Log.error("TestConfigHelper", "reload", e);
        }
    }

    private boolean flag(String key) {
        // parseBoolean gives true only for "true" in any letter case. A missing key (null) or
        // other text such as "1" or "yes" gives false.
        return Boolean.parseBoolean(values.getProperty(key));
    }

    private void setFlag(String key, boolean value) {
        values.setProperty(key, String.valueOf(value));
    }

    private String text(String key) {
        // A missing key reads as the empty string, never null.
        return values.getProperty(key, "");
    }

    private int number(String key) {
        // A missing or unparsable key reads as 0.
        return number(key, 0);
    }

    private int number(String key, int defaultValue) {
        try {
            // The default is turned into text so that a missing key parses back to it. A stored
            // value like "abc", or one beyond int range, throws NumberFormatException and also
            // falls back: number(key, -1) on "abc" gives -1.
            return Integer.parseInt(values.getProperty(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean isTestUpgradeFailed() {
        return flag("testUpgradeFailed");
    }

    public void setTestUpgradeFailed(boolean value) {
        setFlag("testUpgradeFailed", value);
    }

    public DBIntegrity getDBIntegrity() {
        // valueOf matches constant names, so the stored text must be "NONE", "BUILT_IN" or "LIVE",
        // as setDbIntegrity writes it. A display name such as "Built-in", or any other text, makes
        // valueOf throw IllegalArgumentException.
        return DBIntegrity.valueOf(values.getProperty("dbIntegrity", DBIntegrity.NONE.name()));
    }

    public void setDbIntegrity(DBIntegrity value) {
        // A null value throws NullPointerException at value.name().
        values.setProperty("dbIntegrity", value.name());
    }

    public boolean isCloudBenchmarkDisabled() {
        return flag("cloudBenchmarkDisabled");
    }

    public boolean isShowMemoryInfo() {
        return flag("showMemoryInfo");
    }

    public boolean isBillingDebugEnabled() {
        return flag("billingDebugEnabled");
    }

    /** Adds a button that runs the garbage collector to every screen. */
    public boolean isGcButtonEnabled() {
        return flag("gcButtonEnabled");
    }

    public void setGcButtonEnabled(boolean value) {
        setFlag("gcButtonEnabled", value);
    }

    /** Whether the SKU test settings below apply. */
    public boolean isTestConfigEnabled() {
        return flag("testConfigEnabled");
    }

    /** No setting shows SKUs outside their dates: the SKU expiry check stays in force. */
    public boolean isSkuExpiryIgnored() {
        return false;
    }

    /** Kept off: the SKU expiry check stays in force (isSkuExpiryIgnored). */
    public void setSkuBypassDateCheck(boolean value) {
    }

    /** No setting makes video consultations free: the payment check stays in force. */
    public boolean isVideoConsultationFree() {
        return false;
    }

    public void setVideoConsultationFree(boolean value) {
    }

    /** No setting lets consultation mode pass its checks. */
    public boolean isConsultationFastPass() {
        return false;
    }

    public void setConsultationFastPass(boolean value) {
    }

    /** Shows the SKU set ids and other debug texts on the panels. */
    public boolean isDebugInfoEnabled() {
        return flag("debugInfoEnabled");
    }

    /** Shows a toast as each SKU download ends. */
    public boolean isSkuDownloadToastEnabled() {
        return flag("showSkuDownloadToast");
    }

    public void setShowSkuDownloadToast(boolean value) {
        setFlag("showSkuDownloadToast", value);
    }

    /** No setting turns the trial-expiry check off: it stays in force. */
    public boolean isExpiryCheckDisabled() {
        return false;
    }

    /** No setting forces a purchase: the purchase check stays in force. */
    public boolean isPurchaseForced() {
        return false;
    }

    public void setAdvertisingId(String value) {
        values.setProperty("advertisingId", value);
    }

    /** Null when no camera is forced. */
    public CameraConfig getCameraConfig() {
        // The cameraFront key alone decides whether a config exists. If cameraOrientation is
        // missing or unparsable, the orientation reads as 0: a file holding only cameraFront=false
        // gives a rear camera at 0 degrees.
        return values.containsKey("cameraFront") ? new CameraConfig(flag("cameraFront"), number("cameraOrientation")) : null;
    }

    public void setCameraConfig(boolean isFront, int orientation) {
        setFlag("cameraFront", isFront);
        // Both keys are written in one call, so getCameraConfig sees a matching pair.
        values.setProperty("cameraOrientation", String.valueOf(orientation));
    }

    public void clearCameraConfig() {
        // Removing both keys makes getCameraConfig return null again; removing only
        // cameraOrientation would still yield a config at 0 degrees.
        values.remove("cameraFront");
        values.remove("cameraOrientation");
    }

    /** 0 by 0 when the preview size is not forced. */
    public int getPreviewWidth() {
        // Each dimension is read on its own. If the file holds previewWidth=1280 but no height,
        // this returns 1280 while getPreviewHeight() returns 0.
        return number("previewWidth");
    }

    public int getPreviewHeight() {
        return number("previewHeight");
    }

    public void setPreviewSize(int width, int height) {
        // Storing both dimensions together keeps the pair consistent.
        values.setProperty("previewWidth", String.valueOf(width));
        values.setProperty("previewHeight", String.valueOf(height));
    }

    public boolean isAcneSaveOriginalPhoto() {
        return flag("acneSaveOriginalPhoto");
    }

    public void setAcneSaveOriginalPhoto(boolean value) {
        setFlag("acneSaveOriginalPhoto", value);
    }

    public boolean isAdaptiveCameraFpsByQviEnabled() {
        return flag("adaptiveCameraFpsByQviEnabled");
    }

    public void setAdaptiveCameraFpsByQviEnabled(boolean value) {
        setFlag("adaptiveCameraFpsByQviEnabled", value);
    }

    public boolean isDebugLiveFps() {
        return flag("debugLiveFps");
    }

    public void setDebugLiveFps(boolean value) {
        setFlag("debugLiveFps", value);
    }

    public boolean isFilterLayout() {
        return flag("filterLayout");
    }

    public void setFilterLayout(boolean value) {
        setFlag("filterLayout", value);
    }

    public boolean isForceGpuBenchmark() {
        return flag("forceGpuBenchmark");
    }

    public void setForceGpuBenchmark(boolean value) {
        setFlag("forceGpuBenchmark", value);
    }

    public boolean isForceSendConsultationCountlyEvent() {
        return flag("forceSendConsultationCountlyEvent");
    }

    public void setForceSendConsultationCountlyEvent(boolean value) {
        setFlag("forceSendConsultationCountlyEvent", value);
    }

    public boolean isLiveEyeContactIntensityEnabled() {
        return flag("liveEyeContactIntensityEnabled");
    }

    public void setLiveEyeContactIntensityEnabled(boolean value) {
        setFlag("liveEyeContactIntensityEnabled", value);
    }

    public boolean isMakeupCamSaveOriginalPhoto() {
        return flag("makeupCamSaveOriginalPhoto");
    }

    public void setMakeupCamSaveOriginalPhoto(boolean value) {
        setFlag("makeupCamSaveOriginalPhoto", value);
    }

    public boolean isMemoryToastEnabled() {
        return flag("memoryToastEnabled");
    }

    public void setMemoryToastEnabled(boolean value) {
        setFlag("memoryToastEnabled", value);
    }

    public boolean isOpeningTutorialForced() {
        return flag("openingTutorialForced");
    }

    public void setOpeningTutorialForced(boolean value) {
        setFlag("openingTutorialForced", value);
    }

    public boolean isRetrieveSkinRecordEnabled() {
        return flag("retrieveSkinRecordEnabled");
    }

    public void setRetrieveSkinRecordEnabled(boolean value) {
        setFlag("retrieveSkinRecordEnabled", value);
    }

    public boolean isShowSkuDebugInfoToast() {
        return flag("showSkuDebugInfoToast");
    }

    public void setShowSkuDebugInfoToast(boolean value) {
        setFlag("showSkuDebugInfoToast", value);
    }

    public boolean isSkinCareScoreInputDialogEnabled() {
        return flag("skinCareScoreInputDialogEnabled");
    }

    public void setSkinCareScoreInputDialogEnabled(boolean value) {
        setFlag("skinCareScoreInputDialogEnabled", value);
    }

    public boolean isVideoConsultForceCbr() {
        return flag("videoConsultForceCbr");
    }

    public void setVideoConsultForceCbr(boolean value) {
        setFlag("videoConsultForceCbr", value);
    }

    public boolean isVideoConsultFrameDumperDecodeEnabled() {
        return flag("videoConsultFrameDumperDecodeEnabled");
    }

    public void setVideoConsultFrameDumperDecodeEnabled(boolean value) {
        setFlag("videoConsultFrameDumperDecodeEnabled", value);
    }

    public boolean isVideoConsultFrameDumperEnabled() {
        return flag("videoConsultFrameDumperEnabled");
    }

    public void setVideoConsultFrameDumperEnabled(boolean value) {
        setFlag("videoConsultFrameDumperEnabled", value);
    }

    public boolean isVideoConsultProvideHd() {
        return flag("videoConsultProvideHd");
    }

    public void setVideoConsultProvideHd(boolean value) {
        setFlag("videoConsultProvideHd", value);
    }

    public boolean isVideoConsultRequestHd() {
        return flag("videoConsultRequestHd");
    }

    public void setVideoConsultRequestHd(boolean value) {
        setFlag("videoConsultRequestHd", value);
    }

    public boolean isWebContentDebug() {
        return flag("webContentDebug");
    }

    public void setWebContentDebug(boolean value) {
        setFlag("webContentDebug", value);
    }

    public void setTestServer(boolean value) {
        setFlag("testServer", value);
    }

    /**
     * Read back through getServerSetting(), which has no getter of its own for this key.
     */
    public void setPrintNetworkRequest(boolean value) {
        setFlag("printNetworkRequest", value);
    }

    public String getBannerAdUnitItemId() {
        return text("bannerAdUnitItemId");
    }

    public void setBannerAdUnitItemId(String value) {
        values.setProperty("bannerAdUnitItemId", value);
    }

    public String getCountry() {
        return text("country");
    }

    public void setCountry(String value) {
        values.setProperty("country", value);
    }

    /**
     * Kept as text; nothing here checks that the value is a number.
     */
    public String getDeviceStatusCheckingInterval() {
        return text("deviceStatusCheckingInterval");
    }

    public void setDeviceStatusCheckingInterval(String value) {
        values.setProperty("deviceStatusCheckingInterval", value);
    }

    public String getDeviceStatusIdleTime() {
        return text("deviceStatusIdleTime");
    }

    public void setDeviceStatusIdleTime(String value) {
        values.setProperty("deviceStatusIdleTime", value);
    }

    /** The category to download from the test settings, a CategoryType name; LOOKS until one is picked. */
    public String getDownloadMoreMakeupCategory() {
        // Unlike text(), a missing key falls back to CategoryType.LOOKS.name() rather than the
        // empty string. A stored value is returned as is, without a check against CategoryType.
        return values.getProperty("downloadMoreMakeupCategory", CategoryType.LOOKS.name());
    }

    public void setDownloadMoreMakeupCategory(String value) {
        values.setProperty("downloadMoreMakeupCategory", value);
    }

    public String getForceAdSource() {
        return text("forceAdSource");
    }

    public void setForceAdSource(String value) {
        values.setProperty("forceAdSource", value);
    }

    public String getForceAdmobMediationSource() {
        return text("forceAdmobMediationSource");
    }

    public void setForceAdmobMediationSource(String value) {
        values.setProperty("forceAdmobMediationSource", value);
    }

    public String getForceBannerMediationSource() {
        return text("forceBannerMediationSource");
    }

    public void setForceBannerMediationSource(String value) {
        values.setProperty("forceBannerMediationSource", value);
    }

    public String getForceIpCountry() {
        return text("forceIpCountry");
    }

    public void setForceIpCountry(String value) {
        values.setProperty("forceIpCountry", value);
    }

    public int getCameraLibrary() {
        // 0 when unset or unparsable, through number(key).
        return number("cameraLibrary");
    }

    public void setCameraLibrary(int value) {
        values.setProperty("cameraLibrary", String.valueOf(value));
    }

    public int getCameraMirror() {
        return number("cameraMirror");
    }

    public void setCameraMirror(int value) {
        values.setProperty("cameraMirror", String.valueOf(value));
    }

    public int getFaceDetectionOrientation() {
        // Defaults to -1 rather than 0, so a missing or unparsable value can be told apart from a
        // stored 0.
        return number("faceDetectionOrientation", -1);
    }

    public void setFaceDetectionOrientation(int value) {
        values.setProperty("faceDetectionOrientation", String.valueOf(value));
    }

    /** The network options of the test settings: whether each request is printed. */
    public NetworkTaskManager.ServerSetting getServerSetting() {
        // The lambda reads the flag each time it is called, not when it is created. A later
        // setPrintNetworkRequest or reload() still changes what an earlier returned setting
        // reports.
        return () -> flag("printNetworkRequest");
    }

    /** Null when the test settings give none. */
    public DetectionConfig getDetectionConfig() {
        final String value = text("detectionConfig");
        // An empty stored value counts as absent, just like a missing key, since text() maps both
        // to the empty string.
        return value.isEmpty() ? null : new DetectionConfig(value);
    }

    /** Null when the test settings give none. */
    public TestParameters getTestParameters() {
        final String value = text("testParameters");
        // Same rule as getDetectionConfig: an empty or missing value gives null.
        return value.isEmpty() ? null : new TestParameters(value);
    }

    public boolean isSkinToneEnabled() {
        return flag("skinToneEnabled");
    }

    public boolean isSharpenEnabled() {
        return flag("sharpenEnabled");
    }

    /** The eye colour panel's seek bar sets the intensity, as in a live consultation. */
    public boolean isLiveConsultation() {
        return flag("liveConsultation");
    }

    /** Hides the user's balance on the video consultation page. */
    public boolean isBalanceHidden() {
        return flag("balanceHidden");
    }
}
