/*
 * Reads one boolean flag from its own private preference file, kept apart from the app's main
 * settings file. The flag reads false until something stores true under the key, and the class
 * keeps no state beyond one eagerly created instance.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference;

import android.content.Context;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/** Whether the look panel lists only its own looks (no collections). */
public final class LookPanelPreference {

    private static final LookPanelPreference INSTANCE = new LookPanelPreference();

    private LookPanelPreference() {
    }

    public static LookPanelPreference getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        // The file is looked up by name on each call; Android caches it per process, so a value
        // written with apply elsewhere is seen here at once.
        return Globals.getInstance().getSharedPreferences("LookPanelPreference", Context.MODE_PRIVATE).getBoolean("ENABLED", false);
    }
}
