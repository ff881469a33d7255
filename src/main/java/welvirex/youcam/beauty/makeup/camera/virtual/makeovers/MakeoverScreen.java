package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import com.pf.common.utility.LifecycleUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SessionProvider;

/**
 * What a screen offers to the panels, controllers and dialogs it hosts: busy indicators, a click
 * guard that holds while busy (busyController), work deferred until it is active again, its subscriptions and its
 * showings.
 */
public interface MakeoverScreen extends SessionProvider, ActivityProvider, DisposableHost, LifecycleUtils.ActivityClickWrapper {
    /**
     * Runs the task at once while the screen is active, otherwise queues it for the next resume.
     * @return true if the task ran
     */
    boolean runWhenActive(Runnable runnable);
}
