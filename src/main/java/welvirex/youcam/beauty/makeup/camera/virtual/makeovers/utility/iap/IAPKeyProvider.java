package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class IAPKeyProvider {

    public static String getProVersionSku() {

        // Status values 1 and 2 switch to Google Play's static test products
        switch (IAPPreferences.getIapIdStatus()) {
            case 1:
                return "android.test.cancel";
            case 2:
                return "android.test.refunded";
        }
        // Any status other than 1 or 2 yields the regular product id.
        return "ymk_pro_version";
    }

    public static String getGenericKey() {
        return com.perfectcorp.billing.KeyObfuscator.unobfuscate(
                Globals.getInstance().getString(R.string.iap_key_generic),
                com.perfectcorp.billing.KeyObfuscator.SALT
        );
    }

}
