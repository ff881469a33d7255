package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

/**
 * The camera's shared-filter switch. Off in this build: each hair panel turns its own live filter
 * on when it opens and off when it closes, and the camera does not open the feature panel itself.
 */
public final class FeatureGate {

    private FeatureGate() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
