package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;

import java.io.File;
import java.net.URI;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.lookdownload.DownloadItem;

/** The folders that downloaded content is kept in. */
public final class DownloadFolderHelper {

    private DownloadFolderHelper() {
    }

    /** The root of the app's own files (web pages, models, camera guides are kept under it). */
    public static String getRootPath() {
        return Globals.getInstance().getFilesDir().getPath();
    }

    /** The app's download folder, under its private files. */
    public static String getDownloadFolder() {
        return getRootPath() + "/download";
    }

    /** The folder of one downloadable item: by its kind (id), then its name. */
    public static String getFolderPath(DownloadItem item) {
        return getDownloadFolder() + "/" + item.getId() + "/" + item.getName();
    }

    /** The folder a makeup item is downloaded and unpacked into: by its guid. */
    public static String getFolderPath(MakeupItemMetadata item) {
        return getDownloadFolder() + "/makeup/" + item.getGuid();
    }

    /** The item's folder for its current version. */
    public static String getFilePath(DownloadItem item) {
        return getFolderPath(item) + "/" + item.getVersion();
    }

    /** The folder that a file fetched from this address goes to. */
    public static File getFolderFor(URI uri) {
        return new File(getDownloadFolder(), Integer.toHexString(uri.toString().hashCode()));
    }

    /** Where a file fetched from this address is saved. */
    public static File createDownloadFile(URI uri) {
        return new File(getFolderFor(uri), new File(uri.getPath()).getName());
    }

    public static File createDownloadFile(String folder, URI uri) {
        return new File(folder, new File(uri.getPath()).getName());
    }

    public static String getLauncherBannerFolder() {
        return getDownloadFolder() + "/launcher_banner";
    }

    public static String getAcneFolder() {
        return getRootPath() + "/acne";
    }

    public static String getAcneAnimationFolder() {
        return getAcneFolder() + "/animation";
    }

    public static String getAcneAnimationZipPath() {
        return getDownloadFolder() + "/acne_animation.zip";
    }
}
