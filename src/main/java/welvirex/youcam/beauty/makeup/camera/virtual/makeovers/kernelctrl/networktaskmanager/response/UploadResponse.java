package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

/** The reply to an upload: where the server keeps the uploaded file. */
@JsonModel
public class UploadResponse extends GsonBaseResponse {
    private String fileUrl;

    public String getFileUrl() {
        return fileUrl;
    }
}
