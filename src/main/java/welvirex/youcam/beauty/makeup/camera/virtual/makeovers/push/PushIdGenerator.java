/*
 * Hands out increasing positive notification ids and stores the last one, so numbering continues
 * across restarts.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push;

import com.pf.common.utility.PreferenceStore;

public class PushIdGenerator {

    private static final PreferenceStore idStore = new PreferenceStore("PushIds");

    public static int nextId() {
        final String KEY_LAST_ID = "KEY_LAST_ID";
        final int lastId = idStore.getInt(KEY_LAST_ID, 0);

        int nextId = lastId + 1;

        // Handles overflow: after Integer.MAX_VALUE the sum turns negative and restarts at 1.
        if (nextId <= 0) {
            nextId = 1;
        }

        idStore.put(KEY_LAST_ID, nextId);

        return nextId;
    }
}
