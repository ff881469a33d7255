/*
 * Shares an image, with optional subject and body, to a chosen social or messaging target.
 * targetOf maps a ShareActionType to a Target, and share dispatches on the content's Target to a
 * per-channel helper. Most helpers ask PackageManager for ACTION_SEND activities and pick the
 * first whose package name starts with the target's package. When no such app is installed, they
 * open its store page instead. ShareContent is built through its builder, which starts with an
 * empty subject, an empty body and an empty image URI.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.brandcampaign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlDecoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ShareActionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ShareActionProvider.ShareActionType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLog;

public class ShareUtils {
    /**
     * Built once and immutable; ShareActionType.OTHERS maps to NONE, as does any type not listed.
     */
    private static final Map<ShareActionType, Target> targetMap = ImmutableMap.<ShareActionType, Target>builder()
            .put(ShareActionType.FACEBOOK, Target.FACEBOOK_ME)
            .put(ShareActionType.TWITTER, Target.TWITTER)
            .put(ShareActionType.INSTAGRAM, Target.INSTAGRAM)
            .put(ShareActionType.INSTAGRAM_STORIES, Target.INSTAGRAM_STORIES)
            .put(ShareActionType.WECHAT, Target.WECHAT)
            .put(ShareActionType.WECHAT_MOMENT, Target.WECHAT_MOMENT)
            .put(ShareActionType.EMAIL, Target.EMAIL)
            .put(ShareActionType.MESSAGES, Target.MESSAGES)
            .put(ShareActionType.WEIBO, Target.WEIBO)
            .put(ShareActionType.U, Target.U)
            .put(ShareActionType.OTHERS, Target.NONE)
            .build();
    /**
     * Never returns null: a missing mapping falls back to NONE.
     */
    public static Target targetOf(ShareActionType actionType) {
        Target target = targetMap.get(actionType);
        return target == null ? Target.NONE : target;
    }

    /**
     * NONE matches no case, so sharing to it does nothing; Instagram, Instagram Stories and
     * Twitter share one explicit-intent path.
     */
    public static void share(Activity activity, ShareContent content) {
        switch (content.target) {
            case FACEBOOK_ME:
                shareByFacebook(activity, content);
                break;
            case INSTAGRAM_STORIES:
            case INSTAGRAM:
            case TWITTER:
                shareByIntent(activity, content);
                break;
            case WECHAT_MOMENT:
            case WECHAT:
                shareByWechat(activity, content);
                break;
            case WEIBO:
                shareByWeibo(activity, content);
                break;
            case EMAIL:
                shareByEmail(activity, content);
                break;
            case MESSAGES:
                shareByMessages(activity, content);
                break;
            case U:
                shareByU(activity, content);
                break;
            default:
                break;
        }
    }

    private static void shareByEmail(Activity activity, ShareContent content) {
        ShareActionProvider.ActivityShareSender sender = new ShareActionProvider.ActivityShareSender(activity);
        Uri uri = withEmailParams(content.imageUri, content.subject, content.body);

        ShareActionType.EMAIL.share(sender, Collections.singletonList(uri));
    }

    private static void shareByMessages(Activity activity, ShareContent content) {
        ShareActionProvider.ActivityShareSender sender = new ShareActionProvider.ActivityShareSender(activity);
        Uri uri = withEmailParams(content.imageUri, content.subject, content.body);

        ShareActionType.MESSAGES.share(sender, Collections.singletonList(uri));
    }

    /**
     * Adds EMAIL_SUBJECT and EMAIL_CONTENT only when EMAIL_SUBJECT is absent, so passing an
     * already tagged URI again does not repeat the parameters; the email and messages paths both
     * use it.
     */
    private static Uri withEmailParams(Uri uri, String emailSuject, String emailContent) {
        return uri.getQueryParameter("EMAIL_SUBJECT") == null
                ? uri.buildUpon()
                .appendQueryParameter("EMAIL_SUBJECT", emailSuject)
                .appendQueryParameter("EMAIL_CONTENT", emailContent)
                .build()
                : uri;
    }

    private static void shareByWechat(Activity activity, ShareContent content) {
        // This query only checks that the target app is installed; the share itself goes through
        // the chooser sender, not this intent.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");

        ResolveInfo resolveInfo = findResolveInfo(intent, content);
        if (resolveInfo == null) {
            openMarket(activity, content);
        } else {
            ShareActionProvider.ChooserShareSender sender = new ShareActionProvider.ChooserShareSender(activity);

            // Any target other than WECHAT that reaches here, in practice WECHAT_MOMENT, is shared
            // as a moment.
            switch (content.target){
                case WECHAT:
                    ShareActionType.WECHAT.share(sender, Collections.singletonList(content.imageUri));
                    break;

                default:
                    ShareActionType.WECHAT_MOMENT.share(sender, Collections.singletonList(content.imageUri));
                    break;
            }
        }
    }

    private static void shareByWeibo(Activity activity, ShareContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");

        ResolveInfo resolveInfo = findResolveInfo(intent, content);
        if (resolveInfo == null) {
            openMarket(activity, content);
        } else {
            ShareActionProvider.ChooserShareSender sender = new ShareActionProvider.ChooserShareSender(activity);
            ShareActionType.WEIBO.share(sender, Collections.singletonList(content.imageUri));

        }
    }

    private static void shareByFacebook(Activity activity, ShareContent content) {
        // A non-empty tag on the action type shows a busy indicator and ends the call without
        // sharing; this needs the activity to be a BaseFragmentActivity.
        if (!TextUtils.isEmpty(ShareActionType.FACEBOOK.getTag())) {
            ((BaseFragmentActivity) activity).showBusyTag(ShareActionType.FACEBOOK.getTag());
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        ResolveInfo resolveInfo = findResolveInfo(intent, content);
        if (resolveInfo == null) {
            openMarket(activity, content);
        } else {
            ShareActionProvider.ChooserShareSender sender = new ShareActionProvider.ChooserShareSender(activity);
            ShareActionType.FACEBOOK.share(sender, Collections.singletonList(content.imageUri));
        }
    }

    private static void shareByU(Activity activity, ShareContent content) {
        if (!TextUtils.isEmpty(ShareActionType.U.getTag())) {
            ((BaseFragmentActivity) activity).showBusyTag(ShareActionType.U.getTag());
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        ResolveInfo resolveInfo = findResolveInfo(intent, content);
        if (resolveInfo == null) {
            openMarket(activity, content);
        } else {
            ShareActionProvider.ChooserShareSender sender = new ShareActionProvider.ChooserShareSender(activity);
            ShareActionType.U.share(sender, Collections.singletonList(content.imageUri));
        }
    }

    private static void shareByIntent(Activity activity, ShareContent content) {
        // EXTRA_STREAM carries the image as a stream URI, and the read grant lets the receiving
        // app open it.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, content.body)
                .putExtra(Intent.EXTRA_STREAM, UrlDecoder.toStreamUri(content.imageUri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setType("image/*");

        ResolveInfo resolveInfo = findResolveInfo(intent, content);
        if (resolveInfo != null) {
            // Pinning the package sends the intent straight to the matched app instead of showing
            // a chooser.
            intent.setPackage(resolveInfo.activityInfo.packageName);
            activity.startActivity(intent);
        } else {
            openMarket(activity, content);
        }
    }

    /**
     * Returns the first match in the order PackageManager reports, or null when none matches.
     */
    private static ResolveInfo findResolveInfo(Intent intent, ShareContent content) {
        PackageManager pm = Globals.getInstance().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (final ResolveInfo info : matches) {
            String packageName = info.activityInfo.packageName.toLowerCase(Locale.US);
            // Prefix match on the lowercased name: the twitter target matches com.twitter.android
            // and any package that begins with it.
            if (packageName.startsWith(content.target.packageName)) {
                return info;
            }
        }
        return null;
    }

    private static void openMarket(Activity activity, ShareContent content) {
        final String actionUrl = "market://details?id=" + content.target.packageName;
        final Intent intent = new Intent();

        // Any Throwable from launching the link is logged to both logs and shown as an
        // unsupported-link dialog that the user closes with its button.
        try {
            ActionUrlHelper.startActivityByActionUrl(actionUrl, activity, intent);
        } catch (final Throwable t) {
            Log.debug("ShareUtils", "ActionUrlHelper.startActivityByActionUrl failed", t);
            ConsultationLog.debug("ShareUtils", "ActionUrlHelper.startActivityByActionUrl failed", t);

            ActionUrlHelper.showMessageDialog(activity
                    , R.string.Message_Dialog_unsupported_deeplink
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                        }
                    }
            );
        }
    }

    /**
     * Each constant holds the package prefix used to find an installed app and to open its store
     * page; Instagram and Instagram Stories share a package, as do the two WeChat targets.
     */
    public enum Target {
        FACEBOOK_ME("com.facebook.katana")
        , TWITTER("com.twitter.android")
        , INSTAGRAM("com.instagram.android")
        , INSTAGRAM_STORIES("com.instagram.android")
        , WECHAT("com.tencent.mm")
        , WECHAT_MOMENT("com.tencent.mm")
        , WEIBO("com.sina.weibo")
        , EMAIL("com.android.email")
        , MESSAGES("com.android.mms")
        , U("xxxxxxxxxxxxxxxxxx")
        , NONE("")
        ;

        private final String packageName;

        Target(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Can only be made through ShareContentBuilder, which copies its target, subject, body and
     * image URI.
     */
    public static class ShareContent {
        private final Target target;
        private String subject = "";
        private String body = "";
        private final Uri imageUri;

        private ShareContent(ShareContentBuilder builder) {
            target = builder.target;
            subject = builder.subject;
            body = builder.body;
            imageUri = builder.imageUri;
        }

        public static class ShareContentBuilder {
            /**
             * Starts as null until setTarget is called; the other fields have defaults.
             */
            private Target target;
            private String subject = "";
            private String body = "";
            /**
             * An empty URI is the default when no image is set; the email and messages paths still
             * append their parameters to it.
             */
            private Uri imageUri = new Uri.Builder().build();

            public ShareContentBuilder setTarget(final Target target) {
                this.target = target;
                return this;
            }

            public ShareContentBuilder setSubject(final String subject) {
                this.subject = subject;
                return this;
            }

            public ShareContentBuilder setBody(final String body) {
                this.body = body;
                return this;
            }

            public ShareContentBuilder setImageUri(final Uri imageUri) {
                this.imageUri = imageUri;
                return this;
            }

            public ShareContent build() {
                return new ShareContent(this);
            }
        }
    }
}
