/*
 * Reports device benchmark frame rates. The builder seeds manufacturer and model from Build and
 * collects CPU and GPU fps as strings. On send it adds their minimum as min_fps, then wraps
 * everything with ver 1 in the private event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public final class BenchmarkResultEvent extends FlurryEvent
{
    private BenchmarkResultEvent(BenchmarkResultBuilder builder)
    {
        super("YMK_BENCHMARK_RESULT");
        HashMap params = new HashMap();
        params.put("ver", "1");
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public static BenchmarkResultBuilder newBuilder()
    {
        return new BenchmarkResultBuilder();
    }

    public static final class BenchmarkResultBuilder
    {
        private final Map<String, String> params = new HashMap();
        /**
         * -1 marks a rate as unset. send checks for values below 0, so a negative rate passed in
         * also blocks sending.
         */
        private float cpuFps = -1.0F;
        private float gpuFps = -1.0F;

        public BenchmarkResultBuilder()
        {
            this.params.put("manufacturer", Build.MANUFACTURER);
            this.params.put("model", Build.MODEL);
        }

        // Sends only after both frame rates have been set
        public void send()
        {
            if ((this.gpuFps < 0.0F) || (this.cpuFps < 0.0F))
                return;
            // For example, gpu 24.5 and cpu 30.0 give min_fps "24.5".
            this.params.put("min_fps", Float.toString(Math.min(this.gpuFps, this.cpuFps)));
            new BenchmarkResultEvent(this).send();
        }

        public BenchmarkResultBuilder setCpuFps(float fps)
        {
            this.cpuFps = fps;
            this.params.put("cpu_fps", Float.toString(fps));
            return this;
        }

        public BenchmarkResultBuilder setGpuFps(float fps)
        {
            this.gpuFps = fps;
            this.params.put("gpu_fps", Float.toString(fps));
            return this;
        }
    }
}
