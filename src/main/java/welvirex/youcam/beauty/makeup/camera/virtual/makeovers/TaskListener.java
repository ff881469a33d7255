package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

/**
 * Hears how a background task ended: exactly one of the three is called.
 */
public interface TaskListener {
    void onComplete();

    void onError();

    void onCancel();
}
