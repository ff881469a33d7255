// Stand-in for the app's interstitial ad hook: the ad network can't be had here, so no ad is ever
// shown.
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.content.Context;

public class Meri_Add_Wali_Class {

    public Meri_Add_Wali_Class(Context context) {
    }

    /** Where an interstitial ad would be shown: none is. */
    public void ADD_Chalao() {
    }

    /** Where an ad would be shown every third call: none is. */
    public void ADD_Chalao_Counter3() {
    }
}
