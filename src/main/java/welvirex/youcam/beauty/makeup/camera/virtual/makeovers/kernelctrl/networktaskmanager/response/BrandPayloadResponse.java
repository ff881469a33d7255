package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

/** The reply to posting a brand's look payload; only its status is read. */
@JsonModel
public class BrandPayloadResponse extends GsonBaseResponse {
}
