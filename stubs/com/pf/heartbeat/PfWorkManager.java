// Stand-in for the maker's com.pf.heartbeat.PfWorkManager: runs registered periodic providers on a background
// scheduled executor. A Task runs its own execute(); any other Provider sends its params through HeartbeatClient.
package com.pf.heartbeat;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;

public class PfWorkManager {
    private static final String TAG = "PfWorkManager";
    private static final long OFFSET_SEED = Math.abs(new Random().nextLong() / 2);
    private static final PfWorkManager INSTANCE = new PfWorkManager();

    public enum DataType { NOTIFICATION, LOCATION, FLUSH, LIVE, CN_NOTIFICATION, ONE_ON_ONE_REMIND }

    /** A/B-configured ping settings (read with Gson). */
    public static class PingConfig {
        public long period = TimeUnit.HOURS.toMillis(12);
        public boolean isEnable = true;
    }

    public interface Schedule {
        long getPeriod();

        long getOffset();

        long getMinInterval();

        long getNextTime(long lastTime);

        boolean isOverdue(long lastTime);

        DataType getDataType();
    }

    public interface Provider {
        boolean isEnabled();

        Map<String, String> getParams();

        Schedule getSchedule();
    }

    /** A provider that does its own work instead of sending a heartbeat. */
    public abstract static class Task implements Provider {
        protected abstract void execute();
    }

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private final Map<Provider, WorkInfo> works = new HashMap<>();

    public static PfWorkManager getInstance() {
        return INSTANCE;
    }

    /** A stable per-process offset in [0, period), so that devices spread their runs over the period. */
    public static long computeOffset(long period) {
        return period > 0 ? OFFSET_SEED % period : 0;
    }

    /** Starts running the provider: now if it is due, then at each next time of its schedule. */
    public void register(final Provider provider) {
        synchronized (works) {
            if (works.containsKey(provider)) {
                return;
            }
            works.put(provider, new WorkInfo(provider.getSchedule().getDataType().name()));
        }
        executor.execute(() -> run(provider));
    }

    private void run(Provider provider) {
        WorkInfo info;
        synchronized (works) {
            info = works.get(provider);
        }
        Schedule schedule = provider.getSchedule();
        long now = System.currentTimeMillis();
        info.enable = provider.isEnabled();
        if (info.enable && (info.lastSuccessTime == 0 || schedule.isOverdue(info.lastSuccessTime))) {
            try {
                if (provider instanceof Task) {
                    ((Task) provider).execute();
                } else {
                    Map<String, String> params = new HashMap<>(provider.getParams());
                    params.put("type", schedule.getDataType().name());
                    HeartbeatClient.send(params).blockingGet();
                }
                info.lastSuccessTime = now;
            } catch (Throwable t) {
                Log.w(TAG, "work failed: " + info.action, t);
            }
        }
        long base = info.lastSuccessTime == 0 ? now : info.lastSuccessTime;
        long next = Math.max(schedule.getNextTime(base), now + Math.max(schedule.getMinInterval(), 1000L));
        info.nextWakeupTime = next;
        executor.schedule(() -> run(provider), next - now, TimeUnit.MILLISECONDS);
    }

    public Single<List<WorkInfo>> getWorkInfos() {
        return Single.fromCallable(new Callable<List<WorkInfo>>() {
            @Override
            public List<WorkInfo> call() {
                synchronized (works) {
                    return new ArrayList<>(works.values());
                }
            }
        });
    }
}
