/*
 * Sends the YMK_Session_End event with a duration measured from the time stored by
 * SessionStartEvent.setResumeTime.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

public class SessionEndEvent extends FlurryEvent {
    public SessionEndEvent() {

        super("YMK_Session_End", "5");

        Map<String, String> params = defaultParams();
        params.put("session_end", "yes");
        // That stored value must come from System.nanoTime() for the difference to mean anything;
        // while unset it is 0.
        params.put("session_duration", toMillisString(System.nanoTime() - SessionStartEvent.getInitialSource()));

        mergeParams(params);
    }
}
