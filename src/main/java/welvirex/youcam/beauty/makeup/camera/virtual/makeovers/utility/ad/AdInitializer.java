package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad;

import com.pf.common.AppContext;
import com.pfAD.AdEnvironment;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

public class AdInitializer extends AdEnvironment {
   /**
    * Fills the inherited static flags, so it must run before any code reads them.
    */
   public static void init() {
      // Flags builds running under a package id other than the original one.
      isThirdPartyPackage = !"welvirex.youcam.beauty.makeup.camera.virtual.makeovers".equals(Globals.getInstance().getPackageName());
      isDebugMode = AppContext.isDebugMode();
   }

   public AdInitializer() {
   }
}
