package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

/** The server's answer to a file upload: its status (the camera only logs it). */
@JsonModel
public class S3UploadResponse extends GsonBaseResponse {
    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
