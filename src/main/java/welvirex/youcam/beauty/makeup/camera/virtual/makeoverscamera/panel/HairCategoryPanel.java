/*
 * Drives a hair-dye camera panel. It links a colour picker to the live camera effect and runs one
 * of two paths. The SKU-set path is taken when selectInitialPattern finds that the selected sku's
 * guid equals the "SKU_SET_SKU_ID" marker; otherwise the single-palette path runs.
 * onActivityCreated calls initCategoryButton, which creates the ColorPickerUnit with a callback
 * that rebuilds a DataEditCenter, sends hair-dye data through applyEditData to the camera host's
 * ApplyEffectCtrl and records live settings in PanelDataCenter. applyEffect builds an effect task
 * from the selected sku set's primary pattern or the selected palette, applies it, and refreshes
 * picker state on the main thread when the task completes. The shared colorPickerUnit field is
 * assigned only in initCategoryButton, so every hook that uses it depends on onActivityCreated
 * having run first.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.common.checks.Checks;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.reflect.TypeToken;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.MultiColorParams;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSet;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.HairDyeEditData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ApiResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.SkuSetPatternCache;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.skuset.HairDyeSkuSetAdapter;

/**
 * Final panel that adds the colour picker and sku-set handling to CameraHairPanel, overriding its
 * hooks for sku changes, picker loading and effect application.
 */
