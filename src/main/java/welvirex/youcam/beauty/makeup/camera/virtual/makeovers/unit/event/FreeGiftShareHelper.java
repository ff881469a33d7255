/*
 * Shares the current look as a free-gift event post. shareLook requests an account token directly,
 * with no contest lookup and no busy indicator. FreeGiftLookSharer then exports the look, uploads
 * its template when needed and opens the share screen. It reuses the inherited token and look
 * fields, addSubImage and buildLookUrl, but overrides every step after the token: it checks
 * permission before exporting, drops the collage-contest check, logs under its own tag and fills
 * eventId in place of contestId.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.LookImageExporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.LookImageExporter.LookResult;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;

public class FreeGiftShareHelper {
    public static void shareLook(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        AccountManager.requestAccountToken(activity, new FreeGiftLookSharer(activity, lookGuid, lookType));
    }

    /**
     * Package-private with a private constructor, so shareLook is the only place that creates one.
     */
    static class FreeGiftLookSharer extends ContestShareHelper.LookSharer {

        private FreeGiftLookSharer(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            super(activity, lookGuid, lookType);
        }

        @Override
        protected void createLookPost() {
            // If the activity fails the permission check, this returns before any busy indicator
            // or export, so nothing is shared.
            if (!PermissionChecker.forActivity(activity).pass()) {
                return;
            }

            final BusySession busySession = ((BaseFragmentActivity) activity).showDefaultBusy();
            ResultCallback2<LookResult> callback = new ResultCallback2<LookResult>() {
                @Override
                public void onSuccess(LookResult lookResult) {
                    // Closed before handleLookResult runs, unlike the contest version, so the
                    // indicator is already gone while the upload runs.
                    busySession.close();
                    handleLookResult(lookResult);
                }

                public void handleLookResult(LookResult lookResult) {
                    FreeGiftLookSharer.this.lookResult = lookResult;
                    // There is no collage-contest check here. Only looks without effects and the
                    // default look skip the upload and share with no link.
                    if (!ContestShareHelper.isLookEnabled() || ContestShareHelper.isDefaultLook(FreeGiftLookSharer.this.lookGuid)) {
                        launchShareIn(null);
                    } else {
                        uploadLookFile();
                    }
                }

                @Override
                public void onFailure(Throwable ignore) {
                    Log.error("FreeGiftUnit", "makeLookPost", ignore);
                    busySession.close();
                }

                @Override
                public void onCancel() {
                    busySession.close();
                }
            };
            ListenableFuture<LookResult> lookFuture=LookImageExporter.loadLookWithDetails(lookGuid, lookType, activity, BeautifierHolder.currentEditSnapshot());
            AsyncHelper.addCallback(
                    lookFuture,
                    PermissionChecker.guard(PermissionChecker.forActivity(activity), callback)
            );
        }

        @Override
        protected void uploadLookFile() {
            FileMetadata fileMetadata = new FileMetadata();
            // A null upload item, or a null upload result below, still opens the share screen,
            // just without the look link.
            NetworkFile.UploadFile local = NetworkFile.prepareUploadFile(lookResult.templateId, fileMetadata);
            if (local == null) {
                Log.error("FreeGiftUnit", "prepareUploadFile failed");
                launchShareIn(null);
                return;
            }
            // Sends the inherited token from onTokenReceived. On success, the upload result's
            // originalUrl becomes the post link.
            NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, local)
                    .then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                        @Override
                        public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult result) {
                            if (result != null) {
                                launchShareIn(result.originalUrl);
                            } else {
                                Log.error("FreeGiftUnit", "uploadFile returned no result");
                                launchShareIn(null);
                            }
                            return result;
                        }

                        @Override
                        public void onProgress(int progress) {
                            super.onProgress(progress);
                        }
                    });
        }

        @Override
        protected void launchShareIn(Uri linkUri) {
            // Builds the same post as the contest version, from the same intent extras. It adds an
            // event id instead of a contest id and does not set backToLauncher.
            EventUnit.Event event = EventUnit.getEventInfo(activity.getIntent());
            String snapshotUri = activity.getIntent().getStringExtra("ImageURI");
            String snapshotTitle = activity.getIntent().getStringExtra("ContestTitle");
            String snapshotDescription = activity.getIntent().getStringExtra("ContestDescription");

            ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
            param.title = TextUtils.isEmpty(snapshotTitle) ? event.getDefaultPostTitle() : snapshotTitle;
            param.description = snapshotDescription;
            param.imageUri = TextUtils.isEmpty(snapshotUri) ? lookResult.imagePath : snapshotUri;
            param.subImageUriList = new ArrayList<>();
            param.postType = "NORMAL";
            try {
                // Integer.parseInt throws NumberFormatException on null or non-numeric input, and
                // the catch only logs. So "12" gives 12, while "12a" leaves eventId at its
                // default.
                param.eventId = Integer.parseInt(event.getEventId());
            } catch (Exception e) {
                Log.error("FreeGiftUnit", "eventID =" + event.getEventId() + " parse to int failed");
            }
            if (linkUri != null) {
                addSubImage(param, lookResult.lookDetailsPath);
                addSubImage(param, lookResult.productDetailsPath);
                // Inherited builder. It gets a non-null link here, so its download-URL part is
                // always filled.
                param.extLookUrl = buildLookUrl(linkUri);
                param.postType = "YMK_LOOK";
            }
            param.categoryType = "SELFIE";
            param.noResizeSubPost = true;
            Intents.startShareIn(activity, null, param);
        }
    }
}
