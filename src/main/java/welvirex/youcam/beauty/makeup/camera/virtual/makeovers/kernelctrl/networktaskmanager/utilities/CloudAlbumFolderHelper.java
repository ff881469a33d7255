package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities;

/** The folder the cloud album keeps its photos and their metadata in. */
public final class CloudAlbumFolderHelper {
    private CloudAlbumFolderHelper() {
    }

    public static String getPath() {
        return DownloadFolderHelper.getRootPath() + "/cloud_album";
    }
}
