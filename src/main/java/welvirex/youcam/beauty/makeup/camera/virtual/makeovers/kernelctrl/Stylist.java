package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.utility.ActivityUtils;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face.FaceDataUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

/**
 * The photo editor's style state: the feature being edited (active mode), the edit data the
 * panels style, the wig state, and the requests (edit data + task info + how to run it) that the
 * panels hand to the editor.
 */
public final class Stylist {

    private static final Stylist INSTANCE = new Stylist();

    private static volatile BeautyMode activeMode = BeautyMode.UNDEFINED;
    private static volatile boolean reloading;
    private static volatile DataEditCenter editCenter;

    /** The features a request can style, one per beautifier, toggle and accessory panel. */
    public final Styler faceReshaper = new Styler(BeautyMode.FACE_RESHAPER);
    public final Styler eyeEnlarger = new Styler(BeautyMode.EYE_ENLARGER);
    public final Styler eyeSparkle = new Styler(BeautyMode.EYE_SPARKLE);
    public final Styler eyeBagRemoval = new Styler(BeautyMode.EYE_BAG_REMOVAL);
    public final Styler noseEnhance = new Styler(BeautyMode.CONTOUR_NOSE);
    public final Styler contourFeature = new Styler(BeautyMode.FACE_CONTOUR);
    public final Styler highlightFeature = new Styler(BeautyMode.FACE_CONTOUR);
    public final Styler teethWhitenerHandler = new Styler(BeautyMode.TEETH_WHITENER);
    public final Styler skinSmootherHandler = new Styler(BeautyMode.SKIN_SMOOTHER);
    public final Styler shineRemovalHandler = new Styler(BeautyMode.SHINE_REMOVAL);
    public final Styler redEyeRemovalHandler = new Styler(BeautyMode.RED_EYE_REMOVAL);
    public final Styler blemishRemovalHandler = new Styler(BeautyMode.BLEMISH_REMOVAL);
    public final Styler necklace = new Styler(BeautyMode.NECKLACE);
    public final Styler hat = new Styler(BeautyMode.HAT);
    public final Styler hairBand = new Styler(BeautyMode.HAIR_BAND);
    public final Styler eyeWear = new Styler(BeautyMode.EYE_WEAR);
    public final Styler earrings = new Styler(BeautyMode.EARRINGS);
    /** The stylers the hair dye, eyebrow and wig panels hand their requests. */
    public final Styler renderOptions = new Styler(BeautyMode.HAIR_DYE);
    public final Styler applyOptions = new Styler(BeautyMode.EYE_BROW);
    public final Styler renderConfig = new Styler(BeautyMode.WIG);

    private final WigInfo wigInfo = new WigInfo();
    private SkuUnit2.Palette palette = SkuUnit2.Palette.NONE;
    private SkuUnit2.Pattern2 pattern = SkuUnit2.Pattern2.NONE;
    private List<YMKPrimitiveData.Color> colors = Collections.emptyList();
    private final Map<String, YMKPrimitiveData.Mask> masks = new HashMap<>();
    private boolean previewEnabled = true;
    private boolean retainHistory = true;
    private boolean autoApply;
    private List<PointF> upperPoints = Collections.emptyList();
    private List<PointF> lowerPoints = Collections.emptyList();
    private FaceAlignData alignData;
    private FaceRect faceRect;
    private List<YMKPrimitiveData.Color> hairDyeColors = Collections.emptyList();
    private List<Integer> colorIntensities = Collections.emptyList();
    private int intensity;
    private float shineIntensity;
    private boolean applyHairDye = true;
    private boolean bypassDependency;
    private float[] facePose;
    private int eyeShape;
    private int faceShapeType;
    private int skinTone;
    private EngineItem.Shape lipShape = EngineItem.Shape.UNKNOWN;
    private EngineItem.Shape browShape = EngineItem.Shape.UNKNOWN;
    private BeautyMode modeFilter = BeautyMode.UNDEFINED;
    /** The wig edit: its moves and the palette committed last. */
    private static final int DEFAULT_WIG_INTENSITY = 100;
    private final WarpHistory warpHistory = new WarpHistory();
    private String committedPath = "";

