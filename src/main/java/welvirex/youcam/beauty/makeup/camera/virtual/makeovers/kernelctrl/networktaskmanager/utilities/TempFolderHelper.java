package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/** Where files that are made for a moment (shares, uploads) are written. */
public final class TempFolderHelper {
    private TempFolderHelper() {
    }

    public static String getTempFolderPath() {
        return Globals.getInstance().getCacheDir().getPath() + "/temp";
    }
}
