/*
 * Reports whether a reply's status, as worked out by the base class's parseResponseStatus, is OK.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class StatusResponse extends GsonBaseResponse {
    public boolean isSuccess() {
        return YMKNetworkAPI.ResponseStatus.OK == parseResponseStatus();
    }
}
