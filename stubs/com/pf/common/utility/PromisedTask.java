// Stand-in for the maker's com.pf.common.utility.PromisedTask: a step that turns a Param into a Result off
// the main thread; steps chain with then(next), each handing its result to the next. onDone / onError run on
// the main thread. TaskCallback is a closing step that hands its input on as its result.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class PromisedTask<Param, Progress, Result> {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PromisedTask<Result, ?, ?> next;
    private volatile boolean cancelled;
    private volatile TaskError reported;
    private boolean finished;
    private Result result;
    private TaskError error;

    protected abstract Result run(Param param) throws TaskError;

    /** Runs this step (and the steps chained after it) in the background. */
    public PromisedTask<Param, Progress, Result> execute(final Param param) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                start(param);
            }
        });
        return this;
    }

    /** Chains the next step: it runs with this step's result, or fails with this step's error. */
    public <P, R> PromisedTask<Result, P, R> then(final PromisedTask<Result, P, R> next) {
        synchronized (this) {
            this.next = next;
            if (!finished) {
                return next;
            }
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                handOn(next);
            }
        });
        return next;
    }

    private void handOn(PromisedTask<Result, ?, ?> step) {
        if (error != null) {
            step.fail(error);
        } else {
            step.start(result);
        }
    }

    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        onCancel();
        if (next != null) {
            next.cancel(mayInterruptIfRunning);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Marks this step as failed from inside run(); its result is then dropped. */
    protected void reportError(TaskError error) {
        reported = error;
    }

    protected void onDone(Result result) {
    }

    /** Called when the step is cancelled. */
    protected void onCancel() {
    }

    /** Called on failure; by default hands the error code to onError(int). */
    protected void onError(TaskError error) {
        onError(error.errorCode);
    }

    protected void onError(int errorCode) {
        Log.warn("PromisedTask", "task failed: " + errorCode);
    }

    protected void onProgress(int progress) {
    }

    private void start(Param param) {
        if (cancelled) {
            return;
        }
        final Result result;
        try {
            result = run(param);
            if (reported != null) {
                throw reported;
            }
        } catch (TaskError e) {
            fail(e);
            return;
        } catch (RuntimeException e) {
            fail(new TaskError(e));
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    onDone(result);
                }
            }
        });
        settle(result, null);
    }

    private void settle(Result result, TaskError error) {
        PromisedTask<Result, ?, ?> step;
        synchronized (this) {
            this.result = result;
            this.error = error;
            finished = true;
            step = next;
        }
        if (step != null) {
            handOn(step);
        }
    }

    /** Fails this step with the error code, from run() or a callback: onError is called with it. */
    protected void fail(int errorCode) {
        fail(new TaskError().setErrorCode(errorCode));
    }

    private void fail(final TaskError error) {
        if (cancelled) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onError(error);
            }
        });
        settle(null, error);
    }

    public static class TaskError extends Exception {
        public int errorCode;
        private String message;

        public TaskError() {
        }

        public TaskError(Throwable cause) {
            super(cause);
        }

        public TaskError setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public TaskError setMessage(String message) {
            this.message = message;
            return this;
        }

        @Override
        public String getMessage() {
            return message != null ? message : super.getMessage();
        }

        @Override
        public String toString() {
            return "TaskError " + errorCode + ": " + getMessage();
        }
    }

    /** A closing step: its result is its input, handed to onDone. */
    public abstract static class TaskCallback<Result> extends PromisedTask<Result, Void, Result> {
        @Override
        protected Result run(Result result) {
            return result;
        }
    }
}
