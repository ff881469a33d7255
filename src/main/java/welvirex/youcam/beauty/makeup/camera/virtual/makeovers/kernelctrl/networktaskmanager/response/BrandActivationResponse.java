/*
 * Parses a brand activation reply into its expiry time and client IP, and turns an activation
 * status into a user-facing message from string resources. Parsing reads the JSON held by
 * ApiResponse whatever the status is.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;
import com.pf.common.utility.DateUtils2;

import java.io.IOException;
import java.text.SimpleDateFormat;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONException;

public class BrandActivationResponse extends ApiResponse {
    private Response response;

    public static class Response extends Model {
        public String ip;
        public long expiredDate;
    }

    public BrandActivationResponse(final String responseText) throws IOException, JSONException {
        super(responseText);
        response = Model.parse(Response.class, json);
    }

    public long getExpiredDate() {
        return response.expiredDate;
    }

    public String getIp() {
        return response.ip;
    }

    /**
     * Only NOTFOUND, EXPIRED, EXCEEDLIMITATION and NOTALLOWED get a message; every other status
     * falls through to an empty string.
     */
    public static String errorMessage(YMKNetworkAPI.ResponseStatus status, long expiredDate, String ip) {
        switch (status) {
            case NOTFOUND:
                return Globals.getInstance().getString(R.string.consultation_error_not_found);
            case EXPIRED: {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", DateUtils2.getLocale());
                // Formatting a long treats it as epoch milliseconds in the default time zone, so
                // expiredDate must be in milliseconds.
                String dateString = formatter.format(expiredDate);
                return String.format(Globals.getInstance().getString(R.string.consultation_error_expired), dateString);
            }
            case EXCEEDLIMITATION:
                return Globals.getInstance().getString(R.string.consultation_error_exceed_limitation);
            case NOTALLOWED: {
                // The blocked IP goes on its own line after the message.
                return Globals.getInstance().getString(R.string.consultation_error_not_allowed) + "\n" + ip;
            }
        }
        return "";
    }
}
