/*
 * Turns a consultation link into a page inside this app. start packs the link and the page the
 * user came from into an intent for this activity. onCreate then reopens the link as a view intent
 * limited to this app's own package, carries the page along, and finishes at once. When the intent
 * has no link, nothing is started, but the activity still closes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the consultation page named by a consultation link inside the app, telling it which page
 * the user came from, and closes.
 */
public class VideoConsultationRedirectActivity extends Activity {
    /**
     * The same key is read in onCreate and written again on the forwarded intent, so the receiving
     * page finds the RedirectPage under this name.
     */
    private static final String EXTRA_REDIRECT_PAGE = "REDIRECT_PAGE";

    /** The page that sends the user to the consultation. */
    public enum RedirectPage {TILE}

    /**
     * Params can only be made through Builder, and start reads its two fields directly.
     */
    public static final class Params {
        final Uri uri;
        final RedirectPage page;

        private Params(Builder builder) {
            uri = builder.uri;
            page = builder.page;
        }

        public static final class Builder {
            private final Uri uri;
            private final RedirectPage page;

            public Builder(Uri uri, RedirectPage page) {
                this.uri = uri;
                this.page = page;
            }

            public Params build() {
                return new Params(this);
            }
        }
    }

    public static void start(Activity activity, Params params) {
        activity.startActivity(new Intent(activity, VideoConsultationRedirectActivity.class)
                .setData(params.uri)
                .putExtra(EXTRA_REDIRECT_PAGE, params.page));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            // setPackage keeps the VIEW intent inside this app, so other apps that handle the same
            // link are not offered it. The page is copied as the Serializable it was stored as;
            // enum values are Serializable.
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .setPackage(getPackageName())
                    .putExtra(EXTRA_REDIRECT_PAGE, getIntent().getSerializableExtra(EXTRA_REDIRECT_PAGE)));
        }
        // finish runs whether or not a link was present, so this activity never stays on screen.
        finish();
    }
}
