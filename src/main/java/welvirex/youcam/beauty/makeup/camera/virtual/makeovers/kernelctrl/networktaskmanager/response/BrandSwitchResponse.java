package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

/** The reply to switching the consultation brand; only its status is read. */
@JsonModel
public class BrandSwitchResponse extends GsonBaseResponse {
}
