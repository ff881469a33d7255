package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.unit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The images that look cells show while their own thumbnail is not loaded, and for the original
 * (no makeup) look.
 */
public final class PlaceholderHelper {
    private PlaceholderHelper() {
    }

    public static int getPlaceholderResId() {
        return R.drawable.thumb_look_placeholder;
    }

    public static int getOriginalLookThumbnail() {
        return R.drawable.thumb_look_original;
    }
}
