/*
 * Hosts a web-shop screen with a picture-in-picture camera panel and routes incoming intents and
 * deep links to other screens. Each new intent becomes a one-shot IntentUnit in onNewIntent: its
 * new-intent action runs at once, and its resume action runs at the next onResume, after which the
 * unit is dropped. Deep links are accepted only for four schemes and are dispatched by host to
 * local or library activities. Lifecycle calls go to a support helper that also serves as the
 * screen's config and busy indicator, and the camera panel control is created on demand.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.BaseWebShopActivity;
import com.cyberlink.beautycircle.service.notification.OnGoingLiveNotificationService;
import com.cyberlink.beautycircle.view.LauncherCameraView;
import com.perfectcorp.utility.UriParser;
import com.pf.common.AppContext;
import com.pf.common.utility.DeviceUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.WindowOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ConfigProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.pip.CameraPanelCallback;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.pip.CameraPanelUIControl;

public class BrandWallActivity extends BaseWebShopActivity implements ConfigProvider, CameraPanelUIControl.CameraPanelTransition.Listener, CameraPanelCallback {
    /**
     * Used when the intent carries neither a redirect URL nor data, or carries a TabPage extra;
     * both actions only log.
     */
    private static class DefaultIntentUnit extends BrandWallActivity.IntentUnit {
        DefaultIntentUnit(BrandWallActivity activity) {
            super(activity);
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [DefaultIntentUnit] actionOnNewIntent");
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [DefaultIntentUnit] actionOnResume");
        }
    }

    private static class DeepLinkIntentUnit extends BrandWallActivity.IntentUnit {
        /**
         * Captured from the activity's current intent at construction, so onNewIntent must call
         * setIntent before building this unit.
         */
        private final Uri deepLinkUri;

        DeepLinkIntentUnit(BrandWallActivity activity) {
            super(activity);
            this.deepLinkUri = activity.getIntent().getData();
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [DeeplinkIntentUnit] actionOnNewIntent");
            // The activity is held weakly, so this may be null; the link is then dropped.
            BrandWallActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.handleDeepLink(this.deepLinkUri);
            }
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [DeeplinkIntentUnit] actionOnResume");
        }
    }

    private static class RedirectIntentUnit extends BrandWallActivity.IntentUnit {
        private final String redirectUrl;

        RedirectIntentUnit(BrandWallActivity activity) {
            super(activity);
            // Read from the intent at construction, like the deep-link URI.
            this.redirectUrl = activity.getIntent().getStringExtra("RedirectUrl");
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [RedirectIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = this.activityRef.get();
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [RedirectIntentUnit] actionOnResume");
            BrandWallActivity activity = this.activityRef.get();
            // Redirects only once the permission checker passes; the link is not opened on new
            // intent, only on the following resume.
            if (PermissionChecker.forActivity(activity).pass()) {
                activity.handleRedirect(this.redirectUrl, null);
            }
        }
    }

    private static abstract class IntentUnit {
        /**
         * Weak reference, so a pending unit does not keep the activity reachable.
         */
        protected final WeakReference<BrandWallActivity> activityRef;

        public abstract void actionOnNewIntent();

        public abstract void actionOnResume();

        // Picks the handler for a new intent: redirect URL first, then deep link data, else a no-op unit.
        static BrandWallActivity.IntentUnit createIntentUnit(BrandWallActivity activity, Intent intent) {
            // A TabPage extra overrides everything: such an intent yields the default unit even if
            // it also has a RedirectUrl or data.
            if (intent.getSerializableExtra("TabPage") == null) {
                if (intent.getStringExtra("RedirectUrl") != null) {
                    return new BrandWallActivity.RedirectIntentUnit(activity);
                }
                if (intent.getData() != null) {
                    return new BrandWallActivity.DeepLinkIntentUnit(activity);
                }
            }
            return new BrandWallActivity.DefaultIntentUnit(activity);
        }

        IntentUnit(BrandWallActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    private LauncherCameraView cameraView;
    private BusySession busySession;
    /**
     * Pending unit set by onNewIntent and consumed by the next onResume.
     */
    private BrandWallActivity.IntentUnit intentUnit;
    private View liveNotificationView;
    /**
     * Shared helper that receives lifecycle calls, shows the busy overlay and is returned as this
     * screen's config.
     */
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    private CameraPanelUIControl cameraPanelControl;

    /**
     * onDown returns true so the down event is reported as handled; confirmed single taps are
     * consumed with no action. Passed to each camera panel control this activity creates.
     */
    private final GestureDetector gestureDetector = new GestureDetector(AppContext.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            return true;
        }
    });

    @Override
    public MakeoverScreen getConfig() {
        return support;
    }

    /**
     * Returns false only for schemes outside the accepted four; every accepted URI returns true,
     * even when its host matches no route.
     */
    @Override
    public boolean handleDeepLink(Uri uri) {
        Log.debug("BrandWallActivity", " handleDeepLink:" + uri);
        String scheme = uri.getScheme();
        if (!StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme), scheme) && !StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme) && !StringUtils.isEqual("ycsbc", scheme)) {
            if (!StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc), scheme)) {
                return false;
            }
        }
        UriParser.UriInfo uriInfo = UriParser.parse(uri);
        // App-scheme links always open the DeepLinkActivity in this package. BACK_TARGET_FINISH is
        // added for the makeupcam and trymakeupcamlooks hosts, and for the action host when the
        // action is trymakeupcamlooks or trysku. Any other host opens the activity without the
        // flag.
        if (StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme), scheme)) {
            Intent intent = new Intent().setClass(this, DeepLinkActivity.class).setData(uri);
            if (TextUtils.isEmpty(uriInfo.host) || !uriInfo.host.equals(getString(R.string.host_makeupcam))) {
                // An empty host reaches these checks, so the comparisons start from the resource string.
                if (!getString(R.string.host_trymakeupcamlooks).equals(uriInfo.host)) {
                    if (getString(R.string.action).equals(uriInfo.host) && !TextUtils.isEmpty(uriInfo.action) && (uriInfo.action.equals(getString(R.string.a_trymakeupcamlooks)) || uriInfo.action.equals(getString(R.string.a_trysku)))) {
                        intent.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true);
                    }
                    startActivity(intent);
                    return true;
                }
            }
            intent.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true);
            startActivity(intent);
            return true;
        } else if (!uriInfo.host.equals(getString(R.string.action)) && !uriInfo.host.equals(getString(R.string.host_makeupcam)) && !uriInfo.host.equals(getString(R.string.host_trymakeupcamlooks)) && !uriInfo.host.equals(Globals.getInstance().getString(R.string.bc_host_layout))) {
            if (uriInfo.host.equals(Globals.getInstance().getString(R.string.bc_host_action_back))) {
                handleBackPressed();
                return true;
            } else if (uriInfo.host.equals(Globals.getInstance().getString(R.string.bc_host_post))) {
                // Uses the id parsed from the URI as the post id.
                openPost(uriInfo.id.longValue(), "");
                return true;
            } else if (uriInfo.host.equals(getString(R.string.host_redirect))) {
                // The redirect host opens the library's DeepLinkActivity for the bc and ybc
                // schemes and the local one otherwise; for example, "ycsbc" with the redirect host
                // goes to the local activity.
                startActivity(new Intent().setClass(this, (StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme) || StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc), scheme)) ? com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class : DeepLinkActivity.class).setData(uri));
                return true;
            } else if (uriInfo.host.equals(getString(R.string.bc_host_live))) {
                // A missing or empty SourceType query parameter falls back to "DeepLink".
                String sourceType = uri.getQueryParameter("SourceType");
                if (TextUtils.isEmpty(sourceType)) {
                    sourceType = "DeepLink";
                }
                Intents.openLive(this, uriInfo.id.longValue(), sourceType);
                return true;
            } else if (!uriInfo.host.equals(getString(R.string.bc_host_profile))) {
                return true;
            } else {
                startActivity(new Intent().setClass(this, com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class).setData(uri));
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void closeDialog(String dialogName) {
        // An open busy session takes priority: it is closed and cleared, and the support helper's
        // busy indicator is left as it is.
        if (busySession != null) {
            busySession.close();
            busySession = null;
            return;
        }
        support.hideBusyIndicator();
    }

    @Override
    public void setLiveMode(boolean enter) {
        // 0 and 8 are View.VISIBLE and View.GONE, so the live notification view is hidden while in
        // live mode and shown again on leaving it.
        int i = 0;
        if (enter) {
            // In live mode, camera touches are measured against the dragged panel view and web
            // playback is stopped.
            View panelView = getCameraPanelControl().getPanel().getDraggedView();
            cameraView.setTouchReferenceView(panelView);
            getPlaybackController().stop();
        } else {
            View cameraFrameView = findViewById(R.id.item_focus_area_full_screen_camera);
            cameraView.setTouchReferenceView(cameraFrameView);
            // On leaving live mode, touches go back to the full-screen camera frame, work with job
            // id 1002 is queued for the ongoing-live notification service, and the web content is
            // resumed and reloaded.
            JobIntentService.enqueueWork(getApplicationContext(), OnGoingLiveNotificationService.class, 1002, OnGoingLiveNotificationService.createIntent(AppContext.getContext(), 0));
            resumeContent();
            reloadContent();
        }
        View view = liveNotificationView;
        // Null until setupViews has found it in the camera view, or if the layout has no such
        // view.
        if (view != null) {
            if (enter) {
                i = 8;
            }
            view.setVisibility(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The support helper is initialised before super.onCreate runs the base class's creation
        // steps.
        support.initActivity(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            // Either extra may be absent; handleRedirect then does nothing for a null or empty
            // URL.
            String redirectUrl = intent.getStringExtra("RedirectUrl");
            String sourceType = intent.getStringExtra("SourceType");
            handleRedirect(redirectUrl, sourceType);
        }
    }

    private void handleRedirect(String redirectUrl, String sourceType) {
        if (!TextUtils.isEmpty(redirectUrl)) {
            // With a network connection, the busy overlay is shown before the URL is opened;
            // without one, the error page is shown instead.
            if (DeviceUtils2.isNetworkConnected()) {
                ((WindowOverlay) this.support.showDefaultBusy()).setVisible(true);
                openRedirectUrl(redirectUrl, sourceType);
            } else {
                showErrorPage(true);
            }
        }
    }

    @Override
    protected void onPause() {
        support.onPaused();
        super.onPause();
        // The camera panel is paused after the base class, and may be created here if it does not
        // exist yet.
        getCameraPanelControl().pause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reapplies the panel transition without animation, so the restored state appears directly
        // in its final layout.
        getCameraPanelControl().getTransition().setAnimated(false).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.intentUnit != null) {
            // The unit's resume action runs once; clearing it keeps later resumes from repeating
            // it.
            this.intentUnit.actionOnResume();
            this.intentUnit = null;
        }
    }

    @Override
    protected void onDestroy() {
        this.support.onDestroyed();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // While the busy controller reports a block for the 400 ms window, the support helper
        // decides the back press instead of the base class.
        if (this.support.busyController().isBlocked(400, TimeUnit.MILLISECONDS, null)) {
            return this.support.consumeBackPress();
        }
        return super.handleBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Must come first, because the unit constructors read the redirect URL and URI from
        // getIntent().
        setIntent(intent);
        Intents.processIntent(intent);
        this.intentUnit = BrandWallActivity.IntentUnit.createIntentUnit(this, intent);
        this.intentUnit.actionOnNewIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Session logging is paired: started after super.onStart and stopped before super.onStop.
        this.support.logFlurryStart();
    }

    @Override
    protected void onStop() {
        this.support.logFlurryStop();
        super.onStop();
    }

    @Override
    public boolean isCameraPanelUri(Uri uri) {
        return CameraPanelUIControl.isCameraPanelUri(uri);
    }

    private CameraPanelUIControl createCameraPanelControl() {
        // Registers this activity as the panel's callback and stores the control in the field.
        cameraPanelControl = new CameraPanelUIControl(this, gestureDetector);
        cameraPanelControl.setCallback(this);
        return cameraPanelControl;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        View productInfoContainer = findViewById(R.id.product_info_container);
        View cameraFrameView = findViewById(R.id.item_focus_area_full_screen_camera);
        cameraView = (LauncherCameraView) findViewById(R.id.pip_camera_reference_view);
        // The camera view measures touches against the frame, the panel and the product info
        // container.
        cameraView.setReferenceViews(cameraFrameView, getCameraPanelControl().getPanel(), productInfoContainer);
        liveNotificationView = cameraView.findViewById(R.id.ycs_live_notification);
    }

    @Override
    protected void initCameraPanel() {
        super.initCameraPanel();
        // Always builds a fresh control, replacing any that getCameraPanelControl created earlier.
        createCameraPanelControl();
    }

    // Lazily creates the camera panel control on first access.
    public CameraPanelUIControl getCameraPanelControl() {
        return cameraPanelControl == null ? createCameraPanelControl() : cameraPanelControl;
    }
}
