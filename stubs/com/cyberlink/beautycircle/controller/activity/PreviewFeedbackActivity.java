// Stand-in for the maker's community feedback preview, com.cyberlink.beautycircle.controller
// .activity.PreviewFeedbackActivity: shows the feedback that the form handed on (built in code) and
// a send button that hands it to sendFeedback. The community server can't be had here, so only a
// subclass's sendFeedback sends it.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.uma.UMAUniqueID;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PreviewFeedbackActivity extends FragmentActivity {

    /** What buildFeedback puts in. */
    public static final class Options {
        final boolean includeAttachments;

        Options(Builder builder) {
            includeAttachments = builder.includeAttachments;
        }

        public static final class Builder {
            private boolean includeAttachments;

            public Builder includeAttachments(boolean include) {
                includeAttachments = include;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }

    /** The feedback about this device and app, with the config's files attached when asked. */
    public static NetworkFeedback.FeedbackData buildFeedback(Options options, NetworkFeedback.FeedbackConfig config) {
        NetworkFeedback.FeedbackData data = new NetworkFeedback.FeedbackData();
        Context app = AppContext.getContext();
        data.product = config == null ? "" : config.product;
        data.sr = config == null ? "" : config.sr;
        data.timeZone = TimeZone.getDefault().getID();
        data.language = Locale.getDefault().toString();
        data.vendor = Build.MANUFACTURER;
        data.model = Build.MODEL;
        data.codeName = Build.DEVICE;
        data.rooted = "unknown";
        if (app != null) {
            DisplayMetrics metrics = app.getResources().getDisplayMetrics();
            data.screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
            data.umaId = UMAUniqueID.getId(app);
        }
        if (options.includeAttachments && config != null && config.attachmentPath != null) {
            for (String path : config.attachmentPath) {
                data.attachments.add(new NetworkFile.FileInfo(path));
            }
        }
        return data;
    }

    private NetworkFeedback.FeedbackData feedback;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkFeedback.FeedbackConfig config =
                (NetworkFeedback.FeedbackConfig) getIntent().getSerializableExtra("FeedbackConfig");
        feedback = buildFeedback(new Options.Builder().includeAttachments(false).build(), config);
        feedback.description = getIntent().getStringExtra("FeedbackDesc");
        email = getIntent().getStringExtra("FeedbackEmail");
        feedback.email = email;
        for (String path : imagePaths(getIntent().getStringExtra("FeedbackImage"))) {
            feedback.attachments.add(new NetworkFile.FileInfo(path));
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView summary = new TextView(this);
        summary.setText(feedback.description + "\n" + (email == null ? "" : email)
                + "\n" + feedback.attachments.size() + " file(s)");
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> sendFeedback(email, feedback));
        page.addView(summary);
        page.addView(send);
        setContentView(page);
    }

    /** The file paths of the JSON list of image uris that the form handed on. */
    private static List<String> imagePaths(String json) {
        List<String> paths = new ArrayList<>();
        if (json == null) {
            return paths;
        }
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            String text = element.isJsonPrimitive() ? element.getAsString()
                    : element.getAsJsonObject().has("uriString") ? element.getAsJsonObject().get("uriString").getAsString() : null;
            if (text != null) {
                Uri uri = Uri.parse(text);
                paths.add(uri.getPath() != null ? uri.getPath() : text);
            }
        }
        return paths;
    }

    /** Sends the feedback; the community server has no stand-in. */
    protected void sendFeedback(String email, NetworkFeedback.FeedbackData feedback) {
    }

    /** Called when a send has ended, however it went. */
    protected void onSendFinished() {
    }

    protected void closePage() {
        finish();
    }
}
