package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

/**
 * Opens and tracks busy sessions; the delay and type are passed through as given.
 */
public interface SessionProvider {
    BusySession openSession(long delay, int type);

    BusySession currentSession();
}
