/*
 * Shares the current makeup look as a post in a contest. shareLookToContest first fetches the
 * contest named by the event on the activity intent and stores its post description back on the
 * intent. dispatchShare then either opens the collage save dialog, for a contest event with a
 * collage, or requests an account token. LookSharer, the token callback, exports the look and its
 * detail images, uploads the look template when needed, and builds a ShareInParam from intent
 * extras and the export to open the share screen. The activity must implement SessionProvider, and
 * LookSharer also casts it to BaseFragmentActivity.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.Contest;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkContest;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.ActivityAction;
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SessionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.SaveMyLookCollageShareDialog;

public class ContestShareHelper {

    // The general task flow for share to contest post. The task may continue if some conditions are not satisfied.
    // 1. get contest info
    // 2. get token
    // 3. get look image and thumbnails
    // 4. upload the look template to get its url
    // 5. share

    public static void shareLookToContest(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        // Zero delay, so the busy indicator shows at once and stays up until one of the three
        // contest-info outcomes below runs.
        final BusySession busySession = ((SessionProvider)activity).showBusy(0L, 0);
        // Every outcome carries the flow on to dispatchShare and closes busySession. Success first
        // stores the description.
        fetchContestInfoFromIntent(activity, new ResultCallback2<Contest.ContestInfoResult>() {
            @Override
            public void onSuccess(Contest.ContestInfoResult contestInfoResult) {
                handleContestInfo(contestInfoResult);
                dispatchShare(activity, lookGuid, lookType);
                busySession.close();
            }

            @Override
            public void onFailure(Throwable ignore) {
                // An empty contest id or a network error both arrive here, so the share goes on
                // with whatever description the intent already held.
                dispatchShare(activity, lookGuid, lookType);
                busySession.close();
            }

            @Override
            public void onCancel() {
                // On success, the ContestDescription stored by handleContestInfo is already on
                // the intent when launchShareIn reads it.
                dispatchShare(activity, lookGuid, lookType);
                busySession.close();
            }

            // Builds a new intent holding every extra of the current one plus ContestDescription,
            // then makes it the activity's intent. A null result, or a null inner result, leaves
            // the intent unchanged.
            public void handleContestInfo(Contest.ContestInfoResult contestInfoResult) {
                if (contestInfoResult != null && contestInfoResult.result != null) {
                    Intent intent = new Intent();
                    intent.putExtras(activity.getIntent())
                            .putExtra("ContestDescription", contestInfoResult.result.descriptionForPost);
                    activity.setIntent(intent);
                }
            }
        });
    }

    /**
     * Contest events with a collage refresh the events and open the save-my-look dialog in
     * BC_CONTEST mode, which clears the collage buffers when dismissed. Any other event goes to
     * login and share. This busy session closes as soon as the chosen step has started, not when
     * it finishes.
     */
    private static void dispatchShare(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        BusySession busySession = ((SessionProvider)activity).showBusy(0L, 0);
        if (isBcContestEvent(activity)) {
            EventUnit.refreshEvents();
            EventUnit.showSaveMyLookDialog(activity, lookType, SaveMyLookCollageShareDialog.Mode.BC_CONTEST, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    EventUnit.clearCollageBuffers();
                }
            });
        } else {
            loginAndShare(activity, lookGuid, lookType);
        }
        busySession.close();
    }

    /**
     * Public entry that skips the contest lookup and the collage check. Everything after the token
     * arrives is driven by the LookSharer callback.
     */
    public static void loginAndShare(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        final BusySession busySession = ((SessionProvider)activity).showBusy(0L, 0);
        // Closes the busy session once the activity is ready.
        new ActivityAction(activity) {
            @Override
            protected void onActivityReady() {
                finishAction();
                busySession.close();
            }
        };
        AccountManager.requestAccountToken(activity, new LookSharer(activity, lookGuid, lookType));
    }

    /**
     * True only for a BC_CONTEST event that also has a collage. LookSharer checks it again, so
     * such posts never upload the template.
     */
    private static boolean isBcContestEvent(Activity activity) {
        EventUnit.Event event = EventUnit.getEventInfo(activity.getIntent());
        return event.getType() == EventUnit.Event.Type.BC_CONTEST && event.hasCollage();
    }

    /**
     * False when the current edit snapshot has no effect. Such looks are shared without uploading
     * a template.
     */
    public static boolean isLookEnabled() {
        return BeautifierHolder.currentEditSnapshot().hasEffect();
    }

    /**
     * Null, empty, or default_original_looks in any letter case counts as the default look, so
     * DEFAULT_ORIGINAL_LOOKS returns true.
     */
    public static boolean isDefaultLook(String lookGuid) {
        return TextUtils.isEmpty(lookGuid) ||
                "default_original_looks".equalsIgnoreCase(lookGuid);
    }

    /**
     * Requests contest info by id and sends the outcome to callback through
     * PermissionChecker.guard, built for the given fragment.
     */
    public static void fetchContestInfo(
            Fragment fragment,
            long contestId,
            final ResultCallback2<Contest.ContestInfoResult> callback
    ) {
        AsyncHelper.addCallback(
                requestContestInfo(contestId),
                PermissionChecker.guard(
                        PermissionChecker.forFragment(fragment),
                        callback
                )
        );
    }

    /**
     * The contest id comes from the event's primary share target. An empty or null id fails at
     * once without a request. Otherwise the id is parsed as a long, so a non-numeric id throws
     * NumberFormatException here rather than reaching callback.onFailure.
     */
    private static void fetchContestInfoFromIntent(
            final Activity activity,
            final ResultCallback2<Contest.ContestInfoResult> callback
    ) {
        EventUnit.Event event = EventUnit.getEventInfo(activity.getIntent());
        if (TextUtils.isEmpty(event.getPrimaryShareTo().getContestId())) {
            callback.onFailure(new Throwable("activity no Event or no contest id"));
            return;
        }
        AsyncHelper.addCallback(
                requestContestInfo(Long.parseLong((event.getPrimaryShareTo().getContestId()))),
                PermissionChecker.guard(
                        PermissionChecker.forActivity(activity),
                        callback
                )
        );
    }

    /**
     * Turns the PromisedTask result into a ListenableFuture. A failed task sets an exception on
     * the future.
     */
    private static ListenableFuture<Contest.ContestInfoResult> requestContestInfo(long contestId) {
        final SettableFuture<Contest.ContestInfoResult> future = SettableFuture.create();
        NetworkContest.getContestInfo(contestId).then(new PromisedTask.TaskCallback<Contest.ContestInfoResult>() {
            @Override
            protected void onDone(Contest.ContestInfoResult result) {
                setResult(result);
            }

            protected void setResult(Contest.ContestInfoResult result) {
                future.set(result);
            }

            @Override
            public void onError(int errorCode) {
                // The error code lives only in the message, so code 3 gives "getContestInfo error:
                // 3".
                future.setException(new Throwable("getContestInfo error: " + errorCode));
            }
        });
        return future;
    }

    /**
     * Holds the token and the exported look between the async steps. The token is set in
     * onTokenReceived and the look in createLookPost, and each is read by the steps after it.
     */
    public static class LookSharer implements AccountManager.AccountTokenCallback {
        protected final Activity activity;
        protected final String lookGuid;
        protected final PanelDataCenter.LookType lookType;

        protected String accountToken;
        protected LookResult lookResult;

        /**
         * Protected so FreeGiftLookSharer can reuse the fields and steps. Both classes create
         * instances only as token callbacks.
         */
        protected LookSharer(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            this.activity = activity;
            this.lookGuid = lookGuid;
            this.lookType = lookType;
        }

        @Override
        public void onTokenReceived(String token) {
            // Stored before createLookPost because uploadLookFile sends it with the upload.
            this.accountToken = token;
            createLookPost();
        }

        @Override
        public void onFailure() {
            Log.debug("BCContestUnit", "Get AccountToken Fail");
        }

        @Override
        public void onCancel() {
            Log.info("BCContestUnit", "Get AccountToken Cancel");
        }

        protected void createLookPost() {
            // The activity must be a BaseFragmentActivity for this cast. Every outcome closes this
            // session.
            final BusySession busySession = ((BaseFragmentActivity) activity).showDefaultBusy();
            ResultCallback2<LookResult> callback = new ResultCallback2<LookResult>() {
                @Override
                public void onSuccess(LookResult lookResult) {
                    handleLookResult(lookResult);
                    busySession.close();
                }

                public void handleLookResult(LookResult lookResult) {
                    LookSharer.this.lookResult = lookResult;
                    // Contest collage events, looks without effects and the default look all skip
                    // the upload and pass a null link. launchShareIn then posts as NORMAL with no
                    // sub images.
                    if (isBcContestEvent(LookSharer.this.activity) || !isLookEnabled() || isDefaultLook(LookSharer.this.lookGuid)) {
                        launchShareIn(null);
                    } else {
                        uploadLookFile();
                    }
                }

                @Override
                public void onFailure(Throwable ignore) {
                    Log.error("BCContestUnit", "makeLookPost", ignore);
                    busySession.close();
                }

                @Override
                public void onCancel() {
                    busySession.close();
                }
            };
            // Exports from the current edit snapshot. The result reaches the callback through a
            // permission guard for the activity.
            ListenableFuture<LookResult> lookFuture=LookImageExporter.loadLookWithDetails(lookGuid, lookType, activity, BeautifierHolder.currentEditSnapshot());
            AsyncHelper.addCallback(
                    lookFuture,
                    PermissionChecker.guard(PermissionChecker.forActivity(activity), callback)
            );
        }

        protected void uploadLookFile() {
            FileMetadata fileMetadata = new FileMetadata();
            // A null upload item, or no upload result, shares the post without the look link.
            NetworkFile.UploadFile local = NetworkFile.prepareUploadFile(lookResult.templateId, fileMetadata);
            if (local == null) {
                Log.error("BCContestUnit", "prepareUploadFile failed");
                launchShareIn(null);
                return;
            }
            // The token from onTokenReceived goes with the upload. run receives the upload result,
            // and its originalUrl becomes the link for the post.
            NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, local)
                    .then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                        @Override
                        public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult result) {
                            if (result != null) {
                                launchShareIn(result.originalUrl);
                            } else {
                                Log.error("BCContestUnit", "uploadFile returned no result");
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

        /**
         * Title and image come from intent extras, falling back to the event's default title and
         * the exported image path when ContestTitle or ImageURI is empty. A non-null link adds the
         * look and product detail images as sub images, adds the look URL and changes the type to
         * YMK_LOOK.
         */
        protected void launchShareIn(Uri linkUri) {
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
            if (linkUri != null) {
                addSubImage(param, lookResult.lookDetailsPath);
                addSubImage(param, lookResult.productDetailsPath);
                param.extLookUrl = buildLookUrl(linkUri);
                param.postType = "YMK_LOOK";
            }
            param.categoryType = "SELFIE";
            try {
                // Long.valueOf throws NumberFormatException for a null or non-numeric id. The
                // catch turns that into contest id 0 instead of stopping the share.
                param.contestId = Long.valueOf(event.getPrimaryShareTo().getContestId());
            } catch (Throwable ex) {
                param.contestId = 0L;
            }
            param.noResizeSubPost = true;
            param.backToLauncher = true;
            Intents.startShareIn(activity, null, param);
        }

        /**
         * Null or empty paths are skipped, so a look with no product details adds just one sub
         * image.
         */
        protected static void addSubImage(ShareInActivity.ShareInParam param, String imagePath) {
            if (!TextUtils.isEmpty(imagePath)) {
                param.subImageUriList.add(Uri.parse(imagePath).toString());
            }
        }

        /**
         * In the shown code this is only called from launchShareIn with a non-null link.
         * Purchasable looks get a tryMKCollection link and others an action_getShareLook link. In
         * both, Uri.encode percent-encodes the upload URL, so ":" becomes %3A and "/" becomes %2F.
         */
        protected String buildLookUrl(Uri linkUri) {
            if (lookResult.purchasable)
            {


                /**
                 * ymk://action/tryMKCollection?guid=%s&LkGuid=%s&MkVer=%s&CoVer=4.0&DlUrl=%s
                 * guid: product id, omitted when empty
                 * LkGuid: look guid
                 * MkVer: template version
                 * CoVer: collage version
                 */
                StringBuilder builder = new StringBuilder();
                // With a product id the query starts with guid and then "&". Without one, LkGuid
                // comes straight after "?".
                if(!TextUtils.isEmpty(lookResult.productId)){
                    builder.append("ymk://action/tryMKCollection?guid=").append(lookResult.productId).append("&");

                }else{
                    builder.append("ymk://action/tryMKCollection?");
                }
                builder.append("LkGuid=").append(lookGuid).
                        append("&MkVer=").append(TemplateUtils.TEMPLATE_VERSION).
                        append("&CoVer=").append(4.0);

                if (linkUri != null) {
                    builder.append("&DlUrl=").append(Uri.encode(linkUri.toString()));

                }
                return builder.toString();

            }
            else
                return new StringBuilder()
                        .append("ymk://action_getShareLook/?version=")
                        .append(TemplateUtils.TEMPLATE_VERSION)
                        .append("&guid=")
                        .append(lookGuid)
                        .append("&downloadurl=")
                        .append(Uri.encode(linkUri.toString())).toString();

        }
    }

}
