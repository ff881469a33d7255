/*
 * Adds a push-notification switch on top of the inherited notification settings screen and saves
 * each change through a network request. Flipping the switch cancels any request still in flight
 * and starts a new one from requestSettings. The response is checked for an error status before
 * the result is handled on the main thread. On success the choice is written to the local
 * preference and to the rule-notification and push helpers; on failure a dialog is shown and the
 * switch is set back. The listener and onDestroy share requestDisposable, and onDestroy disposes
 * it so no callback runs after the screen is gone.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.cyberlink.beautycircle.controller.activity.EditNotificationActivity;
import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ApiResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;

import widget.PreferenceView;
import widget.dialogs.AlertDialog;

public class NotificationSettingsActivity extends EditNotificationActivity {

    private PreferenceView pushPreference;
    /**
     * Starts as an already-disposed handle, so the first toggle sees no pending request and
     * calling dispose() on it does nothing.
     */
    private io.reactivex.disposables.Disposable requestDisposable = io.reactivex.disposables.Disposables.disposed();

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // Skips only when no request is pending and the value already matches the saved one.
            // While a request is pending it always goes on: with true saved, turning off starts a
            // request, and turning back on before the reply still cancels it and sends true.
            if(requestDisposable.isDisposed() && !differsFromSaved(isChecked)) return;

            // The earlier request is cancelled before the handle is replaced, so only the latest
            // toggle's callbacks can run.
            requestDisposable.dispose();
            requestDisposable = requestSettings(isChecked)
                    .map(new Function<ApiResponse, ApiResponse>() {
                        public ApiResponse apply(ApiResponse response) throws Exception {
                            // Turns an ERROR status into an exception, so it reaches the error
                            // consumer instead of onSaved.
                            if (response.getStatus() == YMKNetworkAPI.ResponseStatus.ERROR) throw new YMKNetworkAPI.StatusErrorException();
                            return response;
                        }
                    })
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ApiResponse>() {
                           public void accept(ApiResponse response) throws Exception {
                               onSaved(response);
                           }

                           private void onSaved(ApiResponse response) throws Exception {
                               // The saved preference changes only here, after success, so
                               // differsFromSaved compares against the last value that was saved
                               // successfully.
                               PreferenceHelper.setPushNotificationEnabled(isChecked);

                               com.perfectcorp.rulenotification.RuleNotificationHelper.setDisabled(!isChecked);

                               com.pf.common.push.PushHelper.setEnabled(isChecked);
                           }
                       }, new Consumer<Throwable>() {
                           public void accept(Throwable t) throws Exception {
                               onError(t);
                           }

                           private void onError(Throwable error) throws Exception {
                               new AlertDialog.Builder(NotificationSettingsActivity.this)
                                       .setDefaultStyle()
                                       .setMessage(messageFor(error))
                                       .setPositiveButton(R.string.dialog_Ok, null)
                                       .create()
                                       .show();

                               // Puts the switch back to the state it had before the failed
                               // change.
                               pushPreference.setChecked(!isChecked);
                           }

                           private int messageFor(Throwable error) {
                               // Currently, all errors are network issue
                               return R.string.network_not_available;
                           }
                       }
                    );
        }

        private boolean differsFromSaved(boolean isChecked) {
            return PreferenceHelper.isPushNotificationEnabled() != isChecked;
        }

        // Outside China this builds a phone-settings request run on the io scheduler; in China no
        // call is made and an already-completed Single with a new empty response is returned.
        private Single<ApiResponse> requestSettings(boolean enabled) {
            return StoreProvider.CURRENT.isChina()
                    ? Single.just(new ApiResponse())
                    : RequestBuilderHelper.getPhoneSettings(enabled)
                    .withActivity(NotificationSettingsActivity.this)
                    .build(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io());

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is in place while the base class's creation
        // runs; showDefaultItems is set only afterwards.
        layoutResId = R.layout.activity_notification_settings;
        super.onCreate(savedInstanceState);
        showDefaultItems = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The paused-page marker is cleared while this screen is visible and set to this page's
        // name in onPause.
        Globals.getInstance().setPausedPage((String) null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("notificationsSettingPage");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending settings request so its callbacks don't touch the dialog or switch of
        // a destroyed activity.
        requestDisposable.dispose();

        super.onDestroy();
    }

    @Override
    protected void addPreferenceItems() {
        // The push switch is added before the base class's items, so it is the first entry in
        // itemContainer; its initial state comes from the saved preference.
        itemContainer.addView(
            pushPreference = new PreferenceView.Builder(this)
                .title(R.string.push_notifications_events_and_version_updates)
                .onCheckedChange(checkedChangeListener)
                .checked(PreferenceHelper.isPushNotificationEnabled())
                .build()
        );

        super.addPreferenceItems();
    }

    @Override
    protected void setTopBarTitle(int titleId) {
        TopBarFragment topBar = getTopBarFragment();
        // A missing top bar is skipped, and the base title is still set.
        if (topBar != null) {
            topBar.setBackIcon(2);
        }

        super.setTopBarTitle(titleId);
    }
}
