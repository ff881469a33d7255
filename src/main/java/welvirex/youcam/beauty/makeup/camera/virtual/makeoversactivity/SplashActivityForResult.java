/*
 * Splash variant that reports RESULT_OK to its caller and closes once the splash finishes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

public final class SplashActivityForResult extends SplashActivity {
    @Override
    protected void onSplashFinished() {
        setResult(RESULT_OK);
        finish();
    }
}
