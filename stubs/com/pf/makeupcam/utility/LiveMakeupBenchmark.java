// Stand-in for the maker's com.pf.makeupcam.utility.LiveMakeupBenchmark: picks the camera preview
// size the live engine can draw at the target frame rate. The engine's cost model is not rebuilt:
// the largest size whose pixel count fits the measured area is taken, at the target fps.
package com.pf.makeupcam.utility;

import android.hardware.Camera;

import com.pf.pfcamera.size.PreviewSize;

import java.util.List;

public final class LiveMakeupBenchmark {

    private LiveMakeupBenchmark() {
    }

    /** Video encoding sizes offered in the test settings. */
    public enum EncodingProfile {
        SD_480P(640, 480), HD_720P(1280, 720), FHD_1080P(1920, 1080);

        public final int width;
        public final int height;

        EncodingProfile(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final class Result {
        public final PreviewSize previewSize;
        public final float estimatedFps;
        public final int videoBitRate;
        public final int performanceLevel;

        Result(PreviewSize previewSize, float estimatedFps, int performanceLevel) {
            this.previewSize = previewSize;
            this.estimatedFps = estimatedFps;
            this.videoBitRate = previewSize.width * previewSize.height * 4;
            this.performanceLevel = performanceLevel;
        }
    }

    /** sizes: the camera's; limit: the device's resolution or memory figure (unused); area: pixels the GPU drew at benchmark. */
    public static Result estimate(List<Camera.Size> sizes, float limit, float area, float targetFps) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            boolean fits = size.width * size.height <= area;
            if (best == null || (fits && size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        PreviewSize previewSize = best == null ? new PreviewSize(640, 480) : new PreviewSize(best.width, best.height);
        return new Result(previewSize, targetFps, best == null ? 0 : 1);
    }

    /**
     * The largest of the sizes (of the ratio, when one is given and some size has it) that the GPU
     * draws at threshold fps or more: it drew area pixels at fps, so up to area * fps / threshold
     * pixels fit. The smallest size when none fits.
     */
    public static Result GetOptimalPreviewSize(AspectRatio ratio, List<Camera.Size> sizes, float fps, float area, float threshold) {
        List<Camera.Size> candidates = new java.util.ArrayList<>();
        for (Camera.Size size : sizes) {
            if (ratio == null || ratio.matches(size.width, size.height)) {
                candidates.add(size);
            }
        }
        if (candidates.isEmpty()) {
            candidates.addAll(sizes);
        }
        float maxPixels = threshold > 0 ? area * fps / threshold : area;
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : candidates) {
            int pixels = size.width * size.height;
            if (smallest == null || pixels < smallest.width * smallest.height) {
                smallest = size;
            }
            if (pixels <= maxPixels && (best == null || pixels > best.width * best.height)) {
                best = size;
            }
        }
        if (best == null) {
            best = smallest;
        }
        PreviewSize previewSize = best == null ? new PreviewSize(640, 480) : new PreviewSize(best.width, best.height);
        float estimatedFps = best == null ? 0 : area * fps / (best.width * best.height);
        return new Result(previewSize, estimatedFps, estimatedFps >= threshold ? 1 : 0);
    }

    public static Result GetOptimalPreviewSize(List<Camera.Size> sizes, float fps, float area, float threshold) {
        return GetOptimalPreviewSize(null, sizes, fps, area, threshold);
    }
}
