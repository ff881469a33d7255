// Stand-in for the maker's com.cyberlink.beautycircle.Intents: opens pages. Links and web pages open
// with a view intent (the app's own links reach its deep-link screen); the community's screens
// (home, profiles, posts, live, sign-in, feedback) can't be had here, so asking for them opens none.
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.util.ArrayList;
import java.util.List;

public final class Intents {

    private Intents() {
    }

    /** Opens the link with whatever handles it; false when nothing does. */
    public static boolean openUri(Activity activity, Uri uri, String scheme, String source) {
        if (activity == null || uri == null) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean openUri(Activity activity, Uri uri) {
        return openUri(activity, uri, null, null);
    }

    /** Opens a web page; the viewer's options are the community viewer's, which has no stand-in. */
    public static boolean viewUrl(Activity activity, Uri uri, String title, String source, boolean showTopBar,
                                  boolean showShare, String shareText, long brandId, boolean fromApp) {
        return openUri(activity, uri);
    }

    public static boolean openWebView(Activity activity, String url, int from, long brandId, String title, boolean fromApp) {
        return url != null && openUri(activity, Uri.parse(url));
    }

    public static boolean openProductPage(Activity activity, String url, String sourceType) {
        return url != null && openUri(activity, Uri.parse(url));
    }

    public static boolean openProductPage(Context context, String url, String skuGuid, boolean newTask) {
        if (url == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Hands the image to the Weibo app to share. */
    public static void shareToWeibo(Activity activity, String mimeType, String imageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .setPackage("com.sina.weibo")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Weibo is not installed: nothing to share with.
        }
    }

    /** Shows the "key=value" pairs of the text, one a line. */
    public static void showKeyValueList(Activity activity, String title, String text, String pairSeparator, String keySeparator) {
        List<String> lines = new ArrayList<>();
        for (String pair : text.split(java.util.regex.Pattern.quote(pairSeparator))) {
            lines.add(pair.replace(keySeparator, " = "));
        }
        showList(activity, title, lines);
    }

    public static void openPreferenceReader(Activity activity, List<String> preferenceNames) {
        showList(activity, "Preferences", preferenceNames);
    }

    public static void openNetworkHistory(Activity activity, List<?> entries) {
        showList(activity, "Network history", entries);
    }

    public static void openDeviceInfo(Activity activity, String deviceId, int yearClass) {
        List<String> lines = new ArrayList<>();
        lines.add("Device id = " + deviceId);
        lines.add("Year class = " + yearClass);
        showList(activity, "Device", lines);
    }

    private static void showList(Activity activity, String title, List<?> items) {
        CharSequence[] texts = new CharSequence[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(items.get(i));
        }
        new AlertDialog.Builder(activity).setTitle(title).setItems(texts, null).show();
    }

    /** The community's home screen can't be had here: nothing opens. */
    public static void openMainTab(Activity activity, MainActivity.TabPage tab) {
    }

    /** The community's expert page can't be had here: nothing opens. */
    public static void openBcExpert(Context context) {
    }

    /** The community's profile page can't be had here: nothing opens. */
    public static void openUserProfile(Activity activity, long userId, MeTabItem.MeListMode mode) {
    }

    /** The community's live stream can't be had here: nothing opens. */
    public static void openLive(Activity activity, long liveId, String sourceType) {
    }

    /** The community's post composer can't be had here: nothing opens. */
    public static void startShareIn(Activity activity, Uri imageUri, ShareInActivity.ShareInParam param) {
    }

    public static void startPostWithImage(Activity activity, String imageUri) {
    }

    public static void startPostTagsActivity(Activity activity, ArrayList<String> tags) {
    }

    /** The community's feedback page can't be had here: nothing opens. */
    public static void startFeedbackActivity(Activity activity, int from, NetworkFeedback.FeedbackConfig config) {
    }

    /** Sign-in can't be had here: no sign-in page opens. */
    public static void startLogin(Activity activity, int page, int source, int flags, boolean oneToOne) {
    }

    public static void startLogin(Activity activity, int page, int source, int flags) {
        startLogin(activity, page, source, flags, false);
    }

    /** Reads the community's extras of an intent; it has none here. */
    public static void processIntent(Intent intent) {
    }
}
