package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the WeChat share: the WeChat SDK is not rebuilt, so an image or video goes to the
 * WeChat app with a plain ACTION_SEND; toMoment (chat or moments) is chosen inside WeChat.
 */
final class WeChatShare {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WeChatShare() {
    }

    static void shareImage(Activity activity, Uri image, boolean toMoment) {
        share(activity, image, "image/*");
    }

    static void shareVideo(Activity activity, Uri video, boolean toMoment) {
        share(activity, video, "video/*");
    }

    private static void share(Activity activity, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .setPackage(WECHAT_PACKAGE)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
