/*
 * Decides whether to show an upgrade notice and shows it as a dialog. setUpgradeInfo stores the
 * upgrade details in a static field that both shouldShowUpgrade and showUpgradeDialog read, so it
 * must be set before either runs. checkForUpgrade waits for the init request to finish, then shows
 * the dialog when permissions pass and shouldShowUpgrade allows it. Each show, upgrade tap and
 * cancel tap sends a YMKUpgradeNoticeEvent tagged with the running show count.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.PermissionChecker;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKUpgradeNoticeEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.InitResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppRatingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

import widget.dialogs.AlertDialog;

public final class UpgradeNoticeDialogUnit {
    private static InitResponse.UpgradeInfo upgradeInfo;

    public static void checkForUpgrade(Activity activity) {
        // The weak reference keeps the pending request from holding the activity alive.
        final Reference<Activity> activityRef = new WeakReference<>(activity);
        FutureCallback<String> callback = new FutureCallback<String>() {
            @Override
            public void onSuccess(String result) {
                checkUpgrade(result);
            }

            private void checkUpgrade(String jsonResult) {
                // The fetched string itself is not read; the decision rests on upgradeInfo.
                Activity curActivity = activityRef.get();

                if (PermissionChecker.forActivity(curActivity).pass() && shouldShowUpgrade()) {
                    showUpgradeDialog(curActivity, null, null);
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        };

        AsyncHelper.addCallback(YMKNetworkAPI.fetchInit(), callback);
    }

    public static AlertDialog showUpgradeDialog(final Activity activity, Runnable onDismiss, final Runnable onNegativeButtonClick) {
        // upgradeInfo is dereferenced below, so this must not run while it is null.
        InitResponse.UpgradeInfo info = upgradeInfo;

        // The count is raised before it is read, so the first dialog reports "1" in its events.
        PreferenceHelper.increaseUpgradeNoticeShowCount();

        final String showTimeStr = Long.toString(PreferenceHelper.getUpgradeNoticeShowCount());

        final YMKUpgradeNoticeEvent.Page page = activity instanceof LauncherActivity ?
                YMKUpgradeNoticeEvent.Page.home :
                YMKUpgradeNoticeEvent.Page.others;

        // Null or empty server texts fall back to the app's own strings.
        String title = TextUtils.isEmpty(info.title) ?
                activity.getString(R.string.dialog_update_title) :
                info.title;
        String buildHint = TextUtils.isEmpty(info.buildHint) ?
                activity.getString(R.string.dialog_update_build_hint) :
                info.buildHint;
        String buttonText = TextUtils.isEmpty(info.buttonText) ?
                activity.getString(R.string.dialog_update_btn) :
                info.buttonText;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setLayout(R.layout.upgrade_promotion_dialog)
                .setTitle(title)
                .setMessage(buildHint)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.upgrade, showTimeStr).send();
                        AppRatingHelper.openStore(activity);
                    }
                });

        // Optional notices get a cancel button; a mandatory one has none and is made
        // non-cancelable.
        if (!info.mandatory) {
            builder.setNegativeButton(R.string.star_dialog_negative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.cancel, showTimeStr).send();

                            if (onNegativeButtonClick != null) {
                                onNegativeButtonClick.run();
                            }
                        }
                    } );
        } else {
            builder.setCancelable(false);
        }

        final AlertDialog dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The last show time is written on dismissal, not on show, so the one-day wait
                // counts from when the dialog closed.
                PreferenceHelper.setUpgradeNoticeLastShowTime(System.currentTimeMillis());

                if (onDismiss != null) {
                    onDismiss.run();
                }
            }
        });

        dialog.setCancelable(!info.mandatory);
        dialog.show();

        // The show event is sent after show() and carries the count raised above.
        new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.show, showTimeStr).send();

        return dialog;
    }

    public static void setUpgradeInfo(InitResponse.UpgradeInfo info) {
        UpgradeNoticeDialogUnit.upgradeInfo = info;
    }

    private static boolean shouldShowUpgrade() {

        // Only the Google store build with available upgrade info can show a notice.
        boolean isInvalid = StoreProvider.CURRENT != StoreProvider.GOOGLE ||
                upgradeInfo == null ||
                !upgradeInfo.isAvailable();

        if (isInvalid) {
            return false;
        }

        // Mandatory upgrades skip both the show-count limit and the one-day wait.
        if (upgradeInfo.mandatory) {
            return true;
        }

        // Optional notices stop after two shows in total; the count includes mandatory shows too,
        // since showUpgradeDialog raises it for every dialog.
        int maxCount = 2;

        if (PreferenceHelper.getUpgradeNoticeShowCount() >= maxCount) {
            return false;
        }

        long lastShow = PreferenceHelper.getUpgradeNoticeLastShowTime();
        // At least one day must pass since the last dismissal: 23 hours gives false, 25 hours
        // gives true.
        return System.currentTimeMillis() - lastShow >= TimeUnit.DAYS.toMillis(1);
    }
}
