package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting;

/**
 * The app store this build is published on; the China build has its own sign-in, sharing and
 * store pages.
 */
public enum StoreProvider {
    GOOGLE,
    CHINA;

    /** This build's store. */
    public static final StoreProvider CURRENT = GOOGLE;

    public boolean isChina() {
        return this == CHINA;
    }
}
