// Stand-in for the maker's com.pf.makeupcam.camera.LiveMakeupCtrl: the live makeup engine that
// draws effects on camera frames. Not rebuilt: it keeps the effects it is given (recording them
// in LiveLookManager, so they read back as applied), keeps the last frame pushed to it, and a
// capture hands back that frame as a plain bitmap of the frame's size. Face analysis reports
// what its caller configured.
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.ImageProcessor;
import com.cyberlink.youcammakeup.jniproxy.FaceInfo;
import com.pf.makeupcam.camera.acne.AcneScore;
import com.pf.makeupcam.camera.acne.CaptureFrame;
import com.pf.makeupcam.camera.acne.SkinCheckListener;
import com.pf.pfcamera.size.PreviewSize;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class LiveMakeupCtrl {

    private static final AtomicBoolean BUSY = new AtomicBoolean();
    private static volatile boolean captureLocked;
    private static volatile Frame capturedFrame;
    private static volatile Bitmap liveBitmap;

    private final CLMakeupLiveFilter liveFilter = new CLMakeupLiveFilter();
    private final Map<BeautyMode, ApplyEffectCtrl.EffectTask> effects = new EnumMap<>(BeautyMode.class);
    private SkinCare.AnalysisListener analysisListener;
    private SkinCheckListener skinCheckListener;
    private ShadeReport.Listener shadeReportListener;
    private Frame lastFrame;
    private boolean running = true;
    private boolean analysisEnabled;

    /** One camera preview frame (NV21) as the camera hands it over. */
    public static class Frame {
        public byte[] data;
        public int width;
        public int height;
        public boolean firstFrame;
        public ImageProcessor.FrameCallback<ImageProcessor.Frame> frameCallback;
    }

    /** A capture: the original frame, the rendered images, the faces and the skin report. */
    public static class CaptureResult {
        public final Bitmap originalImage;
        public final Bitmap afterImage;
        public final Bitmap beforeImage;
        public final List<EngineItem> faces;
        public final SkinCare.SkinAnalysisReport report;
        public final boolean valid;
        public final boolean hasFace;

        public CaptureResult(Bitmap originalImage, Bitmap afterImage, Bitmap beforeImage,
                List<EngineItem> faces, SkinCare.SkinAnalysisReport report, boolean valid) {
            this.originalImage = originalImage;
            this.afterImage = afterImage;
            this.beforeImage = beforeImage;
            this.faces = faces == null ? Collections.<EngineItem>emptyList() : faces;
            this.report = report;
            this.valid = valid;
            this.hasFace = !this.faces.isEmpty();
        }
    }

    public interface CaptureCallback {
        void onCaptured(CaptureResult captureResult);

        default void onImageReady() {
        }

        /** The frame is taken; the camera may stop. */
        default void onPictureTaken() {
        }
    }

    // ---- engine-wide state ----

    public static void setCaptureLocked(boolean locked) {
        captureLocked = locked;
    }

    public static boolean isCaptureLocked() {
        return captureLocked;
    }

    public static void setBusy(boolean busy) {
        BUSY.set(busy);
    }

    public static boolean compareAndSetBusy(boolean expect, boolean update) {
        return BUSY.compareAndSet(expect, update);
    }

    public static boolean isBusy() {
        return BUSY.get();
    }

    /** True when the engine is in the expected busy state and capture is not locked. */
    public static boolean checkReady(boolean busy, boolean unlocked) {
        return BUSY.get() == busy && (!unlocked || !captureLocked);
    }

    public static Frame getCapturedFrame() {
        return capturedFrame;
    }

    public static Bitmap getLiveBitmap() {
        return liveBitmap;
    }

    public static void resetLiveMakeup() {
        capturedFrame = null;
        liveBitmap = null;
        BUSY.set(false);
        captureLocked = false;
    }

    // ---- consultation state (no video consultation runs through this stand-in) ----

    /** True when a beauty advisor drives this camera in a video consultation. */
    public boolean isBeautyAdvisor() {
        return false;
    }

    /** True while a video consultation session shares this camera. */
    public boolean isInConsultation() {
        return false;
    }

    /** The panels take no picks while a capture holds the engine. */
    public boolean isLocked() {
        return captureLocked;
    }

    /** Effects can be applied while the engine runs. */
    public boolean canApplyEffect() {
        return running;
    }

    /** The stand-in applies at once, so no apply has to be waited for. */
    public boolean shouldSyncApply() {
        return false;
    }

    // ---- effects ----

    /** Takes the task's settings (a look's: each of its effects) as drawn from now on and records them as applied. */
    void applyEffect(ApplyEffectCtrl.EffectTask task) {
        if (task.lookGuid != null) {
            for (ApplyEffectCtrl.EffectTask effect : task.lookEffects) {
                applyEffect(effect);
            }
            LiveLookManager.getInstance().applyLook(task.lookGuid);
            return;
        }
        synchronized (effects) {
            if (task.isRemoval()) {
                effects.remove(task.getBeautyMode());
            } else {
                effects.put(task.getBeautyMode(), task);
            }
        }
        LiveLookManager.getInstance().record(task);
    }

    private final Config config = new Config();

    /** Which of the engine's features run on the frames; the stand-in only keeps the choice. */
    public Config getConfig() {
        return config;
    }

    public static class Config {
        boolean[] features = {true, true, true, true};
        com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode shadeFinderMode;
        boolean shadeFinderEnabled;
        int strength;
        boolean skinCareEnabled;

        public void setFeatures(boolean makeup, boolean reshape, boolean skinSmooth, boolean shadeAnalysis) {
            features = new boolean[]{makeup, reshape, skinSmooth, shadeAnalysis};
        }

        public void setShadeFinderMode(com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode mode) {
            shadeFinderMode = mode;
        }

        public void setShadeFinderEnabled(boolean enabled) {
            shadeFinderEnabled = enabled;
        }

        public void setStrength(int strength) {
            this.strength = strength;
        }

        public void setSkinCareEnabled(boolean enabled) {
            skinCareEnabled = enabled;
        }
    }

    ApplyEffectCtrl applyEffectCtrl;

    /** The apply-effect front that drives this engine. */
    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    public void clearEffects() {
        synchronized (effects) {
            effects.clear();
        }
    }

    public CLMakeupLiveFilter getLiveFilter() {
        return liveFilter;
    }

    // ---- camera and frames ----

    public void setCamera(Camera camera, int cameraId) {
        running = true;
    }

    public void detachCamera() {
        lastFrame = null;
    }

    public void onCameraStopped() {
        lastFrame = null;
    }

    public void onPreviewStarted() {
        running = true;
    }

    /** The preview's state as the camera screen tracks it (the stand-in does not read it). */
    public void setPreviewState(int state) {
    }

    public void setFrameSize(Camera.Size size) {
        liveFilter.setFrameSize(size.width, size.height);
    }

    public void setPreviewSize(Camera.Size size) {
        liveFilter.setFrameSize(size.width, size.height);
    }

    public void setPreviewSize(PreviewSize size) {
        liveFilter.setFrameSize(size.width, size.height);
    }

    /**
     * Keeps the frame for capture. With analysis on, each frame's face check is reported: the
     * engine's face detection is not rebuilt, so it finds no face.
     */
    public void processFrame(Frame frame) {
        if (!running) {
            return;
        }
        lastFrame = frame;
        SkinCare.SkinCareCheckResult check = new SkinCare.SkinCareCheckResult();
        if (analysisEnabled && analysisListener != null) {
            analysisListener.onCheckResult(check);
        }
        if (skinCheckListener != null) {
            skinCheckListener.onSkinCheck(check, 0f);
        }
    }

    public void pause() {
        running = false;
    }

    public void stop() {
        running = false;
    }

    public void resume() {
        running = true;
    }

    public void reset() {
        lastFrame = null;
    }

    public void clearResult() {
        lastFrame = null;
    }

    public void release() {
        running = false;
        lastFrame = null;
        clearEffects();
    }

    public void capture(CaptureCallback callback) {
        capture(callback, new CaptureOptions.Builder().build());
    }

    /** Hands back the last frame as a bitmap of its size; invalid when no frame came yet. */
    public void capture(CaptureCallback callback, CaptureOptions options) {
        Frame frame = lastFrame;
        capturedFrame = frame;
        Bitmap bitmap = frame == null ? null
                : Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
        liveBitmap = bitmap;
        callback.onPictureTaken();
        callback.onImageReady();
        callback.onCaptured(new CaptureResult(bitmap, bitmap, bitmap, null,
                new SkinCare.SkinAnalysisReport(), bitmap != null));
    }

    /** The skin camera's capture: the facing and the analysis settings change nothing here. */
    public void capture(CaptureCallback callback, boolean backFacing, boolean originalImage, SkinCare.SkinAnalysisParameters parameters) {
        capture(callback, new CaptureOptions.Builder().withOriginalImage(originalImage).build());
    }

    /** The acne camera's capture: the facing changes nothing here. */
    public void capture(com.pf.makeupcam.camera.acne.CaptureCallback callback, boolean backFacing, boolean originalImage) {
        capture(callback);
    }

    /** Acne capture: hands the last frame to the callback as a bitmap of its size. */
    public void capture(com.pf.makeupcam.camera.acne.CaptureCallback callback) {
        Frame frame = lastFrame;
        Bitmap bitmap = frame == null ? null
                : Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
        callback.onImageReady();
        callback.onCaptured(new CaptureFrame(bitmap, bitmap, Collections.<FaceInfo>emptyList(),
                new AcneScore(0, 0, 0, 0)));
    }

    /** The engine's acne detection is not rebuilt: it succeeds when it has frames to look at. */
    public boolean detectAcne(List<CaptureFrame> frames) {
        return !frames.isEmpty();
    }

    // ---- skin analysis ----

    public void setAnalysisListener(SkinCare.AnalysisListener listener) {
        analysisListener = listener;
    }

    /** The shade finder's reports go here; the stand-in measures no skin, so it sends none. */
    public void setShadeReportListener(ShadeReport.Listener listener) {
        shadeReportListener = listener;
    }

    public void setSkinCheckListener(SkinCheckListener listener) {
        skinCheckListener = listener;
    }

    public void setAnalysisEnabled(boolean enabled) {
        analysisEnabled = enabled;
    }

    /** Renders the analysis overlay: the stand-in gives back the source pixels unchanged. */
    public Bitmap renderAnalysis(int width, int height, SkinCare.SkinAnalysisParameters parameters, int[] pixels) {
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // ---- engine tuning: the stand-in draws nothing, so these only take the value ----

    public void setFilterEnabled(boolean enabled) {
    }

    public void setDebugEnabled(boolean enabled) {
    }

    public void setSharpenEnabled(boolean enabled) {
    }

    public void setSoftenEnabled(boolean enabled) {
    }

    public void setSkinToneEnabled(boolean enabled) {
    }

    public void setSkinCareMode(boolean enabled) {
    }

    public void setEffectIntensity(int intensity) {
    }

    public void setSmoothStrength(int strength) {
    }

    public void setAnalysisStrength(int strength) {
    }

    public void setAnalysisFeatures(boolean spot, boolean wrinkle, boolean texture, boolean moisture) {
    }

    public void setFeatureShown(boolean shown) {
    }

    public void setFacingBackDefault(boolean facingBack) {
    }

    public void setDefaultStyle() {
    }

    public void setTestParameters(Object parameters) {
    }

    public void setDetectionConfig(Object config) {
    }

    public void setFocusAreaController(FocusAreaController controller) {
    }
}
