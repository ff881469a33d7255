/*
 * Parses a reply mapping IDs to lists of item GUIDs with replacement links, reading the body only
 * when the status is OK.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.ArrayList;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONException;

public class GetReplacedECLinkResponse extends ApiResponse {

    private Response response;

    public static class Response extends Model {
        public String status;
        public ArrayList<ECLink> eclinks;
    }

    public static class ECLink extends Model {
        public String id;
        public ArrayList<ECLinkItem> items;
    }

    public static class ECLinkItem extends Model {
        public String itemGuid;
        public String guid;
        public Uri link;
    }

    public GetReplacedECLinkResponse(final String responseText) throws IOException, JSONException {
        super(responseText);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        // Left null for non-OK replies, which getEcLinks guards against.
        response = Model.parse(Response.class, json);
    }

    public ArrayList<ECLink> getEcLinks() {
        if (status == YMKNetworkAPI.ResponseStatus.OK && response != null) {
            return response.eclinks;
        }

        // A new empty list on each call, so callers may add to it without affecting this response
        // or later calls.
        return new ArrayList<>();
    }
}