    private Stylist() {
    }

    public static Stylist getInstance() {
        return INSTANCE;
    }

    /** The landmarks of the face being edited, from face detection or the fine-tune points. */
    public synchronized void setUpperPoints(List<PointF> points) {
        upperPoints = points;
    }

    public synchronized List<PointF> getUpperPoints() {
        return upperPoints;
    }

    public synchronized void setLowerPoints(List<PointF> points) {
        lowerPoints = points;
    }

    public synchronized List<PointF> getLowerPoints() {
        return lowerPoints;
    }

    /** With update, the current image state takes the alignment at once (updateFaceSettings). */
    public synchronized void setAlignData(FaceAlignData alignData, boolean update) {
        this.alignData = alignData;
        if (update) {
            updateFaceSettings();
        }
    }

    public synchronized FaceAlignData getAlignData() {
        return alignData;
    }

    /** The engine's 3D eyebrow edit points of the face; the stand-in engine moves none. */
    public synchronized FaceDataUnit.Eyebrow3dEditPoints getEyebrow3dEditPoints() {
        return new FaceDataUnit.Eyebrow3dEditPoints(new float[0]);
    }

    public synchronized void setFaceShape(FaceRect faceRect, float[] facePose) {
        this.faceRect = faceRect;
        this.facePose = facePose;
    }

    /** The face's shapes and skin tone as the engine read them (EngineItem.FaceFeatures). */
    public synchronized void setEyeShape(int type) {
        eyeShape = type;
    }

    public synchronized void setFaceShape(int type) {
        faceShapeType = type;
    }

    /** With update, the skin settings follow the tone at once (updateSkinSettings). */
    public synchronized void setSkinTone(int tone, boolean update) {
        skinTone = tone;
        if (update) {
            updateSkinSettings();
        }
    }

    public synchronized void setLipAndBrowShape(EngineItem.Shape lip, EngineItem.Shape brow) {
        lipShape = lip;
        browShape = brow;
    }

    /**
     * The makeup settings that follow the face's shapes and tone; the stand-in engine holds no
     * per-shape settings, so there is nothing to refresh.
     */
    public void updateEyeSettings() {
    }

    public void updateLipSettings() {
    }

    public void updateBrowSettings() {
    }

    public void updateSkinSettings() {
    }

    /** A new face: the hair dye mask is found anew on the next apply. */
    public void updateHairSettings() {
        VenusHelper.getInstance().setResetHairMask(true);
    }

    /** The face mask follows the face data (FaceDataUnit); the stand-in engine keeps no mask of its own. */
    public void updateFaceMask() {
    }

    public synchronized FaceRect getFaceRect() {
        return faceRect;
    }

    public synchronized float[] getFacePose() {
        return facePose;
    }

    /** Records the face alignment in the current image state. */
    public synchronized void updateFaceSettings() {
        final ImageStateInfo info = StatusManager.getInstance().getCurrentImageState().getStateInfo();
        if (info != null) {
            info.getFaceSettings().setAlignData(alignData);
        }
    }

    /** Whether the mode changed since its last render: nothing reads such a flag, so none is kept. */
    public void setModeChanged(BeautyMode mode, boolean changed) {
    }

    public static void setActiveMode(BeautyMode mode) {
        activeMode = mode;
    }

    public static BeautyMode getActiveMode() {
        return activeMode;
    }

    public static void setReloading(boolean value) {
        reloading = value;
    }

    public static boolean isReloading() {
        return reloading;
    }

    public static void setEditCenter(DataEditCenter center) {
        editCenter = center;
    }

    public static DataEditCenter getEditCenter() {
        return editCenter;
    }

    /** Accessory guids are compared without case and surrounding blanks. */
    public static String normalizeGuid(String guid) {
        return guid == null ? "" : guid.trim().toLowerCase(java.util.Locale.US);
    }

    public WigInfo getWigInfo() {
        return wigInfo;
    }

