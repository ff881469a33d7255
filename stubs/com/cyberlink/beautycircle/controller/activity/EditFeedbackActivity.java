// Stand-in for the maker's community feedback form, com.cyberlink.beautycircle.controller.activity
// .EditFeedbackActivity: a description and an e-mail field, built in code, and a button that hands
// them, with the files to attach, to openPreview. The community's own preview page can't be had
// here, so only a subclass's openPreview goes on.
package com.cyberlink.beautycircle.controller.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.io.File;
import java.util.ArrayList;

public class EditFeedbackActivity extends FragmentActivity {

    protected static final int REQUEST_PREVIEW = 48160;

    protected NetworkFeedback.FeedbackConfig config;
    private EditText descriptionView;
    private EditText emailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (NetworkFeedback.FeedbackConfig) getIntent().getSerializableExtra("FeedbackConfig");
        if (config == null) {
            config = new NetworkFeedback.FeedbackConfig();
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        descriptionView = new EditText(this);
        descriptionView.setHint("Description");
        emailView = new EditText(this);
        emailView.setHint("E-mail");
        Button preview = new Button(this);
        preview.setText("Preview");
        preview.setOnClickListener(v -> openPreview(REQUEST_PREVIEW, config,
                descriptionView.getText().toString(), emailView.getText().toString(), attachments(), 0, false));
        form.addView(descriptionView);
        form.addView(emailView);
        form.addView(preview);
        setContentView(form);
    }

    private ArrayList<Uri> attachments() {
        if (config.attachmentPath == null || config.attachmentPath.isEmpty()) {
            return null;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : config.attachmentPath) {
            uris.add(Uri.fromFile(new File(path)));
        }
        return uris;
    }

    /** Opens the preview of the feedback; the community's own preview has no stand-in. */
    protected void openPreview(int requestCode, NetworkFeedback.FeedbackConfig info, String desc, String userEmail,
                               ArrayList<Uri> imagePaths, int previewResId, boolean isOnOnOne) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
