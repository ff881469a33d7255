/*
 * Maps a reply that carries one UUID text, which defaults to an empty string.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

@JsonModel
public class UuidResponse extends GsonBaseResponse {
    private final String uuid;

    public UuidResponse() {
        uuid = "";
    }

    public String getUuid() {
        return uuid;
    }
}
