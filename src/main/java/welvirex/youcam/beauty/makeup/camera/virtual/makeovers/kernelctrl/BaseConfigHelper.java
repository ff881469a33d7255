package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import com.pf.common.AppContext;

/**
 * The app's folders, each with a trailing separator: ROOT_FOLDER is the app's data folder (where
 * shared_prefs lies), dataFolderPath the folder of its own files.
 */
public final class BaseConfigHelper {
    public static final String ROOT_FOLDER = AppContext.getContext().getApplicationInfo().dataDir + "/";
    public static final String dataFolderPath = AppContext.getContext().getFilesDir().getAbsolutePath() + "/";

    private BaseConfigHelper() {
    }
}
