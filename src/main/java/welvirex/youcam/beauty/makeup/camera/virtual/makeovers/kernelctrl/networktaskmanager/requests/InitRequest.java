/*
 * Assembles the parameters of the init call against a domain given by the caller, and parses the
 * reply into InitResponse. Each call of get() rebuilds the whole set: the common init parameters,
 * device and locale values, the UMA id, a status found by comparing the current hwid with the one
 * saved in preferences, and an optional suggested country code. The status step also saves the new
 * hwid, so get() writes to preferences and gives a different status when called again with a
 * changed hwid.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Key;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.InitResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;

final class InitRequest {

    static UrlParamsProvider initRequest(final String domainName) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                // The path is appended to domainName exactly as given, so a domain "d" yields
                // "d/service/V2/init".
                final UrlParams urlParams = new UrlParams(domainName + "/service/V2/init");
                YMKNetworkAPI.appendInitParams(urlParams);
                urlParams.put("phoneid", Value.getPushToken());
                urlParams.put("timezone", Value.getTimeZoneId());
                urlParams.put("sr", Value.getSrNumber(Globals.getInstance()));
                urlParams.put("lang", Value.getLocale());
                urlParams.put("model", Value.model);
                urlParams.put("vendor", Value.manufacturer);
                urlParams.put("resolution", Value.getScreenSize(Globals.getInstance()));
                urlParams.put("hwid", Value.getQuickLaunchId(Globals.getInstance()));
                urlParams.put("appversion", Value.getAppVersion());
                // UMA User ID
                urlParams.put("umaId", UMAUniqueID.getId(Globals.getInstance()));
                // Must run after "hwid" has been put, because addStatusParam reads the hwid back
                // from urlParams.
                addStatusParam(urlParams);
                addCountryCodeParam(urlParams);
                return urlParams;
            }

            /**
             * Check current device status and store status in Shared Preference.
             */
            private void addStatusParam(final UrlParams urlParams) {
                final String lastHwId = QuickLaunchPreferenceHelper.getLastHwId();
                final String newHwId = urlParams.get("hwid");
                Key.Init.Parameter.Status status;

                // No saved hwid gives NEW, a saved hwid equal to the new one gives SAME, and any
                // other gives UPDATE. For example, saved "A" with new "A" gives SAME, and saved
                // "A" with new "B" gives UPDATE.
                if (TextUtils.isEmpty(lastHwId)) {
                    status = Key.Init.Parameter.Status.NEW;
                } else if (lastHwId.equals(newHwId)) {
                    status = Key.Init.Parameter.Status.SAME;
                } else {
                    status = Key.Init.Parameter.Status.UPDATE;
                }

                // The hwid is saved while the parameters are being built, before any request is
                // sent. A second get() on the same device therefore reports SAME even if the first
                // request never reached the server.
                QuickLaunchPreferenceHelper.setLastHwId(newHwId);
                urlParams.put("status", status.toString());
            }

            /**
             * Pass the suggested country code param to server.
             */
            private void addCountryCodeParam(final UrlParams urlParams) {
                final String suggestedCountryCode = QuickLaunchPreferenceHelper.getSuggestedCountryCode();
                // A null or empty suggested code leaves the countryCode key out entirely.
                if (!TextUtils.isEmpty(suggestedCountryCode)) {
                    urlParams.put("countryCode", suggestedCountryCode);
                }
            }
        };
    }

    static ResponseConverter< InitResponse > initConverter() {
        return new ResponseConverter< InitResponse >() {
            @Override
            public InitResponse convert(final String response) {
                return parseResponse(response);
            }

            public InitResponse parseResponse(final String response) {
                try {
                    // Any failure while building InitResponse from the body is rethrown
                    // unchecked.
                    return new InitResponse(response);
                } catch (Throwable e) {
                    throw ExceptionUtils.propagate(e);
                }
            }
        };
    }
}
