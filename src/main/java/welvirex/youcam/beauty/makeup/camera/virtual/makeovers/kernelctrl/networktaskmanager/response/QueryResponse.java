/*
 * Parses the event query reply once, in the constructor, into EventUnit.Event objects keyed by
 * their event id, which getEvents hands out.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.EventUnit;

/** The events reply (event/query): each asked event by its id. */
public class QueryResponse extends ApiResponse {
    private final Map<String, EventUnit.Event> events = new HashMap<>();

    public QueryResponse(String response) throws IOException, JSONException {
        super(response);
        // A missing "results" array gives an empty map; an element that is not an object makes the
        // constructor throw.
        JSONArray results = json.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            EventUnit.Event event = new EventUnit.Event(results.getJSONObject(i));
            // Two results with the same id keep only the later one: results [a(first), a(second)]
            // leave one entry, a(second).
            events.put(event.getEventId(), event);
        }
    }

    public Map<String, EventUnit.Event> getEvents() {
        return events;
    }
}
