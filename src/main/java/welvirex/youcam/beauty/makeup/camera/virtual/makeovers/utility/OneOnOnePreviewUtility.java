/*
 * Enters a video-consultation preview for the signed-in user if they are a beauty advisor.
 * DoNetworkBA.isBA is checked under a busy indicator: a result starts a preview meeting named
 * after the advisor and finishes the activity, while no user or no result shows an error dialog
 * that sends the user home. On a network error the activity goes home directly.
 * startMeetingWithCode starts the same kind of preview meeting but identifies it by a code instead
 * of a name.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;

public class OneOnOnePreviewUtility {
    public static void checkBeautyAdvisorAndEnter(final BaseFragmentActivity activity) {
        UserInfo userInfo = AccountManager.getUserInfo();
        // Without account info no busy indicator is shown and no network call is made.
        if (null == userInfo) {
            showPreviewModeError(activity);
            return;
        }
        // The busy session is closed in handleResult's finally block on the result path, and in
        // closeAndLaunch on the error path.
        final BusySession busySession = activity.showDefaultBusy();
        DoNetworkBA.isBA(userInfo.id, true).then(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object result) {
                handleResult((DoNetworkBA.Result)result);
            }

            protected void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                try {
                    if (result != null && result.getResult() != null) {
                        // String.valueOf turns a null display name into the text "null" rather
                        // than failing.
                        startMeetingWithName(activity, String.valueOf(result.getResult().getDisplayName()));
                        activity.finish();
                    } else {
                        showPreviewModeError(activity);
                    }
                } finally {
                    busySession.close();
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                try {
                    DoNetworkManager.getLogger().e("OneOnOnePreviewUtility", "[onError]isBA:" + error);
                } finally {
                    // The permission check runs before posting and again inside closeAndLaunch,
                    // because the posted work runs later on the UI thread.
                    if (PermissionChecker.forActivity(activity).pass()) {
                        final BaseFragmentActivity currentActivity = activity;
                        currentActivity.runOnUiThread(() -> closeAndLaunch(currentActivity, busySession));
                    }
                }
            }

            private void closeAndLaunch(final BaseFragmentActivity currentActivity, BusySession busySession) {
                if (PermissionChecker.forActivity(currentActivity).pass()) {
                    busySession.close();
                    ActivityLauncher.launchHome((Context)currentActivity);
                    currentActivity.finish();
                }

            }
        });
    }

    /**
     * Whatever button closes the error dialog, the user is sent home and this activity is
     * finished.
     */
    private static void showPreviewModeError(BaseFragmentActivity activity) {
        VideoConsultationUtility.showErrorDialog(activity, AppContext.getContext().getString(R.string.enter_preview_mode_error_message), (dialog, which) -> {
            onPreviewErrorConfirmed(activity, dialog, which);
        });
    }

    private static void onPreviewErrorConfirmed(BaseFragmentActivity activity, DialogInterface dialog, int which) {
        ActivityLauncher.launchHome((Context)activity);
        activity.finish();
    }

    private static void startMeetingWithName(Activity activity, String name) {
        // Both meeting builders set preview mode and the same type value; this one identifies the
        // meeting by display name.
        VideoConsultationUtility.startMeeting(activity, (new MeetingInfo.Builder()).setPreview(true).setType(2).setName(name).build(), true);
    }

    public static void startMeetingWithCode(Activity activity, String meetingCode) {
        VideoConsultationUtility.startMeeting(activity, (new MeetingInfo.Builder()).setPreview(true).setType(2).setMeetingCode(meetingCode).build(), true);
    }
}
