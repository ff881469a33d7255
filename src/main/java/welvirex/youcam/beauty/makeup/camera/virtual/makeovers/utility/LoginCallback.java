package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

/**
 * The outcome of a sign-in that a page asked for: signed in, given up, or the pending sign-in
 * finished when the page came back.
 */
public interface LoginCallback {
    void onLoginSuccess();

    void onLoginCancel();

    void onLoginComplete();
}
