/*
 * Loads the signed-in user's privacy settings from the network, then builds switches for them:
 * auto-accepting message requests, shown only when messaging is enabled, and auto-following new
 * followers. Loading runs in a PromisedTask while a busy indicator is shown. The result callback
 * adds switches set from the loaded values, and they default to off when the settings or a field
 * are missing. Each switch sends only its own field to updateUserSetting, with null for the other,
 * and does nothing when there is no account token.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.cyberlink.beautycircle.model.UserSetting;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

import widget.PreferenceView;

public class PrivacySettingsActivity extends BaseActivity {

    /**
     * Sends the message-request choice as the third argument, leaving the auto-follow argument
     * null.
     */
    private final CompoundButton.OnCheckedChangeListener messageRequestListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String accountToken = AccountManager.getAccountToken();
            if (accountToken != null) {
                NetworkUser.updateUserSetting(accountToken, null, isChecked);
            }
        }
    };
    /**
     * Sends the auto-follow choice as the second argument, leaving the message-request argument
     * null.
     */
    private final CompoundButton.OnCheckedChangeListener autoFollowListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String accountToken = AccountManager.getAccountToken();
            if (accountToken != null) {
                NetworkUser.updateUserSetting(accountToken, isChecked, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the notification settings layout, which provides the container the switches are
        // added to.
        setContentView(R.layout.activity_notification_settings);

        setTopBarTitle(R.string.setting_privacy);

        loadUserSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPausedPage((String)null);
    }

    @Override
    protected void onPause() {
        // Uses the same paused-page name as the notification settings screen.
        Globals.getInstance().setPausedPage("notificationsSettingPage");
        super.onPause();
    }

    protected void loadUserSettings() {
        showBusyIndicator();

        new PromisedTask<Void, Void, UserSetting>() {

            @Override
            protected UserSetting run(Void param) {
                // Without a user id nothing is fetched and null is returned, so both switches are
                // built in the off state.
                final Long userId = AccountManager.getUserId();
                if (userId != null) {
                    try {
                        // Blocks inside the task's run until the settings request finishes.
                        return NetworkUser.getUserSetting(userId)
                                .get();
                    } catch (CancellationException | InterruptedException | ExecutionException e) {
                        PrivacySettingsActivity.this.hideBusyIndicator();
                        // After a failure this falls through to return null, so onDone still
                        // builds the switches with off defaults.
                        Log.error("PrivacySettingsActivity", "", e);
                    }
                }
                return null;
            }
        }.execute(null).then(new PromisedTask.TaskCallback() {

            @Override
            protected void onDone(Object result) {
                applyUserSettings((UserSetting)result);
            }

            protected void applyUserSettings(UserSetting userSetting) {
                boolean messageNotFollowed = false;
                boolean autoFollow = false;
                if (userSetting != null) {
                    // A null Boolean field counts as false.
                    messageNotFollowed = userSetting.messageNotFollowed != null ? userSetting.messageNotFollowed : false;
                    autoFollow = userSetting.autoFollow != null ? userSetting.autoFollow : false;
                }

                // Switches are appended each time loading completes; loadUserSettings is only
                // called from onCreate.
                LinearLayout llNotify = (LinearLayout)PrivacySettingsActivity.this.findViewById(R.id.item_notify_linearLayout);
                if (BcLib.isMessagingEnabled()) {
                    llNotify.addView(new PreferenceView.Builder(PrivacySettingsActivity.this)
                                             .title(R.string.privacy_auto_accept_message_request)
                                             .onCheckedChange(messageRequestListener)
                                             .checked(messageNotFollowed).build());
                }
                llNotify.addView(new PreferenceView.Builder(PrivacySettingsActivity.this)
                                         .title(R.string.privacy_auto_follow_new_followers)
                                         .onCheckedChange(autoFollowListener)
                                         .checked(autoFollow).build());

                // The busy indicator is hidden only after the switches are added.
                PrivacySettingsActivity.this.hideBusyIndicator();
            }

            @Override
            protected void onError(final int error) {
                // On task error no switches are added; the indicator is hidden before the base
                // handling.
                PrivacySettingsActivity.this.hideBusyIndicator();
                super.onError(error);
            }
        });
    }

    @Override
    protected void setTopBarTitle(int resId) {
        TopBarFragment topBar = getTopBarFragment();
        if (topBar != null) {
            topBar.setBackIcon(2);
        }
        super.setTopBarTitle(resId);
    }
}
