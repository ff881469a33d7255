/*
 * Sends the Session_Source event, which carries the session-source parameters and ver 1.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public final class SessionSourceEvent extends FlurryEvent {
    public SessionSourceEvent() {

        super("Session_Source");

        Map<String, String> params = new HashMap<>();
        addSessionSourceParams(params);
        // Put after addSessionSourceParams, so ver is "1" even if that call set its own ver.
        params.put("ver", "1");

        addCommonParams(params);
    }

    @Override
    boolean hasInitialSource() {
        return true;
    }
}
