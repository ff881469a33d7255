package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.support.v4.app.FragmentActivity;

/**
 * The platform parent of every screen of the app; BaseFragmentActivity adds the app's behaviour.
 */
public abstract class ActivityBase extends FragmentActivity {
}
