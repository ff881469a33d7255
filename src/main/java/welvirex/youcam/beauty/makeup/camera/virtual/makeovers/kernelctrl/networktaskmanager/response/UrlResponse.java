/*
 * Maps a reply that carries one URL text, which defaults to an empty string.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

@JsonModel
public class UrlResponse extends GsonBaseResponse {
    private final String url;

    public UrlResponse() {
        url = "";
    }

    public String getUrl() {
        return url;
    }
}