@SuppressWarnings("WeakerAccess")
public final class HairCategoryPanel extends CameraHairPanel
{
    /**
     * Set once by initCategoryButton; it stays null before onActivityCreated, so onSkuChanged,
     * onSkuSelected, hideColorPicker and fetchPaletteItems would throw if called earlier.
     */
    @SuppressWarnings("NullableProblems")
    private ColorPickerUnit colorPickerUnit;
    /**
     * Tag used by every log call here, including those made from inside the picker callback.
     */
    private static final String LOG_TAG = "CameraHairCategoryPanel";

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        // The base setup runs first because initCategoryButton reads inherited fields such as
        // shineIntensityBar and colorIntensityBar.
        super.onActivityCreated(savedInstanceState);
        this.initCategoryButton();
    }

    @Override
    protected void onSkuChanged(final String leafCategoryId)
    {
        // The leaf category id is handed to the picker as its sku guid, the same way onSkuSelected
        // passes the metadata guid.
        this.colorPickerUnit.setSkuGuid(leafCategoryId);
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.panel_unit_live_2gridview_camera_hair_category;
    }

    @Override
    public final View getRootView()
    {
        // Returns null while the fragment has no view, for example before onCreateView or after
        // the view is destroyed.
        return this.getView() != null ? this.getView().findViewById(R.id.liveColorContainerView) : null;
    }

    private boolean selectInitialPattern()
    {
        // True only when skuUnit, its sku and that sku's guid equal the fixed marker string; any
        // null along the chain gives false, which selects the palette path everywhere this is
        // checked.
        return this.skuUnit != null && this.skuUnit.getSku() != null && "SKU_SET_SKU_ID".equals(this.skuUnit.getSku().getGuid());
    }

    private void initCategoryButton()
    {
        // The anonymous callback keeps its own savedHairDye state and reaches panel state through
        // HairCategoryPanel.this; each callback method below branches on selectInitialPattern.
        this.colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerHost.Callback()
        {
            // Holds the live hair-dye setting between onCompareStart and onCompareEnd;
            // getAndSet(null) in onCompareEnd restores it at most once per compare.
            private AtomicReference<HairDyeEditData> savedHairDye = new AtomicReference<>();

            @Override
            public void onColorsChanged(final List<YMKPrimitiveData.Color> items)
            {
                // On the SKU-set path colour edits do not re-run applyEffect, because the colours
                // come from the sku set's pattern rather than the palette adapter.
                if (!HairCategoryPanel.this.selectInitialPattern())
                {
                    HairCategoryPanel.this.reapplyEffect();
                }
            }

            @Override
            public Completable onApply()
            {
                // On the SKU-set path applying is a no-op that completes at once; the colours are
                // written through uploadSkuSet and onOpen instead.
                if (HairCategoryPanel.this.selectInitialPattern())
                {
                    return Completable.complete();
                }

                // On the palette path the selected palette's sku guid and palette guid are tracked
                // first, then the picker's colours are pushed into that palette and applied.
                final SkuUnit2.Palette palette = HairCategoryPanel.this.getPaletteAdapter().getSelectedItem().getPalette();
                ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getGuid());

                return this.applyPaletteSelection();
            }

            @Override
            public void onOpen()
            {
                // On the SKU-set path, opening the picker tracks the sku set, applies the editor's
                // current hair-dye data if there is any, re-applies every sku item's colours and
                // writes the edited pattern back.
                if (HairCategoryPanel.this.selectInitialPattern())
                {
                    ColorEventTracker.getInstance().trackApply(HairCategoryPanel.this.skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet().getSkuSetId());
                    final HairDyeEditData hairDyeEditData = HairCategoryPanel.this.colorPickerUnit.getDataEditor().getHairDyeData();
                    if (hairDyeEditData != null)
                    {
                        HairCategoryPanel.this.trackApplyFuture(this.applyEditData(hairDyeEditData));
                    }
                    // The sku-item query runs on the database scheduler, and notifyApplied runs on
                    // the main thread because it touches the adapter.
                    this.observeSkuSetItems().subscribeOn(YmkDatabaseHelper.queryScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(RxObservers.onComplete(() -> this.notifyApplied()));
                    this.uploadSkuSetPattern();
                }
                else
                {
                    // On the palette path, opening the picker stores the live hair-dye colours as
                    // a custom entry when none exists yet.
                    this.saveHairDyeSetting();
                }
            }

            private void notifyApplied() throws Exception
            {
                // multiColorAdapter can be null, so the refresh is skipped rather than
                // dereferencing it.
                if (HairCategoryPanel.this.multiColorAdapter != null)
                {
                    HairCategoryPanel.this.multiColorAdapter.notifyItemsChanged();
                }
            }

            @Override
            public void onRefresh()
            {
                // Refreshes whichever adapter the current path shows: the sku-set adapter (when
                // present) or the palette adapter.
                if (HairCategoryPanel.this.selectInitialPattern())
                {
                    if (HairCategoryPanel.this.multiColorAdapter != null)
                    {
                        HairCategoryPanel.this.multiColorAdapter.notifyItemsChanged();
                    }
                }
                else
                {
                    HairCategoryPanel.this.paletteAdapter.notifyItemsChanged();
                }
            }

            @Override
            public void onReset()
            {
                if (HairCategoryPanel.this.selectInitialPattern())
                {
                    // Reset on the SKU-set path marks the set as applied and opens a busy session;
                    // doFinally closes it on both success and error.
                    HairCategoryPanel.this.skuSetApplied = true;
                    final BusySession busySession = HairCategoryPanel.this.getBusySession();
                    // buildEditCenter rebuilds hair-dye data from the cached pattern and the
                    // current bar values, and updatePickerState hands that editor to the picker
                    // and decides whether the picker is enabled.
                    final DataEditCenter dec2 = this.buildEditCenter();
                    HairCategoryPanel.this.updatePickerState(dec2);
                    this.uploadSkuSetPattern();
                    ColorEventTracker.getInstance().trackApply(HairCategoryPanel.this.skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet().getSkuSetId());

                    // After every sku item's colours have been re-applied, restoreEditCenter
                    // applies the rebuilt edit data on the main thread; failures are only logged.
                    HairCategoryPanel.this.addDisposable(this.observeSkuSetItems().observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe(() -> this.restoreEditCenter(dec2), e -> logResetError(e)));
                }
                else
                {
                    final DataEditCenter dec2 = this.buildEditCenter();
                    final HairDyeEditData hairDyeEditData = dec2.getHairDyeData();
                    final List<YMKPrimitiveData.ColorSample> colors = hairDyeEditData == null ? null : hairDyeEditData.getColors();
                    // When the rebuilt edit center has no hair-dye data or an empty colour list,
                    // reset returns before any busy session is opened, so nothing is left to
                    // close.
                    if (CollectionUtils.isEmpty(colors))
                    {
                        return; // nothing to reset
                    }
                    // The stored colours are shown in the picker before they are applied, so
                    // applyPaletteSelection reads them from the picker.
                    HairCategoryPanel.this.fetchPaletteItems(colors);
                    final BusySession busySession = HairCategoryPanel.this.getBusySession();
                    ColorEventTracker.getInstance().trackApply(hairDyeEditData.getSku().getGuid(), hairDyeEditData.getPaletteGuid());
                    // Once the palette selection is applied, restoreColors feeds the colours back
                    // through onColorsChanged, which re-runs applyEffect on this path; the busy
                    // session closes either way.
                    HairCategoryPanel.this.addDisposable(this.applyPaletteSelection().observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe(() -> this.restoreColors(colors), e -> logResetFailure(e)));
                }
            }

            private void restoreEditCenter(final DataEditCenter dec2)
                    throws Exception
            {
                // The edit data is applied to the camera and the returned future is tracked by the
                // panel; the sku-set adapter is then redrawn if it exists.
                HairCategoryPanel.this.trackApplyFuture(this.applyEditData(dec2.getHairDyeData()));
                if (HairCategoryPanel.this.multiColorAdapter != null)
                {
                    HairCategoryPanel.this.multiColorAdapter.notifyItemsChanged();
                }
            }

            private static void logResetError(final Throwable e)
                    throws Exception
            {
                Log.error(LOG_TAG, "[onReset] failed.", e);
            }

            private static void logResetFailure(final Throwable e) throws Exception
            {
                Log.error(LOG_TAG, "[onReset] failed.", e);
            }

            private void restoreColors(final List<YMKPrimitiveData.ColorSample> colors) throws Exception
            {
                // The raw List cast lets the ColorSample list be passed where a list of Color is
                // declared.
                this.onColorsChanged((List) colors);
            }

            @Override
            public void onCompareStart()
            {
                // Compare shows the saved edit state. It does nothing when the rebuilt edit center
                // has no hair-dye data, so onCompareEnd then finds nothing saved.
                final HairDyeEditData hairDyeEditData = this.buildEditCenter().getHairDyeData();
                if (hairDyeEditData != null)
                {
                    // The live setting is kept before the edit data is applied, so onCompareEnd
                    // can put it back.
                    this.savedHairDye.set(LiveMakeupDataProvider.getHairDyeData());
                    HairCategoryPanel.this.trackApplyFuture(this.applyEditData(hairDyeEditData));
                }
            }

            @Override
            public void onCompareEnd()
            {
                // Clearing the saved value while reading it keeps a second onCompareEnd from
                // re-applying a stale setting.
                final HairDyeEditData saved = this.savedHairDye.getAndSet(null);
                if (saved != null)
                {
                    HairCategoryPanel.this.trackApplyFuture(this.applyEditData(saved));
                }
            }

            @Override
            public Completable uploadSkuSet()
            {
                // Only the SKU-set path uploads anything; the palette path completes at once.
                if (HairCategoryPanel.this.selectInitialPattern())
                {
                    final SkuSet ss = HairCategoryPanel.this.skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet();
                    final SkuSet.Info sb2 = ss.getInfo();
                    // The set's items are loaded, turned into an upload request on the main
                    // thread, and the completable finishes after the response is logged and
                    // tracked; any error from loading or the request fails it.
                    return HairCategoryPanel.this.skuUnit.getSkuSetUnit().getSelectedSkuSet()
                            .getSkuSetItems()
                            .observeOn(AndroidSchedulers.mainThread())
                            .flatMap((Function<Collection<SkuSetItem>, SingleSource<ApiResponse>>) (collection) -> this.buildUploadSingle(ss, sb2, collection))
                            .flatMapCompletable(b -> this.onSkuSetUploaded(ss, b));
                }
                return Completable.complete();
            }

            private SingleSource buildUploadSingle(final SkuSet ss,
                                                   final SkuSet.Info sb2,
                                                   final Collection collection)
                    throws Exception
            {
                // Each sku item becomes one SkuItemKey built from its item guid, keeping the item
                // order of the collection.
                final List<SkuSetResponse.SkuItemKey> skuItems = new ArrayList<>();
                for (final Object o : collection)
                {
                    final SkuSetItem sitem = (SkuSetItem) o;
                    skuItems.add(new SkuSetResponse.SkuItemKey(sitem.getSkuItemGuid(), sitem.getSkuItemGuid()));
                }

                final List<SkuSetResponse.SupportedPattern> supportedPatterns = new ArrayList<>();
                // Every stored pattern of the selected set is uploaded, not only the primary one.
                for (final SkuSetSupportedPattern supportedPattern : HairCategoryPanel.this.skuUnit.getSkuSetUnit().getSelectedSkuSet().getPatterns())
                {
                    final Map<SkuSetSupportedPattern.MetadataKeys, String> c = supportedPattern.getMetadata();
                    // Missing OMBRE_RANGE or OMBRE_LINE_OFFSET values become 0, so an absent range
                    // uploads as 0.0f; a non-numeric value makes Float.valueOf throw and fails the
                    // upload stream.
                    supportedPatterns.add(new SkuSetResponse.SupportedPattern(supportedPattern.getPatternGuid(),
                            c.get(SkuSetSupportedPattern.MetadataKeys.THUMBNAIL),
                            Float.valueOf(c.get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE) == null ? "0" : c.get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE)),
                            Float.valueOf(c.get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET) == null ? "0" : c.get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET)),
                            supportedPattern.getColorReferences()));
                }

                // The request body carries the set's id, type, info name, thumbnail and shopping
                // URL, vendor, customer id, makeup version and last-modified value, with the item
                // keys and patterns built above.
                final SkuSetResponse.SkuSet2 skuSet2 = new SkuSetResponse.SkuSet2(ss.getSkuSetId(),
                        ss.getType(),
                        sb2.NAME,
                        sb2.THUMBNAIL,
                        sb2.SHOPPING_URL,
                        ss.getVendor(),
                        ss.getCustomerId(),
                        ss.getMakeupVersion(),
                        ss.getLastModified(),
                        skuItems,
                        supportedPatterns);

                Log.debug(LOG_TAG, "Upload sku set: " + GsonBaseResponse.GSON.toJson(skuSet2));

                // The set is serialised with the shared Gson instance and sent along with the name
                // of the colour-picker downloader's console environment.
                return new NetworkCacheRequests.UploadSkuSet(GsonBaseResponse.GSON.toJson(skuSet2),
                        SkuDownloader.ColorPickerSkuDownloader.getConsoleEnv().name())
                        .request();
            }

            private static CompletableSource onSkuSetUploaded(final SkuSet ss, final ApiResponse b) throws Exception
            {
                // Only logs the server result and tracks the set id; the response does not change
                // the completion, which always succeeds here.
                Log.debug(LOG_TAG, "Upload sku set: " + b.getResult());
                ColorEventTracker.getInstance().trackApply(ss.getSkuSetId());

                return Completable.complete();
            }

            Completable applyPaletteSelection()
            {
                // The palette row is updated only when the adapter has a selection, but the lines
                // after it read the selected item regardless.
                if (HairCategoryPanel.this.paletteAdapter.hasSelection())
                {
                    HairCategoryPanel.this.paletteAdapter.getSelectedItem().setColors(HairCategoryPanel.this.colorPickerUnit.getColors());
                    HairCategoryPanel.this.paletteAdapter.notifyItemChanged(HairCategoryPanel.this.paletteAdapter.getSelectedPosition());
                }

                // The colour intensity bar is moved to the intensity of the picker's currently
                // selected colour, indexed by getSelectedIndex.
                HairCategoryPanel.this.colorIntensityBar.setProgressValue(((YMKPrimitiveData.ColorSample) HairCategoryPanel.this.colorPickerUnit.getColors().get(HairCategoryPanel.this.colorPickerUnit.getSelectedIndex())).getColorIntensity());
                // The selected palette's data goes to VenusHelper and is applied to the current
                // look; the returned completable is that apply operation.
                VenusHelper.getInstance().setHairDyeColorSample(HairCategoryPanel.this.paletteAdapter.getSelectedItem().getPalette().getData());
                return PanelDataCenter.applyColorSample(HairCategoryPanel.this.getPaletteAdapter().getSelectedItem().getPalette().getData(), LiveLookManager.getInstance().getCurrentLook(), HairCategoryPanel.this.getBeautyMode());
            }

            Completable observeSkuSetItems()
            {
                // Outside the SKU-set path there are no sku items to apply, so it completes at
                // once.
                if (HairCategoryPanel.this.selectInitialPattern())
                {
                    return HairCategoryPanel.this.skuUnit.getSkuSetUnit().getSelectedSkuSet()
                            .getSkuSetItems()
                            .flatMapCompletable((collection) -> this.buildPanelData((Collection) collection));
                }
                return Completable.complete();
            }

            private CompletableSource buildPanelData(final Collection collection)
                    throws Exception
            {
                // Builds one apply operation per sku item; merge completes when all of them finish
                // and fails as soon as one fails.
                final List list = new ArrayList<>();
                for (final SkuSetItem si : (Collection<SkuSetItem>) collection)
                {
                    final YMKPrimitiveData.ColorSample panelData = PanelDataCenter.getPalette(si.getSkuItemGuid());
                    final DataEditCenter dec = HairCategoryPanel.this.colorPickerUnit.getDataEditor();
                    final HairDyeEditData hdec = dec.getHairDyeData();
                    // When the editor holds non-empty hair-dye colours, they replace each item's
                    // palette colours, so every item is applied with the same edited colours.
                    if (hdec != null && !CollectionUtils.isEmpty((Collection) hdec.getColors()))
                    {
                        panelData.setColors(hdec.getColors());
                    }
                    // Each sample is applied to the editor's look, not to LiveLookManager's
                    // current look.
                    list.add(PanelDataCenter.applyColorSample(panelData, HairCategoryPanel.this.colorPickerUnit.getDataEditor().getLook(), HairCategoryPanel.this.getBeautyMode()));
                }
                return Completable.merge(list);
            }

            DataEditCenter buildEditCenter()
            {
                // SKU-set path: rebuilds hair-dye data for the picker's editor from the cached
                // pattern of the selected set; when no pattern is cached, the editor is returned
                // unchanged.
                if (HairCategoryPanel.this.selectInitialPattern())
                {
                    final DataEditCenter dec = HairCategoryPanel.this.colorPickerUnit.getDataEditor();
                    final int colorIntensity = HairCategoryPanel.this.colorIntensityBar.getProgress();
                    final int shineIntensity = HairCategoryPanel.this.shineIntensityBar.getProgress();
                    final SkuSetUnit.SkuSetHolder holder = HairCategoryPanel.this.skuUnit.getSkuSetUnit().getSelectedSkuSet();
                    final SkuSetSupportedPattern pattern = SkuSetPatternCache.getInstance().get(holder.getSkuSet().getSkuSetId());
                    if (pattern != null)
                    {
                        final List colors = SkuSetUnit.getPatternColors(pattern);
                        final SkuMetadata metadata = SkuSetUnit.metadataOf(holder);
                        final List<String> ccids = SkuSetUnit.SkuSetHolder.getPaletteGuids(pattern);
                        final String beatyId = pattern.getPatternGuid();
                        final String startPointRate = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                        // Missing ombre metadata defaults to "0"; originBleedPoint carries
                        // OMBRE_RANGE and startHAngle carries OMBRE_LINE_OFFSET here, matching the
                        // setters they reach below.
                        final float originBleedPoint = Float.valueOf(startPointRate == null ? "0" : startPointRate);
                        final String lineRate = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                        final float startHAngle = Float.valueOf(lineRate == null ? "0" : lineRate);
                        // The item gets the current colour intensity bar value, and the hair-dye
                        // data gets the current shine intensity bar value.
                        final DataEditItem dataEditItem = new DataEditItem(metadata, beatyId, "", null, colors, colorIntensity);
                        dataEditItem.setSkuSetGuid(holder.getSkuSet().getSkuSetId());
                        final HairDyeEditData hairDyeEditData = new HairDyeEditData(dataEditItem, shineIntensity);
                        hairDyeEditData.setOmbreRange(originBleedPoint);
                        hairDyeEditData.setOmbreLineOffset(startHAngle);
                        hairDyeEditData.setPaletteGuids(ccids);
                        // The per-colour shine and colour intensity lists follow the pattern's
                        // colour order; checkNotNull throws if any colour entry is null.
                        hairDyeEditData.setShineIntensities(FluentIterable.from((List<YMKPrimitiveData.ColorSample>) colors).transform(c -> getShineIntensity(c)).toList());
                        hairDyeEditData.setColorIntensities(FluentIterable.from((List<YMKPrimitiveData.ColorSample>) colors).transform(c -> getColorIntensity(c)).toList());
                        dec.setHairDyeData(hairDyeEditData);
                    }
                    return dec;
                }
                // Palette path: starts from the selected palette's guid and looks up a custom
                // colour entry for it.
                final YMKPrimitiveData.ColorSample paletteData = HairCategoryPanel.this.getPaletteAdapter().getSelectedItem().getPalette().getData();
                final CustomColorStore.Entry colorSet = CustomColorStore.getInstance().getEntry(paletteData.getGuid());
                if (colorSet == null)
                {
                    // With no custom entry an empty DataEditCenter is returned, whose hair-dye
                    // data is null, so onReset returns early and onCompareStart does nothing.
                    return new DataEditCenter();
                }

                final DataEditCenter ec = LiveMakeupDataProvider.getCurrentMakeupData();
                if (ec.getHairDyeData() == null)
                {
                    // When the current makeup data has no hair-dye data, the live hair-dye setting
                    // is used instead.
                    ec.setHairDyeData(LiveMakeupDataProvider.getHairDyeData());
                }
                else
                {
                    ec.setHairDyeData(ec.getHairDyeData());
                }
                final List<YMKPrimitiveData.ColorSample> colors = (List) colorSet.getColors();
                // The custom colours replace the hair-dye colours only if there are any, and the
                // overall intensity is taken from the first colour; with colours of intensity 60
                // and 40 the result is 60.
                if (!CollectionUtils.isEmpty(colors))
                {
                    final HairDyeEditData hde = ec.getHairDyeData();
                    hde.setColors(colors);
                    hde.setIntensity(colors.get(0).getColorIntensity());
                    ec.setHairDyeData(hde);
                }
                return ec;
            }

            private static Integer getShineIntensity(final YMKPrimitiveData.ColorSample color)
            {
                return Checks.checkNotNull(color).getShineIntensity();
            }

            private static Integer getColorIntensity(final YMKPrimitiveData.ColorSample color)
            {
                return Checks.checkNotNull(color).getColorIntensity();
            }

            void saveHairDyeSetting()
            {
                // A missing live setting is logged with a new Throwable so the log carries a stack
                // trace, and nothing is saved.
                final HairDyeEditData h = LiveMakeupDataProvider.getHairDyeData();
                if (h == null)
                {
                    Log.error(LOG_TAG, "hairDyeSetting is null.", new Throwable("hairDyeSetting is null"));
                    return;
                }

                // Saves only when no custom entry exists for this palette with the default
                // pattern, so an existing entry is never overwritten here.
                if (!CustomColorStore.getInstance().contains(h.getPaletteGuid(), YMKPrimitiveData.Pattern.DEFAULT.getGuid()))
                {
                    final CustomColorStore.Entry oldSetting = CustomColorStore.getInstance().getEntry(h.getPaletteGuid());
                    final ImmutableList.Builder<YMKPrimitiveData.ColorSample> builder = ImmutableList.builder();
                    // Reuses an older entry's colours when their count matches the live colours,
                    // otherwise the live colours; an old entry of 2 colours against 2 live colours
                    // is reused, against 3 it is not.
                    final List<YMKPrimitiveData.ColorSample> colors = (List) (oldSetting != null && oldSetting.getColors().size() == h.getColors().size() ? oldSetting.getColors() : h.getColors());
                    for (int i = 0; i < colors.size(); ++i)
                    {
                        // A new ColorSample is built from each colour and stamped with the live
                        // overall intensity, so every stored colour shares that one value.
                        final YMKPrimitiveData.ColorSample colorSample = new YMKPrimitiveData.ColorSample(colors.get(i));
                        colorSample.setColorIntensity(h.getIntensity());
                        builder.add(colorSample);
                    }

                    // The entry is keyed by beauty mode, palette guid and the default pattern
                    // guid, matching the contains check above.
                    final CustomColorStore.Entry colorSet = new CustomColorStore.Entry.Builder()
                            .setBeautyMode(HairCategoryPanel.this.getBeautyMode())
                            .setPaletteGuid(h.getPaletteGuid())
                            .setPatternGuid(YMKPrimitiveData.Pattern.DEFAULT.getGuid())
                            .setColors((List) builder.build()).build();
                    CustomColorStore.getInstance().save(colorSet);
                }
            }

            private void uploadSkuSetPattern()
            {
                if (HairCategoryPanel.this.selectInitialPattern())
                {
                    final SkuSetUnit.SkuSetHolder holder = HairCategoryPanel.this.skuUnit.getSkuSetUnit().getSelectedSkuSet();
                    final HairDyeEditData hairDyeEditData = HairCategoryPanel.this.colorPickerUnit.getDataEditor().getHairDyeData();
                    // Nothing is written back without hair-dye data or when the holder is the
                    // EMPTY_HOLDER placeholder.
                    if (hairDyeEditData == null || holder == SkuSetUnit.SkuSetHolder.EMPTY_HOLDER)
                    {
                        return;
                    }

                    final List<Map<SkuSetSupportedPattern.ColorReferenceKeys, String>> colorReferences = new ArrayList<>();
                    final SkuSetSupportedPattern currentPattern = holder.getPrimaryPattern();
                    if (currentPattern != null)
                    {
                        final String colorReferenceStr = currentPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                        // The primary pattern's COLOR_REFERENCES JSON is parsed into
                        // ColorReference objects; only their paletteColorIndex values are kept.
                        final List<SkuSetSupportedPattern.ColorReference> original = GsonBaseResponse.GSON.fromJson(colorReferenceStr, new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>()
                        { }.getType());

                        if (!CollectionUtils.isEmpty(original))
                        {
                            // One reference per palette guid; the parsed references and both
                            // intensity lists must have at least as many entries as there are
                            // palette guids, otherwise get(i) throws IndexOutOfBoundsException.
                            for (int i = 0; i < hairDyeEditData.getPaletteGuids().size(); i++)
                            {
                                final String guid = hairDyeEditData.getPaletteGuids().get(i);
                                final Map<SkuSetSupportedPattern.ColorReferenceKeys, String> colorRef = new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                                colorRef.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, guid);
                                colorRef.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index, String.valueOf(original.get(i).paletteColorIndex));
                                colorRef.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity, String.valueOf(hairDyeEditData.getColorIntensities().get(i)));
                                colorRef.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity, String.valueOf(hairDyeEditData.getShineIntensities().get(i)));
                                colorReferences.add(colorRef);
                            }

                            // A new pattern with the same guid is built; its metadata is rebuilt
                            // from the current pattern with the edited ombre offset, ombre range
                            // and colour references.
                            final SkuSetSupportedPattern pattern = new SkuSetSupportedPattern.Builder(holder.getSkuSet().getSkuSetId())
                                    .setPatternGuid(currentPattern.getPatternGuid())
                                    .setMetadata(PanelDataCenter.SkuSetPatterns.buildMetadata(currentPattern,
                                            String.valueOf(hairDyeEditData.getOmbreLineOffset()),
                                            String.valueOf(hairDyeEditData.getOmbreRange()),
                                            GsonBaseResponse.GSON.toJson(colorReferences, ArrayList.class)))
                                    .build();
                            // The holder's patterns are replaced by this single pattern in memory,
                            // and the stored copy is updated asynchronously with only success
                            // being logged.
                            holder.setPatterns((Collection) Collections.singletonList(pattern));
                            PanelDataCenter.SkuSetPatterns.update(pattern).subscribe(RxObservers.onComplete(() -> this.logPatternUpdateSuccess()));
                        }
                    }
                }
            }

            private static void logPatternUpdateSuccess() throws Exception
            {
                Log.debug(LOG_TAG, "updateSkuSetSupportedPattern success.");
            }

            private ListenableFuture<ApplyEffectCtrl.EffectTask> applyEditData(final HairDyeEditData hairDyeEditData)
            {
                // Null colours report a failed apply to the panel and return an already failed
                // future, so no effect task is built.
                final List<YMKPrimitiveData.ColorSample> colors = hairDyeEditData.getColors();
                if (colors == null)
                {
                    HairCategoryPanel.this.onApplyEffectFailed();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                final MultiColorParams.Builder makeupDataBuilder = new MultiColorParams.Builder();
                // Palette guids and colours are paired by toColorEntries and carried with the
                // ombre settings and hair-dye mode into the multi-colour parameters.
                makeupDataBuilder.setColorEntries(MultiColorParams.toColorEntries(hairDyeEditData.getPaletteGuids(), colors))
                    .setOmbreLineOffset(hairDyeEditData.getOmbreLineOffset())
                    .setOmbreRange(hairDyeEditData.getOmbreRange())
                    .setHairDyeMode(hairDyeEditData.getHairDyeMode());

                // The picker is refreshed with these colours; fetchPaletteItems does nothing on
                // the SKU-set path.
                HairCategoryPanel.this.fetchPaletteItems(colors);
                // The sku-set guid is set only on the SKU-set path and is empty otherwise; the
                // shine intensity comes from the bar, not from the edit data.
                final ApplyEffectCtrl.EffectBuilder effecgs = HairCategoryPanel.this.cameraHost.getApplyEffectCtrl().newEffectBuilder()
                        .setBeautyMode(HairCategoryPanel.this.getBeautyMode())
                        .setPaletteGuid(hairDyeEditData.getPaletteGuid())
                        .setPatternGuid(hairDyeEditData.getPatternGuid())
                        .setColors(colors)
                        .setSkuSetGuid(HairCategoryPanel.this.selectInitialPattern() ? HairCategoryPanel.this.skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet().getSkuSetId() : "")
                        .setMultiColorParams(makeupDataBuilder.build())
                        .setShineIntensity(HairCategoryPanel.this.shineIntensityBar.getProgress())
                        .setSession(HairCategoryPanel.this.makeupCtrl.getConfig());
                // The live setting is stored before the task is applied, so it reflects this
                // request even if the apply fails.
                PanelDataCenter.setLiveSetting(HairCategoryPanel.this.getBeautyMode(), effecgs.buildSetting(0));
                final ApplyEffectCtrl.EffectTask parameter = effecgs.build();
                return HairCategoryPanel.this.cameraHost.getApplyEffectCtrl().apply(parameter);
            }
        });

        // Hands both intensity bars to the picker.
        this.colorPickerUnit.setSeekBars(this.shineIntensityBar, this.colorIntensityBar);

        // When the colour-picker downloader is enabled, the menu container's bottom margin is set
        // to 0; the cast assumes its layout params are RelativeLayout params.
        if (SkuDownloader.ColorPickerSkuDownloader.isEnabled())
        {
            // drop the bottom margin of the menu container
            final View v = this.findView(R.id.liveCamMenuContainer);
            final RelativeLayout.LayoutParams pr = (RelativeLayout.LayoutParams) v.getLayoutParams();
            pr.setMargins(pr.leftMargin, pr.topMargin, pr.rightMargin, 0);
            v.setLayoutParams(pr);
        }
    }

    @Override
    void onSkuSelected(final SkuMetadata metadata)
    {
        // Passes the selected sku's guid to the picker, as onSkuChanged does with a leaf category
        // id.
        this.colorPickerUnit.setSkuGuid(metadata.getGuid());
    }

    @Override
    protected void hideColorPicker()
    {
        // Hiding the picker only disables it; its colours and editor are kept.
        this.colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void loadColorPicker()
    {
        // SKU-set path: the picker gets the current makeup data with the live hair-dye setting,
        // and updatePickerState decides whether it is enabled.
        if (this.selectInitialPattern())
        {
            final DataEditCenter ec = LiveMakeupDataProvider.getCurrentMakeupData();
            ec.setHairDyeData(LiveMakeupDataProvider.getHairDyeData());
            this.updatePickerState(ec);
            return;
        }

        // Palette path: the picker's colours come from getColorListWithDefaults when the
        // downloader is enabled, otherwise from fillDefaultColors; an empty result disables the
        // picker.
        this.fetchPaletteItems((List) (SkuDownloader.ColorPickerSkuDownloader.isEnabled()
                ? getColorListWithDefaults(skuUnit, this.getBeautyMode(), this.paletteAdapter)
                : fillDefaultColors(skuUnit, this.getBeautyMode(), this.paletteAdapter)));
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect()
    {
        final List<YMKPrimitiveData.ColorSample> colors = new ArrayList<>();
        String beautyId = "";
        String patternId = "";
        String skuId = "";
        final MultiColorParams.Builder makeupDataBuilder = new MultiColorParams.Builder();
        // colors, ids and the multi-colour builder are filled by one of three cases (sku set,
        // two-colour palette, single colour) and then used to build a single effect task.
        final boolean isSkuSet = this.selectInitialPattern();
        SkuSetUnit.SkuSetHolder holder = null;

        if (isSkuSet)
        {
            holder = this.skuUnit.getSkuSetUnit().getSelectedSkuSet();
            skuId = holder.getSkuSet().getSkuSetId();
            final List<String> emptyGuids = new ArrayList<>();
            float originBleedPoint = 0.0F;
            final List<String> paletteGuids;
            float startHAngle;

            // The EMPTY_HOLDER case applies no colours, no palette guids, an empty pattern id and
            // zero ombre values.
            if (holder != SkuSetUnit.SkuSetHolder.EMPTY_HOLDER)
            {
                final SkuSetSupportedPattern pattern = holder.getPrimaryPattern();
                colors.addAll((List) SkuSetUnit.getPatternColors(pattern));
                paletteGuids = SkuSetUnit.SkuSetHolder.getPaletteGuids(pattern);
                if (pattern != null)
                {
                    patternId = pattern.getPatternGuid();
                    // startHAngle carries OMBRE_RANGE and originBleedPoint carries
                    // OMBRE_LINE_OFFSET; each defaults to 0 when absent and ends in setOmbreRange
                    // and setOmbreLineOffset respectively.
                    final String lineRate = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    startHAngle = Float.valueOf(lineRate == null ? "0" : lineRate);
                    final String startPointRate = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    originBleedPoint = Float.valueOf(startPointRate == null ? "0" : startPointRate);
                }
                else
                {
                    patternId = "";
                    startHAngle = 0.0F;
                }
            }
            else
            {
                paletteGuids = emptyGuids;
                patternId = "";
                startHAngle = 0.0F;
            }
            makeupDataBuilder.setColorEntries(MultiColorParams.toColorEntries(paletteGuids, colors)).setOmbreLineOffset(originBleedPoint).setOmbreRange(startHAngle);
        }
        else
        {
            // Without an adapter or a selection (position -1), the reason is logged, the failure
            // is reported and an already failed future is returned.
            if (this.paletteAdapter == null || this.paletteAdapter.getSelectedPosition() == -1)
            {
                final String reason = this.paletteAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)";
                Log.error(LOG_TAG, "[applyEffect] - " + reason);
                onApplyEffectFailed();
                return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
            }

            beautyId = this.paletteAdapter.getSelectedItem().getGuid();
            final SkuUnit2.Palette p = this.paletteAdapter.getSelectedItem().getPalette();
            // Two-colour palettes take the ombre path: pattern, palette colours and palette info
            // are looked up, with blockingGet blocking the calling thread until each query
            // returns.
            if (p.getData().getColorCount() == 2)
            {
                colors.addAll((List) p.getColors());
                final YMKPrimitiveData.Pattern panelData = PanelDataCenter.getPatternOfPalette(beautyId).blockingGet();
                final List<Integer> palettes = (List) PanelDataCenter.getPaletteColors(panelData.getGuid(), p.getGuid(), p.getColorCount()).blockingGet();
                final PanelDataSource.PanelDataState.PaletteInfo curPalette = PanelDataCenter.getPaletteInfo(panelData.getGuid(), p.getGuid());
                final List<Integer> intensities = new ArrayList<>();
                // Intensities are read from a comma-separated string, so "60, 40" becomes [60,
                // 40]; a token that is not an integer makes parseInt throw.
                final String[] tokens = curPalette.getColorIntensities().split(",");
                for (final String token : tokens)
                {
                    intensities.add(Integer.parseInt(token.trim()));
                }
                final float originBleedPoint = panelData.getOmbreRange();
                final float startHAngle = panelData.getOmbreLineOffset();
                // -1 marks an unset ombre value, so the builder keeps its own value for that
                // field.
                if (-1.0F != originBleedPoint)
                {
                    makeupDataBuilder.setOmbreRange(originBleedPoint);
                }
                if (-1.0F != startHAngle)
                {
                    makeupDataBuilder.setOmbreLineOffset(startHAngle);
                }
                // The colour entries are built from the palette's colours and the parsed
                // intensities, both keyed by the single selected palette guid.
                makeupDataBuilder.setColorEntries(MultiColorParams.toColorEntriesWithIntensities(Collections.singletonList(beautyId), palettes, intensities));
                makeupDataBuilder.setHairDyeMode(LiveLookManager.getInstance().getHairDyeMode(beautyId));
                patternId = panelData.getGuid();
            }
            else
            {
                // Single-colour palettes use the palette's first colour, overwritten with the
                // current colour and shine bar values; with no colour the call fails the same way
                // as an invalid selection.
                final YMKPrimitiveData.ColorSample selection = resolveSelectedColor(skuUnit, this.getBeautyMode(), this.paletteAdapter);
                if (selection == null)
                {
                    onApplyEffectFailed();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                selection.setColorIntensity(this.colorIntensityBar.getProgress());
                selection.setShineIntensity(this.shineIntensityBar.getProgress());
                colors.add(selection);
                makeupDataBuilder.setColorEntries(MultiColorParams.toColorEntries(Collections.singletonList(beautyId), colors));
            }
        }
        final ApplyEffectCtrl.EffectBuilder effecgs = this.cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(this.getBeautyMode())
                .setPaletteGuid(beautyId).setPatternGuid(patternId).setSkuSetGuid(skuId)
                .setColors(colors)
                .setMultiColorParams(makeupDataBuilder.build())
                .setSession(this.makeupCtrl.getConfig());
        // holder is non-null only on the SKU-set path (even for the EMPTY_HOLDER), and then the
        // live setting is also keyed by the sku set id.
        if (holder != null)
        {
            PanelDataCenter.setLiveSetting(this.getBeautyMode(), effecgs.buildSetting(0), holder.getSkuSet().getSkuSetId());
        }
        else
        {
            PanelDataCenter.setLiveSetting(this.getBeautyMode(), effecgs.buildSetting(0));
        }
        final ApplyEffectCtrl.EffectTask parameter = effecgs.build();
        final ListenableFuture<ApplyEffectCtrl.EffectTask> future = this.cameraHost.getApplyEffectCtrl().apply(parameter);

        // The callback runs on the main thread once the task finishes and re-syncs the picker with
        // what was applied.
        AsyncHelper.addCallback(future, new ResultCallback2<ApplyEffectCtrl.EffectTask>()
        {
            @Override
            public void onComplete()
            {
                // On the SKU-set path, the picker's editor is reset to the live hair-dye data
                // after the apply.
                if (HairCategoryPanel.this.selectInitialPattern())
                {
                    final DataEditCenter ec = LiveMakeupDataProvider.getCurrentMakeupData();
                    ec.setHairDyeData(LiveMakeupDataProvider.getHairDyeData());
                    HairCategoryPanel.this.updatePickerState(ec);
                }
                else if (!HairCategoryPanel.this.colorPickerUnit.isVisible())
                {
                    // On the palette path, the applied colours are pushed to the picker only while
                    // it is not visible, so colours the user is editing are not replaced.
                    HairCategoryPanel.this.fetchPaletteItems(colors);
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    private void fetchPaletteItems(final List<YMKPrimitiveData.ColorSample> colors)
    {
        // Only the palette path feeds colours here; null or empty colours disable the picker
        // instead.
        if (!this.selectInitialPattern())
        {
            if (!CollectionUtils.isEmpty(colors))
            {
                this.colorPickerUnit.setColors((List) colors);
                this.colorPickerUnit.setEnabled(true);
            }
            else
            {
                this.colorPickerUnit.setEnabled(false);
            }
        }
    }

    private void updatePickerState(DataEditCenter ec)
    {
        if (this.selectInitialPattern())
        {
            // Only the SKU-set path hands an editor to the picker; the palette path ignores this
            // call.
            this.colorPickerUnit.setDataEditor(ec);

            // The picker is enabled only when the edit data has palette guids, the sku-set adapter
            // exists and its selected item is not the EMPTY placeholder.
            final boolean visible = ec.getHairDyeData() != null && !CollectionUtils.isEmpty(ec.getHairDyeData().getPaletteGuids()) &&
                    this.multiColorAdapter != null && !HairDyeSkuSetAdapter.HairDyeSkuItem.EMPTY.equals(this.multiColorAdapter.getSelectedItem());
            this.colorPickerUnit.setEnabled(visible);
        }
    }

    /** The selected palette's first colour (see getDefaultColorItem) as a colour sample; null when it has none. */
    private static YMKPrimitiveData.ColorSample resolveSelectedColor(SkuUnit2 skuUnit, com.pf.ymk.model.BeautyMode beautyMode, ColorListAdapter<?, ?> adapter)
    {
        final YMKPrimitiveData.Color color = getDefaultColorItem(skuUnit, beautyMode, adapter);
        return color == null ? null : new YMKPrimitiveData.ColorSample(color);
    }
}
