/*
 * Runs the lipstick panel of the live camera. It turns the selected pattern and palette into an
 * effect task for the camera's effect controller, and keeps a color picker unit in step with that
 * selection. The picker's callback object reads and writes the live lipstick data, a store of
 * custom colors keyed by palette and pattern, and panel data, and it finishes its Completable
 * chains on the main thread. A category field, taken from an endless one-color, ombre and
 * two-colors iterator, sets how many colors and which style of palettes the palette list loads.
 * colorPickerUnit is assigned in onActivityCreated, after the superclass call, and the picker
 * methods here dereference it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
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

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;

/**
 * Shows the live cam panel for lipstick.
 */
public final class CameraLipstickPanel extends CameraPatternPalettePanel
{
    /**
     * Created in setupColorPicker. The panel pushes colors, the pattern list, palette info and the
     * enabled state into it, and reads edited colors back from it.
     */
    private ColorPickerUnit colorPickerUnit;
    private final YMKPrimitiveData.LipstickType defaultLipstickType = YMKPrimitiveData.LipstickType.GLOSS;
    /**
     * Starts as gloss and goes back to it after resetEffect or when no pattern is selected.
     * updatePreview looks this type's name up in the pattern adapter.
     */
    YMKPrimitiveData.LipstickType currentLipstickType = defaultLipstickType;
    /**
     * The same object createPaletteAdapter hands to the superclass. It is kept with its
     * holographic type so that refreshEntry, setSelection and notifyItemsChanged can be called on
     * it.
     */
    CameraPaletteAdapter.HolographicPaletteAdapter paletteAdapter2;
    private View topCircle;
    private View bottomCircle;
    /**
     * Cycles without end, so each click on the category button moves ONE_COLOR to OMBRE to
     * TWO_COLORS and then back to ONE_COLOR.
     */
    final Iterator<Category> categoryIterator = Iterables.cycle(Category.ONE_COLOR, Category.OMBRE, Category.TWO_COLORS).iterator();

    /**
     * The first next() call sets this to ONE_COLOR, which leaves OMBRE as the iterator's next
     * value.
     */
    Category category = categoryIterator.next();

