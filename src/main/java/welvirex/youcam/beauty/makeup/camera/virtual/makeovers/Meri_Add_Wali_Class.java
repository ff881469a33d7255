// Stand-in for the app's interstitial ad hook: the ad network can't be had here, so no ad is ever
// shown; the calls only count how often the hook was reached.
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.content.Context;

public class Meri_Add_Wali_Class {

    private final Context context;
    private int calls;

    public Meri_Add_Wali_Class(Context context) {
        this.context = context;
    }

    /** Where an interstitial ad would be shown: none is. */
    public void ADD_Chalao() {
        calls++;
    }

    /** Where an ad would be shown on every third call: none is. */
    public void ADD_Chalao_Counter3() {
        calls++;
    }
}
