package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

/**
 * Remembers where the system camera was asked to write its photo, until the result comes back.
 */
public final class Camera {
    private static final Camera INSTANCE = new Camera();

    private volatile String capturedPath;

    private Camera() {
    }

    public static Camera getInstance() {
        return INSTANCE;
    }

    public String getCapturedPath() {
        return capturedPath;
    }

    public void setCapturedPath(String capturedPath) {
        this.capturedPath = capturedPath;
    }
}