    /** The palette, pattern and colours that the panel being edited styles with. */
    public synchronized void setPalette(SkuUnit2.Palette palette) {
        this.palette = palette;
    }

    public synchronized SkuUnit2.Palette getPalette() {
        return palette;
    }

    public synchronized void setPattern(SkuUnit2.Pattern2 pattern) {
        this.pattern = pattern;
    }

    public synchronized SkuUnit2.Pattern2 getPattern() {
        return pattern;
    }

    /** The colour (mask) chosen for the accessory pattern of the guid. */
    public synchronized void setMask(String patternGuid, YMKPrimitiveData.Mask mask) {
        masks.put(patternGuid, mask);
    }

    /** The colour (mask) chosen for the pattern of the guid, or null when none was chosen yet. */
    public synchronized YMKPrimitiveData.Mask getMask(String patternGuid) {
        return masks.get(patternGuid);
    }

    public synchronized void setColors(List<YMKPrimitiveData.Color> colors) {
        this.colors = new ArrayList<>(colors);
    }

    public synchronized List<YMKPrimitiveData.Color> getColors() {
        return colors;
    }

    /** The intensity the panel being edited styles with. */
    public synchronized void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public synchronized int getIntensity() {
        return intensity;
    }

    /** The edit of the palette, pattern, colours and intensity being styled. */
    public synchronized DataEditCenter.DataEditItem createEditItem() {
        return new DataEditCenter.DataEditItem(palette.getSkuInfo(), pattern.getGuid(), palette.getGuid(),
                palette.getItemGuid(), colors, intensity);
    }

    /** The edit given (a panel's own, which its next request copies) takes the colours and intensities set since it was made. */
    public synchronized void updateParams(DataEditCenter.Item item) {
        if (item instanceof DataEditCenter.DataEditItem) {
            ((DataEditCenter.DataEditItem) item).setColors(colors);
            if (!colorIntensities.isEmpty()) {
                ((DataEditCenter.DataEditItem) item).setIntensity(colorIntensities.get(0));
            }
        }
    }

    /** Whether results are shown in the preview while the panel edits. */
    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    /** Whether the edits are recorded in the session history. */
    public void setRetainHistory(boolean retain) {
        retainHistory = retain;
    }

    public boolean isRetainHistory() {
        return retainHistory;
    }

    public void setAutoApply(boolean apply) {
        autoApply = apply;
    }

    public boolean isAutoApply() {
        return autoApply;
    }

    /** Drops the queued renders: the stand-in engine renders each request at once and queues none. */
    public void clearTasks() {
    }

    /** The next applies restyle only the feature being edited (the active mode). */
    public synchronized void applyModeFilter() {
        modeFilter = activeMode;
    }

    /** The feature the applies are kept to, or UNDEFINED for all. */
    public synchronized BeautyMode getModeFilter() {
        return modeFilter;
    }

    /** Which patterns the applies leave out; nothing sets one, so it matches none. */
    public PatternFilter getPatternFilter() {
        return guid -> false;
    }

    /** Tells whether a pattern, by its guid, is left out. */
    public interface PatternFilter {
        boolean matches(String patternGuid);
    }

    /** Takes the edits back from the current photo's state, as they were before the panel styled them. */
    public void restoreState() {
        setEditCenter(StatusManager.getInstance().getDataEditCenter());
        synchronized (this) {
            modeFilter = BeautyMode.UNDEFINED;
        }
    }

    /** Back to the look's UI: no feature is edited and nothing reloads. */
    public static void restoreLookUi() {
        setActiveMode(BeautyMode.UNDEFINED);
        setReloading(false);
    }

    /** A look replaced the edits: the styling state of the panel no longer holds. */
    public synchronized void notifyLookChanged() {
        palette = SkuUnit2.Palette.NONE;
        pattern = SkuUnit2.Pattern2.NONE;
        colors = Collections.emptyList();
    }

    /** The edit data the panels style, in a holder (a new one on empty edits). */
    public DataEditHolder getDataEditHolder() {
        final DataEditCenter center = getEditCenter();
        return new DataEditHolder(center != null ? center : new DataEditCenter());
    }

