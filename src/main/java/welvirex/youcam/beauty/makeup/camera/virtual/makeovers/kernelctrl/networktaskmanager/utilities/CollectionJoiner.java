package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities;

import android.text.TextUtils;

/** Joins ids, guids and names into the one comma-separated value the server takes. */
public final class CollectionJoiner {
    private CollectionJoiner() {
    }

    /** An empty or null collection gives an empty string. */
    public static String join(Iterable<?> items) {
        return items == null ? "" : TextUtils.join(",", items);
    }
}
