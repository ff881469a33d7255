/*
 * Parses a page of notices from a reply and can merge it onto notices already held: the items
 * passed as origin come first, then the reply's "notices" entries in order. The base constructor
 * settles status before parseNotices runs. A non-OK reply leaves notices null and totalCount -1,
 * while the no-argument constructor gives an OK status with null notices and a count of 0.
 * getLastModified folds the held notices into their newest change time.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.notice.NoticeMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeResponse extends ApiResponse {
    private static final String TAG = "ao";
    /**
     * Package-private and null for a failed or empty response; getNotices returns it directly.
     */
    Collection<NoticeMetadata> notices;
    /**
     * -1 after a non-OK reply; otherwise the reply's "totalCount", which is separate from how many
     * notices were kept.
     */
    private long totalCount;

    public NoticeResponse() {
        super();
    }

    public NoticeResponse(String response) throws IOException, JSONException {
        // Same as passing no earlier notices.
        this(response, null);
    }

    public NoticeResponse(String response, Collection<NoticeMetadata> origin) throws IOException, JSONException {
        super(response);

        // The size is worked out here, so a null origin passes 0 and parseNotices never
        // dereferences it.
        parseNotices(origin, origin != null ? origin.size() : 0);
    }

    private void parseNotices(Collection<NoticeMetadata> origin, int size) throws IOException, JSONException {
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            notices = null;
            totalCount = -1;
        } else {
            JSONObject result = json;
            // Throws JSONException when "notices" is missing or not an array, aborting the
            // constructor.
            JSONArray array = result.getJSONArray("notices");
            notices = new ArrayList<>();
            // Only a non-empty origin is copied; with 2 old notices and 3 new ones the list holds
            // 5, old first.
            if (size != 0) notices.addAll(origin);
            for (int i = 0; i < array.length(); i++) {
                // A non-object element (ClassCastException) or a NoticeMetadata failure is logged
                // and skipped, so the rest still load.
                try {
                    JSONObject object = (JSONObject) array.get(i);
                    NoticeMetadata metadata = new NoticeMetadata(object);
                    notices.add(metadata);
                } catch (Exception e) {
                    Log.debug(TAG, "parse notice metadata exception", e);
                }
            }

            // Read after the loop; getInt throws when it is missing, even though the notices were
            // already parsed.
            totalCount = result.getInt("totalCount");
        }
    }

    public Collection<NoticeMetadata> getNotices() {
        return notices;
    }

    public long getTotalCount() {
        return totalCount;
    }

    /** The newest change time of the notices held, 0 when there are none. */
    public long getLastModified() {
        long latest = 0L;
        if (notices != null) {
            for (NoticeMetadata notice : notices) {
                // Starting from 0 means times 100, 300 and 200 give 300, and a negative time never
                // wins.
                latest = Math.max(latest, notice.getLastModified());
            }
        }
        return latest;
    }

}
