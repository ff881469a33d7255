/*
 * Web viewer variant that only reports the single-top activity type and its own activity name to
 * the base class.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

public class SingleTopWebViewerExActivity extends WebViewerExActivity {

    @Override
    protected Globals.ActivityType getActivityType() {
        return Globals.ActivityType.SINGLE_TOP_WEB_VIEWER;
    }

    @Override
    protected String getActivityName() {
        return "singleTopWebViewerActivity";
    }
}
