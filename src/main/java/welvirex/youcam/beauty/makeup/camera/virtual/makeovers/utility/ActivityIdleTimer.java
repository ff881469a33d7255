/*
 * Runs a named task again and again on its own background thread, waiting the set delay before
 * each run. It is registered as activity lifecycle callbacks and tracks one shared resumed flag:
 * resume queues a run if none is waiting, and pause clears the flag so the chain stops after the
 * run already queued. start() must run before any lifecycle callback, because scheduling goes
 * through the handler that start() creates; buildAndStart does both. Synchronization covers the
 * flag and each check-then-schedule step.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.TimeUnit;

public final class ActivityIdleTimer implements Application.ActivityLifecycleCallbacks {
    private final long delayMillis;
    private final Task task;
    private Handler handler;
    private boolean resumed;

    private ActivityIdleTimer(ActivityIdleTimer.Builder builder) {
        this.delayMillis = builder.delayMillis;
        this.task = builder.task;
    }

    public void start() {
        HandlerThread handlerThread = new HandlerThread(this.task.getName());
        handlerThread.start();
        // The handler uses the new thread's looper, so the task runs off the main thread.
        this.handler = new Handler(handlerThread.getLooper(), (msg) -> {
            return this.handleMessage(msg);
        });
        // The first run is queued whether or not an activity is resumed yet.
        this.scheduleNext();
    }

    // Runs the task and, while an activity is resumed, schedules the next run.
    private boolean handleMessage(Message msg) {
        // Messages with any other what value are reported as unhandled.
        if (msg.what != 1) {
            return false;
        } else {
            this.task.getAction().run();
            synchronized (this) {
                // The pending check stops a second chain from starting when onActivityResumed
                // already queued a run while the task was executing.
                if (this.resumed && !this.hasPending()) {
                    this.scheduleNext();
                }
            }

            return true;
        }
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public synchronized void onActivityResumed(Activity activity) {
        this.resumed = true;
        // Keeping at most one queued message means repeated resumes do not multiply runs.
        if (!this.hasPending()) {
            this.scheduleNext();
        }

    }

    public synchronized void onActivityPaused(Activity activity) {
        // The queued message is not removed, so one more run still happens; it just will not
        // reschedule.
        this.resumed = false;
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    private void scheduleNext() {
        this.handler.sendEmptyMessageDelayed(1, this.delayMillis);
    }

    private boolean hasPending() {
        return this.handler.hasMessages(1);
    }

    public static class Builder {
        private final long delayMillis;
        private final Task task;

        public Builder(Task task, long delay, TimeUnit unit) {
            this.task = task;
            // The delay is converted once, e.g. 5 SECONDS becomes 5000 ms.
            this.delayMillis = unit.toMillis(delay);
        }

        public ActivityIdleTimer build() {
            return new ActivityIdleTimer(this);
        }

        public ActivityIdleTimer buildAndStart() {
            ActivityIdleTimer timer = this.build();
            timer.start();
            return timer;
        }
    }

    public static class Task {
        private final String name;
        private final Runnable action;

        public Task(String name, Runnable action) {
            this.name = name;
            this.action = action;
        }

        String getName() {
            return this.name;
        }

        Runnable getAction() {
            return this.action;
        }
    }
}
