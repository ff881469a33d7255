/*
 * Adds a click listener that opens the edit-feedback screen with the shared feedback config, its
 * attachment list emptied. When Globals has no config it shows a toast and starts nothing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.view.View;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.pf.common.utility.ToastUtils;

import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

abstract class FeedbackLaunchActivity extends BaseFeedbackActivity {
   final View.OnClickListener editFeedbackClickListener
         = this::onEditFeedbackClicked;

   private void onEditFeedbackClicked (View v) {
      NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
      if (config == null) {
         ToastUtils.show("Can't not get application context, failed to enter feedback page");
         return;
      }
      config.attachmentPath = Collections.emptyList();
      Intent intent = new Intent()
            .setClass(this, Y4BEditFeedbackActivity.class)
            .putExtra("FeedbackConfig", config);
      // The result comes back under request code 48159, so result handling must use the same code.
      startActivityForResult(intent, 48159);
   }
}