    /** Drops the engine's makeup cache, so the next render is not drawn from cached data. */
    public void clearCache() {
        VenusHelper.getInstance().setMakeupCache(null);
        VenusHelper.getEngine().clearMakeupCache();
    }

    public static void resetCache() {
        INSTANCE.clearCache();
    }

    /*
     * The engine's caches of the face being left, dropped in order: the face's, the skin's, then the
     * makeup cache itself.
     */
    public void commitStyle() {
        VenusHelper.getInstance().resetFaceCache();
    }

    public void saveStyle() {
        VenusHelper.getInstance().resetSkinCache();
    }

    public void refreshStyle() {
        clearCache();
    }

    /** The current photo as shown, with its edits (a copy); null without a photo. */
    private static Bitmap currentImage() {
        final ViewBuffer buffer = ViewEngine.getInstance().getBuffer(StatusManager.getInstance().getImageId());
        final Bitmap bitmap = buffer != null ? buffer.getBitmap() : null;
        return bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
    }

    /** The photo with the current edits. */
    public ListenableFuture<Bitmap> getPreviewBitmap() {
        return Futures.immediateFuture(currentImage());
    }

    /** The photo with the user's look, for its thumbnail; cancelled when the gate is closed. */
    public ListenableFuture<Bitmap> getMyLookThumbnail(ActivityUtils.FeatureGate gate) {
        return gate.pass() ? Futures.immediateFuture(currentImage()) : Futures.<Bitmap>immediateCancelledFuture();
    }

    /** The photo with the look rendered, for the look's export; cancelled when the gate is closed. */
    public ListenableFuture<Bitmap> renderLookImage(ActivityUtils.FeatureGate gate, boolean withWatermark) {
        return getMyLookThumbnail(gate);
    }

    /** The photo rendered with the edits given (preview: at preview quality). */
    public ListenableFuture<Bitmap> createBitmap(boolean preview, DataEditCenter edits) {
        final BeautifierTaskInfo.Builder builder = BeautifierTaskInfo.builder().outputBuffer();
        final BeautifierTaskInfo info = (preview ? builder.withPreview() : builder).build();
        return Futures.transform(applyStyle(new StyleRequest.Builder(new DataEditCenter(edits), info).build()),
                result -> currentImage(), MoreExecutors.directExecutor());
    }

    /** The image with the current style applied, as a new bitmap (the engine stand-in draws no style on it). */
    public static Bitmap stylize(Bitmap source, boolean mutable) {
        return source.copy(Bitmap.Config.ARGB_8888, mutable);
    }

    /** Whether the current photo's state is loaded, so that a style can be applied to it. */
    public boolean isReady() {
        return StatusManager.getInstance().getCurrentImageState().isReady();
    }

