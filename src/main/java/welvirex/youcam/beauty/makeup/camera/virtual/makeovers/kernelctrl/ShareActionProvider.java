/*
 * Builds the list of share destinations for a saved photo or video, then sends the chosen media to
 * one of them. A concrete subclass fixes three things: the MIME type, the ordered list of built-in
 * ShareActionType values, and a package-name list. getShareTargets merges the built-in types whose
 * isAvailable passes with every other installed app that accepts the send intent. Each resulting
 * ShareTarget either starts an explicit intent through shareTo or hands off to its
 * ShareActionType, whose share method sends analytics first and then runs the type-specific
 * hand-off. All instances share two static fields: the look-info builder read by story shares, and
 * the callback manager that Facebook dialogs report through.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PointActionSetting;
import com.cyberlink.beautycircle.utility.PointHelper;
import com.cyberlink.beautycircle.utility.ShareUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlDecoder;
import com.pf.common.utility.PathUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.CameraController;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.DefaultLookHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.CrossType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAfterSavePhotoEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKShareToEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.UpdateRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CameraRedirectPageUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.WindowOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppRatingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivityForIntent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.IbonWebViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationUrls;

import widget.dialogs.AlertDialog;

public abstract class ShareActionProvider {
    public static ShareLookInfo.ShareLookInfoBuilder shareLookInfo;
    /**
     * Read once at class initialization from Globals' resources, so those resources must be
     * available before any ShareActionProvider class is touched.
     */
    public static final String WECHAT_APP_ID = Globals.getInstance().getResources().getString(R.string.share_wechat_app_id);
    /**
     * One manager for the whole process. FACEBOOK.shareWith registers every new ShareDialog on it.
     * With the Facebook SDK, those callbacks fire only after the host activity passes its activity
     * result to this manager.
     */
    public static final CallbackManager CALLBACK_MANAGER = CallbackManager.Factory.create();
    private final Activity activity;
    private final String mimeType;
    /**
     * The list order is the order in which built-in targets appear at the top of getShareTargets.
     * It is protected so subclasses can read it.
     */
    protected final List<ShareActionType> shareActionTypes;
    /**
     * getPackageNames returns this same array each time, so a caller that edits it changes it for
     * every later caller.
     */
    private final String[] packageNames;

    /**
     * The three abstract factory methods run inside the super constructor, before any subclass
     * field initializer. Overrides must therefore not depend on subclass instance state; the shown
     * subclasses return constants or a static lookup.
     */
    public ShareActionProvider(final Activity activity) {
        this.activity = activity;
        mimeType = getMimeType();
        shareActionTypes = createShareActionTypes();
        packageNames = createPackageNames();
    }

    /**
     * A shareItemCount above 1 switches the query to ACTION_SEND_MULTIPLE, so only apps that
     * accept several streams are listed. A count of 1 or less, including 0, queries ACTION_SEND.
     * The result holds the built-in targets first, in shareActionTypes order, then every
     * non-excluded resolved app sorted by label.
     */
    public List<ShareTarget> getShareTargets(final int shareItemCount, final String[] tmpPackageName) {
        final Intent shareIntent = new Intent();
        shareIntent.setType(mimeType);
        if (shareItemCount > 1) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
        }
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which are the ones
        // an implicit startActivity could actually reach.
        final List<ResolveInfo> resolveInfos = Globals.getInstance().getPackageManager().queryIntentActivities(shareIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        final List<ShareTarget> others = new ArrayList<>();
        // getDefaultTargets builds a fresh list on each call, so appending the other apps below
        // never changes any shared state.
        final List<ShareTarget> allTarget = getDefaultTargets();
        if (!resolveInfos.isEmpty()) {
            for (final ResolveInfo info : resolveInfos) {
                // Both sides are lowercased with Locale.US, so the exclusion ignores case and
                // isn't affected by locale-specific casing rules. For example, a resolved package
                // "Com.Whatsapp" is dropped when tmpPackageName holds "com.whatsapp".
                final String shareActivity = info.activityInfo.packageName.toLowerCase(Locale.US);
                boolean allowed = true;
                // tmpPackageName must not be null; an empty array excludes nothing. The match is
                // on the whole package name, so every activity of a listed package is skipped, not
                // just one.
                for (final String tmpName : tmpPackageName) {
                    final String pkg = tmpName.toLowerCase(Locale.US);
                    if (shareActivity.equals(pkg)) {
                        allowed = false;
                        break;
                    }
                }
                // When the quick-launch flag hides other apps, no resolved activity is kept and
                // the method returns only the built-in targets. The flag is read again for each
                // resolved activity.
                if (allowed && !QuickLaunchPreferenceHelper.QuickLaunchFlags.hideOtherApps()) {
                    // The label is loaded once and stored, because OTHERS targets return this
                    // stored label from getLabel and the comparator sorts on it; neither goes
                    // through the type.
                    others.add(new ShareTarget(info, ShareActionType.OTHERS, info.loadLabel(Globals.getInstance().getPackageManager())));
                }
            }
        }
        // The sort runs before the append, so it never reorders the built-in targets at the front.
        Collections.sort(others, new ShareTargetComparator());
        allTarget.addAll(others);
        return allTarget;
    }

    public String[] getPackageNames() {
        return packageNames;
    }

    /**
     * Keeps each type whose isAvailable returns true. OTHERS and YOU_CAM_PERFECT_EDIT always
     * return false, so they are never added here. getActivityInfo may return null (BEAUTY_CIRCLE
     * and I_BON always do), which is fine because those types draw their icon and label from their
     * own overrides.
     */
    private List<ShareTarget> getDefaultTargets() {
        final List<ShareTarget> list = new ArrayList<>();
        for (final ShareActionType shareActionType : shareActionTypes) {
            if (shareActionType.isAvailable(this)) {
                list.add(new ShareTarget(shareActionType.getActivityInfo(this), shareActionType));
            }
        }
        return list;
    }

    /**
     * Shares with this provider's MIME type to the given activity's package and class.
     * activityInfo must not be null: it is dereferenced here, outside the try that turns share
     * failures into a dialog.
     */
    public void shareTo(final ActivityInfo activityInfo, final List<Uri> paths) {
        shareTo(activityInfo.packageName, activityInfo.name, mimeType, paths);
    }

    public void shareTo(final String toPackageName, final String toClassName, final String mimeType, final List<Uri> shareImageUris) {
        // Tags the share with CrossType.YMK_SHARE; callers that need another tag use the
        // five-argument overload.
        shareTo(toPackageName, toClassName, mimeType, shareImageUris, CrossType.YMK_SHARE);
    }

    /**
     * Builds an explicit intent to a single activity. Several URIs go into EXTRA_STREAM with
     * ACTION_SEND_MULTIPLE; one URI goes in decoded, with ACTION_SEND. Any Throwable while
     * building or starting the intent is logged and replaced by a failure dialog instead of being
     * thrown to the caller. Examples are a missing activity, an empty list or an unknown class.
     */
    public void shareTo(final String toPackageName, final String toClassName, final String mimeType,
                        final List<Uri> shareImageUris, final CrossType from) {
        try {
            final Intent shareIntent = new Intent();
            shareIntent.setType(mimeType);
            shareIntent.setClassName(toPackageName, toClassName);
            if (shareImageUris.size() > 1) {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // A list that is not already an ArrayList is copied into one before being stored.
                // These URIs are passed as given; only the single-URI branch runs
                // UrlDecoder.decode.
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUris instanceof ArrayList ?
                        (ArrayList)shareImageUris : new ArrayList<>(shareImageUris));
            } else {
                shareIntent.setAction(Intent.ACTION_SEND);
                // An empty list makes get(0) throw here, and the catch below turns that into the
                // failure dialog.
                shareIntent.putExtra(Intent.EXTRA_STREAM, UrlDecoder.decode(shareImageUris.get(0)));
                // For these packages only, a fixed caption from resources goes into EXTRA_TEXT
                // after a slash. The caption is added only for single-item shares, since this code
                // sits in the single-URI branch.
                if (StringUtils.isEqual(toPackageName, "com.twitter.android")){
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "/" + activity.getResources().getString(R.string.share_created_by));
                }
                else if (StringUtils.isEqual(toPackageName, "com.sina.weibo") || StringUtils.isEqual(toPackageName, "com.weico.international")) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "/" + activity.getResources().getString(R.string.share_created_4_weibo));
                }
            }
            // Every share carries its CrossType value under the "CrossType" extra. The read grant
            // lets the receiving app open content URIs it couldn't otherwise read.
            shareIntent.putExtra("CrossType", from.getType()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(shareIntent);
        } catch (final Throwable t) {
            Log.e("ShareActionProvider", "Something wrong when sharing: " + t);
            // setCancelable(false) is applied to the dialog returned by show(), so only the OK
            // button closes it.
            new AlertDialog.Builder(activity)
            .setDefaultStyle()
            .setMessage(R.string.fail_to_share)
            .setPositiveButton(R.string.dialog_Ok, null)
            .show().setCancelable(false);
        }
    }

    // Resolves the look deeplink (images only) before handing the file to Instagram Stories.
    private static void shareToInstagramStory(final Activity activity, final Uri uri, final String mimeType) {
        // The cast requires the host to be a BaseFragmentActivity, which supplies both the busy
        // overlay and the disposable container. The container ties the lookup's lifetime to the
        // activity.
        final BaseFragmentActivity fragmentActivity = (BaseFragmentActivity) activity;
        final BusySession busySession = fragmentActivity.showDefaultBusy();
        // The lookup is subscribed on the io scheduler, and its result is handled on the main
        // thread, where the intent is started. doFinally closes the overlay on success, error or
        // disposal. Any error goes only to logShareError, so a failed lookup opens no story at
        // all. For video, or when no builder was stored, an empty string flows through instead of
        // a link.
        fragmentActivity.addDisposable((shareLookInfo != null && "image/*".equals(mimeType)
                ? ShareLookInfo.getShareDeeplink(activity, shareLookInfo.build()) : Single.just(""))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe((io.reactivex.functions.Consumer<String>) contentUrl -> startInstagramStory(uri, mimeType, activity, contentUrl),
                        (io.reactivex.functions.Consumer<Throwable>) ShareActionProvider::logShareError));
    }

    /**
     * Declared to throw so it fits the Rx Consumer used by the subscription. An empty contentUrl
     * sends only the media.
     */
    private static void startInstagramStory(final Uri uri, final String mimeType, final Activity activity,
                                            final String contentUrl) throws Exception {
        // The URI is decoded first so the receiving app gets the same form shareTo uses for single
        // items.
        final Uri contentUri = UrlDecoder.decode(uri);
        final Intent storyIntent = new Intent("com.instagram.share.ADD_TO_STORY");
        // setFlags replaces any earlier flags, so the read grant is the intent's only flag.
        // Without it, the receiver couldn't open the content URI.
        storyIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // setDataAndType is required because, on the Android Intent, setData and setType each
        // clear the value the other one set.
        storyIntent.setDataAndType(contentUri, mimeType);
        // With a non-empty link, the link is shown as a toast and attached under the "content_url"
        // extra; otherwise neither happens.
        if (!TextUtils.isEmpty(contentUrl)) {
            ToastUtils.show(contentUrl);
            storyIntent.putExtra("content_url", contentUrl);
        }
        // Started for a result with request code 0, from the main thread via the subscription's
        // observeOn.
        activity.startActivityForResult(storyIntent, 0);
    }

    /**
     * Error sink for the story subscription: it logs at debug level and swallows the error, so the
     * user sees only the busy overlay closing.
     */
    private static void logShareError(final Throwable t) throws Exception {
        Log.d("ShareActionProvider", "Something wrong happened, throwable: " + t);
    }

    protected abstract String getMimeType();

    /**
     * Called once, from the constructor. The returned order becomes the display order of the
     * built-in targets.
     */
    protected abstract List<ShareActionType> createShareActionTypes();

    /**
     * Called once, from the constructor; getPackageNames exposes the result unchanged.
     */
    protected abstract String[] createPackageNames();

    /**
     * Image sender whose built-in types are chosen by the current consultation item rather than by
     * a fixed list.
     */
    public static class ActivityShareSender extends ShareActionProvider {
        public ActivityShareSender(final Activity activity) {
            super(activity);
        }

        @Override
        protected List<ShareActionType> createShareActionTypes() {
            // The consultation item's list is used as returned, so its order sets the order of
            // built-in targets.
            return ConsultationModeUnit.getConsultationItem().getShareActionTypes(ShareActionType.class);
        }

        @Override
        protected String[] createPackageNames() {
            // Fourteen names: the same ten the other two senders return, in the same order, plus
            // four more packages.
            return new String[] {
                    "com.facebook.katana",
                    "welvirex.youcam.beauty.makeup.camera.virtual.makeovers",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
                    "com.twitter.android",
                    "com.android.email",
                    "com.google.android.gm",
                    "com.android.mms"
            };
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }
    }

    /**
     * Image sender with the fixed, ordered set of thirteen built-in types below.
     */
    public static class ChooserShareSender extends ShareActionProvider {
        public ChooserShareSender(final Activity activity) {
            super(activity);
        }

        @Override
        protected List<ShareActionType> createShareActionTypes() {
            // Arrays.asList gives a fixed-size list backed by the array; callers must not add to
            // or remove from shareActionTypes.
            return Arrays.asList(
                    ShareActionType.BEAUTY_CIRCLE,
                    ShareActionType.I_BON,
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.U,
                    ShareActionType.WEIBO,
                    ShareActionType.YOU_CAM_PERFECT_EDIT,
                    ShareActionType.YOU_CAM_PERFECT_COLLAGE);
        }

        @Override
        protected String[] createPackageNames() {
            // Same ten names, in the same order, as VideoShareProvider returns.
            return new String[]{
                    "com.facebook.katana",
                    "welvirex.youcam.beauty.makeup.camera.virtual.makeovers",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android"
            };
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }
    }

    /**
     * Video sender. Its "video/mp4" type steers FACEBOOK to video content, WECHAT and
     * WECHAT_MOMENT to their video calls, and BEAUTY_CIRCLE to media "video". It also makes
     * INSTAGRAM_STORIES skip both its file check and the deeplink lookup.
     */
    public static class VideoShareProvider extends ShareActionProvider {
        public VideoShareProvider(final Activity activity) {
            super(activity);
        }

        @Override
        protected List<ShareActionType> createShareActionTypes() {
            // Nine types: I_BON, WEIBO and both YOU_CAM_PERFECT types are left out of video
            // shares.
            return Arrays.asList(
                    ShareActionType.BEAUTY_CIRCLE,
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.U
            );
        }

        @Override
        protected String[] createPackageNames() {
            return new String[]{
                    "com.facebook.katana",
                    "welvirex.youcam.beauty.makeup.camera.virtual.makeovers",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android"
            };
        }

        @Override
        protected String getMimeType() {
            return "video/mp4";
        }
    }

    /**
     * Immutable snapshot of the share source and the look's edit data. The only reader in this
     * file is the story deeplink lookup.
     */
    public static class ShareLookInfo {
        private final ShareSource source;
        private final DataEditCenter dataEditCenter;

        /**
         * Package-private, so instances come from ShareLookInfoBuilder.build(). The constructor
         * copies the builder's two values as they are at that moment.
         */
        ShareLookInfo(final ShareLookInfoBuilder builder) {
            this.source = builder.source;
            this.dataEditCenter = builder.dataEditCenter;
        }

        /**
         * source is fixed when the builder is made, while setLookData is optional for the builder.
         * resolveDeeplink reads the look GUID through dataEditCenter, though, so a look built
         * without it fails that lookup.
         */
        public static class ShareLookInfoBuilder {
            final ShareSource source;
            private DataEditCenter dataEditCenter;

            public ShareLookInfoBuilder(ShareSource source) {
                this.source = source;
            }

            /**
             * Returns the builder itself, so calls can be chained before build().
             */
            public ShareLookInfoBuilder setLookData(final DataEditCenter dataEditCenter) {
                this.dataEditCenter = dataEditCenter;
                return this;
            }

            /**
             * Each call makes a new ShareLookInfo from the builder's current values; a later
             * setLookData doesn't change objects already built.
             */
            public ShareLookInfo build() {
                return new ShareLookInfo(this);
            }
        }

        /**
         * Each source pairs the base deeplink used for catalog looks with the editMode name sent
         * for user-made looks.
         */
        public enum ShareSource {
            EDIT_ROOM("https://m.looks-hub.example/ap/ymk/action/trylooks/?appName=ymk&bts=1&SourceType=ig_stories", "Edit"),
            MAKEUP_CAM("https://m.looks-hub.example/ap/ymk/action/trymakeupcamlooks/?appName=ymk&bts=1&SourceType=ig_stories", "Live");

            final String deeplink;
            final String sourceName;

            ShareSource(final String deeplink, final String sourceName) {
                this.deeplink = deeplink;
                this.sourceName = sourceName;
            }
        }

        /**
         * A null or empty GUID, or the default original-looks GUID in any letter case, means no
         * look was applied, so no deeplink is made. For example, "DEFAULT_ORIGINAL_LOOKS" counts
         * as original too.
         */
        private static boolean isOriginalLook(final String lookGuid) {
            return TextUtils.isEmpty(lookGuid) || "default_original_looks".equalsIgnoreCase(lookGuid);
        }

        /**
         * Only looks that PanelDataCenter reports as USERMADE go through the zip-and-upload path.
         */
        private static boolean isUserMade(final String lookGuid) {
            return PanelDataCenter.getLookType(lookGuid) == PanelDataCenter.LookType.USERMADE;
        }

        /**
         * The flatMap lambda receives the same object that was passed in. subscribeOn(io) keeps
         * the GUID checks, zipping and upload off the calling thread.
         */
        static Single<String> getShareDeeplink(final Activity activity, final ShareLookInfo shareLookInfo) {
            return Single.just(shareLookInfo)
                    .flatMap(info -> resolveDeeplink(shareLookInfo, activity, info))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        /**
         * There are three outcomes: an empty string for an original look, an uploaded link for a
         * user-made look, and otherwise the source's base link with a Guid parameter. For example,
         * GUID "abc" from EDIT_ROOM gives the EDIT_ROOM link ending in "&Guid=abc". A null
         * dataEditCenter throws here, and the error reaches the subscriber's error handler.
         */
        private static SingleSource<String> resolveDeeplink(final ShareLookInfo shareLookInfo, final Activity activity, final ShareLookInfo info) throws Exception {
            if (isOriginalLook(shareLookInfo.dataEditCenter.getLookGuid())) {
                Log.d("ShareActionProvider", "Look is original");
                return Single.just("");
            } else if (isUserMade(shareLookInfo.dataEditCenter.getLookGuid())) {
                Log.d("ShareActionProvider", "Look is user-made, LookGuid: " + shareLookInfo.dataEditCenter.getLookGuid());
                return getUserMadeDeeplink(activity, shareLookInfo);
            } else {
                // buildUpon keeps the base link's existing query. appendQueryParameter encodes the
                // GUID, so reserved characters in it can't break the URL.
                final String deeplink = Uri.parse(shareLookInfo.source.deeplink).buildUpon()
                        .appendQueryParameter("Guid", shareLookInfo.dataEditCenter.getLookGuid())
                        .build()
                        .toString();
                Log.d("ShareActionProvider", "Look share deeplink: " + deeplink);
                return Single.just(deeplink);
            }
        }

        /**
         * Packs the look for all support modes. The returned String is what uploadContentZip
         * passes to prepareUploadFile as the file to upload.
         */
        private static String buildContentZip(final ShareLookInfo shareLookInfo) throws Exception {
            return TemplateUtils.createLookZip(shareLookInfo.dataEditCenter, PanelDataCenter.SupportMode.ALL, null);
        }

        /**
         * Zip, upload and link building are chained, so each step runs only after the previous one
         * succeeds. An exception in any step ends the chain with an error and no link.
         */
        private static Single<String> getUserMadeDeeplink(final Activity activity, final ShareLookInfo shareLookInfo) {
            return Single.fromCallable(() -> buildContentZip(shareLookInfo))
                    .flatMap(contentZip -> uploadContentZip(activity, contentZip))
                    .map(result -> buildUserMadeDeeplink(shareLookInfo, result))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        /**
         * Declared to throw so it fits as a flatMap mapper. It returns the upload as a Single that
         * the chain then maps into a link.
         */
        private static SingleSource<NetworkFile.UploadFileResult> uploadContentZip(final Activity activity, final String contentZip) throws Exception {
            Log.d("ShareActionProvider", "contentZip: " + contentZip);
            // An empty FileMetadata is attached. A null from prepareUploadFile is treated as
            // failure below.
            final NetworkFile.UploadFile uploadFile = NetworkFile.prepareUploadFile(contentZip, new FileMetadata());

            // Uploads only when the file was prepared and the activity's permission check passes,
            // using the current account token and the Share file type.
            if (uploadFile != null && PermissionChecker.forActivity(activity).pass()) {
                return NetworkFile.uploadFile(AccountManager.getAccountToken(), NetworkFile.FileType.Share, uploadFile)
                        .toSingle();
            } else {
                // Thrown inside the Rx chain, so it reaches the subscriber as an error, which is
                // then logged rather than crashing.
                throw new IllegalArgumentException("The contentZip is null or activity has been destroyed");
            }
        }

        /**
         * Builds the link from a fixed base plus four parameters: the template version, the look
         * GUID, the uploaded file's URL and the source's editMode name.
         */
        private static String buildUserMadeDeeplink(final ShareLookInfo shareLookInfo, final NetworkFile.UploadFileResult result) throws Exception {
            final String deeplink = Uri.parse("https://m.looks-hub.example/ap/ymk/action_getShareLook/?appName=ymk&bts=1&SourceType=ig_stories")
                    .buildUpon()
                    .appendQueryParameter("version", String.valueOf(TemplateUtils.TEMPLATE_VERSION))
                    .appendQueryParameter("guid", shareLookInfo.dataEditCenter.getLookGuid())
                    .appendQueryParameter("downloadurl", result.originalUrl != null ? Uri.encode(result.originalUrl.toString()) : "")
                    .appendQueryParameter("editMode", shareLookInfo.source.sourceName)
                    .build()
                    .toString();
            Log.d("ShareActionProvider", "The user-made share look, deeplink: " + deeplink);
            return deeplink;
        }
    }

    /**
     * Orders the OTHERS targets by their stored label, using the default locale's Collator rather
     * than plain String ordering.
     */
    static class ShareTargetComparator implements Comparator {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(final Object o1, final Object o2) {
            // Raw Comparator, so both arguments are cast; anything other than a ShareTarget throws
            // ClassCastException.
            return compareLabels((ShareTarget)o1, (ShareTarget)o2);
        }

        ShareTargetComparator() {
            // Strength 0 is Collator.PRIMARY: only base letters count, so case and accents are
            // ignored. "line" and "Line" compare equal, and Collections.sort, being stable, keeps
            // them in query order.
            this.collator.setStrength(0);
        }

        /**
         * Both labels must be non-null. That holds for the OTHERS targets sorted in
         * getShareTargets, because they get their label from loadLabel.
         */
        public final int compareLabels(final ShareTarget first, final ShareTarget second) {
            String lbl1 = first.label.toString();
            String lbl2 = second.label.toString();
            return this.collator.compare(lbl1, lbl2);
        }
    }

    /**
     * Inner, not static, so each target keeps its provider (ShareActionProvider.this) for the
     * built-in types' icon and label lookups.
     */
    public final class ShareTarget {
        private final ActivityInfo activityInfo;
        private final ShareActionType type;

        /**
         * Set only by the resolved-app constructor; built-in targets leave resolveInfo and label
         * null.
         */
        private ResolveInfo resolveInfo;
        private CharSequence label;

        /**
         * Used for apps found by the intent query; activityInfo is copied from the ResolveInfo, so
         * info must not be null.
         */
        public ShareTarget(final ResolveInfo info, final ShareActionType shareActionType, final CharSequence label) {
            this.resolveInfo = info;
            this.activityInfo = info.activityInfo;
            this.type = shareActionType;
            this.label = label;
        }

        /**
         * Used for built-in types. activityInfo may be null for types that supply their own icon
         * and label.
         */
        public ShareTarget(final ActivityInfo activityInfo, final ShareActionType shareActionType) {
            this.activityInfo = activityInfo;
            this.type = shareActionType;
        }

        /**
         * OTHERS targets draw the app's own icon. Built-in ones ask their type, which returns null
         * when the type has no icon override and no activity was found.
         */
        public Drawable getIcon() {
            if (type == ShareActionType.OTHERS) {
                return activityInfo.loadIcon(Globals.getInstance().getPackageManager());
            } else {
                return type.getIcon(ShareActionProvider.this);
            }
        }

        /**
         * OTHERS targets return the label stored at construction. Built-in ones ask their type,
         * which may add a suffix (FACEBOOK) or return null when no activity was found.
         */
        public CharSequence getLabel() {
            if (type == ShareActionType.OTHERS) {
                return label;
            } else {
                return type.getLabel(ShareActionProvider.this);
            }
        }

        /**
         * An OTHERS share starts at once and returns a future already set to null. Built-in types
         * record points here, except BEAUTY_CIRCLE and FACEBOOK. FACEBOOK records only on a
         * confirmed post, and BEAUTY_CIRCLE records none on this path. Among built-in types, only
         * FACEBOOK's future is ever completed.
         */
        public final Future<?> share(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
            if (type == ShareActionType.OTHERS) {
                shareActionProvider.shareTo(activityInfo, imageUris);
                SettableFuture<?> dummyFuture = SettableFuture.create();
                dummyFuture.set(null);
                // Recorded after shareTo returns, even when shareTo caught a failure and showed
                // its dialog.
                PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
                return dummyFuture;
            } else {
                if (type != ShareActionType.BEAUTY_CIRCLE && type != ShareActionType.FACEBOOK) {
                    PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
                }
                return type.share(shareActionProvider, imageUris);
            }
        }

        /**
         * Only OTHERS targets with activity info are checked against installed packages. Built-in
         * targets report true because isAvailable already decided whether they were listed.
         */
        public boolean isInstalled() {
            if (type == ShareActionType.OTHERS) {
                if (activityInfo != null) {
                    return PackageUtils.isInstalled(Globals.getInstance(), activityInfo.packageName);
                }
            }
            return true;
        }
    }

    /**
     * Each constant supplies its own availability rule, activity lookup, analytics and hand-off.
     * By default, getIcon and getLabel return the found activity's icon and label.
     */
    public enum ShareActionType {
        /**
         * In-app community target: always offered, with no external activity behind it.
         */
        BEAUTY_CIRCLE {
            @Override
            public Drawable getIcon(final ShareActionProvider shareProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.ico_share_youcam_blk);
            }

            @Override
            public CharSequence getLabel(final ShareActionProvider shareProvider) {
                return Globals.getInstance().getText(R.string.youcam_community);
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                return true;
            }

            @Override
            void trackEvent(final ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.BeautyCircle).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Beauty Circle").send();
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider,
                                          final List<Uri> imageUris) {
                final Intent intent = new Intent()
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setAction(Intent.ACTION_SEND)
                        .setType(shareActionProvider.mimeType)
                        .putExtra(Intent.EXTRA_STREAM, UrlDecoder.decode(imageUris.get(0)))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra("SOURCE_APP", "ymk")
                        .putExtra("media", "image/*".equals(shareActionProvider.mimeType) ? "photo" : "video");
                ShareUtils.startShare(shareActionProvider.activity, intent);

                // This future is never completed, so callers learn nothing about the outcome from
                // it.
                return SettableFuture.create();
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return null;
            }
        },
        /**
         * Offered only while preferences hold a non-empty page URL. It sends no analytics.
         */
        I_BON {
            @Override
            void trackEvent(final ShareActionProvider provider) {

            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // The URL is read again on each availability check, so the target appears or
                // disappears as soon as the stored URL changes.
                return !TextUtils.isEmpty(PreferenceHelper.getIbonUrl());
            }

            @Override
            public Drawable getIcon(final ShareActionProvider shareProvider) {
                return Globals.getInstance()
                        .getResources()
                        .getDrawable(R.drawable.icon_share_ibon);
            }

            @Override
            public CharSequence getLabel(final ShareActionProvider shareProvider) {
                return Globals.getInstance()
                        .getResources()
                        .getText(R.string.share_list_title_ibon);
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return null;
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                // The host must be a BaseFragmentActivity, and the overlay it returns must be a
                // WindowOverlay for the cancel wiring below.
                final BusySession busySession = ((BaseFragmentActivity) shareActionProvider.activity).showDefaultBusy();
                // Downloads the page and fetches template files together. Only the page result is
                // kept, and a failure in either fails the whole zip. The 30-second timeout covers
                // both, and doFinally closes the overlay however the chain ends.
                io.reactivex.disposables.Disposable downloadTemplateTask = Single.zip(
                        ConsultationUrls.downloadIbonPage(PreferenceHelper.getIbonUrl()),
                        UpdateRequests.getTemplateFiles(), (url, files) -> url
                ).timeout(30L, TimeUnit.SECONDS)
                 .doFinally(busySession::close)
                 .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                 .subscribe((io.reactivex.functions.Consumer<String>) (downloadedPage) -> {
                     Log.d("ShareActionProvider", "download page finish.");
                     // When the status manager's image id equals -7 and the default look isn't
                     // loaded, the user is routed to the redirect page instead of the web view.
                     if (StatusManager.getInstance().getImageId() == -7L
                             && !DefaultLookHolder.INSTANCE.getState().isLoaded()
                             ) {
                         CameraRedirectPageUnit.Page resolvedPage = CameraRedirectPageUnit.Page.resolvePage(shareActionProvider.activity.getIntent());
                         // Dismissing the redirect page loads the default look's image into
                         // BeautifierManager.
                         DialogInterface.OnDismissListener onReturnDismiss = new DialogInterface.OnDismissListener() {
                             @Override
                             public void onDismiss(DialogInterface dialog) {
                                 BeautifierManager.getInstance().loadImage(DefaultLookHolder.INSTANCE.getDefaultImage());
                             }
                         };
                         // Camera-launched activities apply the live effect on the camera task
                         // executor before the page opens; other launches open the page directly.
                         if (CameraCtrl.isFromCamera(shareActionProvider.activity.getIntent())) {
                             CameraRedirectPageUnit.applyLiveEffectThenOpen(resolvedPage, shareActionProvider.activity, CameraController.TASK_EXECUTOR, true, onReturnDismiss);
                         } else {
                             CameraRedirectPageUnit.openPage(resolvedPage, shareActionProvider.activity, onReturnDismiss);
                         }
                     } else {
                         // The resource string BACK_TARGET_FINISH is used as the extra key. The
                         // redirect URL comes from ConsultationUrls, not from the downloaded
                         // value.
                         Intent intent = new Intent(shareActionProvider.activity, IbonWebViewActivity.class)
                                 .putExtra(shareActionProvider.activity.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                 .putExtra("HideTopBar", true)
                                 .putExtra("RedirectUrl", ConsultationUrls.getIbonPageUrl());
                         shareActionProvider.activity.startActivity(intent);
                     }
                 }, (io.reactivex.functions.Consumer<Throwable>) (err) -> {
                     // Only a timeout shows a dialog to the user; every error, timeout included,
                     // is printed to the log.
                     if (err instanceof TimeoutException) {
                         new AlertDialog.Builder(shareActionProvider.activity)
                         .setDefaultStyle()
                         .setMessage(R.string.bc_error_network_off)
                         .setPositiveButton(R.string.dialog_Ok, null)
                         .show();
                     }
                     err.printStackTrace();
                 });

                ((BaseFragmentActivity) shareActionProvider.activity).addDisposable(downloadTemplateTask);
                ((WindowOverlay) busySession).setCancelable(true);
                ((WindowOverlay) busySession).setBackPressListener(() -> {
                    // A back press on the overlay disposes the download, and disposal also closes
                    // the overlay through doFinally.
                    downloadTemplateTask.dispose();
                    return false;
                });

                // Returned at once and never completed; the outcome shows only through the UI.
                return SettableFuture.create();
            }
        },
        FACEBOOK {
            @Override
            void trackEvent(final ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Facebook").send();
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Availability checks photo-content support even when the provider shares video.
                return ShareDialog.canShow(SharePhotoContent.class);
            }

            @Override
            public Drawable getIcon(final ShareActionProvider shareProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_fb);
            }

            @Override
            public CharSequence getLabel(final ShareActionProvider shareProvider) {
                // The only label in this enum that appends getLabelSuffix.
                return Globals.getInstance().getText(R.string.share_Facebook) + getLabelSuffix();
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager(),
                        "com.facebook.katana",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
            }

            @Override
            public String getLabelSuffix() {
                // Returns the suffix when the fixed string ends with the provider-authority
                // resource value; otherwise it returns the empty default.
                if ("welvirex.youcam.beauty.makeup.camera.virtual.makeoversbeta.no.facebook".endsWith(Globals.getInstance().getResources().getString(R.string.share_facebook_provider_authorities))) {
                    return " (malfunction on beta)";
                } else {
                    return super.getLabelSuffix();
                }
            }

            @Override
            public ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider,
                                                 final List<Uri> imageUris) {
                // Settled in three ways: a result on success, cancellation on user cancel or no
                // network, and an exception on error.
                final SettableFuture<Sharer.Result> future = SettableFuture.create();

                final BusySession busySession;
                // A busy overlay appears only for BaseFragmentActivity hosts. It closes from the
                // future's completion callback, so every exit path below must settle the future.
                if (shareActionProvider.activity instanceof BaseFragmentActivity) {
                    busySession = ((BaseFragmentActivity)shareActionProvider.activity).showDefaultBusy();
                    AsyncHelper.addCallback(future, new ResultCallback2<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {

                        }

                        @Override
                        public void onComplete() {
                            busySession.close();
                        }
                    });
                }

                // Checked after the overlay appears, so cancelling the future here is what closes
                // it before returning.
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    new ToastUtils.Builder().withDefaults().setText(AppContext.getContext().getResources().getText(R.string.network_not_available)).show();
                    future.cancel(false);
                    return future;
                }

                final ShareDialog shareDialog = new ShareDialog(shareActionProvider.activity);
                // Registered on the shared CALLBACK_MANAGER, so results arrive only once the
                // activity result reaches that manager.
                shareDialog.registerCallback(CALLBACK_MANAGER, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // Points for this type are recorded only here, on a confirmed post, which
                        // is why ShareTarget.share skips FACEBOOK.
                        PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
                        future.set(result);
                    }

                    @Override
                    public void onCancel() {
                        future.cancel(false);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        future.setException(error);
                    }
                });

                // Photo shares turn every URI into a photo; video shares use only the first URI.
                final ShareContent<?, ?> shareContent = shareActionProvider.mimeType.equals("image/*") ? buildPhotoContent(imageUris).build() : buildVideoContent(imageUris).build();
                shareDialog.show(shareContent);
                return future;
            }

            private SharePhotoContent.Builder buildPhotoContent(final List<Uri> imageUris) {
                final SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
                for (final Uri photoUri : imageUris) {
                    // Each URI is passed as is as the photo's image URL, in list order.
                    final SharePhoto photo = new SharePhoto.Builder().setImageUrl(photoUri).build();
                    builder.addPhoto(photo);
                }
                return builder;
            }

            private ShareVideoContent.Builder buildVideoContent(final List<Uri> imageUris) {
                // The first URI becomes the local video URL; an empty list throws here.
                final ShareVideo sharedVideo = new ShareVideo.Builder()
                        .setLocalUrl(imageUris.get(0))
                        .build();
                final ShareVideoContent.Builder builder = new ShareVideoContent.Builder();
                builder.setVideo(sharedVideo);
                return builder;
            }
        },
        WHATS_APP {
            @Override
            void trackEvent(final ShareActionProvider provider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WhatsApp").send();
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Offered only when the package is installed and has a send activity for this MIME
                // type.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.whatsapp") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager(),
                        "com.whatsapp",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                // Delegates to shareTo, which handles several URIs and reports start failures with
                // a dialog.
                shareActionProvider.shareTo(getActivityInfo(shareActionProvider), imageUris);
                return SettableFuture.create();
            }
        },
        INSTAGRAM {
            @Override
            void trackEvent(final ShareActionProvider provider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Instagram").send();
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Same two checks as WHATS_APP, applied to this package.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.instagram.android") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager(),
                        "com.instagram.android",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                // Delegates to shareTo with the activity just found; the returned future is never
                // completed.
                shareActionProvider.shareTo(getActivityInfo(shareActionProvider), imageUris);
                return SettableFuture.create();
            }
        },
        INSTAGRAM_STORIES {
            @Override
            void trackEvent(final ShareActionProvider provider) {

            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // No separate install check: finding the ADD_TO_STORY activity already requires
                // the package to be present.
                return getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                // Matches on the story action rather than ACTION_SEND, so the plain share activity
                // of the same package isn't enough to offer this target.
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.instagram.android",
                        "com.instagram.share.ADD_TO_STORY", Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareProvider) {
                // Uses its own string; the icon still comes from the default, which is the found
                // activity's icon.
                return ResourceUtils.getString(R.string.share_instagram_stories);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                final SettableFuture<?> dummyFuture = SettableFuture.create();
                // A story takes exactly one item; any other count returns without sharing.
                if (imageUris.size() != 1) {
                    return dummyFuture;
                }

                final Uri uri = imageUris.get(0);

                // A null URI or one without a path stops silently. For images, a missing file
                // shows a not-found toast with the path and stops. Video skips the file check.
                if (uri == null || TextUtils.isEmpty(uri.getPath())) {
                    return dummyFuture;
                } else if (!new File(uri.getPath()).exists() && "image/*".equals(shareActionProvider.getMimeType())) {
                    ToastUtils.show((CharSequence)(AppContext.getContext().getString(R.string.Message_Dialog_File_Not_Found) + " path=" + uri.getPath()));
                } else {
                    // Continues asynchronously, so the returned future says nothing about whether
                    // the story opened.
                    shareToInstagramStory(shareActionProvider.activity, uri, shareActionProvider.mimeType);
                }
                return dummyFuture;
            }
        },
        WECHAT {
            @Override
            void trackEvent(final ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChat").send();
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Offered only when the package is installed and has a send activity for this MIME
                // type.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.tencent.mm") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager(),
                        "com.tencent.mm",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
            }

            @Override
            public CharSequence getLabel(final ShareActionProvider shareProvider) {
                return Globals.getInstance().getText(R.string.share_wechat);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider,
                                          final List<Uri> imageUris) {
                final SettableFuture<?> dummyFuture = SettableFuture.create();

                // Only single-item shares proceed; any other count returns without sharing.
                if (imageUris.size() != 1) {
                    return dummyFuture;
                }

                // Both calls pass false; WECHAT_MOMENT makes the same calls with true.
                if (shareActionProvider.mimeType.equals("image/*"))
                    shareImage(shareActionProvider, imageUris.get(0));
                else
                    WeChatShare.shareVideo(shareActionProvider.activity, imageUris.get(0), false);
                return dummyFuture;
            }

            // The resolved path feeds only the not-found toast; the hand-off itself uses the Uri.
            // A null path becomes "" so new File doesn't throw, and "" never exists.
            private void shareImage(final ShareActionProvider shareActionProvider, final Uri image) {
                String path = PathUtils.getPath(shareActionProvider.activity, image);
                if (path == null) {
                    path = "";
                }
                if (!new File(path).exists()) {
                    ToastUtils.show((CharSequence)(shareActionProvider.activity.getString(R.string.Message_Dialog_File_Not_Found) + " path = " + path));
                }

                WeChatShare.shareImage(shareActionProvider.activity, image, false);
            }
        },
        WECHAT_MOMENT {
            @Override
            void trackEvent(final ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChatMoment").send();
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Shares WECHAT's availability, since both types look up the same package and send
                // activity.
                return WECHAT.isAvailable(provider);
            }

            @Override
            public Drawable getIcon(final ShareActionProvider shareProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_wechat_moment);
            }

            @Override
            public CharSequence getLabel(final ShareActionProvider shareProvider) {
                return Globals.getInstance().getText(R.string.share_Wechat_Moment);
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager(),
                        "com.tencent.mm",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                final SettableFuture<?> dummyFuture = SettableFuture.create();

                // Only single-item shares proceed; any other count returns without sharing.
                if (imageUris.size() != 1) {
                    return dummyFuture;
                } else {
                    String path = PathUtils.getPath(shareActionProvider.activity, imageUris.get(0));
                    if (path == null) {
                        path = "";
                    }
                    // Unlike WECHAT, a missing file stops the share here after the toast. A null
                    // path is turned into "" first, which fails this check.
                    if (!new File(path).exists()) {
                        ToastUtils.show((CharSequence)(shareActionProvider.activity.getString(R.string.Message_Dialog_File_Not_Found) + " path = " + path));
                        return dummyFuture;
                    } else {
                        // Passes true where WECHAT passes false; the MIME type picks the image or
                        // video call.
                        if (shareActionProvider.mimeType.equals("image/*"))
                            WeChatShare.shareImage(shareActionProvider.activity, imageUris.get(0), true);
                        else
                            WeChatShare.shareVideo(shareActionProvider.activity, imageUris.get(0), true);
                        return dummyFuture;
                    }
                }
            }
        },
        LINE {
            @Override
            void trackEvent(final ShareActionProvider provider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Line").send();
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Offered only when the package is installed and has a send activity for this MIME
                // type.
                return PackageUtils.isInstalled(Globals.getInstance(), "jp.naver.line.android") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager(),
                        "jp.naver.line.android",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                // Delegates to shareTo with the activity just found; the returned future is never
                // completed.
                shareActionProvider.shareTo(getActivityInfo(shareActionProvider), imageUris);
                return SettableFuture.create();
            }
        },
        U {
            @Override
            void trackEvent(final ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.U).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "U").send();
            }

            // Uses the found app's icon, falling back to a bundled drawable, so the target has an
            // icon even when no activity is found.
            @Override
            public Drawable getIcon(ShareActionProvider shareProvider) {
                final ActivityInfo activityInfo = getActivityInfo(shareProvider);
                if (activityInfo != null) {
                    return activityInfo.loadIcon(Globals.getInstance().getPackageManager());
                } else {
                    return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_u);
                }
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareProvider) {
                return Globals.getInstance().getText(R.string.share_list_title_U);
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Always offered. shareWith opens the store page when no activity is found.
                return true;
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider shareProvider) {
                ActivityInfo activityInfo = PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager(),
                        "xxxxxxxxxxxxxxxxxx",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
                // The second lookup runs only when the first returns null.
                activityInfo = activityInfo == null ?
                        PackageUtils.findActivity(
                                Globals.getInstance().getPackageManager(),
                                "xxxxxxxxxxxxxxxxxx",
                                Intent.ACTION_SEND,
                                Intent.CATEGORY_DEFAULT,
                                shareProvider.mimeType) : activityInfo;
                return activityInfo;
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                // Builds its own explicit intent rather than calling shareTo, so it can add the
                // ProductName extra. A null or empty list is tolerated, only the first URI is
                // sent, and a failing startActivity isn't caught here.
                final ActivityInfo activityInfo = getActivityInfo(shareActionProvider);
                if (activityInfo != null) {
                    String toPackageName = activityInfo.packageName;
                    String toClassName = activityInfo.name;
                    Intent shareIntent = new Intent();
                    shareIntent.setClassName(toPackageName, toClassName);
                    shareIntent.setType(shareActionProvider.mimeType);
                    shareIntent.setAction(Intent.ACTION_SEND);
                    if (imageUris != null && !imageUris.isEmpty()) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, UrlDecoder.decode(imageUris.get(0))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    shareIntent.putExtra("ProductName", "ddCropMakeup");
                    shareActionProvider.activity.startActivity(shareIntent);
                } else {
                    // With no handler installed, opens the store page through AppRatingHelper with
                    // the "ymk" and "share" tags.
                    AppRatingHelper.openStore(shareActionProvider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                }
                return SettableFuture.create();
            }
        },
        WEIBO {
            @Override
            void trackEvent(final ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Weibo").send();
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Offered only when the package is installed and has a send activity for this MIME
                // type.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.sina.weibo") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager(),
                        "com.sina.weibo",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider,
                                          final List<Uri> imageUris) {
                // Passes only the first URI, as a string, to the shared helper; an empty list
                // throws here.
                Intents.shareToWeibo(shareActionProvider.activity, shareActionProvider.mimeType, imageUris.get(0).toString());
                return SettableFuture.create();
            }
        },
        YOU_CAM_PERFECT_EDIT {
            @Override
            void trackEvent(final ShareActionProvider provider) {

            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Always false, so getDefaultTargets never includes this type.
                return false;
            }

            @Override
            public Drawable getIcon(final ShareActionProvider shareProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.btn_share_ycp_edit_n);
            }

            @Override
            public CharSequence getLabel(final ShareActionProvider shareProvider) {
                return Globals.getInstance().getText(R.string.share_ycp_edit);
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                // Looks up a handler for a custom EDIT action in a fixed package, without
                // filtering by MIME type.
                return PackageUtils.findActivityForAction(
                        Globals.getInstance().getPackageManager(),
                        "xxxxxxxxxxxxxxxxxx",
                        "xxxxxxxxxxxxxxxxxx.action.EDIT",
                        Intent.CATEGORY_DEFAULT);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                final ActivityInfo activityInfo = getActivityInfo(shareActionProvider);
                if (activityInfo == null) {
                    // With no handler, opens the store page instead of sharing.
                    AppRatingHelper.openStore(shareActionProvider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                } else {
                    final String toPackageName = activityInfo.packageName;
                    final String toClassName = activityInfo.name;
                    // Tagged YMK_RESULT_PAGE instead of the default YMK_SHARE.
                    shareActionProvider.shareTo(toPackageName, toClassName, shareActionProvider.mimeType, imageUris, CrossType.YMK_RESULT_PAGE);
                }
                return SettableFuture.create();
            }
        },
        YOU_CAM_PERFECT_COLLAGE {
            @Override
            void trackEvent(final ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.ddCropMakeupCollage).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Youcam Beauty ").send();
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Hidden when there is no provider or the host is EditViewActivityForIntent. The
                // null test comes first, so provider.activity is never read through a null.
                boolean fromMessageBoxShare = provider == null || provider.activity instanceof EditViewActivityForIntent;
                return !fromMessageBoxShare;
            }

            @Override
            public Drawable getIcon(final ShareActionProvider shareProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.btn_share_ycp_collage_n);
            }

            @Override
            public CharSequence getLabel(final ShareActionProvider shareProvider) {
                return Globals.getInstance().getText(R.string.share_ycp_collage);
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                // Same lookup as YOU_CAM_PERFECT_EDIT, but for the COLLAGE action.
                return PackageUtils.findActivityForAction(
                        Globals.getInstance().getPackageManager(),
                        "xxxxxxxxxxxxxxxxxx",
                        "xxxxxxxxxxxxxxxxxx.action.COLLAGE",
                        Intent.CATEGORY_DEFAULT);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                final ActivityInfo activityInfo = getActivityInfo(shareActionProvider);
                if (activityInfo == null) {
                    AppRatingHelper.openStore(shareActionProvider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                } else {
                    final String toPackageName = activityInfo.packageName;
                    final String toClassName = activityInfo.name;
                    // Uses the four-argument shareTo, which tags the share YMK_SHARE.
                    shareActionProvider.shareTo(toPackageName, toClassName, shareActionProvider.mimeType, imageUris);
                }
                return SettableFuture.create();
            }
        },
        TWITTER {
            @Override
            void trackEvent(final ShareActionProvider provider) {

            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Offered only when the package is installed and has a send activity for this MIME
                // type.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.twitter.android") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager(),
                        "com.twitter.android",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                // shareTo adds the package's caption text when a single item is shared.
                shareActionProvider.shareTo(getActivityInfo(shareActionProvider), imageUris);
                return SettableFuture.create();
            }
        },
        EMAIL {
            @Override
            void trackEvent(final ShareActionProvider provider) {

            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Offered when a mail handler is found and its package reports installed.
                ActivityInfo info = getActivityInfo(provider);
                return info != null && PackageUtils.isInstalled(Globals.getInstance(), info.packageName);
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return findEmailActivity();
            }

            // Takes the first activity the package manager lists for a mailto SENDTO intent; a
            // null or empty result gives null.
            private ActivityInfo findEmailActivity() {
                ActivityInfo res = null;
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                final PackageManager pm = Globals.getInstance().getPackageManager();
                if (pm != null) {
                    List<ResolveInfo> ResolveInfoList;
                    // Without MATCH_DEFAULT_ONLY, activities that lack CATEGORY_DEFAULT are
                    // included in the results too.
                    ResolveInfoList = pm.queryIntentActivities(emailIntent, PackageManager.GET_SIGNATURES);
                    if (!CollectionUtils.isEmpty(ResolveInfoList)) {
                        res = ResolveInfoList.get(0).activityInfo;
                    }
                }
                return res;
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                // Subject and body come from query parameters of the first URI itself; an empty
                // list throws here.
                final Uri uri = imageUris.get(0);

                final String subject = uri.getQueryParameter("EMAIL_SUBJECT");
                final String content = uri.getQueryParameter("EMAIL_CONTENT");

                // The recipient list holds one empty address, so the user fills it in.
                final String[] address = new String[]{""};
                final ActivityInfo info = getActivityInfo(shareActionProvider);
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // info must be non-null; this relies on isAvailable having found a handler.
                emailIntent.setClassName(info.packageName, info.name);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, address);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, TextUtils.isEmpty(subject) ? "" : subject);
                // Newlines become <br /> before Html.fromHtml, so they survive as line breaks
                // while other markup is stripped. For example, "a\nb<b>c</b>" yields "a\nbc".
                emailIntent.putExtra(Intent.EXTRA_TEXT, StringUtils.isEmpty(content) ? "" : Html.fromHtml(content.replace("\n", "<br />")).toString());
                emailIntent.putExtra(Intent.EXTRA_STREAM, UrlDecoder.decode(uri));
                // NEW_TASK combined with CLEAR_TASK clears any existing task of the target
                // activity before it starts; the read grant covers the attached stream.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareActionProvider.activity.startActivity(emailIntent);
                return SettableFuture.create();
            }
        },
        MESSAGES {
            @Override
            void trackEvent(final ShareActionProvider provider) {

            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                // Offered only when the package is installed and has a send activity for this MIME
                // type.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.android.mms") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                return PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager(),
                        "com.android.mms",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        shareProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                // info must be non-null, which isAvailable established when the target was listed.
                final ActivityInfo info = getActivityInfo(shareActionProvider);
                final Uri uri = imageUris.get(0);

                // Subject and body are read from the first URI's query, the same way EMAIL reads
                // them.
                final String subject = uri.getQueryParameter("EMAIL_SUBJECT");
                final String content = uri.getQueryParameter("EMAIL_CONTENT");

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // Uses targetActivity, the real class behind an alias, or the activity's own name
                // when it is not an alias, inside the fixed MMS package.
                sendIntent.setClassName("com.android.mms", info.targetActivity != null ? info.targetActivity : info.name);
                // Uses the MMS-SMS content type with the address, subject and sms_body extras; the
                // address is left empty.
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", "");
                sendIntent.putExtra("subject", TextUtils.isEmpty(subject) ? "" : subject);
                // Same newline-preserving HTML-to-text conversion as EMAIL, so "a\nb" reaches the
                // message body as "a\nb".
                sendIntent.putExtra("sms_body", StringUtils.isEmpty(content) ? "" : Html.fromHtml(content.replace("\n", "<br />")).toString());
                sendIntent.putExtra(Intent.EXTRA_STREAM, UrlDecoder.decode(uri));
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareActionProvider.activity.startActivity(sendIntent);
                return SettableFuture.create();
            }
        },
        /**
         * Stands for resolved apps. ShareTarget handles OTHERS itself and never calls these
         * methods. isAvailable returning false keeps getDefaultTargets from listing it, and every
         * other method throws UnsupportedOperationException.
         */
        OTHERS {
            @Override
            void trackEvent(final ShareActionProvider provider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public boolean isAvailable(final ShareActionProvider provider) {
                return false;
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public ActivityInfo getActivityInfo(final ShareActionProvider shareProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            ListenableFuture<?> shareWith(final ShareActionProvider shareActionProvider, final List<Uri> imageUris) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }
        };

        /**
         * Analytics always run before the hand-off, so an event is sent even if shareWith throws.
         * OTHERS throws from trackEvent before reaching shareWith.
         */
        public final ListenableFuture<?> share(final ShareActionProvider shareActionProvider,
                                               final List<Uri> imageUris) {
            trackEvent(shareActionProvider);
            return shareWith(shareActionProvider, imageUris);
        }

        /**
         * Default icon: the found activity's icon, or null when no activity is found.
         */
        public Drawable getIcon(final ShareActionProvider shareProvider) {
            final ActivityInfo activityInfo = getActivityInfo(shareProvider);
            if (activityInfo != null) {
                return activityInfo.loadIcon(Globals.getInstance().getPackageManager());
            } else {
                return null;
            }
        }

        /**
         * Default label: the found activity's label, or null when no activity is found.
         */
        public CharSequence getLabel(final ShareActionProvider shareProvider) {
            final ActivityInfo activityInfo = getActivityInfo(shareProvider);
            if (activityInfo != null) {
                return activityInfo.loadLabel(Globals.getInstance().getPackageManager());
            } else {
                return null;
            }
        }

        /** A notice shown instead of sharing while the type can't share; none ("") unless a type sets one. */
        public String getTag() {
            return "";
        }

        /**
         * Only FACEBOOK overrides this, and only FACEBOOK's label appends it.
         */
        public String getLabelSuffix() {
            return "";
        }

        /**
         * Package-private, so outside callers go through share and analytics are always sent
         * first.
         */
        abstract ListenableFuture<?> shareWith(ShareActionProvider shareActionProvider,
                                               List<Uri> imageUris);

        /**
         * Decides whether getDefaultTargets lists the type. provider may be null only where the
         * override guards against it, as YOU_CAM_PERFECT_COLLAGE does.
         */
        public abstract boolean isAvailable(final ShareActionProvider provider);

        /**
         * May return null for built-in types, for example when the app is missing; OTHERS throws
         * instead.
         */
        public abstract ActivityInfo getActivityInfo(final ShareActionProvider shareProvider);

        /**
         * Called by share before shareWith; several types leave it empty and send nothing.
         */
        abstract void trackEvent(final ShareActionProvider provider);
    }
}
