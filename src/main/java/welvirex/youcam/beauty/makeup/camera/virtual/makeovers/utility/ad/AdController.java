/*
 * Holds the app's ad entry points: static checks that callers read before showing ads, and
 * per-instance calls to load, attach, show and tear down an ad. As written, every enabled check
 * returns false, and getInstance, getNativeAd, getBannerAd and getAdView return null. getSettings
 * returns one shared AdSettings for any placement, and every other method does nothing, so calls
 * need no order.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pfAD.PFADInitParam;

public class AdController {
   /**
    * Ignores placement and returns the one static INSTANCE, so a field changed for one placement
    * is seen by all.
    */
   public static AdParams.AdSettings getSettings(String placement) {
      return AdParams.AdSettings.INSTANCE;
   }

   /**
    * Returns null for any activity, so callers must check the result before use.
    */
   public static AdController getInstance(Activity activity) {
      return null;
   }

   public static void runWhenReady(Runnable readyRunnable) {
   }

   public static boolean isPlacementEnabled(String placement) {
      return  false;
   }

   public static boolean isInterstitialEnabled() {
      return false;
   }

   public static boolean isNativeAdEnabled() {
      return  false;
   }

   /**
    * AdDelegate.create reads this, so returning false here gives every fragment the no-op
    * delegate.
    */
   public static boolean isAdsEnabled() {
      return false;
   }

   public void initialize(){
   }

   public void loadAd(Activity activity, AdParams.AdCallback callback, PFADInitParam initParam, boolean preloadInterstitial) {
   }

   public void attachAd(ViewGroup view, int adUnionId) {
   }

   public void renderNativeAd(ViewGroup adContainer, View adRoot, int adUnionId) {
   }

   public void playAnimation(AdController.AnimationType type) {
   }

   public void loadAdWithParams(AdParams.AdCallback callback, PFADInitParam initParam, Activity activity) {
   }

   public void showAd(AdListener2 callback) {
   }

   public void setVisible(boolean isVisible) {
   }

   public void refreshAd() {
   }

   public void destroy(Activity activity) {
   }

   public void requestAd(AdListener2 callback) {
   }

   public void pause() {
   }

   public com.pfAD.NativeAd getNativeAd() {
       return null;
   }

   public void release() {
   }

   public void setListener(AdListener2 listener) {
   }

   /**
    * Always null, so a banner ad never counts as loaded.
    */
   public com.pfAD.NativeAd getBannerAd() {
       return null;
   }

   public View getAdView() {
       return null;
   }

   public void onResume() {
   }

   public void stopAds() {
   }

   public AdController() {
   }

   /**
    * Passed to playAnimation, which ignores it.
    */
   public static enum AnimationType {
      SCALE,
      FADE_IN,
      NONE;
   }
}
