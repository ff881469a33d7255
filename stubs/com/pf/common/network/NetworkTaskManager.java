// Stand-in for the maker's com.pf.common.network.NetworkTaskManager: runs requests and downloads on
// a small prioritised pool; the app's DomainHandler resolves the server domain before requests go out
// (MakeupNetworkRequests sends them straight away: the domain init itself uses it).
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.Completable;
import io.reactivex.Single;

public final class NetworkTaskManager {
    /** In ascending order: a later constant runs first. */
    public enum TaskPriority { LOW, NORMAL, HIGH }

    /** Server options from the app's test settings. */
    public interface ServerSetting {
        boolean isPrintRequestEnabled();
    }

    private static volatile ServerSetting serverSetting;
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final DomainHandler domainHandler;
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>());
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();

    public NetworkTaskManager(DomainHandler domainHandler) {
        this.domainHandler = domainHandler;
        executor.allowCoreThreadTimeOut(true);
    }

    public static void setServerSetting(ServerSetting setting) {
        serverSetting = setting;
    }

    public static boolean isPrintRequestEnabled() {
        ServerSetting setting = serverSetting;
        return setting != null && setting.isPrintRequestEnabled();
    }

    /** Completes with the server domain once the app's DomainHandler has resolved it. */
    public ListenableFuture<String> getInitFuture() {
        return domainHandler.requestDomain(new MakeupNetworkRequests());
    }

    /**
     * Runs the job on the pool, higher priorities first. cancelAllTasks interrupts it, or runs
     * onCancel instead when it has not started.
     */
    public Future<?> submit(Runnable job, Runnable onCancel, TaskPriority priority) {
        Task task = new Task(job, onCancel, priority == null ? TaskPriority.NORMAL : priority);
        tasks.add(task);
        executor.execute(task);
        return task;
    }

    /**
     * Sends the request on the pool at its priority once the domain is resolved. Disposing cancels it;
     * cancelAllTasks before it starts fails it with CancellationException.
     */
    public <T> Single<T> request(RequestTask<T> task) {
        return Single.create(emitter -> {
            Future<?> future = submit(() -> {
                try {
                    if (domainHandler != null) {
                        getInitFuture().get();
                    }
                    emitter.onSuccess(task.execute());
                } catch (Throwable e) {
                    emitter.tryOnError(e instanceof ExecutionException ? e.getCause() : e);
                }
            }, () -> emitter.tryOnError(new CancellationException()), task.getPriority());
            emitter.setCancellable(() -> future.cancel(true));
        });
    }

    public void cancelAllTasks() {
        for (Task task : tasks) {
            task.cancel(true);
        }
    }

    /** Cancels every task and completes when none is left running. */
    public Completable stopAsync() {
        return Completable.fromAction(() -> {
            cancelAllTasks();
            while (executor.getActiveCount() > 0) {
                Thread.sleep(20);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private final class Task extends FutureTask<Object> implements Comparable<Task> {
        private final TaskPriority priority;
        private final long sequence = SEQUENCE.getAndIncrement();
        private final Runnable onCancel;
        private volatile boolean started;

        Task(Runnable job, Runnable onCancel, TaskPriority priority) {
            super(job, null);
            this.onCancel = onCancel;
            this.priority = priority;
        }

        @Override
        public void run() {
            started = true;
            super.run();
        }

        @Override
        protected void done() {
            tasks.remove(this);
            if (isCancelled() && !started && onCancel != null) {
                onCancel.run();
            }
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.priority.compareTo(priority);
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }
    }

    /** Sends requests straight to their own URL, without waiting for the domain (the domain init uses it). */
    public static final class MakeupNetworkRequests {
        MakeupNetworkRequests() {
        }

        /** Sends the request on the calling thread and returns its converted result. */
        public <T> T execute(RequestTask<T> task) throws IOException {
            return task.execute();
        }
    }
}
