/*
 * Arms a per-activity callback that runs when an uncaught exception hits the thread that called
 * setCrashHandler, and then forwards the exception to that thread's earlier handler. The activity
 * disarms the callback when it finishes, when it is destroyed, or when it pauses while finishing.
 * The handler stays installed after that, but it only logs and forwards.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import com.google.common.util.concurrent.Runnables;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;

/**
 * Lets the activity run a callback once when an uncaught exception reaches the thread that armed it;
 * the exception is then passed on to the previously installed handler.
 */
public abstract class ExceptionHandlerActivity extends BaseFragmentActivity
{
    private UnexpectedTerminationHelper crashGuard;

    protected final void setCrashHandler(final Runnable runnable)
    {
        // Disarms any earlier helper first. Its handler stays in the thread's chain, so the new
        // helper wraps it, and a crash still passes through it as a no-op.
        cancelCrashHandler();
        crashGuard = new UnexpectedTerminationHelper(runnable);
    }

    protected final void cancelCrashHandler()
    {
        if (crashGuard != null)
        {
            crashGuard.disarm();
        }
    }

    @Override
    protected void onPause()
    {
        // A plain pause leaves the callback armed because the activity may resume; only a
        // finishing pause disarms it.
        if (isFinishing())
        {
            cancelCrashHandler();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        cancelCrashHandler();
        super.onDestroy();
    }

    @Override
    public void finish()
    {
        cancelCrashHandler();
        super.finish();
    }

    public static class UnexpectedTerminationHelper
    {
        private Runnable terminationAction = Runnables.doNothing();

        public UnexpectedTerminationHelper(final Runnable runnable)
        {
            // A null callback becomes a no-op, so the handler can call run() without a null check.
            terminationAction = runnable == null ? Runnables.doNothing() : runnable;

            final Thread thread = Thread.currentThread();
            final Thread.UncaughtExceptionHandler previousHandler = thread.getUncaughtExceptionHandler();
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(final Thread cause, final Throwable throwable)
                {
                    Log.error("UnexpectedTerminationHelper", "thread=" + cause, throwable);

                    // The action is read before disarm so that this crash still runs it, while any
                    // later crash runs nothing.
                    final Runnable runnable = terminationAction;

                    disarm();

                    // An exception from the callback is dropped, so the original throwable still
                    // reaches the earlier handler.
                    try
                    {
                        runnable.run();
                    }
                    catch (Exception e)
                    {
                    }

                    if (previousHandler != null)
                        previousHandler.uncaughtException(cause, throwable);
                }
            });
        }

        public void disarm()
        {
            terminationAction = Runnables.doNothing();
        }
    }
}
