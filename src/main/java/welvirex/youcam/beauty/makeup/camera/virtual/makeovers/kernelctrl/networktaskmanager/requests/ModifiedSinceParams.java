/*
 * Builds the query for the modified-since URL at call time, without a provider: common params, app
 * version, the UMAUniqueID id for the application context, and the given timestamp.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.UMAUniqueID;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class ModifiedSinceParams {
  public static UrlParams buildParams(long lastModified) {
    UrlParams params = new UrlParams(YMKNetworkAPI.getModifiedSinceUrl());
    YMKNetworkAPI.addCommonParams(params);
    params.add("appversion", Value.getAppVersion());
    params.add("umaID", UMAUniqueID.getId(Globals.getInstance().getApplicationContext()));
    // The long is sent in decimal form, for example 1500 becomes "1500".
    params.add("lastModified", Long.toString(lastModified));
    return params;
  }
}
