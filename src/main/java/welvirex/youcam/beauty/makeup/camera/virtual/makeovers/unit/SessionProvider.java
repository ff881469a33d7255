/*
 * Hands out busy sessions, either with a chosen delay and type or with defaults.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

public interface SessionProvider {
    BusySession showBusy(long delay, int type);

    BusySession showDefaultBusy();
}
