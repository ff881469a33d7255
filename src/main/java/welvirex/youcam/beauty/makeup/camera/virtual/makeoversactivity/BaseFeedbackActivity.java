/*
 * Gives feedback pages a fixed startup order: onCreate runs initBeforeLayout, sets the layout from
 * getLayoutId, then calls initViews and bindListeners. On resume it sends a settings SHOW event,
 * clears the paused page in Globals and calls onPageResumed, and on pause it stores getPageName as
 * the paused page. The back key is handled only on release, through goBack, when no fragment is on
 * the back stack. The two listener fields let subclasses wire their back and feedback buttons to
 * goBack and to the feedback screen.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSettingEvent;

abstract class BaseFeedbackActivity extends BaseFragmentActivity {
   final View.OnClickListener backClickListener
         = this::onBackClicked;

   final View.OnClickListener feedbackClickListener
         = this::onFeedbackClicked;

   @Override
   protected void onCreate (Bundle savedInstanceState) {
      // The subclass hooks below run in this order, so views exist before listeners are bound to
      // them.
      super.onCreate(null);

      initBeforeLayout();
      setContentView(getLayoutId());
      initViews();
      bindListeners();
   }

   @Override
   protected void onResume () {
      super.onResume();
      new YMKSettingEvent.Builder(YMKSettingEvent.Operation.SHOW).send();
      Globals.getInstance().setPausedPage((String) null);
      onPageResumed();
   }

   @Override
   protected void onPause () {
      // Recorded before super.onPause so the page name is set while the pause is in progress;
      // onResume clears it again.
      Globals.getInstance().setPausedPage(getPageName());
      super.onPause();
   }

   @Override
   protected void onDestroy () {
      onPageDestroyed();
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown (int keyCode, KeyEvent event) {
      // Only the first down event starts tracking, and consuming it keeps the default back
      // handling from acting on the press.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
         event.startTracking();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyUp (int keyCode, KeyEvent event) {
      // With fragments on the back stack the key goes to super, which pops a fragment; isTracking
      // requires the matching tracked down, and a canceled event is ignored.
      if (keyCode == KeyEvent.KEYCODE_BACK
            && getSupportFragmentManager().getBackStackEntryCount() == 0
            && event.isTracking()
            && !event.isCanceled()) {
         goBack();
         return true;
      }

      return super.onKeyUp(keyCode, event);
   }

   private void onBackClicked (View v) {
      goBack();
   }

   private void onFeedbackClicked (View v) {
      NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
      // With no config the click does nothing.
      if (config == null) {
         return;
      }
      // The attachment list is emptied before the feedback screen is started.
      config.attachmentPath = Collections.emptyList();
      Intents.startFeedbackActivity(this, 0, config);
   }

   protected abstract int getLayoutId ();

   protected abstract String getPageName ();


   protected void initBeforeLayout () {}

   protected void initViews () {}

   protected void bindListeners () {}

   protected void onPageResumed () {}

   protected void onPageDestroyed () {}
}