    /**
     * Returned by getSkuPanelType. When the panel reports ready, it sends a page-view event for
     * the lip color feature.
     */
    SkuPanel.SkuPanelListener skuPanelListener2 = new TryoutListener()
    {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    /**
     * Chooses the video layout when the host is in video mode or video consultation is enabled.
     * Otherwise it chooses the camera layout.
     */
    @Override
    protected int getLayoutResId()
    {
        final int layoutResId;

        if (cameraHost.isVideoMode() || VideoConsultationUtility.isEnabled()) {
            layoutResId = R.layout.panel_unit_live_2gridview_video_lipstick;
        } else {
            layoutResId = R.layout.panel_unit_live_2gridview_camera_lipstick;
        }

        return layoutResId;
    }

    /**
     * Reads the GUIDs of the selected palette and pattern, so both adapters need a selection here.
     * The downloader flag picks which helper supplies the colors. With no colors, the picker is
     * disabled and a failed future is returned without touching the camera.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect()
    {

        final String paletteKey = paletteAdapter2.getSelectedItem().getGuid();
        final String patternKey = patternAdapter.getSelectedItem().getGuid();
        final List<YMKPrimitiveData.Color> colorsCopy;
        if (SkuDownloader.ColorPickerSkuDownloader.isEnabled()) {
            colorsCopy = getColorListWithDefaults(skuUnit, getBeautyMode(), paletteAdapter2);
        } else {
            colorsCopy = fillDefaultColors(skuUnit, getBeautyMode(), paletteAdapter2);
        }


        if (CollectionUtils.isEmpty(colorsCopy)) {
            hideColorPicker();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        // This bare task holds only the mode, palette and pattern. PanelDataCenter derives effect
        // parameters from it, and those parameters are set on the real builder after the makeup
        // controller's config.
        final ApplyEffectCtrl.EffectTask request = new ApplyEffectCtrl.EffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPaletteGuid(paletteKey)
                .setPatternGuid(patternKey)
                .build();

        ApplyEffectCtrl.EffectBuilder effectBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                .setBeautyMode(getBeautyMode()).setPatternGuid(patternKey).setPaletteGuid(paletteKey)
                .setColors(colorsCopy).setOptions(makeupCtrl.getConfig())
                .setOptions(PanelDataCenter.toEffectParams(request));

        // The live setting for this beauty mode is stored from buildSetting(0) before the task is
        // built and applied.
        PanelDataCenter.setLiveSetting(getBeautyMode(), effectBuilder.buildSetting(0));
        final ApplyEffectCtrl.EffectTask effectTask = effectBuilder.build();
        final ListenableFuture<ApplyEffectCtrl.EffectTask> result = cameraHost.getApplyEffectCtrl().apply(effectTask);

        // After the apply future completes, this runs on the main thread. It refreshes the picker
        // only while the picker is hidden, so an open picker keeps what it shows.
        AsyncHelper.addCallback(result, new ResultCallback2<ApplyEffectCtrl.EffectTask>()
        {
            @Override
            public void onComplete()
            {
                if (!colorPickerUnit.isVisible()) {
                    // The first color's intensity is given to every color. For example, colors at
                    // 40 and 70 both become 40 in applyColorsToPicker.
                    setPaletteList(patternKey, paletteKey, colorsCopy, colorsCopy.get(0).getIntensity());
                }
            }
        }, CallingThread.MAIN);

        return result;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        // The superclass runs first. Then the category button is wired and the picker is created.
        super.onActivityCreated(savedInstanceState);

        selectInitialPattern();
        setupColorPicker();
    }

    /**
     * Wires the category button behind a permission guard and the click throttle. A click records
     * that the button was used, which stops further hint animations through loadPatterns. It then
     * takes the next category, relabels the button and rebuilds the palette list for that
     * category.
     */
    private void selectInitialPattern() {
        findView(R.id.makeupCamLipstickCategory)
                .setOnClickListener(PermissionChecker.guard(PermissionChecker.forActivity(getActivity()), clickThrottle.wrap(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v) {
                        PreferenceHelper.setLipstickCategoryClicked(true);
                        setCategory(categoryIterator.next());
                        setCategoryText(category.stringId);
                        initPaletteRecyclerView();
                    }
                })));
    }

    private void setupColorPicker()
    {
        colorPickerUnit = ColorPickerUnit.create(CameraLipstickPanel.this, new ColorPickerHost.Callback() {
            // Holds the live lipstick data saved when a comparison starts. getAndSet(null) hands
            // it back once, so a repeated onCompareEnd applies nothing.
            private AtomicReference<DataEditCenter.LipstickItem> snapshot = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
                // Any color edit re-applies the whole effect rather than patching single colors.
                reapplyEffect();
            }

            @Override
            public Completable onApply() {
                // Logs the apply event for the selected palette, then writes the picker's colors
                // into the palette item and the panel data.
                final SkuUnit2.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getGuid());
                return buildCurrentPanelData();
            }

            @Override
            public void onOpen() {
                // When the picker opens, the current lipstick colors are cached for this palette
                // and pattern pair. This happens only if the pair has no cached entry yet.
                storeCustomPalette();
            }

            @Override
            public void onColorChanged() {
                paletteAdapter2.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                // Restores the colors that buildEditCenter takes from the custom color store. If
                // there is no lipstick item, or it has no colors, nothing happens.
                final SkuUnit2.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                final SkuUnit2.Pattern2 pattern = getPatternAdapter().getSelectedItem().getPattern();
                final DataEditCenter.LipstickItem editItem = buildEditCenter().getLipstickItem();
                if (editItem == null || CollectionUtils.isEmpty(editItem.getColors())) {
                    return;
                }
                final List<YMKPrimitiveData.Color> colors = editItem.getColors();
                final PanelDataSource.PanelDataState.PaletteInfo paletteInfo = editItem.getPaletteInfo();
                // The picker gets the restored colors first, because buildCurrentPanelData in the
                // chain below copies the picker's colors into the palette.
                applyColorsToPicker(colors, colors.get(0).getIntensity());
                // The busy session is taken before the chain starts. doFinally closes it whether
                // the chain succeeds or fails.
                final BusySession busy = getBusySession();
                ColorEventTracker.getInstance().trackReset(palette.getSkuGuid(), palette.getGuid());
                // Saves the restored colors, writes back the cached palette info, then re-applies
                // the item's pattern key. Results are observed on the main thread. Only on success
                // is the effect re-applied through onColorsChanged.
                addDisposable(buildCurrentPanelData().andThen(PanelDataCenter.updatePaletteInfo(pattern.getGuid(), palette.getGuid(), paletteInfo)).andThen(applyColorKey(editItem.getPatternGuid())).observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
                    @Override
                    public void run() {
                        busy.close();
                    }
                }).subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        onColorsChanged(colors);
                    }
                }, new Consumer<Throwable>() {
                    public void accept(Throwable throwable) throws Exception {
                        // A failed reset is only logged, and the busy session is still closed.
                        Log.e("CameraLipstickPanel", "[onReset] failed.", throwable);
                    }
                }));
            }

            @Override
            public void onCompareStart() {
                // Saves the current live lipstick data, then applies the item built from cached
                // colors. onCompareEnd puts the saved data back.
                final DataEditCenter.LipstickItem editItem = buildEditCenter().getLipstickItem();
                if (editItem != null) {
                    snapshot.set(LiveMakeupDataProvider.getLipstickData());
                    trackApplyFuture(applyEditItem(editItem));
                }
            }

            @Override
            public void onCompareEnd() {
                final DataEditCenter.LipstickItem editItem = snapshot.getAndSet(null);
                if (editItem != null) {
                    trackApplyFuture(applyEditItem(editItem));
                }
            }

            @Override
            public Completable applyPattern(ColorPickerAdjuster.Pattern2 type) {
                // A pattern chosen in the picker is applied by its key, which is used as the color
                // key.
                return applyColorKey(type.key);
            }

            private Completable applyColorKey(final String colorKey) {
                // Completes at once when the live lipstick data lacks a pattern or palette GUID.
                // Otherwise it changes the stored pattern, reloads the pattern list into the
                // adapter, and on the main thread points skuUnit at the pattern whose key matches.
                final DataEditCenter.LipstickItem editItem = LiveMakeupDataProvider.getLipstickData();
                if (TextUtils.isEmpty(editItem.getPatternGuid()) || TextUtils.isEmpty(editItem.getPaletteGuid())) {
                    return Completable.complete();
                }

                return PanelDataCenter.changePattern(editItem.getPatternGuid(), editItem.getPaletteGuid(), colorKey)
                        .andThen(Single.fromCallable(new Callable<List>() {
                            @Override
                            public List call() throws Exception {
                                return fetchPatterns();
                            }
                        }).flatMap((Function) new Function<List, SingleSource>() {
                            @Override
                            public SingleSource apply(List patternItems) throws Exception {
                                // loadPatterns on the adapter yields the Single that carries the
                                // loaded list on to the next step.
                                return toPatternSource(patternItems);
                            }
                        })).observeOn(AndroidSchedulers.mainThread())
                        .flatMapCompletable(new Function<List, CompletableSource>() {
                            @Override
                            public CompletableSource apply(List objects) throws Exception {
                                return selectPatternKey(colorKey, objects);
                            }
                        });
            }

            private SingleSource toPatternSource(List patternItems) throws Exception {
                return patternAdapter.loadPatterns(patternItems);
            }

            private List fetchPatterns() throws Exception {
                return CameraLipstickPanel.this.getPatterns();
            }

            private CompletableSource selectPatternKey(String colorKey, List patternItems) throws Exception {
                // If the key is not in the adapter, the index is not a valid position and
                // skuUnit's pattern stays as it was. The result always completes.
                final int i = CameraLipstickPanel.this.patternAdapter.indexOf(colorKey);
                if (patternAdapter.isValidPosition(i)) {
                    final SkuUnit2.Pattern2 pattern = patternAdapter.getItem(i).getPattern();
                    skuUnit.setPattern(pattern);
                }

                return Completable.complete();
            }

            @Override
            public Completable applyShimmer(int h, final int s, final int v, int hh, int ss, int vv, int intensity) {
                // Completes at once without a pattern or palette GUID. Otherwise the base and
                // shimmer HSV values plus intensity are stored as palette info, and then the
                // palette entry is redrawn on the main thread.
                final DataEditCenter.LipstickItem editItem = LiveMakeupDataProvider.getLipstickData();
                if (TextUtils.isEmpty(editItem.getPatternGuid()) || TextUtils.isEmpty(editItem.getPaletteGuid())) {
                    return Completable.complete();
                }

                return PanelDataCenter.updatePaletteInfo(editItem.getPatternGuid(), editItem.getPaletteGuid(), toPaletteInfo(h, s, v, hh, ss, vv, intensity))
                        .observeOn(AndroidSchedulers.mainThread())
                        .andThen(Completable.fromRunnable(new Runnable() {
                            @Override
                            public void run() {
                                applyHolographicColor(editItem);
                            }
                        }));
            }

            private void applyHolographicColor(DataEditCenter.LipstickItem editItem) {
                // Only a holographic pattern redraws its palette entry after a shimmer change.
                if (YMKPrimitiveData.LipstickType.fromName(editItem.getPatternGuid()) == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                    paletteAdapter2.refreshEntry(editItem.getPaletteGuid());
                }
            }

            @Override
            public void onRefresh() {
                onColorPickerClosed();
            }

            // Packs the two HSV triples and the intensity into the palette info format that
            // PanelDataCenter stores.
            private PanelDataSource.PanelDataState.PaletteInfo toPaletteInfo(int h, int s, int v, int hh, int ss, int vv, int intensity) {
                return DataEditCenter.LipstickItem.createPaletteInfo(h, s, v, hh, ss, vv, intensity);
            }

            // If a palette is selected, its item takes the picker's current colors and is redrawn.
            // Then the selected palette sample and pattern data are applied as a custom palette to
            // the current look for this beauty mode.
            Completable buildCurrentPanelData() {
                if (paletteAdapter2.hasSelection()) {
                    final ColorListAdapter.ColorItem item = paletteAdapter2.getSelectedItem();
                    item.setColors(colorPickerUnit.getColors());
                    paletteAdapter2.notifyItemChanged(paletteAdapter2.getSelectedPosition());
                }

                final YMKPrimitiveData.ColorSample colorSample = getPaletteAdapter().getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern shadeData = getPatternAdapter().getSelectedItem().getPattern().getData();
                return PanelDataCenter.applyCustomPalette(colorSample, shadeData, LiveLookManager.getInstance().getCurrentLook(), getBeautyMode());
            }

            // With no cached entry for the selected palette's GUID, this returns a fresh
            // DataEditCenter. Otherwise it takes the current makeup data, fills in a missing
            // lipstick item from the live lipstick data, and lays the cached colors, intensity,
            // gloss and shine settings over it.
            DataEditCenter buildEditCenter() {
                YMKPrimitiveData.ColorSample colorSample = getPaletteAdapter().getSelectedItem().getPalette().getData();

                CustomColorStore.Entry cached = CustomColorStore.getInstance().getEntry(colorSample.getGuid());
                if (cached == null) {
                    return new DataEditCenter();
                }

                DataEditCenter editCenter = LiveMakeupDataProvider.getCurrentMakeupData();
                editCenter.setLipstickItem(editCenter.getLipstickItem() != null ? editCenter.getLipstickItem() : LiveMakeupDataProvider.getLipstickData());

                final List<YMKPrimitiveData.Color> colors = cached.getColors();
                if (!CollectionUtils.isEmpty(colors)) {
                    PanelDataSource.PanelDataState.PaletteInfo paletteInfo = cached.getPaletteInfo();
                    DataEditCenter.LipstickItem editItem = editCenter.getLipstickItem();
                    editItem.setColors(colors);
                    // The item's intensity comes from the first cached color. For example, cached
                    // colors at 55 and 80 give an intensity of 55.
                    editItem.setIntensity(colors.get(0).getIntensity());
                    editItem.setGlossLevel(paletteInfo.getGloss());
                    editItem.setShineSettings(new DataEditCenter.ShineSettings(paletteInfo.getShimmerIntensity(), paletteInfo.getShimmerGranularity(), paletteInfo.getShimmerDensity(),
                            paletteInfo.getShimmerColor()));
                    editCenter.setLipstickItem(editItem);
                }
                return editCenter;
            }

            void storeCustomPalette() {
                final DataEditCenter.LipstickItem editItem = LiveMakeupDataProvider.getLipstickData();
                // An existing entry for this palette and pattern pair is kept. Later opens
                // therefore never overwrite the colors cached on the first open.
                if (CustomColorStore.getInstance().contains(editItem.getPaletteGuid(), editItem.getPatternGuid())) {
                    return;
                }

                List<YMKPrimitiveData.Color> colors = editItem.getColors();
                for (YMKPrimitiveData.Color color : colors) {
                    // Every color is given the item's overall intensity before it is cached.
                    color.setIntensity(editItem.getIntensity());
                }

                // The palette info is read from the database for skuUnit's current pattern and
                // palette, while the GUIDs stored come from the live edit item.
                final CustomColorStore.Entry cacheItem = new CustomColorStore.Entry.Builder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(editItem.getPaletteGuid())
                        .setPatternGuid(editItem.getPatternGuid())
                        .setColors(colors)
                        .setPaletteInfo(getCurrentPaletteInfo())
                        .build();

                CustomColorStore.getInstance().save(cacheItem);
            }

            // Does the same work as applyEffect, but from a given edit item. It also updates the
            // picker before applying rather than after the future completes.
            private ListenableFuture<ApplyEffectCtrl.EffectTask> applyEditItem(DataEditCenter.DataEditItem editItem) {
                final List<YMKPrimitiveData.Color> colors = editItem.getColors();
                // A null or empty list disables the picker and fails instead of reading colors.get(0).
                if (CollectionUtils.isEmpty(colors)) {
                    hideColorPicker();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // The picker, its pattern list and its palette info are set to this item before
                // the camera applies it.
                setPaletteList(editItem.getPatternGuid(), editItem.getPaletteGuid(), colors, colors.get(0).getIntensity());

                // Built only to derive effect parameters for this palette and pattern, as in
                // applyEffect.
                final ApplyEffectCtrl.EffectTask request = new ApplyEffectCtrl.EffectBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(editItem.getPaletteGuid())
                        .setPatternGuid(editItem.getPatternGuid())
                        .build();

                ApplyEffectCtrl.EffectBuilder effectBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                        .setBeautyMode(getBeautyMode()).setPatternGuid(editItem.getPatternGuid()).setPaletteGuid(editItem.getPaletteGuid())
                        .setColors(colors).setOptions(makeupCtrl.getConfig())
                        .setOptions(PanelDataCenter.toEffectParams(request));

                PanelDataCenter.setLiveSetting(getBeautyMode(), effectBuilder.buildSetting(0));
                final ApplyEffectCtrl.EffectTask effectTask = effectBuilder.build();
                return cameraHost.getApplyEffectCtrl().apply(effectTask);
            }
        });

    }

    /**
     * Reads from the database the palette info stored for skuUnit's selected pattern and palette.
     */
    private PanelDataSource.PanelDataState.PaletteInfo getCurrentPaletteInfo() {
        return queryPaletteInfo(skuUnit.getPattern().getGuid(), skuUnit.getPalette().getGuid());
    }

    private static PanelDataSource.PanelDataState.PaletteInfo queryPaletteInfo(String pattern, String palette) {
        return PanelDataSource.PatternQuery.getPaletteInfo(YmkDatabaseHelper.getReadableDatabase2(), pattern, palette);
    }

    /**
     * Sets the picker's colors first, then its pattern list with this pattern checked, then the
     * palette info read from the database. The fourth argument is used as the intensity given to
     * every color.
     */
    private void setPaletteList(String pattern, String palette, List<YMKPrimitiveData.Color> colors, int paletteSpecialType) {
        applyColorsToPicker(colors, paletteSpecialType);

        setPaletteList(pattern);

        applyMakeupData(pattern, palette);
    }

    /**
     * A null or empty list only disables the picker. Otherwise each color object in the list gets
     * the given intensity before the list is handed to the picker and the picker is enabled.
     */
    private void applyColorsToPicker(List<YMKPrimitiveData.Color> colors, int paletteSpecialType) {
        if (CollectionUtils.isEmpty(colors)) {
            colorPickerUnit.setEnabled(false);
            return;
        }

        for (YMKPrimitiveData.Color color : colors) {
            color.setIntensity(paletteSpecialType);
        }

        colorPickerUnit.setColors(colors);
        colorPickerUnit.setEnabled(true);
    }

    /**
     * Builds the picker's pattern list from the LipstickType values in enum order, leaving out
     * NONE. checked is the position of the type whose type name equals key. For example, a key
     * that matches the third non-NONE type gives 2.
     */
    private void setPaletteList(String key) {
        final List<ColorPickerAdjuster.Pattern2> patterns = new LinkedList<>();
        int checked = -1;
        for (YMKPrimitiveData.LipstickType type : YMKPrimitiveData.LipstickType.values()) {
            if (YMKPrimitiveData.LipstickType.NONE == type) {
                continue;
            }

            if (type.getTypeName().equals(key)) {
                checked = patterns.size();
            }
            patterns.add(new ColorPickerAdjuster.Pattern2(type.getTypeName(), type.getName(), type.hasGloss(), type.hasShimmer(), type.hasTransparency()));
        }

        // Unknown keys get a placeholder entry so something is still checked.
        if (checked == -1) {
            // The placeholder goes at the end. With N real types, checked becomes N and the list
            // holds N + 1 entries.
            checked = patterns.size();
            patterns.add(new ColorPickerAdjuster.Pattern2("undefined", "undefined", false, false, false));
        }

        colorPickerUnit.setPatterns(patterns, checked);
    }

    /**
     * The picker takes whatever palette info the database holds for this pattern and palette pair.
     */
    private void applyMakeupData(String pattern, String palette) {

        PanelDataSource.PanelDataState.PaletteInfo dbItem = queryPaletteInfo(pattern, palette);
        colorPickerUnit.setPaletteInfo(dbItem);
    }

    @Override
    void onSkuSelected(SkuMetadata skuMetadata) {
        // Tells the picker which SKU its colors belong to.
        colorPickerUnit.setSkuGuid(skuMetadata.getGuid());
    }

    @Override
    void updatePatternVisibility() {
        // The pattern list and the category button are shown only in category mode.
        setPatternVisible(skuUnit.isCategoryMode());
        updateCategoryVisibility(skuUnit.isCategoryMode());
    }

    private void updateCategoryVisibility(boolean visible) {
        // The circle views are looked up here on each call before any animation uses them.
        findView(R.id.makeupCamLipstickCategory).setVisibility(visible ? View.VISIBLE : View.GONE);
        topCircle = findView(R.id.topCircle);
        bottomCircle = findView(R.id.bottomCircle);
        // The hint plays only when the category button is shown and loadPatterns allows it.
        if (visible && loadPatterns()) {
            startCircleAnimation();
        }
    }

    /**
     * True while the category button has never been clicked and fewer than three hints have
     * played. Counts 0, 1 and 2 allow a hint, and 3 stops them. startCircleAnimation raises the
     * count.
     */
    private static boolean loadPatterns() {
        return !PreferenceHelper.isLipstickCategoryClicked() && PreferenceHelper.getLipstickCategoryHintCount() < 3L;
    }

    private void setCategoryText(int stringId) {
        ((TextView) findView(R.id.makeupCamLipstickCategoryText)).setText(Globals.getInstance().getString(stringId));
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(final RecyclerView recyclerView, final boolean isVideoOn)
    {
        // Pattern items come from the lipstick-specific pattern adapter, built with the video
        // flag.
        return new CameraPatternAdapter.LipstickPatternAdapter(this, recyclerView, isVideoOn);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean isVideoOn)
    {
        // The new adapter is stored in paletteAdapter2 before it is returned, so the panel and the
        // superclass share one object.
        paletteAdapter2 = new CameraPaletteAdapter.HolographicPaletteAdapter(getActivity(), isVideoOn);
        return paletteAdapter2;
    }

    @Override
    public void onPanelReady() {
        super.onPanelReady();

        // Once the superclass is ready, the category is set from the selected palette and the
        // iterator and label are brought in line with it.
        isAddToCartEnabled();
    }

    @Override
    void initPaletteRecyclerView()
    {
        // Trace sections time the whole rebuild and its two palette steps. Each section is closed
        // right after its step.
        TraceLogger.TraceSection t = TraceLogger.begin("CameraLipstickPanel", "initPaletteRecyclerView");

        // Products are loaded before the old palette items are cleared and the new ones fetched.
        loadPaletteProducts();

        paletteAdapter2.clearItems();

        TraceLogger.TraceSection stepTrace = TraceLogger.begin("CameraLipstickPanel", "getPalettes");
        // Only palettes with the category's color count and style are fetched. For example,
        // TWO_COLORS asks for two-color palettes in upper-lower style.
        final List<SkuUnit2.Palette> palettes = skuUnit.getPalettes(getCategoryColorCount(), category.style);
        stepTrace.close();

        stepTrace = TraceLogger.begin("CameraLipstickPanel", "setPalettes");
        paletteAdapter2.setItems(palettes);
        stepTrace.close();

        // The adapter is set on the view again, and then the palette and pattern triggers are
        // wired for the new items.
        getPaletteView().setAdapter(paletteAdapter2);

        setupPaletteTriggers();
        setupPatternTriggers();
        t.close();
    }

    /** In teaching mode (the beauty advisor leads a consultation) the look's default palette is selected. */
    private boolean useTeachingModeBaDefaultItemRule() {
        // Both checks must hold. A beauty advisor who is not in a consultation gets the normal
        // rules below.
        return makeupCtrl.isBeautyAdvisor() && makeupCtrl.isInConsultation();
    }

    private static void logDebug(String message) {
        Log.d("CameraLipstickPanel", message);
    }

    @Override
    protected int computeSelectedIndex()
    {
        // In teaching mode the index is that of the look's palette GUID for this beauty mode.
        final CameraPaletteAdapter paletteAdapter = getPaletteAdapter();
        if (useTeachingModeBaDefaultItemRule()) {
            final TraceLogger.TraceSection t = TraceLogger.begin("CameraLipstickPanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            final int defaultIndex = paletteAdapter.indexOf(LiveLookManager.getInstance().getPaletteGuid(getBeautyMode()));
            t.close();
            return defaultIndex;
        }

        // Palettes with fewer than two colors are looked up by palette object. Palettes with two
        // or more are looked up by GUID.
        if (skuUnit.getPalette().getData().getColorCount() < 2) {
            final TraceLogger.TraceSection t = TraceLogger.begin("CameraLipstickPanel", "indexOf::ColorCount() < 2");
            final int index = paletteAdapter.indexOfPalette(skuUnit.getPalette());
            t.close();
            return index;
        }

        final TraceLogger.TraceSection t = TraceLogger.begin("CameraLipstickPanel", "indexOf");
        final int index = paletteAdapter.indexOf(skuUnit.getPalette().getGuid());
        t.close();
        return index;
    }

    /**
     * Derives the category from skuUnit's palette, moves the cycling iterator to match, and
     * relabels the button.
     */
    private void isAddToCartEnabled()
    {
        setCategory(categoryFor(skuUnit.getPalette()));
        advanceCategoryToMatch();
        setCategoryText(category.stringId);
    }

    /**
     * Zero or one color gives ONE_COLOR. With two or more colors, an upper-lower style gives
     * TWO_COLORS, and any other style, or no stored style, gives OMBRE.
     */
    private Category categoryFor(SkuUnit2.Palette palette)
    {
        if (palette.getColorCount() <= 1) {
            return Category.ONE_COLOR;
        }

        final YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(palette.getGuid());
        if (style != null && style.getStyle().isUpperLower()) {
            return Category.TWO_COLORS;
        }

        return Category.OMBRE;
    }

    private void setCategory(Category category) {
        this.category = category;
    }

    // Moves the cycling iterator just past the current category, so the next click shows the following one.
    private void advanceCategoryToMatch()
    {
        // Ends once next() has returned the current category, and each of the three values comes
        // round within three calls. For example, with OMBRE current and ONE_COLOR next, this takes
        // ONE_COLOR and then OMBRE, so the next click gives TWO_COLORS.
        while (category != categoryIterator.next())
            ;
    }

    private int getCategoryColorCount() {
        // The number of colors a palette must have to be listed in the current category.
        return category.colorCount;
    }

    private void startCircleAnimation() {
        // The animator is built once and reused on later hints.
        if (animator == null) {
            animator = LipstickAnimations.createHintAnimator(topCircle, bottomCircle);
        }

        // The circles are made visible at alpha 0 before starting, so they fade in from the first
        // frame. Each start adds one to the hint count.
        showCircles();
        setCircleAlpha(0f);

        animator.start();
        PreferenceHelper.increaseLipstickCategoryHintCount();
    }

    /**
     * Built on the first hint and started again for each later hint.
     */
    private Animator animator;

    private void setCircleAlpha(float alpha) {
        topCircle.setAlpha(alpha);
        bottomCircle.setAlpha(alpha);
    }

    private void showCircles() {
        topCircle.setVisibility(View.VISIBLE);
        bottomCircle.setVisibility(View.VISIBLE);
    }

    /**
     * Each category carries its label string, the palette color count used in getPalettes, and the
     * lipstick style the palettes must have.
     */
    private enum Category
    {
        ONE_COLOR(R.string.lipstick_makeupcam_category_one_tone, 1, YMKPrimitiveData.LipstickStyle.Style.NONE),
        OMBRE(R.string.lipstick_makeupcam_category_ombre, 2, YMKPrimitiveData.LipstickStyle.Style.OMBRE),
        TWO_COLORS(R.string.lipstick_makeupcam_category_two_colors, 2, YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER);

        private final int stringId;
        private final int colorCount;
        private final YMKPrimitiveData.LipstickStyle.Style style;

        Category(final int stringId, final int colorCount, final YMKPrimitiveData.LipstickStyle.Style style)
        {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = style;
        }
    }

    @Override
    protected void updateMenu(final boolean changed)
    {
        // In category mode the category is derived again from skuUnit's palette before the
        // superclass updates the menu.
        if (skuUnit.isCategoryMode()) {
            final TraceLogger.TraceSection t = TraceLogger.begin("CameraLipstickPanel", "setCategoryByPalette");
            isAddToCartEnabled();
            t.close();
        }

        super.updateMenu(changed);
    }

    @Override
    protected void refreshPanel(final boolean isOpen)
    {
        super.refreshPanel(isOpen);

        final TraceLogger.TraceSection t = TraceLogger.begin("CameraLipstickPanel", "updatePaletteTexture");
        // After the superclass refresh, the lipstick type and the palette adapter's selection are
        // synced to the selected pattern.
        setupVideoConsultationColors();
        t.close();
    }

    @Override
    public void onPatternSelected(int position)
    {
        logDebug("onPatternClick position: " + position);
        // The superclass handles the selection first, and then the lipstick type is synced to it.
        super.onPatternSelected(position);

        setupVideoConsultationColors();
    }

    @Override
    public void onPaletteSelected(int position)
    {
        logDebug("onPaletteClick position: " + position);
        // After the superclass handles the palette click, the palette adapter's pattern selection
        // is refreshed.
        super.onPaletteSelected(position);

        setupVideoConsultationColors();
    }

    @Override
    protected void updatePreview()
    {
        // In category mode, or when the database lists no pattern GUIDs for the palette, skuUnit
        // takes the adapter's entry for currentLipstickType. If that type is not in the adapter,
        // it takes Pattern2.NONE. Every other case goes to the superclass.
        final SkuUnit2.Palette paletteItem = skuUnit.getPalette();
        if (skuUnit.isCategoryMode() || CollectionUtils.isEmpty(PanelDataSource.PatternQuery.getPatternGuids(
                YmkDatabaseHelper.getReadableDatabase2(),
                paletteItem.getData().getGuid(),
                (YMKPrimitiveData.SourceType) null)))
        {
            final int index = patternAdapter.indexOf(currentLipstickType.getTypeName());
            skuUnit.setPattern(index != -1 ?
                    patternAdapter.getItem(index).getPattern() :
                    SkuUnit2.Pattern2.NONE);
        } else {
            super.updatePreview();
        }
    }

    void setupVideoConsultationColors() {
        // The type is looked up from the selected pattern's GUID, or is gloss when nothing is
        // selected. The palette adapter then gets that type's thumbnail path and the pattern GUID,
        // or an empty string when there is no selection.
        currentLipstickType = patternAdapter.hasSelection()
                ? YMKPrimitiveData.LipstickType.fromName(patternAdapter.getSelectedItem().getGuid())
                : defaultLipstickType;
        paletteAdapter2.setSelection(currentLipstickType.getThumbnailPath(),
                patternAdapter.hasSelection() ? patternAdapter.getSelectedItem().getGuid() : "");
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        // The edit item for this panel is the live lipstick data.
        return LiveMakeupDataProvider.getLipstickData();
    }

    @Override
    public void resetEffect() {
        super.resetEffect();

        // After the superclass reset, the remembered type goes back to gloss and the palette
        // adapter's selection is refreshed.
        currentLipstickType = defaultLipstickType;
        setupVideoConsultationColors();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener2;
    }

    @Override
    protected void hideColorPicker() {
        // Only disables the picker. Its colors and patterns stay as they were.
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void loadColorPicker() {
        final List<YMKPrimitiveData.Color> colors;
        // Colors come from the same source that applyEffect uses, under the same downloader flag.
        if (SkuDownloader.ColorPickerSkuDownloader.isEnabled()) {
            colors = getColorListWithDefaults(skuUnit, getBeautyMode(), paletteAdapter2);
        } else {
            colors = fillDefaultColors(skuUnit, getBeautyMode(), paletteAdapter2);
        }

        // An empty or null list is passed on unread, so applyColorsToPicker disables the picker.
        applyColorsToPicker(colors, CollectionUtils.isEmpty(colors) ? 0 : colors.get(0).getIntensity());
    }

    /**
     * Extends Animations only to use its duration, scale and alpha constants.
     */
    private static class LipstickAnimations extends Animations {
        static Animator createHintAnimator(View topCircle, View bottomCircle) {
            final AnimatorSet pulseSequence = new AnimatorSet();
            // Both pulses start together after a 500 ms delay.
            pulseSequence.setStartDelay(500L);

            final Animator topCircleAnimator = createFirstPulseAnimator(topCircle);
            final Animator bottomCircleAnimator = createSecondPulseAnimator(bottomCircle);

            pulseSequence.playTogether(topCircleAnimator, bottomCircleAnimator);
            return pulseSequence;
        }

        private static Animator createFirstPulseAnimator(View view) {
            // Runs in 167, 167, 668 and 668 ms steps, 1670 ms in all. Alpha goes from 0.05 to 0.6
            // to 0.8 while scale shrinks from 1.0 to 0.65 and then to 0.75. Scale holds at 0.75
            // while alpha holds at 0.8, and then the view fades to 0.
            final Animator firstSet = createTimedSet(ANIMATION_DURATION_1, alphaAnimator(view, 0.05f, ALPHA_2), scaleXAnimator(view, SCALE_MIN, 0.65f), scaleYAnimator(view, SCALE_MIN, 0.65f));
            final Animator secondSet = createTimedSet(ANIMATION_DURATION_1, alphaAnimator(view, ALPHA_2, ALPHA_3), scaleXAnimator(view, 0.65f, 0.75f), scaleYAnimator(view, 0.65f, 0.75f));
            final Animator thirdSet = createTimedSet(ANIMATION_DURATION_3, alphaAnimator(view, ALPHA_3, ALPHA_3), scaleXAnimator(view, 0.75f, 0.75f), scaleYAnimator(view, 0.75f, 0.75f));
            final Animator fourthSet = createTimedSet(ANIMATION_DURATION_3, alphaAnimator(view, ALPHA_3, ALPHA_MIN));

            final AnimatorSet sequence = new AnimatorSet();
            sequence.playSequentially(firstSet, secondSet, thirdSet, fourthSet);
            return sequence;
        }

        private static Animator createSecondPulseAnimator(View view) {
            // Runs in 334, 167, 167, 167 and 167 ms steps, 1002 ms in all. The view grows from 0
            // through 0.4 and 0.95 to 1.25 while alpha climbs to 0.6 and then falls through 0.4
            // and 0.2 to 0.
            final Animator firstSet = createTimedSet(ANIMATION_DURATION_2, alphaAnimator(view, ALPHA_MIN, ALPHA_1), scaleXAnimator(view, 0.0f, 0.4f), scaleYAnimator(view, 0.0f, 0.4f));
            final Animator secondSet = createTimedSet(ANIMATION_DURATION_1, alphaAnimator(view, ALPHA_1, ALPHA_2), scaleXAnimator(view, 0.4f, 0.95f), scaleYAnimator(view, 0.4f, 0.95f));
            final Animator thirdSet = createTimedSet(ANIMATION_DURATION_1, alphaAnimator(view, ALPHA_2, 0.4f));
            final Animator fourthSet = createTimedSet(ANIMATION_DURATION_1, alphaAnimator(view, 0.4f, 0.2f), scaleXAnimator(view, 0.95f, 1.25f), scaleYAnimator(view, 0.95f, 1.25f));
            final Animator fifthSet = createTimedSet(ANIMATION_DURATION_1, alphaAnimator(view, 0.2f, ALPHA_MIN));

            final AnimatorSet pulseSet = new AnimatorSet();
            pulseSet.playSequentially(firstSet, secondSet, thirdSet, fourthSet, fifthSet);
            return pulseSet;
        }

        /**
         * The set's duration is given to every child animator, and all of them play together.
         */
        private static Animator createTimedSet(long duration, Animator... animators) {
            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(duration);
            animatorSet.playTogether(animators);
            return animatorSet;
        }

        private static Animator alphaAnimator(View view, float from, float to) {
            // Animates the view's alpha property between the two values.
            return ObjectAnimator.ofFloat(view, View.ALPHA, from, to);
        }

        private static Animator scaleXAnimator(View view, float from, float to) {
            return ObjectAnimator.ofFloat(view, View.SCALE_X, from, to);
        }

        private static Animator scaleYAnimator(View view, float from, float to) {
            return ObjectAnimator.ofFloat(view, View.SCALE_Y, from, to);
        }
    }

    private static class Animations {
        /**
         * Durations in milliseconds. 334 is two steps of 167, and 668 is four.
         */
        final static long ANIMATION_DURATION_1 = 167L;
        final static long ANIMATION_DURATION_2 = 334L;
        final static long ANIMATION_DURATION_3 = 668L;

        /**
         * A scale of 1.0 is the view's full size. The first pulse shrinks from it.
         */
        final static float SCALE_MIN = 1.0f;

        /**
         * Alpha levels the pulses pass through, from fully transparent at 0 to 0.8.
         */
        final static float ALPHA_MIN = 0.0f;
        final static float ALPHA_1 = 0.3f;
        final static float ALPHA_2 = 0.6f;
        final static float ALPHA_3 = 0.8f;
    }
}
