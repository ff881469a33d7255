// Stand-in for the maker's com.pf.common.utility.ActivityUtils: whether an Activity or Fragment is
// still alive, and the FeatureGate that the lifecycle checks hand out.
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.Map;
import java.util.WeakHashMap;

public final class ActivityUtils {
    /** Passes while the thing it was made for may still be worked on (also a BooleanSupplier, as the Rx hang-up gates take). */
    public interface FeatureGate extends java.util.function.BooleanSupplier {
        boolean pass();

        @Override
        default boolean getAsBoolean() {
            return pass();
        }
    }

    private static final Map<Activity, Boolean> STATES = new WeakHashMap<>();

    private ActivityUtils() {
    }

    public static boolean isAlive(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        synchronized (STATES) {
            Boolean state = STATES.get(activity);
            return state == null || state;
        }
    }

    public static boolean isFragmentAlive(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isRemoving() && !fragment.isDetached()
                && isAlive(fragment.getActivity());
    }

    /** Marks the activity as alive or not, whatever its lifecycle says. */
    public static void setActivityState(Activity activity, boolean alive) {
        synchronized (STATES) {
            STATES.put(activity, alive);
        }
    }
}
