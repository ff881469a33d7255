package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/** The folders that downloaded content is kept in. */
public final class DownloadFolderHelper {

    private DownloadFolderHelper() {
    }

    /** The app's download folder, under its private files. */
    public static String getDownloadFolder() {
        return Globals.getInstance().getFilesDir().getPath() + "/download";
    }
}
