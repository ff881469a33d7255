package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

/** Work the home page starts once the app is up: the advertising id is read and stored. */
public final class StartupInitializer {
    private StartupInitializer() {
    }

    public static void init() {
        AdvertisingIdFetcher.fetchAdvertisingId();
    }
}
