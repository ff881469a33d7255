package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The live camera's demo settings, read once from live_demo.properties in the app's files folder
 * (a demo device gets that file): whether the demo is on, the camera starts by itself, the focus
 * is continuous, the frame rate is shown, and the live filter's config. Without the file every
 * setting is off.
 */
public final class LiveDemoConfigHelper {
    private static final String FILE_NAME = "live_demo.properties";
    private static LiveDemoConfigHelper instance;

    private final Properties properties = new Properties();

    private LiveDemoConfigHelper(File file) {
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Log.error("LiveDemoConfigHelper", "cannot read " + file, e);
            }
        }
    }

    public static synchronized LiveDemoConfigHelper getInstance() {
        if (instance == null) {
            instance = new LiveDemoConfigHelper(new File(BaseConfigHelper.dataFolderPath, FILE_NAME));
        }
        return instance;
    }

    private boolean isOn(String key) {
        return Boolean.parseBoolean(properties.getProperty(key));
    }

    public boolean isEnabled() {
        return isOn("enabled");
    }

    public boolean isAutoStartCamera() {
        return isEnabled() && isOn("autoStartCamera");
    }

    public boolean isContinuousFocusEnabled() {
        return isEnabled() && isOn("continuousFocus");
    }

    public boolean isFpsMonitorEnabled() {
        return isEnabled() && isOn("fpsMonitor");
    }

    public boolean hasFilterConfig() {
        return isEnabled() && getFilterConfig() != null;
    }

    /** The live filter's config text, or null. */
    public String getFilterConfig() {
        return properties.getProperty("filterConfig");
    }
}
