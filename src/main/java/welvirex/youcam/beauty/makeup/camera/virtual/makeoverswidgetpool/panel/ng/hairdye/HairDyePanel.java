/*
 * Hair dye editing panel that runs in one of two modes. Palette mode picks one-color or two-color
 * builtin palettes, or sku palettes, from a grid or from the perfect-style unit. Sku-set mode is
 * chosen when the sku guid equals "SKU_SET_SKU_ID" and lists multi-color sets in a second grid.
 * Palette taps, seek bar moves, color picker callbacks and undo/redo all rebuild the
 * HairDyeEditData in the shared edit center. They then render it through applyStyleAsync, or first
 * run hair mask detection or face reshaping and re-enter the flow. skuUnit, the palette category
 * cycle, colorPickerUnit and skuSetPending are shared across these paths, and initViews must run
 * before the picker or any template is prepared.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Preconditions;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AsyncListLoader;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureRoomOperationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSavingPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSet;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImagePathResolver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetUploadResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SkuSetProductItemInfoUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.WindowOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.SkuSetPatternCache;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.skuset.HairDyeSkuSetAdapter;

import widget.dialogs.BusyIndicatorDialog;

public class HairDyePanel extends EditingSessionPanel {
    /**
     * Snapshot of the hair dye data taken in applyTemplate for builtin templates that carry a
     * palette id. isUnchangedFromInitial restores it when nothing changed, and loadPalette drops
     * the matching palette from the list it returns.
     */
    DataEditCenter.HairDyeEditData initialEditData;
    SkuSetProductItemInfoUnit productItemInfoUnit;
    /**
     * Central selection state, built in initSkuUnit with the sku-set unit attached in
     * initSkuSetUnit. Its sku guid decides the mode in isSkuSetMode, and its palette is what the
     * stylist is kept in step with.
     */
    SkuUnit2 skuUnit;
    private RecyclerView colorGridView;
    private HairDyePaletteAdapter paletteAdapter;
    private RecyclerView multiColorGridView;
    private View manualButton;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;
    private Animation tryFineTuneAnimation;
    /**
     * True when the edit data had no palette guid at init. Each palette load sets it to true
     * again, so later non-original palette taps load seek bar values from the palette itself.
     */
    private boolean initialLookEmpty;
    private PerfectStyleUnit perfectStyleUnit;
    private HairDyeSkuSetAdapter multiColorAdapter;
    private ColorPickerUnit colorPickerUnit;
    /**
     * Raised when a sku-set holder is applied or a sku-set reset starts. applyEditDataToPicker
     * consumes it once: it re-caches the primary pattern, rebinds the picker to the edit center,
     * then clears the flag.
     */
    private boolean skuSetPending;

    /**
     * Builtin palette categories, and stringId labels the category button. categoryOf maps a
     * palette to ONE_COLOR when its sample has at most one color, otherwise to TWO_COLORS.
     */
    private enum PaletteCategory {
        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2);

        private final int stringId;
        private final int colorCount;

        PaletteCategory(int stringId, int colorCount) {
            this.stringId = stringId;
            this.colorCount = colorCount;
        }
    }

    private View paletteCategoryView;
    private TextView paletteCategoryText;

    /**
     * Endless iterator over ONE_COLOR, TWO_COLORS, ONE_COLOR and so on. The next line takes the
     * first element, so the panel starts in ONE_COLOR and the next click yields TWO_COLORS.
     * selectPaletteCategory realigns the iterator so that the following click always yields the
     * other category.
     */
    private final Iterator<PaletteCategory> paletteCategoryCycle = Iterables.cycle(new PaletteCategory[]{PaletteCategory.ONE_COLOR, PaletteCategory.TWO_COLORS}).iterator();
    private PaletteCategory paletteCategory = paletteCategoryCycle.next();

    /**
     * Non-null only while the fine-tune dialog is open. refreshEditView reads it to keep the
     * bottom toolbar hidden, and the dismiss listener sets it back to null.
     */
    private HairDyeFineTuneDialog fineTuneDialog;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_hair_dye, container, false);
    }

    /**
     * initViews must come first, because setupColorPicker hands the seek bars it creates to the
     * picker.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupColorPicker();
    }

    /**
     * Builds the picker callbacks and creates the picker. Each callback branches on isSkuSetMode
     * at call time, so a mode switch needs no re-registration.
     */
    private void setupColorPicker() {
        // A compare press shows the result of buildEditData, and a release hides it again.
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        ColorPickerHost.Callback colorPickerHostCallbacks = new ColorPickerHost.Callback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> colorItems) {
                // Only palette mode re-renders on each color change. In sku-set mode colors reach
                // the image through onOpen and onReset.
                if (!isSkuSetMode()) {
                    refreshStyle(true, false);
                }
            }

            @Override
            public Completable onApply() {
                // Sku-set mode has nothing to apply here. Palette mode tracks the selected
                // palette, then pushes the picker colors through applyColorSelection.
                if (isSkuSetMode()) {
                    return Completable.complete();
                } else {
                    final SkuUnit2.Palette palette = paletteAdapter.getSelectedItem().getPalette();
                    ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getGuid());
                    return applyColorSelection();
                }
            }

            @Override
            public void onOpen() {
                // Renders first, then applies every set item's color sample on the background
                // scheduler and refreshes the multi-color list on the main thread.
                // updateSkuSetPattern runs right away, before that background work finishes.
                if (isSkuSetMode()) {
                    ColorEventTracker.getInstance().trackApply(skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet().getSkuSetId());
                    applyStyleOrSkip(true, false, false);
                    buildPatternUpdate()
                            .subscribeOn(AppSchedulers.BACKGROUND)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(RxObservers.onComplete(() -> refreshMultiColorList()));
                    updateSkuSetPattern();
                } else {
                    saveColorSettings();
                }
            }

            private void refreshMultiColorList() throws Exception {
                if (multiColorAdapter != null) {
                    multiColorAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onRefresh() {
                if (isSkuSetMode()) {
                    if (multiColorAdapter != null) {
                        multiColorAdapter.notifyDataSetChanged();
                    }
                } else {
                    paletteAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onReset() {
                if (isSkuSetMode()) {
                    // Raising the flag makes applyEditDataToPicker re-cache the primary pattern
                    // and rebind the editor. In sku-set mode buildEditData writes into the live
                    // session and returns it, so the next line stores data already held there.
                    skuSetPending = true;
                    final BusySession busySession = getBusySession();
                    final DataEditCenter.HairDyeEditData editData = buildEditData().getHairDyeData();
                    getEditCenter().setHairDyeData(editData);
                    applyEditDataToPicker(editData);
                    updateSkuSetPattern();
                    ColorEventTracker.getInstance().trackReset(skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet().getSkuSetId());
                    // The busy session closes in doFinally, so it closes both when the pattern
                    // update completes and when it fails.
                    addDisposable(buildPatternUpdate()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(busySession::close)
                            .subscribe(() -> resetAfterCompare(), e -> logResetFailure(e)));
                } else {
                    final DataEditCenter.HairDyeEditData editData = buildEditData().getHairDyeData();
                    final List<YMKPrimitiveData.Color> colors = editData.getColors();
                    // Returns before any busy session is opened, so an empty reset leaves nothing
                    // to close.
                    if (CollectionUtils.isEmpty((Collection) colors)) {
                        return;
                    }
                    applyEditDataToPicker(editData);
                    final BusySession busySession = getBusySession();
                    ColorEventTracker.getInstance().trackReset(editData.getSku().getGuid(), editData.getPaletteGuid());
                    // On success the reset colors are fed back into onColorsChanged, which in
                    // palette mode calls refreshStyle(true, false).
                    addDisposable(applyColorSelection()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(busySession::close)
                            .subscribe(() -> applyColorListLater(colors), e -> logResetFailed(e)));
                }
            }

            private void resetAfterCompare() throws Exception {
                applyStyleOrSkip(true, false, false);
                if (multiColorAdapter != null) {
                    multiColorAdapter.notifyDataSetChanged();
                }
            }

            private void logResetFailure(Throwable e) throws Exception {
                Log.error("HairDyePanel", "[onReset] failed.", e);
            }

            private void logResetFailed(Throwable e) throws Exception {
                Log.error("HairDyePanel", "[onReset] failed.", e);
            }

            private void applyColorListLater(List<YMKPrimitiveData.Color> colors) throws Exception {
                onColorsChanged(colors);
            }

            @Override
            public void onOpenCamera() {
                if (isSkuSetMode()) {
                    // Sku-set mode hands the camera the downloader's extra sku-set ids. Palette
                    // mode passes the sku guid, and passes the sample guid as both the item guid
                    // and the palette guid.
                    ArrayList<String> extraSkuSets = new ArrayList<>();
                    extraSkuSets.addAll(SkuDownloader.ColorPickerSkuDownloader.getExtraSkuIds());
                    startActivity(new Intent(getContext(), CameraActivity.class)
                            .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                            .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                            .putStringArrayListExtra("SkuSetGuids", extraSkuSets)
                            .putExtra("HairCamTab", true)
                            .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                } else {
                    YMKPrimitiveData.ColorSample colorSample = paletteAdapter.getSelectedItem().getPalette().getData();
                    startActivity(new Intent(getContext(), CameraActivity.class)
                            .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                            .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                            .putExtra("SkuGuid", skuUnit.getSku().getGuid())
                            .putExtra("SkuItemGuid", colorSample.getGuid())
                            .putExtra("PaletteGuid", colorSample.getGuid())
                            .putExtra("HairCamTab", true)
                            .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                }
            }

            @Override
            public void onCompareStart() {
                compareHandler.show(colorPickerUnit, buildEditData());
            }

            @Override
            public void onCompareEnd() {
                compareHandler.hide(colorPickerUnit);
            }

            @Override
            public Completable uploadSkuSet() {
                // Loads the selected set's items, switches to the main thread to build the upload,
                // and after the server replies tracks a reset for the set id. Palette mode
                // completes at once.
                if (isSkuSetMode()) {
                    final SkuSet set = skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet();
                    final SkuSet.Info info = set.getInfo();
                    return skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSetItems()
                            .observeOn(AndroidSchedulers.mainThread())
                            .flatMap(items -> buildSkuSetUpload(set, info, (Collection) items))
                            .flatMapCompletable(response -> onSkuSetUploaded(set, response));
                } else {
                    return Completable.complete();
                }
            }

            // Builds one item key per set item from its sku guid and sku item guid, and one
            // pattern entry per supported pattern. Float.valueOf throws on a non-numeric ombre
            // value, and because this runs inside flatMap the upload Single ends in an error
            // instead.
            private SingleSource<SkuSetUploadResponse> buildSkuSetUpload(SkuSet set, SkuSet.Info info, Collection items) throws Exception {
                List<SkuSetResponse.SkuItemKey> itemKeys = new ArrayList<>();
                for (SkuSetItem item : (Collection<SkuSetItem>) items) {
                    itemKeys.add(new SkuSetResponse.SkuItemKey(item.getSkuGuid(), item.getSkuItemGuid()));
                }

                List<SkuSetResponse.SupportedPattern> patterns = new ArrayList<>();
                for (SkuSetSupportedPattern p : skuUnit.getSkuSetUnit().getSelectedSkuSet().getPatterns()) {
                    final SkuSetSupportedPattern.MetadataValues meta = p.getMetadataValues();
                    patterns.add(
                            new SkuSetResponse.SupportedPattern(
                                    p.getPatternGuid(),
                                    meta.THUMBNAIL,
                                    Float.valueOf(meta.OMBRE_RANGE).floatValue(),
                                    Float.valueOf(meta.OMBRE_LINE_OFFSET).floatValue(),
                                    p.getColorReferences()));
                }

                SkuSetResponse.SkuSet2 sku =
                        new SkuSetResponse.SkuSet2(
                                set.getSkuSetId(),
                                set.getType(),
                                info.NAME,
                                info.THUMBNAIL,
                                info.SHOPPING_URL,
                                set.getVendor(),
                                set.getCustomerId(),
                                set.getMakeupVersion(),
                                set.getLastModified(),
                                itemKeys,
                                patterns);
                Log.debug("HairDyePanel", "Upload sku set: " + GsonBaseResponse.GSON.toJson(sku));
                // Sends the JSON body with the console environment name taken from the downloader.
                return new NetworkCacheRequests.UploadSkuSet(
                        GsonBaseResponse.GSON.toJson(sku),
                        SkuDownloader.ColorPickerSkuDownloader.getConsoleEnv().name()
                ).request();
            }

            private CompletableSource onSkuSetUploaded(SkuSet set, SkuSetUploadResponse response) throws Exception {
                Log.debug("HairDyePanel", "Upload sku set: " + response.getResult());
                ColorEventTracker.getInstance().trackReset(set.getSkuSetId());
                return Completable.complete();
            }

            // Copies the intensity of the picker's selected color onto the color seek bar, so the
            // selected index must be valid for the picker's color list. Editable palette entries
            // take the picker colors and redraw their cell before the sample is applied.
            Completable applyColorSelection() {
                colorSeekBar.setProgressValue(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());
                if (paletteAdapter.isEditable(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                VenusHelper.getInstance().setHairDyeColorSample(paletteAdapter.getSelectedItem().getPalette().getData());
                return PanelDataCenter.applyColorSample(
                        paletteAdapter.getSelectedItem().getPalette().getData(),
                        getEditCenter().getImageId(), getBeautyMode());
            }

            // In sku-set mode this produces one apply per set item. Completable.merge subscribes
            // to all of them together, completes when all complete, and fails on the first error.
            Completable buildPatternUpdate() {
                if (isSkuSetMode()) {
                    return skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSetItems().flatMapCompletable((items) -> {
                        return buildUploadCompletable((Collection) items);
                    });
                } else {
                    return Completable.complete();
                }
            }

            // Every item's sample takes the current edit colors when there are any, so all items
            // are applied with the same color list. Items keep their own sample colors when the
            // edit data is null or has no colors.
            private CompletableSource buildUploadCompletable(Collection items) throws Exception {
                final List<Completable> applies = new ArrayList<>();
                for (SkuSetItem item : (Collection<SkuSetItem>) items) {
                    YMKPrimitiveData.ColorSample cs = PanelDataCenter.getPalette(item.getSkuItemGuid());
                    DataEditCenter.HairDyeEditData editData = getEditCenter().getHairDyeData();
                    if (editData != null && !CollectionUtils.isEmpty((Collection) editData.getColors())) {
                        cs.setColors(editData.getColors());
                    }
                    applies.add(PanelDataCenter.applyColorSample(cs, getEditCenter().getImageId(), getBeautyMode()));
                }
                return Completable.merge(applies);
            }

            // In sku-set mode this mutates and returns the live session, and only when the pattern
            // cache holds the set's pattern. Palette mode returns a copy of the edit center with
            // any stored custom colors laid over it. The first custom color's intensity becomes
            // the edit intensity.
            DataEditCenter buildEditData() {
                if (isSkuSetMode()) {
                    DataEditCenter currentSession = getEditCenter();
                    int colorIndex = colorSeekBar.getProgress();
                    int shineIndex = shineSeekBar.getProgress();
                    SkuSetUnit.SkuSetHolder holder = skuUnit.getSkuSetUnit().getSelectedSkuSet();
                    SkuSetSupportedPattern pattern = SkuSetPatternCache.getInstance().get(holder.getSkuSet().getSkuSetId());
                    if (pattern != null) {
                        List<YMKPrimitiveData.Color> colors = SkuSetUnit.getPatternColors(pattern);
                        SkuMetadata metadata = SkuSetUnit.metadataOf(holder);
                        List<String> paletteGuids = SkuSetUnit.SkuSetHolder.getPaletteGuids(pattern);
                        String patternName = pattern.getPatternGuid();
                        // A missing metadata value parses as "0", so the ombre value becomes 0f. A
                        // stored "0.35" becomes 0.35f.
                        String range = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                        float ombreRange = Float.valueOf(range == null ? "0" : range);
                        String offset = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                        float ombreLineOffset = Float.valueOf(offset == null ? "0" : offset);
                        DataEditCenter.DataEditItem item = new DataEditCenter.DataEditItem(
                                metadata, patternName, "", null, colors, colorIndex);
                        item.setSkuSetGuid(holder.getSkuSet().getSkuSetId());
                        DataEditCenter.HairDyeEditData editData = new DataEditCenter.HairDyeEditData(
                                item, shineIndex);
                        editData.setOmbreRange(ombreRange);
                        editData.setOmbreLineOffset(ombreLineOffset);
                        editData.setPaletteGuids(paletteGuids);
                        // The shine and color intensity lists follow the order of colors, one
                        // entry per color. checkNotNull throws if the list holds a null color.
                        editData.setShineIntensities(FluentIterable.from(colors)
                                .transform(c -> Preconditions.checkNotNull(c).getShineIntensity()).toList());
                        editData.setColorIntensities(FluentIterable.from(colors)
                                .transform(c -> Preconditions.checkNotNull(c).getIntensity()).toList());
                        currentSession.setHairDyeData(editData);
                    }
                    return currentSession;
                } else {
                    YMKPrimitiveData.ColorSample colorSample = paletteAdapter.getSelectedItem().getPalette().getData();
                    DataEditCenter currentSession = new DataEditCenter(getEditCenter());
                    List<YMKPrimitiveData.Color> color = CustomColorStore.getInstance()
                            .getColors(colorSample.getGuid(), YMKPrimitiveData.Pattern.DEFAULT.getGuid());
                    if (!CollectionUtils.isEmpty((Collection) color)) {
                        DataEditCenter.HairDyeEditData editData = currentSession.getHairDyeData();
                        editData.setColors(color);
                        editData.setIntensity(color.get(0).getIntensity());
                        currentSession.setHairDyeData(editData);
                    }
                    return currentSession;
                }
            }

            // Writes the edited colors to the palette cache only when no entry exists yet for this
            // palette and the default pattern, so an existing entry is never overwritten here.
            // Each color first takes the edit data's intensity. Does nothing when there is no hair
            // dye data.
            void saveColorSettings() {
                final DataEditCenter.HairDyeEditData editData = getEditCenter().getHairDyeData();
                if (editData == null) {
                    return;
                }
                // Reads the same hair dye data a second time, after the null check on the first
                // read.
                DataEditCenter.HairDyeEditData editData1 = getEditCenter().getHairDyeData();
                if (!CustomColorStore.getInstance().contains(editData.getPaletteGuid(), YMKPrimitiveData.Pattern.DEFAULT.getGuid())) {
                    final List<YMKPrimitiveData.Color> colorItemList = editData1.getColors();
                    for (YMKPrimitiveData.Color item : colorItemList) {
                        item.setIntensity(editData1.getIntensity());
                    }
                    CustomColorStore.Entry cacheRequest = new CustomColorStore.Entry.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(editData1.getPaletteGuid())
                            .setPatternGuid(YMKPrimitiveData.Pattern.DEFAULT.getGuid())
                            .setColors(colorItemList)
                            .build();
                    CustomColorStore.getInstance().save(cacheRequest);
                }
            }

            // Rebuilds the primary pattern's color references from the edit data and persists the
            // result. Entry i pairs palette guid i with reference i's palette color index and
            // intensity entries i, so the reference and intensity lists need at least as many
            // entries as the palette guids.
            private void updateSkuSetPattern() {
                if (isSkuSetMode()) {
                    SkuSetUnit.SkuSetHolder holder = skuUnit.getSkuSetUnit().getSelectedSkuSet();
                    DataEditCenter.HairDyeEditData editData = getEditCenter().getHairDyeData();
                    if (editData != null && holder != SkuSetUnit.SkuSetHolder.EMPTY_HOLDER) {
                        List<Map<SkuSetSupportedPattern.ColorReferenceKeys, String>> colorReferences = new ArrayList<>();
                        SkuSetSupportedPattern pattern = holder.getPrimaryPattern();
                        if (pattern != null) {
                            List<SkuSetSupportedPattern.ColorReference> references = pattern.getColorReferences();
                            if (!CollectionUtils.isEmpty((Collection) references)) {
                                // Example: palette guids [A, B], color indices [0, 1], color
                                // intensities [60, 40] and shine [50, 50]. This yields the maps
                                // {A, "0", "60", "50"} and {B, "1", "40", "50"}, which are
                                // serialized to JSON in the pattern metadata.
                                for (int i = 0; i < editData.getPaletteGuids().size(); i++) {
                                    String paletteGuid = editData.getPaletteGuids().get(i);
                                    Map<SkuSetSupportedPattern.ColorReferenceKeys, String> map = new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                                    map.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, paletteGuid);
                                    map.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index,
                                            String.valueOf(references.get(i).paletteColorIndex));
                                    map.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity,
                                            String.valueOf(editData.getColorIntensities().get(i)));
                                    map.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity,
                                            String.valueOf(editData.getShineIntensities().get(i)));
                                    colorReferences.add(map);
                                }
                                SkuSetSupportedPattern updatedPattern = new SkuSetSupportedPattern.Builder(holder.getSkuSet().getSkuSetId())
                                        .setPatternGuid(pattern.getPatternGuid())
                                        .setMetadata(PanelDataCenter.SkuSetPatterns.buildMetadata(pattern,
                                                String.valueOf(editData.getOmbreRange()),
                                                String.valueOf(editData.getOmbreLineOffset()),
                                                GsonBaseResponse.GSON.toJson(colorReferences, ArrayList.class)))
                                        .build();
                                // The holder now keeps only the updated pattern in place of its
                                // earlier patterns, and the store update runs asynchronously.
                                holder.setPatterns((Collection) Collections.singletonList(updatedPattern));
                                PanelDataCenter.SkuSetPatterns.update(updatedPattern)
                                        .subscribe(RxObservers.onComplete(() -> logPatternUpdated()));
                            }
                        }
                    }
                }
            }

            private void logPatternUpdated() throws Exception {
                Log.debug("HairDyePanel", "updateSkuSetSupportedPattern success.");
            }
        };
        colorPickerUnit = ColorPickerUnit.create(this, colorPickerHostCallbacks);
        colorPickerUnit.setSeekBars(shineSeekBar, colorSeekBar);
    }

    /**
     * Null-safe: with no unit or no sku this reports palette mode. Only the literal sku guid marks
     * sku-set mode.
     */
    private boolean isSkuSetMode() {
        return skuUnit != null
                && skuUnit.getSku() != null
                && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid());
    }

    private void saveInitialEditData() {
        initialEditData = getEditCenter().getHairDyeData();
    }

    /**
     * Returns false whenever forceRefresh is set. Otherwise the current palette guid and the
     * perfect-style selection's colors must both match the snapshot, with the colors compared
     * element by element through List.equals.
     */
    private boolean isUnchangedFromInitial(boolean forceRefresh) {
        return !forceRefresh
                && initialEditData != null
                && skuUnit.getPalette().getGuid().equals(initialEditData.getPaletteGuid())
                && perfectStyleUnit.getSelection().getColors().equals(initialEditData.getColors());
    }

    /**
     * Puts a fresh copy of the selected set's primary pattern into the pattern cache that
     * buildEditData reads by set id. Nothing is cached when there is no primary pattern.
     */
    private void refreshSkuSetPattern() {
        if (isSkuSetMode()) {
            final SkuSetSupportedPattern original =
                    skuUnit.getSkuSetUnit().getSelectedSkuSet().getPrimaryPattern();
            if (original != null) {
                SkuSetSupportedPattern initPattern = new SkuSetSupportedPattern.Builder(original).build();
                SkuSetPatternCache.getInstance().put(initPattern);
            }
        }
    }

    /**
     * In sku-set mode the picker is enabled only when the edit data has color reference guids. In
     * palette mode the first color's intensity is overwritten with the edit data intensity. Empty
     * colors disable the picker.
     */
    private void applyEditDataToPicker(DataEditCenter.HairDyeEditData editData) {
        if (isSkuSetMode()) {
            if (skuSetPending) {
                refreshSkuSetPattern();
                // Rebinds the picker to the current edit center so it reads the data that was just
                // rebuilt.
                colorPickerUnit.setDataEditor(getEditCenter());
                skuSetPending = false;
            }
            colorPickerUnit.setEnabled(!CollectionUtils.isEmpty((Collection) editData.getPaletteGuids()));
        } else {
            boolean empty = CollectionUtils.isEmpty((Collection) editData.getColors());
            if (!empty) {
                final List<YMKPrimitiveData.Color> colors = editData.getColors();
                colors.get(0).setIntensity(editData.getIntensity());
                colorPickerUnit.setColors(colors);
                colorPickerUnit.setEnabled(true);
            } else {
                colorPickerUnit.setEnabled(false);
            }
        }
    }

    /**
     * Builds sku-set edit data from the seek bars and the selected holder's primary pattern. An
     * empty holder or a missing pattern gives a blank pattern name and 0f ombre values. An empty
     * holder also gives empty colors, no-sku metadata and no palette guids.
     */
    private DataEditCenter.HairDyeEditData buildSkuSetEditData() {
        final int colorIndex = colorSeekBar.getProgress();
        final int shineIndex = shineSeekBar.getProgress();
        final SkuSetUnit.SkuSetHolder holder = skuUnit.getSkuSetUnit().getSelectedSkuSet();
        List<YMKPrimitiveData.Color> colors = Collections.emptyList();
        SkuMetadata metadata = SkuManager2.NO_SKU_METADATA;
        List<String> paletteGuids = new ArrayList<>();
        String patternName;
        float ombreRange = 0f;
        float ombreLineOffset;
        if (holder != SkuSetUnit.SkuSetHolder.EMPTY_HOLDER) {
            final SkuSetSupportedPattern pattern = holder.getPrimaryPattern();
            colors = SkuSetUnit.getPatternColors(pattern);
            metadata = SkuSetUnit.metadataOf(holder);
            paletteGuids = SkuSetUnit.SkuSetHolder.getPaletteGuids(pattern);
            if (pattern != null) {
                patternName = pattern.getPatternGuid();
                String range = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                ombreRange = Float.valueOf(range == null ? "0" : range);
                String offset = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                ombreLineOffset = Float.valueOf(offset == null ? "0" : offset);
            } else {
                patternName = "";
                ombreLineOffset = 0f;
            }
        } else {
            patternName = "";
            ombreLineOffset = 0f;
        }
        DataEditCenter.DataEditItem item = new DataEditCenter.DataEditItem(
                metadata, patternName, "", null, colors, colorIndex);
        item.setSkuSetGuid(holder.getSkuSet().getSkuSetId());
        DataEditCenter.HairDyeEditData editData = new DataEditCenter.HairDyeEditData(item, shineIndex);
        editData.setOmbreRange(ombreRange);
        editData.setOmbreLineOffset(ombreLineOffset);
        editData.setPaletteGuids(paletteGuids);
        // With no colors both intensity lists are empty, since they are mapped one entry per
        // color.
        editData.setShineIntensities(FluentIterable.from(colors)
                .transform(c -> Preconditions.checkNotNull(c).getShineIntensity()).toList());
        editData.setColorIntensities(FluentIterable.from(colors)
                .transform(c -> Preconditions.checkNotNull(c).getIntensity()).toList());
        return editData;
    }

    /**
     * Dual-color mode needs a builtin unit in the TWO_COLORS category and a non-empty palette
     * guid. It takes its colors from the perfect-style selection and its per-color intensities
     * from populateEditData.
     */
    private DataEditCenter.HairDyeEditData buildPaletteEditData(boolean forceRefresh) {
        final int colorIndex = colorSeekBar.getProgress();
        final int shineIndex = shineSeekBar.getProgress();
        final YMKPrimitiveData.ColorSample cs = skuUnit.getPalette().getData();
        final boolean isDualColorMode = isTwoColorMode() && !isEmptyText(cs.getGuid());
        List<YMKPrimitiveData.Color> colors = (isDualColorMode)
                ? perfectStyleUnit.getSelection().getColors()
                : PanelDataCenter.getColors(cs);
        // A blank palette guid gets no-sku metadata; otherwise the metadata is looked up by the
        // sku guid derived from the sample guid.
        final SkuMetadata metadata = isEmptyText(cs.getGuid())
                ? SkuManager2.NO_SKU_METADATA
                : SkuManager2.getInstance().getMetadata(
                SkuTemplateUtils.getSkuGuid(cs.getGuid()),
                SkuUnit2.getCategory(SkuTemplateUtils.getSkuGuid(cs.getGuid())));
        DataEditCenter.DataEditItem item = new DataEditCenter.DataEditItem(
                metadata, skuUnit.getPattern().getData().getGuid(), cs.getGuid(), null, colors, colorIndex);
        DataEditCenter.HairDyeEditData editData = new DataEditCenter.HairDyeEditData(item, shineIndex);
        if (isDualColorMode) {
            populateEditData(editData, forceRefresh);
        } else {
            // Single-color data stores the seek bars as one-element lists. With color 70 and shine
            // 30 this gives shine [30] and color [70].
            editData.setShineIntensities(Collections.singletonList(shineIndex));
            editData.setColorIntensities(Collections.singletonList(colorIndex));
        }
        return editData;
    }

    /**
     * runTask yields the force-refresh flag that applyTemplate passes on to the palette or sku-set
     * load.
     */
    @Override
    protected Completable prepareTemplate(final TemplateItem templateItem) {
        return runTask(skuUnit).flatMapCompletable(forceRefresh -> applyTemplate(templateItem, forceRefresh));
    }

    /**
     * Both grids are created here, before refreshPalette or reloadSkuSetPatterns touch them. A
     * builtin unit follows the category of the existing edit palette, or falls back to TWO_COLORS
     * when there is none.
     */
    private CompletableSource applyTemplate(final TemplateItem templateItem, Boolean forceRefresh) throws Exception {
        colorPickerUnit.setSkuGuid(isSkuSetMode()
                ? skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet().getSkuSetId()
                : skuUnit.getSku().getGuid());
        initPaletteGrid();
        initMultiColorGrid();

        initPaletteCategory();
        if (skuUnit.isBuiltin()) {
            if (!TextUtils.isEmpty(getEditName())) {
                syncPaletteCategory();
            } else {
                selectPaletteCategory(PaletteCategory.TWO_COLORS);
            }
        }

        // The snapshot is taken only for builtin templates that name a palette, and it is taken
        // before the palette reload that compares against it.
        if (skuUnit.isBuiltin() && !TextUtils.isEmpty(templateItem.getPaletteId())) {
            saveInitialEditData();
        }
        refreshCategoryVisibility(skuUnit.isBuiltin());

        // A builtin unit or a template without a palette id takes the palette path. Every other
        // case loads sku sets.
        if (skuUnit.isBuiltin() || TextUtils.isEmpty(templateItem.getPaletteId())) {
            refreshPalette(forceRefresh);
            updateSkuState(skuUnit);
        } else {
            reloadSkuSetPatterns(forceRefresh);
        }
        return Completable.complete();
    }

    /**
     * Existing hair dye data keeps the current hair mask and cached images; without it the mask is
     * reset and the cache is bypassed. Both are set before super.onShow runs.
     */
    @Override
    public void onShow() {
        if (getEditCenter().getHairDyeData() != null) {
            VenusHelper.getInstance().setResetHairMask(false);
            ImagePathResolver.setUseCache(true);
        } else {
            VenusHelper.getInstance().setResetHairMask(true);
            ImagePathResolver.setUseCache(false);
        }
        super.onShow();
    }

    /**
     * Index 0 hides the manual button and the product info and pauses the panel. Any other index
     * refreshes them for the current mode.
     */
    @Override
    public void onItemIndexChanged(SkuUnit2 skuUnit, int index) {
        super.onItemIndexChanged(skuUnit, index);
        if (index != 0) {
            updateManualButtonVisibility();
            updateSkuSetUi();
        } else {
            manualButton.setVisibility(View.INVISIBLE);
            if (productItemInfoUnit != null) {
                productItemInfoUnit.hide();
            }
            pausePanel();
        }
    }

    /**
     * Order matters. Seek bars must exist before the sku unit registers them, and the sku unit
     * must exist before the sku-set unit is attached to it and before the perfect-style unit that
     * later reads its palette.
     */
    private void initViews() {
        initLookState();
        initManualButton();
        initSeekBars();
        initSkuUnit();
        initTryFineTuneAnimation();
        setupHelpButton();
        initSkuSetUnit();
        initPerfectStyleUnit();
    }

    /**
     * Sku-set mode shows the product info and pauses the panel. Palette mode hides the product
     * info and hides the panel.
     */
    private void updateSkuSetUi() {
        if (isSkuSetMode()) {
            if (productItemInfoUnit != null) {
                productItemInfoUnit.show();
            }
            pausePanel();
        } else {
            if (productItemInfoUnit != null) {
                productItemInfoUnit.hide();
            }
            hidePanel();
        }
    }

    /**
     * Reuses the existing info unit unless it was built for a different holder. Does nothing while
     * the fragment has no view.
     */
    protected void showProductItemInfo(SkuSetUnit unit) {
        if (getView() == null) {
            return;
        }

        if (productItemInfoUnit == null || productItemInfoUnit.isDifferentHolder(unit)) {
            productItemInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), getView(), unit, true);
        }

        productItemInfoUnit.show();
    }

    /**
     * The busy session stays open until the sku-set observable ends, whether it ends normally or
     * with an error. Set changes are routed to onSkuSetChanged.
     */
    private void initSkuSetUnit() {
        Log.debug("HairDyePanel", "initSkuSetUnit");
        final BusySession busySession = getBusySession();
        final HairDyePanel panel = this;
        SkuSetUnit unit = new SkuSetUnit.SkuSetUnitBuilder(getActivity(), BeautyMode.HAIR_DYE)
                .setListener((u, metadata, manualChanged) -> panel.onSkuSetChanged(u, metadata, manualChanged))
                .build();
        unit.getSkuSetObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(RxObservers.empty());
        skuUnit.setSkuSetUnit(unit);
    }

    private void onSkuSetChanged(final SkuSetUnit u, final SkuMetadata metadata,
                                 boolean manualChanged) {
        // The reload re-renders only when the new set counts as selectable.
        reloadSkuSetPatterns(isSkuSetSelectable(u));
    }

    /**
     * && binds tighter than ||, so a set palette alone is enough. Otherwise the set must be in the
     * adapter and must not be the empty holder.
     */
    private boolean isSkuSetSelectable(SkuSetUnit u) {
        return skuUnit.getPalette() != SkuUnit2.Palette.NONE
                || multiColorAdapter.indexOfSku(u.getSelectedSkuSet()) != -1 &&
                u.getSelectedSkuSet() != SkuSetUnit.SkuSetHolder.EMPTY_HOLDER;
    }

    /**
     * Records whether the edit had a palette guid before anything changes it, and resets the
     * stylist pattern.
     */
    private void initLookState() {
        initialLookEmpty = TextUtils.isEmpty(getLookName());
        Stylist.getInstance().setPattern(SkuUnit2.Pattern2.NONE);
    }

    private void initManualButton() {
        manualButton = findView(R.id.editingManualButton);
        manualButton.setOnClickListener(fineTuneClickListener);
    }

    /**
     * Records events, starts fine-tune preparation with errors sent to the shared consumer, and
     * overlays the toolbar. It then hides the panel and toolbars and opens the dialog on the
     * current hair dye data.
     */
    private final View.OnClickListener fineTuneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.FINE_TUNE).send();
            new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.FINETUNE).send();
            VenusHelper.getInstance().prepareFineTune().subscribe(Functions.emptyConsumer(), MainScheduler.ERROR_CONSUMER);
            layoutToolbarForFineTune();
            getView().setVisibility(View.INVISIBLE); // the page's brush bars take the panel's place
            getEditViewActivity().setBottomToolBarVisibility(View.INVISIBLE);
            getEditViewActivity().setTopToolBarEnabled(false);
            fineTuneDialog = new HairDyeFineTuneDialog(getActivity(), R.layout.unit_hair_dye_fine_tune_view, getEditCenter().getHairDyeData(), new HairDyeFineTuneDialog.DismissCallback() {
                @Override
                public void onDone() {
                    // Done re-renders a copy of the edit center with force and history, so the
                    // fine-tuned result becomes an undoable step.
                    BeautifierTaskInfo info = BeautifierTaskInfo.builder().apply().withHistory().build();
                    Stylist.StyleRequest styleRequest
                            = new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), info)
                            .setStyler(Stylist.getInstance().renderOptions)
                            .setForceApply(true)
                            .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                            .build();
                    HairDyePanel.this.applyStyle(styleRequest);
                }
            });

            fineTuneDialog.setOnDismissListener(fineTuneDismissListener);
            fineTuneDialog.show();
        }
    };

    private final DialogInterface.OnDismissListener fineTuneDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Returns early when the activity gate fails, and the panel and toolbars then stay as
            // they are.
            if (!PermissionChecker.forActivity(getActivity()).pass()) return;

            fineTuneDialog = null;
            getView().setVisibility(View.VISIBLE);
            restoreToolbarLayout();
            getEditViewActivity().restoreBottomToolBar();
            getEditViewActivity().setTopToolBarEnabled(true);
        }
    };

    /**
     * Only manual changes re-render. refreshStyle receives the negation of triggerByUser, and
     * applyStyleAsync uses that value to decide whether to record history.
     */
    private void initSeekBars() {
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean manualChanged, boolean triggerByUser) {
                if (manualChanged) {
                    logApplyEvent();
                    refreshStyle(false, !triggerByUser);
                }
            }
        };
        // The starting value comes from the edit data's intensity, or 50 when it is absent or
        // negative.
        colorSeekBar.setProgressValue(getColorSeekBarValue());
        colorSeekBar.setTitleText(R.string.beautifier_color);
        // The stop listener shows the busy indicator only after a 1500 ms delay.
        colorSeekBar.setStopListener(UnitFactory.forEditView(this)
                .setBusyType(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                .setBusyDelay(1500L)
                .build());

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean manualChanged, boolean triggerByUser) {
                if (manualChanged) {
                    logApplyEvent();
                    refreshStyle(false, !triggerByUser);
                }
            }
        };
        shineSeekBar.setProgressValue(getShineSeekBarValue());
        shineSeekBar.setTitleText(R.string.beautifier_hair_dye_shine);
        shineSeekBar.setStopListener(UnitFactory.forEditView(this)
                .setBusyType(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                .setBusyDelay(1500L)
                .build());
    }

    /**
     * A series change syncs the stylist palette, resets builtin seek bars to 50, and refreshes
     * category and palette. It then points the picker at the set id or the metadata guid.
     */
    private void initSkuUnit() {
        final HairDyePanel panel = this;
        skuUnit = new SkuUnit2.SkuUnitBuilder(this)
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 skuUnit, SkuMetadata metadata,
                                               boolean loadAll) {
                        updateSkuState(skuUnit);
                        resetSeekBarsIfBuiltin(skuUnit);
                        refreshSkuState();
                        colorPickerUnit.setSkuGuid(isSkuSetMode()
                                ? panel.skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet().getSkuSetId()
                                : metadata.getGuid());
                        skuUnit.refreshViews();
                    }

                    private void resetSeekBarsIfBuiltin(SkuUnit2 skuUnit) {
                        if (skuUnit.isBuiltin()) {
                            colorSeekBar.setProgressValue(50);
                            shineSeekBar.setProgressValue(50);
                        }
                    }
                })
                .setVisibilityCondition(() -> panel.isNotTwoColorMode())
                .setSeekBar(0, colorSeekBar)
                .setSeekBar(1, shineSeekBar)
                .withDefaults().build();
    }

    private boolean isNotTwoColorMode() {
        return !isTwoColorMode();
    }

    /**
     * Forces a re-render when a set is selected, or when the edit palette guid differs from the
     * unit's palette guid.
     */
    private void refreshSkuState() {
        if (skuUnit.isBuiltin()) {
            selectPaletteCategory(PaletteCategory.TWO_COLORS);
        }
        refreshPalette(
                skuUnit.getSkuSetUnit() != null
                 && skuUnit.getSkuSetUnit().getSelectedSkuSet() != SkuSetUnit.SkuSetHolder.EMPTY_HOLDER
                 || !TextUtils.equals(getEditName(), skuUnit.getPalette().getGuid()));
    }

    /**
     * Returns an empty string when there is no hair dye data, which callers read as "no saved
     * palette".
     */
    private String getEditName() {
        final DataEditCenter.HairDyeEditData editData = getEditCenter().getHairDyeData();
        return editData != null ? editData.getPaletteGuid() : "";
    }

    /**
     * The trigger listener is set before the adapter is attached, and the sku actions are attached
     * to the same adapter.
     */
    private void initPaletteGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
        paletteAdapter = new HairDyePaletteAdapter(getActivity());
        initPaletteListener();
        colorGridView.setAdapter(paletteAdapter);
        new SkuUnit(skuUnit.getPanel()).attachActions(paletteAdapter);
    }

    /**
     * Clicks pass through the activity permission gate and the shared click handler before
     * changing category.
     */
    private void initPaletteCategory() {
        paletteCategoryView = findView(R.id.paletteCategory);
        paletteCategoryText = (TextView) findView(R.id.paletteCategoryText);
        final HairDyePanel panel = this;
        paletteCategoryView.setOnClickListener(
                PermissionChecker.guard(
                        PermissionChecker.forActivity(getActivity()),
                        getClickHandler().wrap(v -> {
                            panel.onPaletteCategoryClick(v);
                        })));
    }

    /**
     * Advances the cycle, relabels the button, and reloads with both force apply and palette apply
     * set.
     */
    private void onPaletteCategoryClick(View v) {
        setCurrentCategory(paletteCategoryCycle.next());
        setPaletteCategoryText(paletteCategory.stringId);
        loadPalette(true, true);
    }

    private void syncPaletteCategory() {
        selectPaletteCategory(categoryOf(skuUnit.getPalette()));
    }

    private void selectPaletteCategory(PaletteCategory category) {
        setCurrentCategory(category);
        cycleToCurrentCategory();
        setPaletteCategoryText(paletteCategory.stringId);
    }

    /**
     * A sample with 0 or 1 colors is ONE_COLOR, and 2 or more is TWO_COLORS.
     */
    private static PaletteCategory categoryOf(SkuUnit2.Palette palette) {
        final YMKPrimitiveData.ColorSample cs = palette.getData();
        return cs.getColorCount() <= 1
                ? PaletteCategory.ONE_COLOR
                : PaletteCategory.TWO_COLORS;
    }

    /**
     * Ends within two steps, since the cycle holds both categories. Afterwards the next call to
     * next() returns the other category.
     */
    private void cycleToCurrentCategory() {
        while (paletteCategory != paletteCategoryCycle.next()) {
            // Keep cycling until |paletteCategory| has been returned by the cycle
        }
    }

    private void setCurrentCategory(PaletteCategory category) {
        paletteCategory = category;
    }

    private void setPaletteCategoryText(int stringId) {
        paletteCategoryText.setText(stringId);
    }

    private void setPaletteCategoryVisibility(boolean shouldBeVisible) {
        paletteCategoryView.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
    }

    private void refreshCategoryVisibility(boolean isBuiltinPalette) {
        setPaletteCategoryVisibility(isBuiltinPalette);
    }

    /**
     * The plain factory supplies the non-editable cell and the drawable factory the editable color
     * cell.
     */
    private void initMultiColorGrid() {
        multiColorGridView = (RecyclerView) findView(R.id.multiColorGridView);
        multiColorAdapter = new HairDyeSkuSetAdapter(
                getActivity(),
                new HairDyeSkuSetAdapter.HairDyeViewTypeFactory.PlainFactory(
                        R.layout.item_color_hairdye_sku_set_none_edit),
                new HairDyeSkuSetAdapter.HairDyeViewTypeFactory.DrawableFactory(
                        R.layout.item_color_hairdye_sku_set_color_edit));
        multiColorGridView.setAdapter(multiColorAdapter);
        bindMultiColorListener();
    }

    private void bindMultiColorListener() {
        final HairDyePanel panel = this;
        multiColorAdapter.setOnTriggerListener(h -> panel.onMultiColorTrigger(h));
    }

    /**
     * Selects the tapped set, shows its product info, and renders with a color update recorded in
     * history.
     */
    private boolean onMultiColorTrigger(ItemEventAdapter.BaseViewHolder h) {
        multiColorAdapter.setSelectedPosition(h.getAdapterPosition());
        applySkuSetHolder(multiColorAdapter.getSelectedItem().getSku());
        productItemInfoUnit.show();
        applyStyleOrSkip(true, true, true);
        return true;
    }

    /**
     * The palette is cleared before a set is chosen. The empty holder only notifies selection
     * listeners. Any other holder becomes the selected set, and its pattern name comes from the
     * primary pattern or is "" without one.
     */
    private void applySkuSetHolder(SkuSetUnit.SkuSetHolder holder) {
        skuUnit.clearPalette();
        if (holder == SkuSetUnit.SkuSetHolder.EMPTY_HOLDER) {
            skuUnit.notifySelectionChanged();
        } else {
            skuUnit.getSkuSetUnit().setSelectedSkuSet(holder);
            String patternName = (holder.getPrimaryPattern() == null) ? "" : holder.getPrimaryPattern().getPatternGuid();
            skuUnit.getSkuSetUnit().setPattern(
                    new SkuUnit2.Pattern2(
                            SkuSetUnit.metadataOf(holder),
                            patternName,
                            getBeautyMode()));
        }

        updateManualButtonVisibility();
        // Marks the picker for a pattern re-cache and points it at the newly selected set id.
        skuSetPending = true;
        colorPickerUnit.setSkuGuid(skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet().getSkuSetId());
    }

    /**
     * Hides every grid, then chains steps. It fetches the series' holders, fills the adapter,
     * picks a selection, loads the selected set's patterns on the io scheduler, and finishes on
     * the main thread. The busy session closes in doFinally on success or error.
     */
    private void reloadSkuSetPatterns(final boolean needToRefresh) {
        skuUnit.clearSelection();
        perfectStyleUnit.hide();
        multiColorGridView.setVisibility(View.GONE);
        colorGridView.setVisibility(View.GONE);
        setPaletteCategoryVisibility(false);
        final BusySession busySession = getBusySession();
        final HairDyePanel panel = this;
        Single.fromCallable((Callable<List>) () -> panel.fetchSkuSetList())
                .flatMapCompletable(skuSetHolders -> panel.loadMultiColorItems(skuSetHolders))
                .andThen(Completable.fromCallable((Callable<Boolean>) () -> panel.prepareSelection()))
                .observeOn(Schedulers.io())
                .andThen(Completable.defer((Callable<CompletableSource>) () -> panel.loadPatternSet()))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(RxObservers.onComplete(() -> panel.onSkuSetLoaded(needToRefresh)));
    }

    private List fetchSkuSetList() throws Exception {
        return skuUnit.getSkuSetUnit().getSkuSetHolders(skuUnit.getSku().getSkuSeriesId());
    }

    private CompletableSource loadMultiColorItems(List skuSetHolders) throws Exception {
        return multiColorAdapter.loadHairDyeItems(skuSetHolders);
    }

    private Boolean prepareSelection() throws Exception {
        selectSkuSetFromIndex();
        return true;
    }

    private CompletableSource loadPatternSet() throws Exception {
        return skuUnit.getSkuSetUnit().getSelectedSkuSet().loadPatterns();
    }

    /**
     * Fades the grid in, syncs the pattern and product info, then either re-renders or only syncs
     * the picker, and finally scrolls to the selection.
     */
    private void onSkuSetLoaded(boolean needToRefresh) throws Exception {
        multiColorGridView.setAlpha(0f);
        multiColorGridView.setVisibility(View.VISIBLE);
        multiColorGridView.animate().alpha(1.0f);
        updateSkuSetStatus();
        showProductItemInfo(skuUnit.getSkuSetUnit());
        if (needToRefresh) {
            applyStyleOrSkip(true, true, true);
        } else {
            applyEditDataToPicker(getEditCenter().getHairDyeData());
        }
        selectMultiColorIndex(true);
    }

    /**
     * A set palette maps to index 1. Otherwise the selected set's adapter index is used, and a
     * missing set falls back to 0.
     */
    private int getSelectedSkuSetIndex() {
        if (skuUnit.getPalette() != SkuUnit2.Palette.NONE) {
            return 1;
        }
        final SkuSetUnit.SkuSetHolder holder = skuUnit.getSkuSetUnit().getSelectedSkuSet();
        int index = multiColorAdapter.indexOfSku(holder);
        return index != -1 ? index : 0;
    }

    /**
     * An empty adapter selects the empty holder and never reads an item.
     */
    private void selectSkuSetFromIndex() {
        int selIndex = getSelectedSkuSetIndex();
        SkuSetUnit.SkuSetHolder newHolder = multiColorAdapter.getItemCount() > 0
                ? multiColorAdapter.getItem(selIndex).getSku()
                : SkuSetUnit.SkuSetHolder.EMPTY_HOLDER;
        applySkuSetHolder(newHolder);
    }

    private void updateSkuSetStatus() {
        SkuSetUnit.SkuSetHolder holder = skuUnit.getSkuSetUnit().getSelectedSkuSet();
        String patternName = (holder.getPrimaryPattern() == null) ? "" : holder.getPrimaryPattern().getPatternGuid();
        skuUnit.getSkuSetUnit().setPattern(
                new SkuUnit2.Pattern2(
                        SkuSetUnit.metadataOf(holder),
                        patternName,
                        getBeautyMode()));
    }

    /**
     * An unknown set falls back to the first item. An empty adapter leaves the selection
     * unchanged.
     */
    private void selectMultiColorIndex(boolean scrollToItem) {
        SkuSetUnit.SkuSetHolder holder = skuUnit.getSkuSetUnit().getSelectedSkuSet();
        int index = multiColorAdapter.indexOfSku(holder);
        if (index == -1) {
            if (multiColorAdapter.getItemCount() == 0) {
                return;
            }
            index = 0;
        }
        if (multiColorGridView != null) {
            multiColorAdapter.setSelectedPosition(index);
            if (scrollToItem) {
                scrollMultiColorTo(index);
            }
        }
    }

    /**
     * Scrolls only when the target lies outside the visible range. Posting the scroll lets the
     * current layout pass finish first.
     */
    private void scrollMultiColorTo(final int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) multiColorGridView.getLayoutManager();
        final int firstVisible = layoutManager.findFirstVisibleItemPosition();
        final int lastVisible = layoutManager.findLastVisibleItemPosition();
        if ((position < firstVisible) || (position > lastVisible)) {
            multiColorGridView.post(new Runnable() {
                @Override
                public void run() {
                    multiColorGridView.smoothScrollToPosition(position);
                }
            });
        }
    }

    private void initTryFineTuneAnimation() {
        tryFineTuneAnimation = AnimationUtils.loadAnimation(Globals.getInstance().getApplicationContext(), R.anim.try_fine_tune);
        tryFineTuneAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The hint hides itself when its animation ends.
            @Override
            public void onAnimationEnd(Animation animation) {
                setTryFineTuneVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void refreshPalette(final boolean forceApply) {
        loadPalette(forceApply, false);
    }

    /**
     * Hides all grids, loads the palettes for the current level (2 in two-color mode, else 1), and
     * closes the busy session in onFinished.
     */
    private void loadPalette(final boolean forceApply, final boolean shouldApplyPalette) {
        perfectStyleUnit.hide();
        colorGridView.setVisibility(View.GONE);
        multiColorGridView.setVisibility(View.GONE);
        final BusySession busySession = getBusySession();
        new AsyncListLoader<SkuUnit2.Palette>(new Callable<List<SkuUnit2.Palette>>() {
            @Override
            public List<SkuUnit2.Palette> call() throws Exception {
                // When the snapshot's palette is the current palette, that palette is removed from
                // the loaded list.
                if (initialEditData != null &&
                        initialEditData.getPaletteGuid().equals(skuUnit.getPalette().getGuid())) {
                    int level = isTwoColorMode() ? 2 : 1;
                    List<SkuUnit2.Palette> palettes = skuUnit.getPalettes(level);
                    palettes.remove(skuUnit.getPalette());
                    return palettes;
                }
                return skuUnit.getPalettes(isTwoColorMode() ? 2 : 1);
            }
        }) {
            @Override
            protected void onLoaded() {
                super.onLoaded();
                refreshCategoryVisibility(skuUnit.isBuiltin());
                // Two-color mode hides the seek bars and feeds the perfect-style unit. Its
                // callback then goes through applyBuiltinSelection.
                if (isTwoColorMode()) {
                    hideSeekBars();
                    perfectStyleUnit.setPalettes(this, () -> applyBuiltinSelection());
                } else {
                    paletteAdapter.setItems(this);
                    colorGridView.setAlpha(0f);
                    colorGridView.setVisibility(View.VISIBLE);
                    colorGridView.animate().alpha(1.0f);

                    onPaletteLoaded(false);
                }
            }

            private void applyBuiltinSelection() throws Exception {
                perfectStyleUnit.setHasSelection(!skuUnit.isEmpty());
                onPaletteLoaded(true);
            }

            @Override
            protected void onFinished() {
                busySession.close();
            }

            // The flag is true on the perfect-style path. applyPaletteSelection takes it as its
            // two-color switch, and grid scrolling is skipped on that path.
            private void onPaletteLoaded(boolean noneSelected) {
                applyPaletteSelection(noneSelected,
                        shouldApplyPalette, forceApply);
                if (forceApply) {
                    refreshStyle(true, true);
                }
                if (!noneSelected) {
                    scrollToCurrentPalette(true);
                }
                // After any load, later palette taps refresh the seek bars from the palette.
                initialLookEmpty = true;

                updateManualButtonVisibility();
            }

            private void hideSeekBars() {
                colorSeekBar.setVisibility(View.INVISIBLE);
                shineSeekBar.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * Null-safe. Only builtin units can be in two-color mode.
     */
    private boolean isTwoColorMode() {
        return skuUnit != null
                && skuUnit.isBuiltin()
                && paletteCategory == PaletteCategory.TWO_COLORS;
    }

    private boolean isCategoryMatchingSelection() {
        return skuUnit != null
                && skuUnit.isBuiltin()
                && paletteCategory == categoryOf(skuUnit.getPalette());
    }

    /**
     * A selected set always maps to 1. For builtin units, force apply or a category mismatch
     * discards the found index. Example: a found index of 4 whose category differs gives 0, or 1
     * when forced.
     */
    private int findPaletteIndex(boolean forceApply) {
        if (skuUnit.getSkuSetUnit() != null
                 && skuUnit.getSkuSetUnit().getSelectedSkuSet() != SkuSetUnit.SkuSetHolder.EMPTY_HOLDER) {
            return 1;
        }
        SkuUnit2.Palette palette = skuUnit.getPalette();
        int index = paletteAdapter.indexOfPalette(palette);
        if (skuUnit.isBuiltin() &&
                (forceApply || (index != -1 && paletteCategory != categoryOf(palette)))) {
            index = -1;
        }
        return index != -1 ? index : (forceApply ? 1 : 0);
    }

    /**
     * On the two-color path the perfect-style unit is set to none or to the unit palette. Saved
     * edit colors replace its colors only when there are at least two of them.
     */
    private void applyPaletteSelection(boolean isTwoColorMode, boolean shouldApplyPalette, boolean forceApply) {
        SkuUnit2.Palette newPalette;
        if (isTwoColorMode) {
            if (TextUtils.isEmpty(getEditName())) {
                perfectStyleUnit.selectNone();
            } else {
                perfectStyleUnit.select(skuUnit.getPalette(), forceApply);
            }
            List<YMKPrimitiveData.Color> colorList = getEditColorList();
            if (!CollectionUtils.isEmpty((Collection) colorList) && colorList.size() > 1) {
                perfectStyleUnit.setColors(colorList);
            }
            newPalette = perfectStyleUnit.getSelection().getPalette();
        } else {
            int index = findPaletteIndex(shouldApplyPalette);
            if (paletteAdapter.getItemCount() > 0) {
                newPalette = paletteAdapter.getItem(index).getPalette();
            } else {
                newPalette = SkuUnit2.Palette.NONE;
            }
        }
        applyPalette(newPalette);
        // Seek bar values come from the palette only for a non-original palette while
        // initialLookEmpty is true, and only outside two-color mode.
        if (!HairDyePaletteAdapter.isOriginal(newPalette) && initialLookEmpty && !isTwoColorMode) {
            loadSeekBarValues(skuUnit, colorSeekBar, shineSeekBar).subscribe(Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER);
        }
        Stylist.getInstance().setPalette(newPalette);
    }

    /**
     * Copies the edit colors into a new list. The list is empty when there is no data, no palette
     * guid or no colors.
     */
    private List<YMKPrimitiveData.Color> getEditColorList() {
        final List<YMKPrimitiveData.Color> list = new ArrayList<>();
        final DataEditCenter.HairDyeEditData hairDyeEditData = getEditCenter().getHairDyeData();
        if (hairDyeEditData != null
                && !TextUtils.isEmpty(hairDyeEditData.getPaletteGuid())
                && !CollectionUtils.isEmpty((Collection) hairDyeEditData.getColors())) {
            list.addAll(hairDyeEditData.getColors());
        }
        return list;
    }

    /**
     * Saved data counts only when it has a palette guid and its customized flag is set, a flag
     * populateEditData sets from forceRefresh.
     */
    private boolean hasSavedEditData() {
        final DataEditCenter.HairDyeEditData hairDyeEditData = getEditCenter().getHairDyeData();
        return hairDyeEditData != null
                && !TextUtils.isEmpty(hairDyeEditData.getPaletteGuid())
                && hairDyeEditData.isCustomized();
    }

    private void initPaletteListener() {
        paletteAdapter.setOnTriggerListener(new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder h) {
                // Selecting the cell before reading getSelectedItem makes the tapped item the one
                // applied.
                paletteAdapter.setSelectedPosition(h.getAdapterPosition());
                ColorListAdapter.ColorItem item = paletteAdapter.getSelectedItem();
                applyPalette(item.getPalette());
                logApplyEvent();
                onPaletteChanged(item.getPalette());
                return true;
            }
        });
    }

    /**
     * An unknown palette falls back to the first cell. An empty grid is left alone.
     */
    private void scrollToCurrentPalette(final boolean scrollToItem) {
        SkuUnit2.Palette palette = skuUnit.getPalette();
        int index = paletteAdapter.indexOfPalette(palette);
        if (index == -1) {
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
            index = 0;
        }
        if (colorGridView != null) {
            paletteAdapter.setSelectedPosition(index);
            if (scrollToItem) {
                scrollPaletteTo(index);
            }
        }
    }

    private void scrollPaletteTo(final int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) colorGridView.getLayoutManager();
        final int firstVisible = layoutManager.findFirstVisibleItemPosition();
        final int lastVisible = layoutManager.findLastVisibleItemPosition();
        if ((position < firstVisible) || (position > lastVisible)) {
            colorGridView.post(new Runnable() {
                @Override
                public void run() {
                    colorGridView.smoothScrollToPosition(position);
                }
            });
        }
    }

    /**
     * The original palette clears the unit's palette. Any other palette is set and marks the unit
     * changed. The final stylist call runs in both branches, so the stylist matches the unit even
     * after a clear.
     */
    private void applyPalette(SkuUnit2.Palette palette) {
        if (HairDyePaletteAdapter.isOriginal(palette)) {
            skuUnit.clearPalette();
        } else {
            skuUnit.setPalette(palette);
            Stylist.getInstance().setPalette(palette);
            skuUnit.setChanged(true);
        }
        skuUnit.notifySelectionChanged();
        updateManualButtonVisibility();
        Stylist.getInstance().setPalette(skuUnit.getPalette());
    }

    /**
     * The original palette re-renders at once. Other palettes re-render only after their seek bar
     * values load, and only while initialLookEmpty is true; otherwise this method does not
     * re-render.
     */
    private void onPaletteChanged(SkuUnit2.Palette palette) {
        if (HairDyePaletteAdapter.isOriginal(palette)) {
            refreshStyle(true, true);
        } else if (initialLookEmpty) {
            loadSeekBarValues(skuUnit, colorSeekBar, shineSeekBar).subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    refreshStyle(true, true);
                }
            }, MainScheduler.ERROR_CONSUMER);
        }
    }

    /**
     * Colors are updated only in two-color mode with a named palette that the activity has marked
     * modified.
     */
    private void refreshStyle(boolean forceRefresh, boolean triggerByUser) {
        final boolean shouldUpdateColor = isTwoColorMode()
                && !isEmptyText(skuUnit.getPalette().getGuid())
                && getEditViewActivity().isPaletteModified(skuUnit.getPalette().getGuid());
        refreshStyleAndPalette(forceRefresh, triggerByUser, shouldUpdateColor);
    }

    /**
     * Clears the stylist's hair dye settings first. Empty guids, and cases where no mask detection
     * is needed, render directly; everything else goes through mask detection.
     */
    private void refreshStyleAndPalette(boolean forceRefresh, boolean triggerByUser, boolean shouldUpdateColor) {
        updateSkuState(skuUnit);
        final SkuUnit2.Palette palette = skuUnit.getPalette();
        final YMKPrimitiveData.ColorSample cs = palette.getData();
        final Stylist stylist = Stylist.getInstance();
        stylist.clearHairDyeSettings();
        if (TextUtils.isEmpty(cs.getGuid()) || !Stylist.getInstance().needsHairMaskDetection()) {
            StatusManager.getInstance().setPathName(cs.getGuid());
            final List<YMKPrimitiveData.Color> items = PanelDataCenter.getColors(palette.getData());
            setStatusPathName(cs.getGuid());
            updateEditData(shouldUpdateColor);
            int color0 = colorSeekBar.getProgress();
            int shine = shineSeekBar.getProgress();
            final List<Integer> colors = new ArrayList<>();
            colors.add(color0);
            stylist.setHairDyeColors(items);
            stylist.setShineIntensity((float) shine);
            stylist.setColorIntensities(colors);
            // An enabled picker overrides the seek bar intensity. With the seek bar at 70 and the
            // picker's first color at 40, the stylist receives [40].
            if (colorPickerUnit.isEnabled()) {
                stylist.setHairDyeColors(colorPickerUnit.getColors());
                colors.clear();
                colors.add(colorPickerUnit.getColors().get(0).getIntensity());
                stylist.setColorIntensities(colors);
            } else {
                applyEditDataToPicker(getEditCenter().getHairDyeData());
            }
            applyStyleAsync(forceRefresh, triggerByUser);
        } else {
            applyWithFaceReshaper();
        }
    }

    /**
     * Pending mask detection takes priority. Otherwise edit data is rebuilt without force when
     * requested, and the style is applied.
     */
    private void applyStyleOrSkip(boolean forceRefresh, boolean triggerByUser, boolean shouldUpdateColor) {
        if (Stylist.getInstance().needsHairMaskDetection()) {
            applyWithFaceReshaper();
        } else {
            if (shouldUpdateColor) {
                updateEditData(false);
            }
            applyStyleAsync(forceRefresh, triggerByUser);
        }
    }

    private void applyStyleAsync(boolean forceRefresh, boolean triggerByUser) {
        try {
            // History is recorded only for user-triggered applies, so other renders do not add
            // undo steps.
            BeautifierTaskInfo.Builder builder = BeautifierTaskInfo.builder().apply();
            if (triggerByUser) {
                builder.withHistory();
            }
            BeautifierTaskInfo info = builder.build();
            final Stylist.StyleRequest styleRequest
                    = new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), info)
                    .setStyler(Stylist.getInstance().renderOptions)
                    .setForceApply(forceRefresh)
                    .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                    .build();
            // Success finishes the beautifier work and may show the fine-tune hint. Failures are
            // only logged.
            applyWithCallback(styleRequest, new ResultCallback2() {
                @Override
                public void onSuccess(Object result) {
                    onBeautifierDone((BeautifierTaskInfo) result);
                    showFineTuneHint();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.error("HairDyePanel", "applyStyle failure", throwable);
                }

                @Override
                public void onComplete() {
                    onApplyComplete();
                }
            });
        } catch (Throwable throwable) {
            Log.warn("HairDyePanel", "applySkuEffect", throwable);
        }
    }

    /**
     * Holds the overlay busy session of the mask path. It is closed after the re-apply handlers
     * run, or when detection fails.
     */
    private final BusySession.BusySessionHolder busyHolder = new BusySession.BusySessionHolder();

    private void applyWithFaceReshaper() {
        FragmentActivity activity = getActivity();
        final ActivityUtils.FeatureGate featureGate = PermissionChecker.allOf(
                PermissionChecker.forActivity(activity),
                PermissionChecker.forFragment(this));
        // Stops when the activity or fragment fails its gate, before any busy session is opened.
        if (!featureGate.pass()) return;

        WindowOverlay session = (WindowOverlay) getBusySession();
        session.setAnchorView(new View(activity));
        busyHolder.set(session);
        // With a reshaper level the face is reshaped and the mask applied; otherwise only the mask
        // is detected. Both paths then re-enter the apply flow of the current mode.
        if (hasFaceReshaperLevel()) {
            addDisposable(applyOnlyFaceReshaper().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<BeautifierTaskInfo>() {
                @Override
                public void accept(BeautifierTaskInfo beautifierTaskInfo) throws Exception {
                    if (isSkuSetMode()) {
                        onSkuSetApplied();
                    } else {
                        onPaletteApplied();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.error("HairDyePanel", "applyWithOnlyFaceReshaperAndDetectHairDyeMask", throwable);
                    busyHolder.close();
                }
            }));
        } else {
            addDisposable(VenusHelper.getInstance()
                    .detectHairDyeMask(featureGate, BeautifierHolder.DefaultLookHolder.getMaskDetectSetting())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            if (isSkuSetMode()) {
                                onSkuSetApplied();
                            } else {
                                onPaletteApplied();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.error("HairDyePanel", "applyWithOnlyFaceReshaperAndDetectHairDyeMask", throwable);
                            busyHolder.close();
                        }
                    }));
        }
    }

    /**
     * Any reshaper intensity other than -1000 counts as a level.
     */
    private boolean hasFaceReshaperLevel() {
        return getEditCenter().getFaceReshaperIntensity() != -1000;
    }

    private void onPaletteApplied() {
        applyPalette(skuUnit.getPalette());
        onPaletteChanged(skuUnit.getPalette());
        busyHolder.close();
    }

    private void onSkuSetApplied() {
        applyStyleOrSkip(true, true, true);
        busyHolder.close();
    }

    /**
     * Turns hair dye off in the stylist and renders a blank edit center that carries only the
     * reshaper intensity. The current hair dye mask is then applied to that result. The work is
     * subscribed on the io scheduler.
     */
    protected Single<BeautifierTaskInfo> applyOnlyFaceReshaper() {
        Stylist.getInstance().setApplyHairDye(false);
        BeautifierTaskInfo info = BeautifierTaskInfo.builder().setUpdateFace().build();
        final DataEditCenter skipEditCenter = new DataEditCenter();
        skipEditCenter.setFaceReshaperIntensity(getEditCenter().getFaceReshaperIntensity());
        return runStyle(new Stylist.StyleRequest.Builder(skipEditCenter, info)
                .setForceApply(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setStyler(Stylist.getInstance().renderOptions)
                .build()).flatMap(new Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>() {
                                         @Override
                                         public SingleSource<BeautifierTaskInfo> apply(BeautifierTaskInfo taskInfo) throws Exception {
                                             return VenusHelper.getInstance().applyHairDyeMask(taskInfo, getHairDyeMaskParams());
                                         }
                                     }
        ).subscribeOn(Schedulers.io());
    }

    /** The hair dye edit whose mask is applied. */
    private DataEditCenter.HairDyeEditData getHairDyeMaskParams() {
        return getEditCenter().getHairDyeData();
    }

    private static void setStatusPathName(String pathName) {
        StatusManager.getInstance().setPathName(pathName);
    }

    /**
     * Restores the snapshot when nothing changed, otherwise stores data built for the current
     * mode. forceRefresh also skips the snapshot check. The picker is synced only when it is
     * visible.
     */
    private void updateEditData(boolean forceRefresh) {
        if (skuUnit == null) {
            return;
        }

        final DataEditCenter editCenter = getEditCenter();
        if (isUnchangedFromInitial(forceRefresh)) {
            editCenter.setHairDyeData(initialEditData);
        } else {
            editCenter.setHairDyeData(
                    isSkuSetMode() ? buildSkuSetEditData() : buildPaletteEditData(forceRefresh));
        }
        if (ColorPickerUnit.isVisible()) {
            applyEditDataToPicker(getEditCenter().getHairDyeData());
        }
    }

    /**
     * Blocks the calling thread on two pattern queries. Shine text such as "50, 60" becomes [50,
     * 60], and a non-numeric part throws NumberFormatException.
     */
    private void populateEditData(DataEditCenter.HairDyeEditData editData, boolean forceRefresh) {
        SkuUnit2.Palette palette = skuUnit.getPalette();
        final YMKPrimitiveData.Pattern params
                = PanelDataCenter.getPatternOfPalette(palette.getGuid()).blockingGet();
        final String patternId = params.getGuid();
        final List<Integer> originalColorIndexItems = (List) PanelDataCenter.querySubPaletteIntensities(patternId, palette.getGuid(), palette.getSubPaletteId()).blockingGet();
        final PanelDataState.PaletteInfo libImgState
                = PanelDataCenter.getPaletteInfo(patternId, palette.getGuid());
        List<Integer> colorIndex = new ArrayList<>();
        String[] parts = libImgState.getShineIntensityText().split(",");
        for (String part : parts) {
            colorIndex.add(Integer.valueOf(Integer.parseInt(part.trim())));
        }

        if (!TextUtils.isEmpty(patternId)) {
            editData.setPatternGuid(patternId);
        }

        float ombreRange = params.getOmbreRange();
        float ombreLineOffset = params.getOmbreLineOffset();

        // A value of -1 keeps the defaults of the edit data.
        if (-1f != ombreRange) {
            editData.setOmbreRange(ombreRange);
        }
        if (-1f != ombreLineOffset) {
            editData.setOmbreLineOffset(ombreLineOffset);
        }
        // The per-color lists are copied only when they hold exactly two entries, one for each
        // color.
        if (!CollectionUtils.isEmpty((Collection) colorIndex) && colorIndex.size() == 2) {
            editData.setShineIntensities(colorIndex);
        }
        if (!CollectionUtils.isEmpty((Collection) originalColorIndexItems) && originalColorIndexItems.size() == 2) {
            editData.setColorIntensities(originalColorIndexItems);
        }
        editData.setCustomized(forceRefresh);
    }

    private static boolean isEmptyText(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    private CharSequence getLookName() {
        final DataEditCenter.DataEditItem editData = getEditCenter().getHairDyeData();
        return editData != null ? editData.getPaletteGuid() : "";
    }

    /**
     * Shows the button for a named palette or a selected set, and otherwise keeps its space with
     * INVISIBLE.
     */
    private void updateManualButtonVisibility() {
        final String patternName
                = skuUnit.getPalette()
                .getData().getGuid();
        final boolean hasSkuSet = skuUnit.getSkuSetUnit() != null
                && skuUnit.getSkuSetUnit().getSelectedSkuSet() != SkuSetUnit.SkuSetHolder.EMPTY_HOLDER;
        boolean shouldShowButton = !TextUtils.isEmpty(patternName) || hasSkuSet;
        manualButton.setVisibility(shouldShowButton ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void setupHelpButton() {
        final View tutorialButton = findView(R.id.helpToBc);
        // The button appears only when the tutorial id has a post. Clicks set the help flag,
        // record an event and open the post URI.
        if (tutorialButton != null && TutorialHelper.hasPostId(getTutorialText())) {
            tutorialButton.setVisibility(View.VISIBLE);
            tutorialButton.setOnClickListener(getClickHandler().wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditViewActivity.helpOpened = true;
                    new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
                    final Uri uri = TutorialHelper.getPostUri(getTutorialText());
                    Intents.openUri(getActivity(), uri, null, null);
                }
            }));
        }
    }

    /**
     * Needs the fragment view to exist, since checkNotNull throws without it. The unit starts
     * hidden until a two-color load shows it.
     */
    private void initPerfectStyleUnit() {
        perfectStyleUnit = new PerfectStyleUnit(
                this, Preconditions.checkNotNull(getView()));
        perfectStyleUnit.hide();
        final HairDyePanel panel = this;
        perfectStyleUnit.setOnColorChangeListener((PerfectStyleUnit.OnColorChangeListener)
                color -> panel.onPerfectColorChanged(color));
        perfectStyleUnit.setOnColorIndexChangeListener((PerfectStyleUnit.OnColorIndexChangeListener)
                i -> panel.onPerfectColorIndexChanged(i));
        perfectStyleUnit.setOnPaletteClickListener((PerfectStyleUnit.OnPaletteClickListener)
                style -> panel.onPerfectStyleSelected(style));
    }

    /**
     * A color change applies its palette and re-renders with force and history.
     */
    private void onPerfectColorChanged(PerfectStyleUnit.ColorSelection color) {
        Log.debug("HairDyePanel", "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + color.getPalette().getGuid());
        applyPalette(color.getPalette());
        logApplyEvent();
        refreshStyle(true, true);
    }

    /**
     * Does nothing when the picker already has this index selected.
     */
    private void onPerfectColorIndexChanged(int i) {
        Log.debug("HairDyePanel", "[initPerfectStyleUnit] setOnColorIndexChangeListener");
        if (colorPickerUnit.getSelectedIndex() == i) {
            return;
        }
        colorPickerUnit.setSelectedIndex(i);
    }

    /**
     * Colors update only when no customized edit data is saved. The choice is stored on the
     * activity under the palette guid, and refreshStyle later reads it there.
     */
    private void onPerfectStyleSelected(PerfectStyleUnit.ColorSelection style) {
        logApplyEvent();
        final boolean shouldUpdateColor = !hasSavedEditData();
        getEditViewActivity().setPaletteModified(style.getPalette().getGuid(), shouldUpdateColor);
        refreshStyleAndPalette(true, true, shouldUpdateColor);
    }

    private int getColorSeekBarValue() {
        return getColorValue(getEditCenter());
    }

    private static int getColorValue(SessionState sessionState) {
        return getColorValue(sessionState.getDataEditCenter());
    }

    /**
     * A missing or negative intensity gives 50. An intensity of 72 gives 72.
     */
    private static int getColorValue(DataEditCenter editCenter) {
        if (editCenter != null
                && editCenter.getHairDyeData() != null
                && editCenter.getHairDyeData().getIntensity() >= 0
        ) {
            return Math.round(editCenter.getHairDyeData().getIntensity());
        }
        return 50;
    }

    private int getShineSeekBarValue() {
        return getShineValue(getEditCenter());
    }

    private static int getShineValue(SessionState sessionState) {
        return getShineValue(sessionState.getDataEditCenter());
    }

    /**
     * Uses the first shine intensity. No list, an empty list or a negative first entry gives 50.
     */
    private static int getShineValue(DataEditCenter editCenter) {
        if (editCenter != null
                && editCenter.getHairDyeData() != null
                && !CollectionUtils.isEmpty((Collection) editCenter.getHairDyeData().getShineIntensities())
                && editCenter.getHairDyeData().getShineIntensities().get(0) >= 0
        ) {
            return Math.round(editCenter.getHairDyeData().getShineIntensities().get(0));
        }
        return 50;
    }

    /**
     * Overlays the manual button above the panel and toolbars. restoreToolbarLayout undoes the
     * same overlay.
     */
    private void layoutToolbarForFineTune() {
        ViewGroupUtils.overlay(getActivity(), manualButton,
                        R.id.hairDyePanel, R.id.topToolBar, R.id.saveCustomLookButton)
                .apply();
    }

    private void restoreToolbarLayout() {
        if (!PermissionChecker.forActivity(getActivity()).pass()) return;

        ViewGroupUtils.overlay(getActivity(), manualButton,
                R.id.hairDyePanel, R.id.topToolBar, R.id.saveCustomLookButton)
                .restore();
    }

    /**
     * Skipped for unnamed palettes and while downloads run. The preference flag is written before
     * showing, so the hint appears at most once per stored preference.
     */
    private void showFineTuneHint() {
        if (TextUtils.isEmpty(skuUnit.getPalette()
                .getData().getGuid())
                || SkuDownloader.ColorPickerSkuDownloader.isDownloading()
                ) {
            return;
        }
        if (!PreferenceHelper.getBoolean("HAS_SHOW_TRY_FINE_TUNE", false)) {
            PreferenceHelper.putBoolean("HAS_SHOW_TRY_FINE_TUNE", true);
            setTryFineTuneVisibility(View.VISIBLE);
        }
    }

    /**
     * Visible starts the animation, and any other value stops it. Nothing changes when the
     * activity or fragment fails its gate.
     */
    public final void setTryFineTuneVisibility(int visibility) {
        final boolean enabled = PermissionChecker.allOf(
                PermissionChecker.forActivity(getActivity()),
                PermissionChecker.forFragment(this))
                .pass();
        if (!enabled) return;

        View tryFineTune = findView(R.id.tryFineTune);
        if (visibility == View.VISIBLE) {
            tryFineTune.startAnimation(tryFineTuneAnimation);
        } else {
            tryFineTune.clearAnimation();
        }
        tryFineTune.setVisibility(visibility);
    }

    @Override
    protected String getTutorialText() {
        return TutorialHelper.HAIR_DYE.getButtonId();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return skuPanelListener;
    }

    /**
     * The panel listener exposes the current unit and sends a page view event whenever the panel
     * is shown.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new SkuTaskListener() {
        @Override
        public SkuUnit2 getSkuUnit() {
            return skuUnit;
        }

        @Override
        public void onShow() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.HairDye).send();
        }
    };

    /**
     * Only undo/redo and APPLY_AFTER_FACE_CHANGED events resync the panel. The sku ids are
     * captured before restore changes the selection. The sku set guid is captured only in sku-set
     * mode and is "" otherwise. Restore errors are logged.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState sessionState = event.getSessionState();
        if (!event.isUndoRedo() && event.getDirection() != ImageStateChangedEvent.ActionDirection.APPLY_AFTER_FACE_CHANGED) {
            return;
        }

        final String originSkuId = skuUnit.getSku().getGuid();
        final String originSkuSetId = skuUnit.getSku().getGuid().equals("SKU_SET_SKU_ID")
                ? skuUnit.getSku().getSkuSeriesId()
                : "";

        final HairDyePanel thisPanel = HairDyePanel.this;
        // Restores the unit from the session state, then resyncs the views with the ids captured
        // before the restore.
        addDisposable(skuUnit.restoreState(sessionState).subscribe(() -> {
            thisPanel.onImageStateUpdated(originSkuId, sessionState, originSkuSetId);
        }, MainScheduler.ERROR_CONSUMER));
    }

    /**
     * Compares the restored sku with the captured one. Sku-set mode reselects when the series is
     * unchanged and reloads the sets otherwise. Without hair dye data only the selection display
     * is synced.
     */
    private void onImageStateUpdated(final String originSkuId, final SessionState sessionState, final String originSkuSetId) throws Exception {
        final boolean isSameSelection = skuUnit.getSku().getGuid().equals(originSkuId);
        final boolean isColorActive = isTwoColorMode();
        final boolean isSkuSetSelected = skuUnit.getSku().getGuid().equals("SKU_SET_SKU_ID");

        if (!hasEditCenter(sessionState)) {
            if (isSkuSetSelected) {
                selectMultiColorIndex(true);
                showProductItemInfo(skuUnit.getSkuSetUnit());
            } else {
                updateNonSkuPalette(isColorActive);
                refreshSkuPanel();
            }
            return;
        }

        boolean isSameSkuSet = isSameSkuSetSku(originSkuSetId);

        if (isSkuSetSelected) {
            if (isSameSkuSet) {
                selectMultiColorIndex(true);
                showProductItemInfo(skuUnit.getSkuSetUnit());
            } else {
                reloadSkuSetPatterns(false);
            }
            return;
        }

        // The seek bars are updated only outside two-color mode, where they are visible.
        if (!isColorActive) {
            colorSeekBar.setProgressValue(getColorValue(sessionState));
            shineSeekBar.setProgressValue(getShineValue(sessionState));
        }

        final boolean isSameColorMode = isCategoryMatchingSelection();
        // A changed sku, or a builtin category that no longer matches the palette, reloads the
        // palette list without forcing.
        if (!isSameSelection || (skuUnit.isBuiltin() && !isSameColorMode)) {
            if (skuUnit.isBuiltin()) {
                syncPaletteCategory();
            }
            refreshPalette(false);
        } else if (isColorActive) {
            perfectStyleUnit.select(skuUnit.getPalette(), false);
            List<YMKPrimitiveData.Color> colorList = getEditColors(sessionState);
            if (!CollectionUtils.isEmpty((Collection) colorList) && colorList.size() > 1) {
                perfectStyleUnit.setColors(colorList);
            }
        } else {
            scrollToCurrentPalette(true);
        }
        refreshSkuPanel();
    }

    private void refreshSkuPanel() {
        updateSkuState(skuUnit);
    }

    /** The stylist follows the unit's palette (the one the panel's controls show). */
    private void updateSkuState(SkuUnit2 unit) {
        Stylist.getInstance().setPalette(unit.getPalette());
    }

    private static boolean hasEditCenter(SessionState sessionState) {
        return sessionState.getDataEditCenter() != null
                && sessionState.getDataEditCenter().getHairDyeData() != null;
    }

    /**
     * Null-safe. Compares the restored sku's series id with the captured one.
     */
    private boolean isSameSkuSetSku(String originSkuSetSkuId) {
        return skuUnit != null
                && skuUnit.getSku() != null
                && skuUnit.getSku().getSkuSeriesId().equals(originSkuSetSkuId);
    }

    /**
     * Same rules as getEditColorList, but the colors are read from the restored session.
     */
    private static List<YMKPrimitiveData.Color> getEditColors(SessionState sessionState) {
        final List<YMKPrimitiveData.Color> list = new ArrayList<>();
        final DataEditCenter.HairDyeEditData hairDyeEditData = sessionState.getDataEditCenter().getHairDyeData();
        if (hairDyeEditData != null
                && !TextUtils.isEmpty(hairDyeEditData.getPaletteGuid())
                && !CollectionUtils.isEmpty((Collection) hairDyeEditData.getColors())) {
            list.addAll(hairDyeEditData.getColors());
        }
        return list;
    }

    private void updateNonSkuPalette(boolean isColorActive) {
        if (isColorActive) {
            perfectStyleUnit.selectNone();
        } else {
            scrollToCurrentPalette(true);
        }
    }

    /**
     * While the fine-tune dialog is open the bottom toolbar stays hidden instead of being
     * refreshed.
     */
    @Override
    protected void refreshEditView() {
        if (fineTuneDialog != null) {
            getEditViewActivity().setBottomToolBarVisibility(View.INVISIBLE);
        } else {
            super.refreshEditView();
        }
    }

    /**
     * Reads the first color's intensities on the io scheduler and sets both seek bars on the main
     * thread. Negative values become 50, so intensity -1 with shine 80 gives 50 and 80. An empty
     * sample or no colors yields an unset builder.
     */
    public static Completable loadSeekBarValues(final SkuUnit2 skuUnit, final SeekBarUnit colorSeekBar, final SeekBarUnit shineSeekBar) {
        final SkuUnit2.Palette palette = skuUnit.getPalette();
        return Single.fromCallable(new Callable<SkuUnit2.PatternIndices>() {
            @Override
            public SkuUnit2.PatternIndices call() throws Exception {
                final YMKPrimitiveData.ColorSample cs = palette.getData();
                if (cs == YMKPrimitiveData.ColorSample.EMPTY) {
                    return new SkuUnit2.PatternIndices.Builder().build();
                }
                final List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors(cs);
                if (colors.isEmpty()) {
                    return new SkuUnit2.PatternIndices.Builder().build();
                }
                final int colorIndex = colors.get(0).getIntensity();
                final int shineIndex = colors.get(0).getShineIntensity();
                return new SkuUnit2.PatternIndices.Builder()
                        .setColorIntensity(colorIndex < 0 ? 50 : colorIndex)
                        .setShapeIntensity(shineIndex < 0 ? 50 : shineIndex)
                        .build();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(new Consumer<SkuUnit2.PatternIndices>() {
                    @Override
                    public void accept(SkuUnit2.PatternIndices indices) throws Exception {
                        colorSeekBar.setProgressValue(indices.getColorIntensity());
                        shineSeekBar.setProgressValue(indices.getShapeIntensity());
                    }
                }).ignoreElement();
    }

    /**
     * Marks that an apply happened, for the apply event.
     */
    private static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }
}