    /**
     * Runs the request's edit data through the beautifier; the future completes with the request's
     * task info once the beautifier reports that task's result.
     */
    public ListenableFuture<BeautifierTaskInfo> applyStyle(StyleRequest request) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        final BeautifierTaskInfo info = request.getTaskInfo();
        final BeautifierManager manager = BeautifierManager.getInstance();
        manager.addListener(new BeautifierManager.BeautifierListener() {
            @Override
            public void onBeautifierResult(BeautifierTaskInfo result) {
                if (result != info) {
                    return;
                }
                manager.removeListener(this);
                if (request.getCallback() != null) {
                    request.getCallback().onStyled(request, result);
                }
                future.set(result);
            }
        });
        manager.applyWithProgress(new DataEditHolder((DataEditCenter) request.getEditData()), info);
        return future;
    }

    /** The hair dye colours of the next apply, with their intensities and the shine. */
    public synchronized void setHairDyeColors(List<YMKPrimitiveData.Color> colors) {
        hairDyeColors = new ArrayList<>(colors);
    }

    public synchronized void setColorIntensities(List<Integer> intensities) {
        colorIntensities = new ArrayList<>(intensities);
    }

    public synchronized void setShineIntensity(float intensity) {
        shineIntensity = intensity;
    }

    public synchronized void clearHairDyeSettings() {
        hairDyeColors = Collections.emptyList();
        colorIntensities = Collections.emptyList();
        shineIntensity = 0;
    }

    /** Whether the hair mask must be found before the hair dye applies (VenusHelper.setResetHairMask). */
    public boolean needsHairMaskDetection() {
        return VenusHelper.getInstance().isResetHairMask();
    }

    /** Whether the next apply dyes the hair (off when only the face is reshaped). */
    public void setApplyHairDye(boolean apply) {
        applyHairDye = apply;
    }

    /** Whether the next apply skips the features that the styled one depends on. */
    public void setBypassDependency(boolean bypass) {
        bypassDependency = bypass;
    }

    /** Runs once a request's style is applied, with the request and the beautifier's result. */
    public interface StyleCallback {
        void onStyled(StyleRequest request, BeautifierTaskInfo result);
    }

    /** The styled edits become the photo's current edits. */
    public final StyleCallback defaultCallback = (request, result) -> {
        if (request.getEditData() instanceof DataEditCenter) {
            StatusManager.getInstance().setDataEditCenter((DataEditCenter) request.getEditData());
        }
    };

    /** A feature that a request styles. */
    public static final class Styler {
        private final BeautyMode beautyMode;

        Styler(BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }
    }

    /** The wig's intensity when the panel opens or the wig is reset: full. */
    public int getDefaultIndex() {
        return DEFAULT_WIG_INTENSITY;
    }

    /** The edit data the wig panel styles (the face is the photo's selected one). */
    public void setEditContext(DataEditCenter center, int faceIndex) {
        setEditCenter(center);
    }

    /**
     * The wig panel's session, image, each pattern's palette and on/off state, and the image the
     * wig is rendered into: the stand-in engine draws the wig into the photo's own render and
     * reads none of them, so none is kept.
     */
    public void clearSession() {
    }

    public void clearImage() {
    }

    public void setPatternPalette(String patternGuid, String paletteGuid) {
    }

    public void setPatternFlag(String patternGuid, boolean enabled) {
    }

    public void setRenderTarget(Bitmap target) {
    }

    /** Forgets the wig's moves (warps). */
    public synchronized void resetEdit() {
        warpHistory.clear();
    }

    /** Forgets the wig edits committed before. */
    public synchronized void clearResults() {
        committedPath = "";
        wigInfo.setChanged(false);
    }

    /**
     * Sets whether applies run at once, while the photo is ready; false when it is not (nothing
     * set).
     */
    public boolean trySetAutoApply(boolean apply) {
        if (!isReady()) {
            return false;
        }
        setAutoApply(apply);
        return true;
    }

    /** The wig's edit as styled: its SKU, pattern, palette, colours and intensity (the first of the intensities). */
    public synchronized DataEditCenter.DataEditItem getStylistResult() {
        final int intensity = colorIntensities.isEmpty() ? DEFAULT_WIG_INTENSITY : colorIntensities.get(0);
        return new DataEditCenter.DataEditItem(palette.getSkuInfo(), pattern.getGuid(), palette.getGuid(), palette.getItemGuid(),
                colors, intensity);
    }

    /** The wig's styled edit becomes the photo's: its palette is the one a save takes (getCurrentPath). */
    public synchronized void commitEdits() {
        committedPath = palette.getGuid();
        wigInfo.setChanged(true);
    }

    /** The palette of the wig edit committed last, or "" before one. */
    public synchronized String getCurrentPath() {
        return committedPath;
    }

    /** Moves of the wig: on records one at the step given, off drops them all. */
    public synchronized void applyWigWarp(boolean on, int step) {
        if (on) {
            warpHistory.record(step);
        } else {
            warpHistory.clear();
        }
    }

    public synchronized WarpHistory getWarpHistory() {
        return warpHistory;
    }

    /** The steps of the wig's moves, in order. */
    public static final class WarpHistory {
        private final List<Integer> steps = new ArrayList<>();

        void record(int step) {
            steps.add(step);
        }

        void clear() {
            steps.clear();
        }

        public int getStepCount() {
            return steps.size();
        }
    }

    /** Whether the wig of the photo was changed since it was last saved. */
    public static final class WigInfo {
        private volatile boolean changed;

        public boolean isChanged() {
            return changed;
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }
    }

    /** The motion of a live makeup effect that an observer hears of (no caller names one yet). */
    public enum MotionName {
    }

    /** What a panel asks to be styled: its edit data, the task info and how to run it. */
    public static final class StyleRequest {
        private final Object editData;
        private final BeautifierTaskInfo taskInfo;
        private final Styler styler;
        private final boolean forceApply;
        private final boolean forceRefresh;
        private final boolean showBusy;
        private final int busyText;
        private final StyleCallback callback;

        StyleRequest(Builder builder) {
            editData = builder.editData;
            taskInfo = builder.taskInfo;
            styler = builder.styler;
            forceApply = builder.forceApply;
            forceRefresh = builder.forceRefresh;
            showBusy = builder.showBusy;
            busyText = builder.busyText;
            callback = builder.callback;
        }

        /** What runs once the style is applied, or null. */
        public StyleCallback getCallback() {
            return callback;
        }

        public Object getEditData() {
            return editData;
        }

        public BeautifierTaskInfo getTaskInfo() {
            return taskInfo;
        }

        public Styler getStyler() {
            return styler;
        }

        public boolean isForceApply() {
            return forceApply;
        }

        public boolean isForceRefresh() {
            return forceRefresh;
        }

        public boolean isShowBusy() {
            return showBusy;
        }

        public int getBusyText() {
            return busyText;
        }

        public static final class Builder {
            private final Object editData;
            private final BeautifierTaskInfo taskInfo;
            private Styler styler;
            private boolean forceApply;
            private boolean forceRefresh;
            private boolean showBusy;
            private int busyText;
            private StyleCallback callback;
            // How the panels ask the request to run; the stand-in engine runs every request the same way.
            private boolean updateOriginImage;
            private boolean skipModelCreation;
            private boolean download;
            private boolean commit;
            private boolean animate;
            private boolean enableFlash;
            private boolean venusMode;
            private boolean reset;

            public Builder(Object editData, BeautifierTaskInfo taskInfo) {
                this.editData = editData;
                this.taskInfo = taskInfo;
            }

            public Builder setStyler(Styler styler) {
                this.styler = styler;
                return this;
            }

            public Builder setForceApply(boolean forceApply) {
                this.forceApply = forceApply;
                return this;
            }

            public Builder setForceRefresh(boolean forceRefresh) {
                this.forceRefresh = forceRefresh;
                return this;
            }

            public Builder setShowBusy(boolean showBusy) {
                this.showBusy = showBusy;
                return this;
            }

            /** The busy indicator's text (a string resource); setting it shows the indicator. */
            public Builder setBusyText(int stringResId) {
                this.busyText = stringResId;
                this.showBusy = true;
                return this;
            }

            public Builder setCallback(StyleCallback callback) {
                this.callback = callback;
                return this;
            }

            public Builder setUpdateOriginImage(boolean updateOriginImage) {
                this.updateOriginImage = updateOriginImage;
                return this;
            }

            public Builder setSkipModelCreation(boolean skipModelCreation) {
                this.skipModelCreation = skipModelCreation;
                return this;
            }

            public Builder setDownload(boolean download) {
                this.download = download;
                return this;
            }

            public Builder setCommit(boolean commit) {
                this.commit = commit;
                return this;
            }

            public Builder setAnimate(boolean animate) {
                this.animate = animate;
                return this;
            }

            public Builder setEnableFlash(boolean enableFlash) {
                this.enableFlash = enableFlash;
                return this;
            }

            public Builder setVenusMode(boolean venusMode) {
                this.venusMode = venusMode;
                return this;
            }

            public Builder needReset(boolean reset) {
                this.reset = reset;
                return this;
            }

            public StyleRequest build() {
                return new StyleRequest(this);
            }
        }
    }
}
