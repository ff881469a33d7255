/*
 * Supplies ad setup values. Every getter returns PFADInitParam.createDefault(), whatever the ad
 * kind. AdSettings is a mutable holder of size, text and id fields with one shared static
 * instance.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad;

import com.pfAD.AdParamsBase;
import com.pfAD.PFADInitParam;

public class AdParams extends AdParamsBase {
   public static PFADInitParam getDefaultParams() {
      return PFADInitParam.createDefault();
   }

   public static PFADInitParam getBannerParams() {
      return PFADInitParam.createDefault();
   }

   public static PFADInitParam getInterstitialParams() {
      return PFADInitParam.createDefault();
   }

   public static PFADInitParam getNativeParams() {
      return PFADInitParam.createDefault();
   }

   public static PFADInitParam getRewardedParams() {
      return PFADInitParam.createDefault();
   }

   public static class AdSettings {
      /**
       * Returned by AdController.getSettings for every placement, so its public fields act as
       * global settings.
       */
      public static AdParams.AdSettings INSTANCE = new AdParams.AdSettings();
      public int width;
      public int height;
      public String title;
      public String description;
      public String adUnitId;
      public String appId;
      public String placementId;
      /**
       * Starts at 20 for every new AdSettings, INSTANCE included.
       */
      public int minIntervalSeconds = 20;
   }

   /**
    * Empty type, so any implementer, such as AdListener2, needs no methods.
    */
   public interface AdCallback {
   }
}
