package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.app.Activity;
import android.os.Bundle;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import widget.Resolution;

/**
 * Opened before a camera first runs, to rate the device for the live makeup. The makeup engine
 * and its GPU renderer are not rebuilt here, so no frames are rendered to time: the run is
 * recorded as done and the camera goes on (RESULT_OK). The cameras store their own estimates as
 * a BenchmarkResult.
 */
public class GpuBenchmarkActivity extends Activity {

    /** Who opened the benchmark (sent as the ordinal of "TRIGGER_SOURCE"). */
    public enum Source {
        CAMERA
    }

    /** A device rating: the preview size, the frame rates and each camera's setting level. */
    public static final class BenchmarkResult {
        public final Resolution size;
        public final float cpuFps;
        public final float gpuFps;
        public final int frontCameraSetting;
        public final int backCameraSetting;

        private BenchmarkResult(Builder builder) {
            size = builder.size;
            cpuFps = builder.cpuFps;
            gpuFps = builder.gpuFps;
            frontCameraSetting = builder.frontCameraSetting;
            backCameraSetting = builder.backCameraSetting;
        }

        public static final class Builder {
            private Resolution size;
            private float cpuFps;
            private float gpuFps;
            private int frontCameraSetting;
            private int backCameraSetting;

            public Builder setSize(Resolution size) {
                this.size = size;
                return this;
            }

            public Builder setCpuFps(float cpuFps) {
                this.cpuFps = cpuFps;
                return this;
            }

            public Builder setGpuFps(float gpuFps) {
                this.gpuFps = gpuFps;
                return this;
            }

            public Builder setFrontCameraSetting(int level) {
                this.frontCameraSetting = level;
                return this;
            }

            public Builder setBackCameraSetting(int level) {
                this.backCameraSetting = level;
                return this;
            }

            public BenchmarkResult build() {
                return new BenchmarkResult(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuickLaunchPreferenceHelper.QuickLaunchHelper.setBenchmarkDone();
        setResult(RESULT_OK);
        finish();
    }
}
