/*
 * Builds ActivityVisibilityListener objects that show and hide busy indication for either an
 * editing panel or an activity. Each static entry point returns a UnitBuilder whose delay and type
 * are zero unless set. Activity listeners copy those values when build runs, while panel listeners
 * read them from the builder on each onShow. Activity listeners resolve their activity through a
 * Callable on each callback and skip the call when it resolves to null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import com.google.common.base.Preconditions;
import com.pf.common.utility.CallableUtils;

import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

public class UnitFactory {
    public static final ActivityVisibilityListener NO_OP = new NoOpAction();

    /**
     * A null panel is rejected at once by checkNotNull with a NullPointerException.
     */
    public static UnitBuilder forPanel(final EditingSessionPanel.LegacyPanel panel) {
        return new PanelUnitBuilder(Preconditions.checkNotNull(panel));
    }

    /**
     * A null activity is not rejected here; the built listener then resolves null and does
     * nothing.
     */
    public static UnitBuilder forActivity(final BaseFragmentActivity activity) {
        return new CallableUnitBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                return resolveActivity();
            }

            public BaseFragmentActivity resolveActivity() throws Exception {
                return activity;
            }
        });
    }

    public static UnitBuilder forEditView(final EditViewActivity.EditViewHost host) {
        return new CallableUnitBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                return resolveActivity();
            }

            public BaseFragmentActivity resolveActivity() throws Exception {
                // The host's activity is read on every callback rather than captured, so the
                // listener follows whatever activity the host holds at that moment.
                return (BaseFragmentActivity) host.getActivity();
            }
        });
    }

    public UnitFactory() {
    }

    public static class NoOpAction implements ActivityVisibilityListener {
        public void onShow() {
        }

        public void onHide() {
        }
    }

    public abstract static class UnitBuilder {
        int busyType;
        long busyDelay;

        public UnitBuilder() {
        }

        public UnitBuilder setBusyDelay(long delay) {
            this.busyDelay = delay;
            return this;
        }

        public UnitBuilder setBusyType(int busyType) {
            this.busyType = busyType;
            return this;
        }

        public abstract ActivityVisibilityListener build();
    }

    private static class CallableUnitBuilder extends UnitBuilder {
        private final Callable<BaseFragmentActivity> activityProvider;

        private CallableUnitBuilder(Callable<BaseFragmentActivity> activityProvider) {
            this.activityProvider = activityProvider;
        }

        /**
         * Each call creates a new listener holding a snapshot of the builder's current delay and
         * type.
         */
        public ActivityVisibilityListener build() {
            return new ActivityUnitAction.DefaultActivityAction(this);
        }
    }

    private static class PanelUnitBuilder extends UnitBuilder {
        private final EditingSessionPanel.LegacyPanel panel;

        private PanelUnitBuilder(EditingSessionPanel.LegacyPanel panel) {
            this.panel = panel;
        }

        public ActivityVisibilityListener build() {
            return new ActivityVisibilityListener() {
                public void onShow() {
                    // Each show asks the panel for a new busy session using the builder's delay
                    // and type as they are at this moment, then passes it to startTask.
                    PanelUnitBuilder.this.panel.startTask(PanelUnitBuilder.this.panel.getBusySession(PanelUnitBuilder.this.busyDelay, PanelUnitBuilder.this.busyType));
                }

                public void onHide() {
                    // No session is kept in this listener; ending the busy state is left entirely
                    // to the panel.
                    PanelUnitBuilder.this.panel.finishPendingTask();
                }
            };
        }
    }

    /**
     * Template for activity listeners: each callback resolves the activity first and calls the
     * subclass's show or hide only when it is not null.
     */
    private abstract static class ActivityUnitAction implements ActivityVisibilityListener {
        final long busyDelay;
        final int busyType;
        private final Callable<BaseFragmentActivity> activityProvider;

        /**
         * Delay and type are copied now, so setter calls on the builder after build do not reach
         * this listener.
         */
        ActivityUnitAction(CallableUnitBuilder builder) {
            this.activityProvider = builder.activityProvider;
            this.busyDelay = builder.busyDelay;
            this.busyType = builder.busyType;
        }

        abstract void show(BaseFragmentActivity activity);

        abstract void hide(BaseFragmentActivity activity);

        public void onShow() {
            // The activity is fetched again on every callback and never cached.
            BaseFragmentActivity activity = CallableUtils.callSafely(this.activityProvider);
            if (activity != null) {
                this.show(activity);
            }

        }

        public void onHide() {
            BaseFragmentActivity activity = CallableUtils.callSafely(this.activityProvider);
            if (activity != null) {
                this.hide(activity);
            }

        }

        private static class DefaultActivityAction extends ActivityUnitAction {
            DefaultActivityAction(CallableUnitBuilder builder) {
                super(builder);
            }

            void hide(BaseFragmentActivity activity) {
                // Hiding takes no delay or type; only show passes the builder's settings on.
                activity.hideBusyDeprecated();
            }

            void show(BaseFragmentActivity activity) {
                activity.showBusy(this.busyDelay, this.busyType);
            }
        }
    }
}
