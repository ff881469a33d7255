/*
 * Overrides the preview step of the edit-feedback screen so it opens this package's preview
 * activity instead. The config, description, email, preview resource and one-on-one flag travel as
 * intent extras, and the image URIs as one JSON string.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.net.Uri;

import com.cyberlink.beautycircle.controller.activity.EditFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.perfectcorp.model.Model;

import java.util.ArrayList;

public final class Y4BEditFeedbackActivity extends EditFeedbackActivity {
   @Override
   protected void openPreview (
         int requestCode,
         NetworkFeedback.FeedbackConfig info,
         String desc,
         String userEmail,
         ArrayList<Uri> imagePaths,
         int previewResId,
         boolean isOnOnOne
   ) {
      Intent intent = new Intent()
            .setClass(this, Y4BPreviewFeedbackActivity.class)
            .putExtra("FeedbackConfig", info)
            .putExtra("FeedbackDesc", desc)
            .putExtra("FeedbackEmail", userEmail)
            .putExtra("feedbackPreviewRes", previewResId)
            .putExtra("IsOneOnOne", isOnOnOne);
      // Without image paths the FeedbackImage extra is left out entirely rather than sent empty.
      if (imagePaths != null) {
         String paths = Model.toJson(imagePaths).toString();
         intent.putExtra("FeedbackImage", paths);
      }
      // The preview is started for a result under request code 48160.
      startActivityForResult(intent, 48160);
   }
}
