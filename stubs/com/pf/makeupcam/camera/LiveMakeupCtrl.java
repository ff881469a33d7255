// Stand-in for the maker's com.pf.makeupcam.camera.LiveMakeupCtrl: the live makeup engine that
// draws effects on camera frames. Not rebuilt: it keeps the effects it is given (recording them
// in LiveLookManager, so they read back as applied), keeps the last frame pushed to it, and a
// capture hands back that frame as a bitmap, with the face and skin scores SkinFrame reads on it.
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.ImageProcessor;
import com.cyberlink.youcammakeup.jniproxy.FaceInfo;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.pf.makeupcam.camera.acne.AcneScore;
import com.pf.makeupcam.camera.acne.CaptureFrame;
import com.pf.makeupcam.camera.acne.SkinCheckListener;
import com.pf.pfcamera.size.PreviewSize;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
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
     * Keeps the frame for capture. With analysis on, each frame's face check and live skin scores
     * (SkinFrame) go to the analysis listener; the skin check listener gets the check and the head's turn.
     */
    public void processFrame(Frame frame) {
        if (!running) {
            return;
        }
        lastFrame = frame;
        boolean analysing = analysisEnabled && analysisListener != null;
        boolean shading = config.features[3] && config.shadeFinderEnabled && shadeReportListener != null;
        if (!analysing && skinCheckListener == null && !shading) {
            return;
        }
        SkinFrame skin = new SkinFrame(frame.data, frame.width, frame.height);
        SkinCare.SkinCareCheckResult check = skin.check();
        if (shading && skin.face != null) {
            ShadeReport report = new ShadeReport();
            report.skin_color = skin.skinColor();
            report.pantone_color = report.skin_color;
            shadeReportListener.onReport(report, check, frame);
        }
        if (analysing) {
            analysisListener.onCheckResult(check);
            analysisListener.onAnalysisReport(skin.report(new SkinCare.SkinAnalysisParameters()
                    .spot(true).wrinkle(true).texture(true).darkCircle(true)));
        }
        if (skinCheckListener != null) {
            skinCheckListener.onSkinCheck(check, skin.turn());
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

    /** Hands back the last frame as a bitmap with its face; invalid when no frame came yet. */
    public void capture(CaptureCallback callback, CaptureOptions options) {
        capture(callback, new SkinCare.SkinAnalysisParameters());
    }

    /** The skin camera's capture: the frame, its face and the asked skin scores; the facing changes nothing here. */
    public void capture(CaptureCallback callback, boolean backFacing, boolean originalImage, SkinCare.SkinAnalysisParameters parameters) {
        capture(callback, parameters);
    }

    private void capture(CaptureCallback callback, SkinCare.SkinAnalysisParameters parameters) {
        Frame frame = lastFrame;
        capturedFrame = frame;
        SkinFrame skin = frame == null ? null : new SkinFrame(frame.data, frame.width, frame.height);
        Bitmap bitmap = skin == null ? null : skin.toBitmap();
        liveBitmap = bitmap;
        List<EngineItem> faces = new ArrayList<>();
        if (skin != null && skin.face != null) {
            FaceRect rect = new FaceRect(skin.face.left, skin.face.top, skin.face.right, skin.face.bottom);
            faces.add(new EngineItem(new EngineItem.FaceData(rect, null, null, null, null), null));
        }
        callback.onPictureTaken();
        callback.onImageReady();
        callback.onCaptured(new CaptureResult(bitmap, bitmap, bitmap, faces,
                skin == null ? new SkinCare.SkinAnalysisReport() : skin.report(parameters), bitmap != null));
    }

    /** The acne camera's capture: the facing changes nothing here. */
    public void capture(com.pf.makeupcam.camera.acne.CaptureCallback callback, boolean backFacing, boolean originalImage) {
        capture(callback);
    }

    /** Acne capture: hands the last frame to the callback as a bitmap, with its face and acne counts. */
    public void capture(com.pf.makeupcam.camera.acne.CaptureCallback callback) {
        Frame frame = lastFrame;
        SkinFrame skin = frame == null ? null : new SkinFrame(frame.data, frame.width, frame.height);
        Bitmap bitmap = skin == null ? null : skin.toBitmap();
        List<FaceInfo> faces = new ArrayList<>();
        if (skin != null && skin.face != null) {
            faces.add(new FaceInfo());
        }
        callback.onImageReady();
        callback.onCaptured(new CaptureFrame(bitmap, bitmap, faces,
                skin == null ? new AcneScore(0, 0, 0, 0) : skin.acneScore()));
    }

    /** Acne detection: the counts were made at capture; it succeeds when every frame holds a face. */
    public boolean detectAcne(List<CaptureFrame> frames) {
        for (CaptureFrame frame : frames) {
            if (frame.getFaces().isEmpty()) {
                return false;
            }
        }
        return !frames.isEmpty();
    }

    // ---- skin analysis ----

    public void setAnalysisListener(SkinCare.AnalysisListener listener) {
        analysisListener = listener;
    }

    /** The shade finder's reports go here: with shade analysis on, each face frame's skin colour (SkinFrame) and face check. */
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

    private volatile String colorEffect;

    /** Draws the frames with this colour effect (its preset's effect code); null: none. */
    public void setColorEffect(String effectCode) {
        colorEffect = effectCode;
    }

    /** The colour effect the frames are drawn with; null: none. */
    public String getColorEffect() {
        return colorEffect;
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
