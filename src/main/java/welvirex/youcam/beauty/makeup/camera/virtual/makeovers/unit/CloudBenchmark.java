/*
 * Looks up this device's performance figures in two bundled JSON tables on a background thread,
 * sharing one lookup across callers. start creates a single static future under a lock and runs
 * computeResult on AsyncTask's thread pool. getResult starts the lookup if needed and waits up to
 * one second for it. computeResult checks the newer table first and falls back to the older one,
 * tagging the result with its source. It yields null when test config disables it, when no entry
 * matches Build.MANUFACTURER and Build.MODEL exactly, or on any error.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.os.AsyncTask;
import android.os.Build;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.StopwatchTracker;

public final class CloudBenchmark {
    private static final Object lock = new Object();
    /**
     * Nothing here resets it, so a null or failed outcome is what every later caller also
     * receives.
     */
    protected static ListenableFutureTask<CloudBenchmark.BenchmarkResult> task;

    /**
     * Returns null when the wait times out, fails or is interrupted, or when the computed result
     * is null.
     */
    public static BenchmarkResult getResult() {
        CloudBenchmark.BenchmarkResult result = null;

        try {
            start();
            // Blocks the caller for at most one second; if the lookup is slower, this call gives
            // null while the task keeps running and a later call can still get the result.
            result = task.get(1L, TimeUnit.SECONDS);
            Log.debug("CloudBenchmarkUnit", "getResult(): result.comefrom = " + result.source);
        } catch (Throwable ex) {
            Log.error("CloudBenchmarkUnit", "", ex);
            return null;
        }

        return result;
    }

    public static ListenableFuture<BenchmarkResult> start() {
        synchronized (lock) {
            // Holding the lock makes concurrent first calls share one task instead of each
            // starting its own lookup.
            if (task == null) {
                task = ListenableFutureTask.create(CloudBenchmark::computeResult);
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
            return task;
        }
    }

    private static BenchmarkResult computeResult() throws Exception {
        // Lap 0 marks the start point for the elapsed time logged in the finally block, which runs
        // on every exit including the disabled case.
        StopwatchTracker.getInstance().recordLap(0);

        try {
            if (TestConfigHelper.getInstance().isCloudBenchmarkDisabled()) {
                return null;
            }

            DeviceModel model;
            // The new table wins when both list the device; its match is tagged from_real_test,
            // and a match in the old table is tagged from_benchmark.
            if ((model = findModel("assets://AppConfig/cloud_benchmark/ManufacturerModelFps_new.json")) != null) {
                logModel("initData() find model in new data", model);
                return new BenchmarkResult(model, "from_real_test");
            }

            if ((model = findModel("assets://AppConfig/cloud_benchmark/ManufacturerModelFps_old.json")) != null) {
                logModel("initData() find model in old data", model);
                return new BenchmarkResult(model, "from_benchmark");
            }

            Log.debug("CloudBenchmarkUnit", "initData() model is not in builtin result. manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL);
        } catch (Throwable ex) {
            // Any error, such as a missing asset or malformed JSON in the first table, ends the
            // lookup with null without trying the second table.
            Log.error("CloudBenchmarkUnit", "initData() get an error", ex);
            return null;
        } finally {
            Log.debug("CloudBenchmarkUnit", "initData() spent: " + StopwatchTracker.getInstance().elapsedSince(0, TimeUnit.MILLISECONDS) + "ms");
        }

        // Reached only when neither table lists this manufacturer and model.
        return null;
    }

    private static void logModel(String prefix, CloudBenchmark.DeviceModel model) {
        Log.debug("CloudBenchmarkUnit", prefix + ", model is: name=" + Build.MODEL + ", fps=" + model.fps + ", res_width=" + model.res_width + ", res_height=" + model.res_height + ", cpu_fps=" + model.cpu_fps);
    }

    /**
     * Closing follows the try-with-resources pattern: if parsing failed, a close error is attached
     * to it as suppressed; otherwise a close error propagates.
     */
    private static CloudBenchmark.BenchmarkConfig loadConfig(String assetPath) throws Throwable {
        InputStreamReader reader = new InputStreamReader(AssetUtils.openStream(assetPath));
        Throwable error = null;

        CloudBenchmark.BenchmarkConfig config;
        try {
            Gson gson = new GsonBuilder().create();
            config = gson.fromJson(reader, CloudBenchmark.BenchmarkConfig.class);
        } catch (Throwable outerThrowable) {
            error = outerThrowable;
            throw outerThrowable;
        } finally {
            if (error != null) {
                try {
                    reader.close();
                } catch (Throwable innerThrowable) {
                    error.addSuppressed(innerThrowable);
                }
            } else {
                reader.close();
            }

        }

        return config;
    }

    /**
     * Matching is exact and case-sensitive on both names; the first matching model wins, and later
     * entries with the same manufacturer are still searched if an earlier one has no matching
     * model.
     */
    private static DeviceModel findModel(String configPath) throws Throwable {
        CloudBenchmark.BenchmarkConfig config = loadConfig(configPath);

        for (CloudBenchmark.DeviceEntry device : config.devices) {
            if (device.manufacturer.equals(Build.MANUFACTURER)) {
                for (CloudBenchmark.DeviceModel model : device.models) {
                    if (model.name.equals(Build.MODEL)) {
                        return model;
                    }
                }
            }
        }

        return null;
    }

    @JsonModel
    static class BenchmarkConfig {
        /**
         * Gson builds this class through its no-arg constructor, so a file without a devices key
         * leaves an empty list rather than null.
         */
        final List<CloudBenchmark.DeviceEntry> devices = new ArrayList<>();

        public BenchmarkConfig() {
        }
    }

    @JsonModel
    static class DeviceEntry {
        final String manufacturer;
        final List<CloudBenchmark.DeviceModel> models;

        /**
         * Gives the defaults Gson keeps when a key is absent: an empty manufacturer name and an
         * empty model list.
         */
        public DeviceEntry() {
            this("");
        }

        DeviceEntry(String manufacturer) {
            this.manufacturer = manufacturer;
            this.models = new ArrayList<>();
        }
    }

    @JsonModel
    public static class DeviceModel {
        public final String name;
        public final float fps;
        public final int res_width;
        public final int res_height;
        public final float cpu_fps;

        /**
         * A missing cpu_fps reads as -1, unlike the other numeric fields, which read 0 when
         * absent.
         */
        DeviceModel() {
            this.name = "";
            this.fps = 0.0F;
            this.res_width = 0;
            this.res_height = 0;
            this.cpu_fps = -1.0F;
        }
    }

    /**
     * Pairs the matched table entry with a tag naming the table it came from.
     */
    public static class BenchmarkResult {
        public final DeviceModel model;
        public final String source;

        BenchmarkResult(DeviceModel model, String source) {
            this.model = model;
            this.source = source;
        }
    }
}
