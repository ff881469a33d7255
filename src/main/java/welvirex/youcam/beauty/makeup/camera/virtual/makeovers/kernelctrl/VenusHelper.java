package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.AccessoryPlacement;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.MakeupCacheData;
import com.cyberlink.youcammakeup.jniproxy.NativeLookSetting;
import com.cyberlink.youcammakeup.jniproxy.NativeState;
import com.cyberlink.youcammakeup.jniproxy.PreviewCacheData;
import com.cyberlink.youcammakeup.jniproxy.PupilData;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.cyberlink.youcammakeup.jniproxy.UrlResponse;
import com.cyberlink.youcammakeup.jniproxy.UuidResponse;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core.BaseVenus;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core.VenusModel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face.FaceDataUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview.AccessoryDrawingCtrl;

/**
 * The app's side of the makeup engine: face results and engine states, copied so that no two
 * holders share one.
 */
public final class VenusHelper {
    private static final VenusHelper INSTANCE = new VenusHelper();

    private final Object engineLock = new Object();
    private final Map<AccessoryDrawingCtrl.AccessoryType, DataEditCenter.DataEditCenterSettings> accessories =
            new EnumMap<>(AccessoryDrawingCtrl.AccessoryType.class);
    private MakeupCacheData makeupCache;
    private PupilData pupilCache;
    private PreviewCacheData previewCache;
    private boolean wigCached;
    private volatile boolean resetHairMask;
    private boolean skinCareEnabled;
    private YMKPrimitiveData.ColorSample hairDyeColorSample;
    private boolean hairDyeFineTuning;
    private static volatile FaceDataUnit.SessionType sessionType = FaceDataUnit.SessionType.GLOBAL;

    private VenusHelper() {
    }

    public static VenusHelper getInstance() {
        return INSTANCE;
    }

    /** Hears the faces found on an image, or that none could be looked for. */
    public interface FaceDetectionCallback {
        void onComplete(List<EngineItem> engineItems);

        void onFailure();
    }

    /** Hears the faces that a face step hands on, or that it was cancelled. */
    public interface FaceCallback {
        void onFaces(List<EngineItem> engineItems);

        void onCancel();
    }

    /** The engine the edits and detections run on. */
    public static BaseVenus getEngine() {
        return VenusModel.getVenusModel();
    }

