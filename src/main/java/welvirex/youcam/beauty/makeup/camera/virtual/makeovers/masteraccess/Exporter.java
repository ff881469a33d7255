package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess;

import android.os.Environment;

/** Where exported photos and videos are saved. */
public final class Exporter {

    private static String sdCardPath = "";

    private Exporter() {
    }

    /** Reads the external storage path that getSdCardPath reports. */
    public static void prepare() {
        sdCardPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory().getPath() : "";
    }

    public static String getSdCardPath() {
        return sdCardPath;
    }
}
