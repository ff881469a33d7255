// Stand-in for the maker's com.cyberlink.beautycircle.utility.ActivityRegistry: the screens the
// community library may finish when it closes a flow, kept until they go away.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityRegistry {

    private static final List<WeakReference<Activity>> activities = new CopyOnWriteArrayList<>();

    private ActivityRegistry() {
    }

    public static void register(Activity activity) {
        activities.removeIf(ref -> ref.get() == null);
        activities.add(new WeakReference<>(activity));
    }
}