    /** Looks for the faces on the buffer off the main thread; the callback hears on the main thread. */
    public void detectFaces(final ViewBuffer buffer, final UIImageOrientation orientation,
            final FaceDetectionCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            List<EngineItem> faces = null;
            try {
                faces = getEngine().detectFaces(buffer, orientation);
            } catch (Throwable t) {
                Log.error("VenusHelper", "detectFaces failed", t);
            }
            final List<EngineItem> result = faces;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    callback.onComplete(result);
                } else {
                    callback.onFailure();
                }
            });
        });
    }

    /** The image's faces at the indices, from the faces found on it (imageType: the viewer's image kind). */
    public static List<EngineItem> getFaceItems(long imageId, int imageType, List<Integer> indices, List<EngineItem> faces) {
        final List<EngineItem> items = new ArrayList<>();
        for (Integer index : indices) {
            items.add(index != null && index >= 0 && index < faces.size() ? faces.get(index) : null);
        }
        return items;
    }

    public static NativeState copyNativeState(NativeState state) {
        return state != null ? new NativeState(state) : null;
    }

    public static List<EngineItem> copyEngineItems(List<EngineItem> items) {
        final List<EngineItem> copies = new ArrayList<>();
        if (items != null) {
            for (EngineItem item : items) {
                copies.add(item != null ? new EngineItem(item.getFaceData(), item.getNativeStates()) : null);
            }
        }
        return copies;
    }

    /** The index of the largest face, the one edits go to first; -1 for no face. */
    public static int findMainFaceIndex(List<EngineItem> items) {
        int mainIndex = -1;
        long mainArea = -1;
        for (int i = 0; i < items.size(); i++) {
            final FaceRect rect = items.get(i) != null ? items.get(i).getFaceRect() : null;
            if (rect == null) {
                continue;
            }
            final long area = (long) (rect.getRight() - rect.getLeft()) * (rect.getBottom() - rect.getTop());
            if (area > mainArea) {
                mainArea = area;
                mainIndex = i;
            }
        }
        return mainIndex;
    }

    /** Held while the engine renders, so that no other caller uses it meanwhile. */
    public Object getEngineLock() {
        return engineLock;
    }

    /** Forgets what the engine cached for the image being left. */
    public static void clearCaches() {
        synchronized (INSTANCE.engineLock) {
            INSTANCE.makeupCache = null;
            INSTANCE.pupilCache = null;
            INSTANCE.previewCache = null;
            INSTANCE.wigCached = false;
            INSTANCE.accessories.clear();
        }
        getEngine().clearMakeupCache();
    }

    public void setMakeupCache(MakeupCacheData makeupCache) {
        this.makeupCache = makeupCache;
    }

    public void setPupilCache(PupilData pupilCache) {
        this.pupilCache = pupilCache;
    }

    public void setPreviewCache(PreviewCacheData previewCache) {
        this.previewCache = previewCache;
    }

    /** Forgets the caches made for the face (the makeup and pupil caches, and the wig's), as after the face changed. */
    public void resetFaceCache() {
        synchronized (engineLock) {
            makeupCache = null;
            pupilCache = null;
            wigCached = false;
        }
    }

    /** Forgets the preview cache made from the skin of the photo. */
    public void resetSkinCache() {
        synchronized (engineLock) {
            previewCache = null;
        }
    }

    /** Which faces the edits of the session apply to. */
    public static void setSessionType(FaceDataUnit.SessionType type) {
        sessionType = type;
    }

    public static FaceDataUnit.SessionType getSessionType() {
        return sessionType;
    }

    /** The engine's look setting of the edits (the stand-in engine's setting holds nothing of them). */
    public static NativeLookSetting toNativeSetting(DataEditCenter state) {
        return new NativeLookSetting();
    }

    /** The engine's look at the intensity; the stand-in engine's look is the setting it was given. */
    public NativeLookSetting computeLookResult(NativeLookSetting setting, int intensity) {
        return setting;
    }

    /** The edits with the engine's look result taken in: a copy of the state (the stand-in's result changes none of them). */
    public static DataEditCenter applyNativeResult(DataEditCenter state, NativeLookSetting result) {
        return new DataEditCenter(state);
    }

    /**
     * Applies the current photo's edits (with overall, the look's intensity goes to the whole look);
     * false without applying when the gate is closed.
     */
    public Single<Boolean> applyMakeup(ActivityUtils.FeatureGate gate, final boolean isLookIdOverall) {
        if (!gate.pass()) {
            return Single.just(false);
        }
        return runBeautifierTask(BeautifierTaskInfo.builder().look().withHistory().build(), isLookIdOverall)
                .map(info -> true);
    }

    /** Runs the beautifier on the current photo's edits with the task info; emits that task's result. */
    public Single<BeautifierTaskInfo> runBeautifierTask(BeautifierTaskInfo taskInfo, boolean isLookIdOverall) {
        final DataEditCenter current = StatusManager.getInstance().getDataEditCenter();
        final DataEditCenter state = current != null ? new DataEditCenter(current) : new DataEditCenter();
        return Single.fromFuture(Stylist.getInstance().applyStyle(new Stylist.StyleRequest.Builder(state, taskInfo).build()));
    }

    /** Has the hair found on the photo on the next hair dye apply (reset: anew); false when the gate is closed. */
    public Single<Boolean> detectHair(final ActivityUtils.FeatureGate gate, final boolean reset) {
        return Single.fromCallable(() -> {
            if (!gate.pass()) {
                return false;
            }
            setResetHairMask(reset);
            return true;
        });
    }

    /** The hair dye colours the next apply uses. */
    public synchronized void setHairDyeColorSample(YMKPrimitiveData.ColorSample colorSample) {
        hairDyeColorSample = colorSample;
    }

    public synchronized YMKPrimitiveData.ColorSample getHairDyeColorSample() {
        return hairDyeColorSample;
    }

    /**
     * Downloads the thumbnails of the colours that are not on the device yet, each under its guid
     * in the thumbnail folder (where ImagePathResolver finds it); true once they are all there.
     */
    public Single<Boolean> downloadColorThumbnails(Iterable<? extends YMKPrimitiveData.Color> colors) {
        final List<Single<DownloadCompleteReport>> downloads = new ArrayList<>();
        for (YMKPrimitiveData.Color color : colors) {
            final String url = color.getThumbnailUrl();
            if (TextUtils.isEmpty(url) || !TextUtils.isEmpty(ImagePathResolver.getCachedPath(url, color.getGuid()))) {
                continue;
            }
            final URI uri = URI.create(url);
            final String name = !TextUtils.isEmpty(color.getGuid()) ? color.getGuid() : new File(uri.getPath()).getName();
            downloads.add(new FileDownloadRequest()
                    .setUri(uri)
                    .setDestination(new File(Globals.getThumbnailFolderPath(), name))
                    .setNetworkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                    .asSingle());
        }
        return Single.merge(downloads).toList().map(reports -> true);
    }

    /** The thumbnails of the hair dye colour samples of the guids (see downloadColorThumbnails). */
    public Single<Boolean> initHairDyeColorThumbnails(final List<String> colorSampleGuids) {
        return Single.fromCallable(() -> {
            final List<YMKPrimitiveData.Color> colors = new ArrayList<>();
            for (String guid : colorSampleGuids) {
                final YMKPrimitiveData.ColorSample sample = PanelDataCenter.getPalette(guid);
                if (sample != null) {
                    colors.addAll(sample.getColors());
                }
            }
            return colors;
        }).flatMap(this::downloadColorThumbnails);
    }

    /** Whether the palettes' files (their plists) are all on the device for the engine to read. */
    public Single<Boolean> loadPalettes(final List<String> plistPaths) {
        return Single.fromCallable(() -> {
            for (String path : plistPaths) {
                if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Downloads the files of the SKUs of the guids; the results of each. */
    public Single<List<Object>> loadSkus(List<String> skuGuids) {
        return SkuManager2.getInstance().downloadSkus(skuGuids).<Object>map(result -> result).toList();
    }

    /** Opens the hair dye mask to the fine-tune brush. */
    public Single<Boolean> prepareFineTune() {
        return Single.fromCallable(() -> {
            synchronized (this) {
                hairDyeFineTuning = true;
            }
            HairDyeBrushHandler.getInstance().start();
            return true;
        });
    }

    /** Keeps the brushed mask; emits whether a fine-tune was open. */
    public Single<Boolean> commitHairDyeEdit() {
        return closeFineTune();
    }

    /** Drops the brushed mask: the hair is found anew on the next apply; emits whether a fine-tune was open. */
    public Single<Boolean> cancelHairDyeEdit() {
        return closeFineTune().doOnSuccess(open -> {
            if (open) {
                setResetHairMask(true);
            }
        });
    }

    private Single<Boolean> closeFineTune() {
        return Single.fromCallable(() -> {
            HairDyeBrushHandler.getInstance().stop();
            synchronized (this) {
                boolean open = hairDyeFineTuning;
                hairDyeFineTuning = false;
                return open;
            }
        });
    }

    /** The photo being edited as shown (its view buffer), or null without one. */
    public ViewBuffer getCurrentImage() {
        return ViewEngine.getInstance().getBuffer(StatusManager.getInstance().getImageId());
    }

    /** The makeup cache was made for the wig: the wig's warp starts from it. */
    public void refreshWigCache() {
        wigCached = makeupCache != null;
    }

    /** Sizes the hair dye mask to an export of the given size (no mask with the stand-in engine). */
    public void resizeHairDyeMask(int width, int height) {
    }

    /**
     * Applies the hair dye mask of the edit to the task's result (finding the hair on the reshaped
     * face, so no detection is pending after it); the stand-in engine makes no mask, so the result
     * stays as it is.
     */
    public Single<BeautifierTaskInfo> applyHairDyeMask(BeautifierTaskInfo taskInfo, DataEditCenter.HairDyeEditData setting) {
        return Single.fromCallable(() -> {
            resetHairMask = false;
            return taskInfo;
        });
    }

    /** A copy of the look for the face colour; with no face colour (null) the copy is the look as it is. */
    public static DataEditCenter withFaceColor(DataEditCenter look, Integer faceColor) {
        return new DataEditCenter(look);
    }

    /** Brings the hair dye mask back to the photo's size after an export. */
    public Single<Boolean> restoreHairDyeMask() {
        return Single.just(true);
    }

    /**
     * Detects the photo's hair mask for the hair dye edit (null: none); the stand-in engine makes no
     * mask, so it only marks the detection done. False when the gate is closed.
     */
    public Single<Boolean> detectHairDyeMask(final ActivityUtils.FeatureGate gate, final DataEditCenter.HairDyeEditData setting) {
        return Single.fromCallable(() -> {
            if (!gate.pass()) {
                return false;
            }
            resetHairMask = false;
            return true;
        });
    }

    /**
     * The intensities the engine recommends for the colours on the mask's region, one per colour; the
     * stand-in engine reads the face for none, so each colour keeps its own intensity.
     */
    public UrlResponse getRecommendedIntensities(YMKPrimitiveData.Mask mask, List<YMKPrimitiveData.Color> colors) {
        final UrlResponse response = new UrlResponse();
        for (YMKPrimitiveData.Color color : colors) {
            response.getIntensities().add(color.getIntensity());
        }
        return response;
    }

    /**
     * The palette (by index among the paletteCount) the engine recommends for each layer type; the
     * stand-in engine has no face analysis to choose by, so it recommends none.
     */
    public List<Integer> recommendPalettes(int paletteCount, int layerCount, List<YMKPrimitiveData.Color> colors,
            List<Integer> layerTypes) {
        throw new IllegalArgumentException("No palette recommendation without the engine's face analysis");
    }

    /** The engine's answer on the face colours that suit the look; the stand-in engine reads none (an empty answer). */
    public static UuidResponse getUuidResponse(DataEditCenter look) {
        return new UuidResponse();
    }

    /** The face colour the answer gives at the seek position, or null when it gives none. */
    public YMKPrimitiveData.Color getFaceColor(UuidResponse response, int position) {
        return null;
    }

    /** A copy of the look, its skin toner in the face colour when there is one. */
    public static DataEditCenter withFaceColor(DataEditCenter look, YMKPrimitiveData.Color faceColor) {
        final DataEditCenter edited = new DataEditCenter(look);
        final DataEditCenter.ColorEditItem toner = edited.getColorItem();
        if (faceColor != null && toner != null) {
            edited.setColorItem(new DataEditCenter.ColorEditItem(toner.getSku(), toner.getPatternGuid(), toner.getPaletteGuid(),
                    java.util.Collections.singletonList(faceColor), toner.getIntensity(), toner.getShineFinish(),
                    toner.getMakeupId(), toner.getColorIndex()));
        }
        return edited;
    }

    /** Whether the hair dye mask is found anew on the next apply (the photo has no hair dye yet). */
    public void setResetHairMask(boolean reset) {
        resetHairMask = reset;
    }

    public boolean isResetHairMask() {
        return resetHairMask;
    }

    /** Takes the hair dye mask for the buffer (a sample image's); keep: whether the current one stays. */
    public void prepareHairDyeMask(ViewBuffer buffer, boolean keep) {
    }

    /** The first face found on the image file, at the scale; null when none is found. */
    public EngineItem loadFaceFromFile(String path, float scale, boolean mainFaceOnly) {
        final ViewBuffer buffer = DumpFileManager.loadImageFile(path);
        if (buffer == null) {
            return null;
        }
        final ViewBuffer scaled = ViewEngine.getInstance().scaleBuffer(buffer, scale);
        final List<EngineItem> faces = getEngine().detectFaces(scaled, UIImageOrientation.ImageRotate0);
        buffer.release();
        scaled.release();
        return faces == null || faces.isEmpty() ? null : faces.get(findMainFaceIndex(faces));
    }

    /*
     * Accessories: the engine fits each one's image to the face and keeps it until it is cleared;
     * the stand-in keeps the placement the accessory has and renders no image (null: nothing to stamp).
     */
    private void placeAccessory(AccessoryDrawingCtrl.AccessoryType type, DataEditCenter.DataEditCenterSettings accessory) {
        accessories.put(type, accessory);
    }

    private void clearAccessory(AccessoryDrawingCtrl.AccessoryType type) {
        accessories.remove(type);
    }

    /** Where the engine placed the accessory of the type (and its scale); null when none is placed. */
    public AccessoryPlacement getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType type) {
        final DataEditCenter.DataEditCenterSettings accessory = accessories.get(type);
        return accessory != null ? accessory.getPlacement() : null;
    }

    /** The accessory of the type the engine holds, or null. */
    public DataEditCenter.DataEditCenterSettings getAccessory(AccessoryDrawingCtrl.AccessoryType type) {
        return accessories.get(type);
    }

    public DataEditCenter.DataEditCenterSettings getEyeWear() {
        return getAccessory(AccessoryDrawingCtrl.AccessoryType.EYE_WEAR);
    }

    public DataEditCenter.DataEditCenterSettings getHairBand() {
        return getAccessory(AccessoryDrawingCtrl.AccessoryType.HAIR_BAND);
    }

    public DataEditCenter.DataEditCenterSettings getNecklace() {
        return getAccessory(AccessoryDrawingCtrl.AccessoryType.NECKLACE);
    }

    public DataEditCenter.DataEditCenterSettings getHat() {
        return getAccessory(AccessoryDrawingCtrl.AccessoryType.HAT);
    }

    public DataEditCenter.DataEditCenterSettings getLeftEarring() {
        return getAccessory(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING);
    }

    public DataEditCenter.DataEditCenterSettings getRightEarring() {
        return getAccessory(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING);
    }

    public AccessoryPlacement getEyewearInfo() {
        return getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.EYE_WEAR);
    }

    public AccessoryPlacement getHairbandInfo() {
        return getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.HAIR_BAND);
    }

    public AccessoryPlacement getNecklaceInfo() {
        return getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.NECKLACE);
    }

    public AccessoryPlacement getHatInfo() {
        return getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.HAT);
    }

    private Bitmap getAccessoryImage(AccessoryDrawingCtrl.AccessoryType type) {
        return null;
    }

    public void placeEyeWear(DataEditCenter.DataEditCenterSettings accessory, FaceRect faceRect, FaceAlignData alignData) {
        placeAccessory(AccessoryDrawingCtrl.AccessoryType.EYE_WEAR, accessory);
    }

    public void clearEyeWear() {
        clearAccessory(AccessoryDrawingCtrl.AccessoryType.EYE_WEAR);
    }

    public Bitmap getEyeWearImage() {
        return getAccessoryImage(AccessoryDrawingCtrl.AccessoryType.EYE_WEAR);
    }

    public void placeHairBand(DataEditCenter.DataEditCenterSettings accessory, FaceRect faceRect, FaceAlignData alignData) {
        placeAccessory(AccessoryDrawingCtrl.AccessoryType.HAIR_BAND, accessory);
    }

    public void clearHairBand() {
        clearAccessory(AccessoryDrawingCtrl.AccessoryType.HAIR_BAND);
    }

    public Bitmap getHairBandImage() {
        return getAccessoryImage(AccessoryDrawingCtrl.AccessoryType.HAIR_BAND);
    }

    public void placeNecklace(DataEditCenter.DataEditCenterSettings accessory, FaceRect faceRect, FaceAlignData alignData) {
        placeAccessory(AccessoryDrawingCtrl.AccessoryType.NECKLACE, accessory);
    }

    public void clearNecklace() {
        clearAccessory(AccessoryDrawingCtrl.AccessoryType.NECKLACE);
    }

    public Bitmap getNecklaceImage() {
        return getAccessoryImage(AccessoryDrawingCtrl.AccessoryType.NECKLACE);
    }

    public void placeHat(DataEditCenter.DataEditCenterSettings accessory, FaceRect faceRect, FaceAlignData alignData) {
        placeAccessory(AccessoryDrawingCtrl.AccessoryType.HAT, accessory);
    }

    public void clearHat() {
        clearAccessory(AccessoryDrawingCtrl.AccessoryType.HAT);
    }

    public Bitmap getHatImage() {
        return getAccessoryImage(AccessoryDrawingCtrl.AccessoryType.HAT);
    }

    public void placeEarrings(DataEditCenter.DataEditCenterSettings left, DataEditCenter.DataEditCenterSettings right,
            FaceRect faceRect, FaceAlignData alignData) {
        placeAccessory(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING, left);
        placeAccessory(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING, right);
    }

    public void clearLeftEarring() {
        clearAccessory(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING);
    }

    public void clearRightEarring() {
        clearAccessory(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING);
    }

    public Bitmap getLeftEarringImage() {
        return getAccessoryImage(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING);
    }

    public Bitmap getRightEarringImage() {
        return getAccessoryImage(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING);
    }

    /*
     * Skin analysis: the engine measures the skin of the face on the pixels and draws its findings
     * on them; the stand-in engine takes the request while skin care is on and draws nothing.
     */
    public synchronized void setSkinCareEnabled(boolean enabled) {
        skinCareEnabled = enabled;
    }

    public synchronized void releaseSkinCare() {
        skinCareEnabled = false;
    }

    /** The stand-in engine has no work running in the background: it is ready at once. */
    public boolean waitForReady(int waitMillis) {
        return true;
    }

    public synchronized boolean analyzeSkin(int[] pixels, int width, int height, int stride, Rect leaveRect,
            boolean detailed, SkinCare.SkinAnalysisReport report, FaceAlignData alignData) {
        return skinCareEnabled && pixels.length >= width * height && alignData != null;
    }

    /** Draws the analysis over the pixels in place. */
    public synchronized void renderSkinAnalysis(int[] pixels, int width, int height, int stride,
            SkinCare.SkinAnalysisParameters parameters) {
    }
}
