/*
 * Presents a sign-up screen with email, social and log-in buttons. Each button sends a
 * YMKPopupDownloadEvent and then opens the login flow through Intents.startLogin, with different
 * numeric arguments per button. Which social panel appears depends on DateUtils2.isChinaRegion.
 * When the login flow returns the expected request and result codes, the pending registration
 * action runs and the screen closes. The toolbar back button and the hardware back key both end in
 * handleBack, which reports a cancel before leaving.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.ButtonClickEvent;
import com.cyberlink.beautycircle.controller.clflurry.PageViewEvent;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.pf.common.utility.DateUtils2;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKPopupDownloadEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.BCRegistrationUtils;

public class BCRegisterActivity extends BaseFragmentActivity {

    /**
     * The email, Facebook, Weibo, WeChat and log-in-here listeners follow one pattern: send the
     * popup event, call BcLib.prepareLogin, then start login. Only the event operation and the
     * three startLogin arguments differ between them.
     */
    private OnClickListener emailLoginListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SIGN_UP).send();
            BcLib.prepareLogin();
            Intents.startLogin(BCRegisterActivity.this, 0, 0, 0);
            new ButtonClickEvent("email");
        }
    };

    private OnClickListener facebookLoginListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareLogin();
            Intents.startLogin(BCRegisterActivity.this, 2, 1, 0);
            new ButtonClickEvent("facebook");
        }
    };

    private OnClickListener weiboLoginListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareLogin();
            Intents.startLogin(BCRegisterActivity.this, 2, 2, 0);
            new ButtonClickEvent("weibo");
        }
    };

    private OnClickListener wechatLoginListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareLogin();
            Intents.startLogin(BCRegisterActivity.this, 2, 5, 0);
            new ButtonClickEvent("wechat");
        }
    };

    /**
     * One instance serves all three "more" buttons. It reports OTHERS and opens a dialog of
     * further login options instead of starting login itself.
     */
    private OnClickListener othersLoginListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.OTHERS).send();
            DialogUtils.showMoreLoginOptions(BCRegisterActivity.this, false);
        }
    };

    private OnClickListener logInHereListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.LOG_IN).send();
            BcLib.prepareLogin();
            Intents.startLogin(BCRegisterActivity.this, 1, 0, 0);
            new ButtonClickEvent("log_in_here");
        }
    };

    /**
     * Shares handleBack with the hardware back key, so both paths report the same cancel event.
     */
    private OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBack();
            new ButtonClickEvent("back");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the page name that onPause stored in the Globals singleton, so the name is set
        // only while this screen is paused.
        Globals.getInstance().setPausedPage((String) null);
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SHOW).send();
        new PageViewEvent(false);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("bcRegisterActivity");
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bc_register);
        findViewById(R.id.bc_email_login).setOnClickListener(emailLoginListener);
        findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginListener);
        findViewById(R.id.bc_weibo_more).setOnClickListener(othersLoginListener);
        findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginListener);
        findViewById(R.id.bc_wechat_more).setOnClickListener(othersLoginListener);
        findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginListener);
        findViewById(R.id.bc_fb_more).setOnClickListener(othersLoginListener);
        findViewById(R.id.bc_have_an_account).setOnClickListener(logInHereListener);

        // The Weibo panel is hidden in both branches. WeChat stays visible in the China region and
        // Facebook stays visible elsewhere.
        if (DateUtils2.isChinaRegion()) {
            findViewById(R.id.bc_fb_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_wechat_login_panel).setVisibility(View.GONE);
        }

        findViewById(R.id.bcRegisterBackBtn).setOnClickListener(backListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the first down event and starts tracking it, so the matching onKeyUp can
        // tell a full, uncancelled press apart from a repeat or a canceled one.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Takes over the back key only when the fragment back stack is empty; otherwise the key is
        // left to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (event.isTracking() && !event.isCanceled()) {
                handleBack();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this exact request and result code pair counts as a finished login. Any other
        // result leaves the screen open and runs no pending action.
        if (requestCode == 48144 && resultCode == 48256) {
            BCRegistrationUtils.runPendingAction();
            finish();
        }
    }

    @Override
    public boolean goBackToTarget() {
        // Returns true after starting LauncherActivity, which reports the navigation as handled.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        return true;
    }

    @Override
    @Deprecated
    public boolean handleBack() {
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CANCEL).send();
        // The superclass gets the first chance to handle back; the activity finishes only when it
        // declines. The method always returns true either way.
        if (!super.handleBack()) {
            finish();
        }
        return true;
    }
}
