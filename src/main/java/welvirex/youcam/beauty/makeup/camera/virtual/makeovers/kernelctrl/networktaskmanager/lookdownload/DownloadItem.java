/*
 * Describes something that can be downloaded: its source URI, its id, its name and a version
 * number.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.lookdownload;

import java.net.URI;

public interface DownloadItem {
    URI getUri();

    String getId();

    String getName();

    long getVersion();
}
