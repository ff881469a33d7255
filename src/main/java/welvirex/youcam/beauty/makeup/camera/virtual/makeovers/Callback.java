package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

/**
 * Hears how a background task ended, with its result, its error or its cancel value: exactly one
 * of the three is called.
 */
public interface Callback<R, E, C> {
    void onComplete(R result);

    void onError(E error);

    void onCancel(C cancel);
}
