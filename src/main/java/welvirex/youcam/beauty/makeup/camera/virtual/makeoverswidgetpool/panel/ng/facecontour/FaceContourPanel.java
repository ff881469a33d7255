/*
 * Runs the face contour editing panel: the user picks a palette and a pattern, or a palette in the
 * perfect-style unit, and the choice is written into the highlight and contour color items of the
 * shared DataEditCenter. The edit is then shown as a preview or committed as a history step
 * through the stylist. Setup is driven by applyMode with an InitMode flag set. It fetches palettes
 * in the background (PaletteFetchCallback), waits in postFetchPalettes for the image buffer,
 * selects rows in finishMode, then fetches patterns (PatternFetchCallback) and applies the result.
 * PanelFlags and SavedColors outlive the panel through the panel controller and the image state.
 * They gate the one-time detect and recommend animations and the reuse of saved intensities.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Preconditions;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AsyncTaskBase;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewAnimationUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;

import widget.dialogs.BusyIndicatorDialog;

public class FaceContourPanel extends EditingSessionPanel
{
    private static final String TAG = "FaceContourPanel";

    /**
     * Checked at the start of fetchPatterns and of PatternFetchCallback.onSuccess. When pass() is
     * false, both return at once, so neither a background task nor an adapter update is started.
     */
    private final ActivityUtils.FeatureGate gate = PermissionChecker.forFragment(this);

    /**
     * Stored in the panel controller under the beauty mode: onSessionLoaded puts it and
     * loadPanelFlags reads it back. The same flag object therefore survives a new panel instance.
     * The toggle flags form a chain: runPendingActions consumes pendingApply and sets
     * pendingPreview (and pendingRecommend when the SKU unit is empty); onPreviewUpdated consumes
     * pendingPreview; showRecommendation consumes pendingRecommend.
     */
    private static final class PanelFlags
        implements EditViewActivity.PanelState
    {
        /**
         * Has no clear method, so once set it stays set for the life of its PanelFlags object.
         */
        static final class OneShotFlag
        {
            private boolean value;

            boolean isSet()
            {
                return value;
            }

            void set()
            {
                value = true;
            }
        }

        /**
         * Set by one step of the pending chain and cleared by the step that consumes it, so each
         * queued action runs once per set.
         */
        static final class ToggleFlag
        {
            private boolean value;

            void set()
            {
                value = true;
            }

            boolean isSet()
            {
                return value;
            }

            void clear()
            {
                value = false;
            }
        }

        /**
         * Set by runPendingActions. After that, queuePendingApply and shouldRebuildImage no longer
         * request a pending apply, so the detect and recommend sequence runs at most once for this
         * flag object.
         */
        final OneShotFlag templateApplied = new OneShotFlag();
        final ToggleFlag pendingApply = new ToggleFlag();
        final ToggleFlag pendingPreview = new ToggleFlag();
        final ToggleFlag pendingRecommend = new ToggleFlag();
    }

    /**
     * Receives the palettes loaded in applyMode's background task. A non-empty result fills the
     * palette adapter and continues to postFetchPalettes. A null or empty result ends the init
     * there, without selecting rows or fetching patterns.
     */
    private class PaletteFetchCallback extends FetchCallback<List<SkuUnit2.Palette>>
    {
        PaletteFetchCallback(final InitMode mode, final BusySession busy)
        {
            super(mode, busy);
        }

        @Override
        public void onSuccess(final AsyncTaskBase<?, ?, List<SkuUnit2.Palette>> task, final List<SkuUnit2.Palette> skuColors)
        {
            if (skuColors != null && !skuColors.isEmpty()) {
                // The adapter has to hold the new items before postFetchPalettes reaches
                // finishMode, which looks up the SKU unit's palette by its row in this adapter.
                paletteAdapter.setItems(skuColors);
                postFetchPalettes(mode);
            } else {
                endInit();
            }
        }

        @Override
        public void onError(final AsyncTaskBase<?, ?, List<SkuUnit2.Palette>> task, final Throwable e) throws Throwable
        {
            Log.error(TAG, "PaletteFetchCallback", e);
        }
    }

    /**
     * Receives the pattern list from fetchPatterns. applyAfterFetch decides whether the
     * perfect-style unit gets the selected pattern's intensities reapplied once the pattern row is
     * chosen.
     */
    private class PatternFetchCallback extends FetchCallback<List<SkuUnit2.Pattern2>>
    {
        private final boolean applyAfterFetch;

        public PatternFetchCallback(final InitMode mode, final boolean applyAfterFetch, final BusySession busy)
        {
            super(mode, busy);
            this.applyAfterFetch = applyAfterFetch;
        }

        @Override
        public void onSuccess(AsyncTaskBase<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> skuPatterns)
        {
            if (!gate.pass()) {
                return;
            }
            // A fresh adapter replaces the field on every fetch, so the previous row selection is
            // not carried over; applyPatterns restores it by GUID.
            refreshViews();

            if (skuPatterns != null && !skuPatterns.isEmpty()) {
                // loadPatterns yields an Rx stream. Observing it on the Android main thread lets
                // applyPatterns change adapters, recycler scroll and views directly.
                patternAdapter.loadPatterns(skuPatterns).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxObservers.from(this::applyPatterns));
            }
            else {
                endInit();
            }
        }

        private void applyPatterns(final List skuPatterns) throws Exception
        {
            SkuUnit2.Pattern2 pattern;

            // GUID to reselect. In apply modes it comes from the SKU unit's current pattern;
            // otherwise it comes from the pattern GUID already saved in the selected holder.
            String guid = mode.doApply()
                ? fromTemplate ? skuUnit.getPattern().getGuid() : skuUnit.getPattern().getGuid()
                : selectedHolder().getPatternGuid();
            // A negative position means the GUID is not in the freshly loaded list, and the branch
            // below then falls back to row 0.
            int position = patternAdapter.indexOfGuid(guid);

            // Selection is skipped for DONT_SELECT_ITEMS. Otherwise it needs a palette row, where
            // 0 (the none row) counts, or a selected contour slot in the perfect-style unit.
            if (!mode.dontSelectPatternPalette() && (paletteAdapter.getSelectedPosition() >= 0 || isPerfectColorMode())) {
                // Falls back to row 0 when no real palette is chosen, when the perfect-style unit
                // has a selection, or when the GUID was not found. Row 0's pattern is written back
                // into the SKU unit. Example: saved GUID absent, so position is -1, row 0 is
                // selected and skuUnit gets that pattern.
                if (isPaletteEmpty() || isPerfectStyleActive() || position < 0) {
                    patternAdapter.setSelectedPosition(0);
                    skuUnit.setPattern(patternAdapter.getSelectedItem().getPattern());
                    pattern = skuUnit.getPattern();
                }
                else {
                    patternAdapter.setSelectedPosition(position);
                    pattern = patternAdapter.getSelectedItem().getPattern();
                    RecyclerViewScrollUtils.scrollToPosition(patternRecycler, position);
                }

                // In the setup-by-setting modes (HISTORY_CHANGE, RESTORE, RESTORE_SKU_EXPIRED) the
                // palette state's own intensities are reapplied to the pattern. Other modes pass
                // null.
                if (skuUnit.isPerfectMode() && applyAfterFetch) {
                    List colors = mode.setupBySetting() ? perfectStyleUnit.getPaletteState().getIntensities() : null;
                    perfectStyleUnit.applyPatternIntensities(pattern, colors);
                    perfectStyleUnit.applyPattern(skuUnit.getPattern());
                    perfectStyleUnit.notifyChanged();
                }
            }

            // Three outcomes: apply modes write palette, pattern and colors via applySelection;
            // with no palette or an active perfect selection only the default title and a preview
            // refresh happen; otherwise only the color tab title is updated.
            if (mode.doApply()) {
                applySelection();
            } else if (isPaletteEmpty() || isPerfectStyleActive()) {
                applyDefaultSelection();
                refreshPreviewNow();
            } else {
                updateCategoryTitle(skuUnit.getPattern().getData(), skuUnit.getPalette().getData());
            }
            endInit();
        }

        private void refreshViews()
        {
            createPatternAdapter();
            attachPatternAdapter();
        }

        @Override
        public void onError(AsyncTaskBase<?, ?, List<SkuUnit2.Pattern2>> task, Throwable e) throws Throwable
        {
            Log.error(TAG, "PatternFetchCallback", e);
        }
    }

    /**
     * Ordinals double as the ViewFlipper child index and the tab index. selectCategory shows child
     * category.ordinal(), and tab indexes map back through Category.values(), so the order must
     * match the tabs list.
     */
    enum Category
    {
        PATTERN,
        COLOR,
    }

    /**
     * isSuccess is true only for MODIFIED. savePalette, savePattern and setSku return UNCHANGED
     * when nothing was written.
     */
    private enum SavingResult
    {
        UNCHANGED(false),
        MODIFIED(true);

        /**
         * MODIFIED carries true and UNCHANGED false. setSku's result is read through this to
         * decide whether the holder references must be fetched again.
         */
        private final boolean success;

        SavingResult(final boolean success)
        {
            this.success = success;
        }

        public boolean isSuccess()
        {
            return success;
        }
    }

    /**
     * Per-type intensity lists shared through the current image state. The loaded flag decides
     * whether setPattern and applyPaletteState apply a pattern's own intensities (first time) or
     * restore this snapshot (later times).
     */
    public static final class SavedColors
    {
        private boolean loaded;
        /**
         * EnumMap keyed by contour color type; the constructor and restore keep both keys present.
         */
        private final Map<PerfectStyleUnit.ContourColorType, List<Integer>> colors
            = new EnumMap<PerfectStyleUnit.ContourColorType, List<Integer>>(PerfectStyleUnit.ContourColorType.class);

        /**
         * Seeds both keys with empty lists, so a lookup for either type never yields null.
         */
        public SavedColors()
        {
            colors.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT, Collections.<Integer>emptyList());
            colors.put(PerfectStyleUnit.ContourColorType.CONTOUR, Collections.<Integer>emptyList());
        }

        /**
         * Replaces the whole map with a copy of the argument, so later changes to the caller's
         * lists do not reach the stored ones.
         */
        void restore(Map<PerfectStyleUnit.ContourColorType, List<Integer>> colors)
        {
            this.colors.clear();
            this.colors.putAll(copyOf(colors));
        }

        /**
         * Builds a new EnumMap with a new list per type. A missing or null entry becomes an empty
         * list and other keys are dropped. Example: {HIGHLIGHT:[30,40]} gives {HIGHLIGHT:[30,40]
         * in a new list, CONTOUR:[]}. Integer values are immutable, so a list copy is a full copy.
         */
        static Map<PerfectStyleUnit.ContourColorType, List<Integer>> copyOf(
            Map<PerfectStyleUnit.ContourColorType, List<Integer>> originalColors)
        {
            Map<PerfectStyleUnit.ContourColorType, List<Integer>> copiedColors = new EnumMap<PerfectStyleUnit.ContourColorType, List<Integer>>(
                PerfectStyleUnit.ContourColorType.class);
            final List<Integer> highlightOriginal = originalColors.get(PerfectStyleUnit.ContourColorType.HIGHLIGHT);
            final List<Integer> contourOriginal = originalColors.get(PerfectStyleUnit.ContourColorType.CONTOUR);
            copiedColors.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT, highlightOriginal == null ? Collections.<Integer>emptyList() : new ArrayList<Integer>(highlightOriginal));
            copiedColors.put(PerfectStyleUnit.ContourColorType.CONTOUR, contourOriginal == null ? Collections.<Integer>emptyList() : new ArrayList<Integer>(contourOriginal));
            return copiedColors;
        }

        /**
         * Hands out a copy, so a receiver such as perfectStyleUnit.setIntensities can change it
         * without touching the stored lists.
         */
        Map<PerfectStyleUnit.ContourColorType, List<Integer>> snapshot()
        {
            return copyOf(colors);
        }

        private void markLoaded()
        {
            loaded = true;
        }

        private boolean isLoaded()
        {
            return loaded;
        }
    }

    /**
     * Each constant names the steps one init pass takes. applyMode, finishMode and the fetch
     * callbacks read the flags through the getters below. Only BUILD_IMAGE has both DO_APPLY and
     * QUERY_RECOMMEND_PALETTES, so it is the only mode for which shouldRebuildImage can be true.
     */
    private enum InitMode
    {
        BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        BUILD_IMAGE_NO_APPLY(Flag.FETCH_PATTERN, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        SAVE_CUSTOM_PALETTE(Flag.FETCH_PALETTE),
        HISTORY_CHANGE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING),
        RESTORE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        RESTORE_SKU_EXPIRED(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING, Flag.RESET_CATEGORY, Flag.SKU_EXPIRED),
        DONT_SELECT_ITEMS(Flag.FETCH_PATTERN, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY, Flag.DONT_SELECT_PATTERN_PALETTE),
        /**
         * No flags at all. Through applyMode it only selects palette rows and ends. resetSelection
         * passes it straight to fetchPatterns, where the pattern is selected but not applied.
         */
        UPDATE_ITEMS;

        private enum Flag
        {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_BY_SETTING,
            QUERY_RECOMMEND_PALETTES,
            RESET_CATEGORY,
            SKU_EXPIRED,
            DONT_SELECT_PATTERN_PALETTE
        }

        private final Set<Flag> flags;

        /**
         * Needed because EnumSet.of requires at least one element; this constructor gives
         * UPDATE_ITEMS an empty set.
         */
        InitMode()
        {
            flags = EnumSet.noneOf(Flag.class);
        }

        /**
         * The leading flag parameter forces at least one flag, matching EnumSet.of(first, rest).
         */
        InitMode(final Flag flag, final Flag... flags)
        {
            this.flags = EnumSet.of(flag, flags);
        }

        public final boolean fetchPalette()
        {
            return flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean fetchPattern()
        {
            return flags.contains(Flag.FETCH_PATTERN);
        }

        public final boolean doApply()
        {
            return flags.contains(Flag.DO_APPLY);
        }

        public final boolean setupBySetting()
        {
            return flags.contains(Flag.SETUP_BY_SETTING);
        }

        public final boolean queryRecommendPalettes()
        {
            return flags.contains(Flag.QUERY_RECOMMEND_PALETTES);
        }

        public final boolean resetCategory()
        {
            return flags.contains(Flag.RESET_CATEGORY);
        }

        public final boolean skuExpired()
        {
            return flags.contains(Flag.SKU_EXPIRED);
        }

        public final boolean dontSelectPatternPalette()
        {
            return flags.contains(Flag.DONT_SELECT_PATTERN_PALETTE);
        }
    }

    /**
     * Both tabs forward to selectCategory with the tab's Category and pass the action argument
     * through unchanged.
     */
    private final FeatureTabUnit.Tab patternTab = new FeatureTabUnit.PatternTab()
    {
        @Override
        public void onTabSelected(final View unused, final int offset, final boolean action)
        {
            selectCategory(Category.PATTERN, action);
        }
    };
    private final FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab()
    {
        @Override
        public void onTabSelected(final View unused, final int offset, final boolean action)
        {
            selectCategory(Category.COLOR, action);
        }
    };
    /**
     * Order must follow the Category ordinals (PATTERN, COLOR), because tab indexes are turned
     * into Category values by position.
     */
    private final List<FeatureTabUnit.Tab> tabs = Arrays.asList(patternTab, colorTab);

    private FeatureTabUnit tabUnit;
    private ViewFlipper categoryFlipper;

    private PerfectStyleUnit perfectStyleUnit;

    /**
     *  sku unit manages palette initializing, selection and save all together
     */
    protected SkuUnit2 skuUnit;

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getItemSubType()
    {
        return ItemSubType.CONTOUR;
    }

    /**
     * Runs the SKU unit's task first; its Boolean result says whether the template should build
     * the image, and is passed on to applyTemplate.
     */
    @Override
    protected Completable prepareTemplate(final TemplateItem item)
    {
        return runTask(skuUnit).flatMapCompletable(
            (final Boolean doApply) -> applyTemplate(item, doApply));
    }

    private CompletableSource applyTemplate(final TemplateItem item, final Boolean doApply) throws Exception
    {
        // Read later in applyPaletteState to choose template-driven palette selection over saved
        // intensities.
        fromTemplate = item.getSource() instanceof DownloadUseUtils.UseTemplate;

        colorPicker.setSkuGuid(skuUnit.getSku().getGuid());

        // For deep-link sources, the palette's colors are queried asynchronously and pushed into
        // the sub-palette row. The subscription is registered through addDisposable.
        if (item.getSource() instanceof ColorPickerUnit.DeepLinkParams) {
            // update palette colors
            final YMKPrimitiveData.ColorSample sample = skuUnit.getPalette().getData();
            addDisposable(PanelDataCenter.queryColors(sample).subscribe(
                colors -> bindPaletteColors(sample, colors)));
        }

        // A mismatch deselects the SKU and initialises with DONT_SELECT_ITEMS. templateMatched
        // stays false until the next series change, which consumes it and sets it back to true.
        templateMatched = matchesTemplate();
        if (!templateMatched) {
            skuUnit.selectSku(false, SkuUnit2.SkuPanelListener.NONE);
            applyDefaultPattern();
            applyMode(InitMode.DONT_SELECT_ITEMS);
            skuUnit.onPanelFirstShow();
        }
        else {
            setSku(skuUnit.getSku());
            applyDefaultPattern();
            // Mode choice: BUILD_IMAGE when the task asked to apply; otherwise RESTORE_SKU_EXPIRED
            // if the saved palette is no longer offered, else RESTORE.
            applyMode(doApply ? InitMode.BUILD_IMAGE : isSkuExpired() ? InitMode.RESTORE_SKU_EXPIRED : InitMode.RESTORE);
        }

        showFromTaskResult(skuUnit);

        findView(R.id.seekBarContainer).setVisibility(View.VISIBLE);
        return Completable.complete();
    }

    private void bindPaletteColors(YMKPrimitiveData.ColorSample sample, List list) throws Exception
    {
        paletteAdapter.updateSubPalette(list, sample.getGuid());
    }

    /**
     * Returns true when both holders have no palette, when highlight and contour share palette and
     * pattern and a palette is selected, or when the sample has one color. For a one-index palette
     * it is true only if the first pattern queried for this subtype's mask position equals the
     * holder's pattern.
     */
    private boolean matchesTemplate()
    {
        if (TextUtils.isEmpty(contourHolder().getPaletteGuid()) && TextUtils.isEmpty(highlightHolder().getPaletteGuid())) {
            return true;
        }

        if (isSameColorPair() && skuUnit.getPalette() != SkuUnit2.Palette.NONE) {
            return true;
        }

        YMKPrimitiveData.ColorSample sample = skuUnit.getPalette().getData();
        if (sample.getColorCount() == 1) {
            return true;
        }

        if (skuUnit.getPalette().getColorIndexes().size() == 1) {
            final int position;
            if (getItemSubType() == ItemSubType.HIGHLIGHT) {
                position = TemplateConsts.PatternPosition.HIGHLIGHT.getValue();
            }
            else {
                position = TemplateConsts.PatternPosition.CONTOUR.getValue();
            }
            // blockingGet waits on the calling thread for the query result.
            final List<String> itemsGuid = (List)PanelDataCenter.queryPatternGuids(skuUnit.getPalette().getGuid(), skuUnit.getPalette().getSubPaletteId(), Collections.singletonList(position), null).blockingGet();
            final DataEditCenter.ColorEditItem holder = getItemSubType() == ItemSubType.HIGHLIGHT ? highlightHolder() : contourHolder();
            return !CollectionUtils.isEmpty(itemsGuid) && itemsGuid.get(0).equals(holder.getPatternGuid());
        }

        return false;
    }

    /**
     * True only when the selected holder has a palette GUID that is not among the SKU unit's
     * palettes. Example: saved "p2", palettes [p1, p3], so the result is true. A missing holder or
     * empty GUID gives false.
     */
    private boolean isSkuExpired()
    {
        final DataEditCenter.DataEditItem item = selectedHolder();
        if (item == null || TextUtils.isEmpty(item.getPaletteGuid())) {
            return false;
        }

        boolean findSame = false;
        final String guid = item.getPaletteGuid();
        for (SkuUnit2.Palette sc : skuUnit.getPalettes()) {
            if (guid.equals(sc.getGuid())) {
                findSame = true;
                break;
            }
        }

        if (!findSame) {
            return true;
        }

        return false;
    }

    /**
     * Reacts only to undo or redo events that carry a session state. The SKU unit restores its
     * palette and pattern from that state, then onHistoryChange re-runs the init.
     */
    @Override
    public void onImageStateChanged(final ImageStateChangedEvent e)
    {
        super.onImageStateChanged(e);
        final SessionState s = e.getSessionState();
        if (!e.isUndoRedo() || (s == null)) {
            return;
        }

        addDisposable(
            skuUnit.restoreState(s, getItemSubType()).subscribe(this::onHistoryChange, MainScheduler.ERROR_CONSUMER));
    }

    /**
     * HISTORY_CHANGE refetches patterns and rebuilds from the saved settings. The currently
     * selected tab is then reselected without user action, so the flipper and recycler match the
     * restored state.
     */
    private void onHistoryChange() throws Exception
    {
        applyMode(InitMode.HISTORY_CHANGE);
        selectCategory(Category.values()[tabUnit.getSelectedTabIndex()], false);
        showFromTaskResult(skuUnit);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.panel_face_contour, container, false);
    }

    /**
     * Order matters. patternRecycler must exist before createPatternAdapter, which takes it. The
     * seek bars must exist before the SKU unit builder binds them. The SKU unit must exist before
     * createPaletteAdapter uses its panel. The color picker comes last because
     * setColorPickerColors reads both adapters, the holders and the seek bars.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        patternRecycler = (RecyclerView)findView(R.id.patternRecyclerView);

        initSavedColors();
        loadPanelFlags();
        initTabs();
        initSeekBars();
        initSkuUnit();
        createPaletteAdapter();
        attachPaletteAdapter();
        createPatternAdapter();
        attachPatternAdapter();
        initPerfectStyleUnit();
        initViews();
        ensureDefaultEditItem();
        initColorPicker();
    }

    /**
     * Stores the current flag object so loadPanelFlags in a later panel instance gets this same
     * object back.
     */
    @Override
    protected void onSessionLoaded()
    {
        getPanelController().putPanelState(getBeautyMode(), flags);
        super.onSessionLoaded();
    }

    /**
     * Re-reads saved colors and panel flags, then asks the stylist for a run with download enabled
     * over an empty DataEditCenter. All three callbacks only log.
     */
    public void initRecommendationAndFlags()
    {
        Log.info(TAG, "initRecommendationAndFlags");

        initSavedColors();
        loadPanelFlags();

        requestStylist(true, new ResultCallback2<BeautifierTaskInfo>()
        {
            @Override
            public void onComplete()
            {
                Log.info(TAG, "initImageBuffer finish");
            }

            @Override
            public void onSuccess(final BeautifierTaskInfo result)
            {
                Log.info(TAG, "initImageBuffer succeed");
            }

            @Override
            public void onFailure(final Throwable reason)
            {
                Log.error(TAG, "initImageBuffer error", reason);
            }
        });
    }

    /**
     * prepareSavedColors is called on the image state before getSavedColors. The field then refers
     * to the image state's own object, so markLoaded and restore calls are seen through every
     * reference to it.
     */
    private void initSavedColors()
    {
        StatusManager.getInstance().getCurrentImageState().prepareSavedColors();

        savedColors = StatusManager.getInstance().getCurrentImageState().getSavedColors();
    }

    private SavedColors savedColors;

    /**
     * Reuses the flags stored in the panel controller when present, so one-shot state carries
     * over; otherwise starts with fresh flags.
     */
    private void loadPanelFlags()
    {
        flags = getPanelController().getPanelState(getBeautyMode()) != null
            ? (PanelFlags)getPanelController().getPanelState(getBeautyMode())
            : new PanelFlags();
    }

    /**
     * Default until loadPanelFlags replaces it in onActivityCreated or initRecommendationAndFlags.
     */
    private PanelFlags flags = new PanelFlags();

    private RecyclerView paletteRecycler;
    private RecyclerView patternRecycler;

    private FaceContourPatternAdapter patternAdapter;
    private FaceContourPaletteAdapter paletteAdapter;

    private boolean fromTemplate;

    /**
     * Last SKU whose palettes were loaded. applyMode compares the current SKU with it to decide
     * whether a new palette adapter and background fetch are needed.
     */
    private SkuMetadata lastSku;

    /**
     * Set by beginInit and cleared by endInit at the end of each init path.
     */
    private boolean initRunning;

    /**
     * Starts true. applyTemplate sets it false on a template mismatch, and the next series change
     * consumes that single mismatch and resets it.
     */
    private boolean templateMatched = true;

    private ColorPickerUnit colorPicker;

    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;

    /**
     * Creates the color picker with a callback that edits the selected palette's colors, keeps a
     * backup of them in CustomColorStore, and resets or compares against that backup. The picker
     * then gets the two seek bars and the colors of the current selection.
     */
    private void initColorPicker()
    {
        final ColorPickerUnit.EditCompareHandler compareEditHandler
            = new ColorPickerUnit.EditCompareHandler(this);

        colorPicker = ColorPickerUnit.create(this, new ColorPickerHost.Callback()
        {
            @Override
            public void onColorsChanged(final List<YMKPrimitiveData.Color> colors)
            {
                // The do/while(false) is a breakable block. Each break skips writing colors but
                // still refreshes the seek bars, the expanded sub-palette and the committed
                // preview below.
                final SkuUnit2.Palette mSkuItem = skuUnit.getPalette();

                do {
                    // Colors are merged only when the palette has color indexes and the picker
                    // gives exactly one color per index.
                    if (CollectionUtils.isEmpty(mSkuItem.getColorIndexes())) {
                        break;
                    }

                    if (mSkuItem.getColorIndexes().size() != colors.size()) {
                        break;
                    }

                    final YMKPrimitiveData.ColorSample mColorSample = mSkuItem.getData();
                    // take the latest colors
                    List<YMKPrimitiveData.Color> mColors = mColorSample.getColors();
                    if (CollectionUtils.isEmpty(mColors)) {
                        mColors = new ArrayList<YMKPrimitiveData.Color>((Collection)PanelDataCenter.queryColors(mSkuItem.getData()).blockingGet());
                    }

                    // Both indexes point at the same color slot, so highlight and contour need
                    // separate copies. One full copy is built per intensity, with only the shared
                    // slot given that intensity. Example: indexes [2,2], intensities [60,40] gives
                    // two lists whose slot 2 has 60 and 40; applyColorLists gives the first to
                    // highlight and the second to contour.
                    if (mSkuItem.getColorIndexes().size() == 2 && mSkuItem.getColorIndexes().get(0).equals(mSkuItem.getColorIndexes().get(1))) {
                        final int changedIndex = colorPicker.getSelectedIndex();

                        final List<List<YMKPrimitiveData.Color>> cls = new ArrayList<List<YMKPrimitiveData.Color>>();

                        mColors.set(mSkuItem.getColorIndexes().get(changedIndex), colors.get(changedIndex));

                        for (int i = 0; i < mSkuItem.getData().getIntensities().size(); i++) {
                            final List<YMKPrimitiveData.Color> areaColors = new ArrayList<YMKPrimitiveData.Color>();
                            for (final YMKPrimitiveData.Color v : mColors) {
                                areaColors.add(new YMKPrimitiveData.Color(v));
                            }

                            areaColors.get(mSkuItem.getColorIndexes().get(i)).setIntensity(mSkuItem.getData().getIntensities().get(i));
                            cls.add(areaColors);
                        }

                        applyColorLists(cls);

                        break;
                    }

                    // only modify index i
                    for (int i = 0; i < colors.size(); ++i) {
                        mColors.set(mSkuItem.getColorIndexes().get(i), colors.get(i));
                    }
                    applyColors(mColors);
                } while (false);

                refreshSeekBars();
                if (paletteAdapter.isSubPaletteExpanded()) {
                    paletteAdapter.updateSubPalette(mSkuItem.getData().getColors(), mSkuItem.getData().getGuid());
                }

                // Commits with download and history, so each picker change becomes an undoable
                // step.
                updatePreview(true, true);
            }

            // Records which palette slot and color were applied, then returns the completable that
            // writes the picker colors into the palette and applies it.
            @Override
            public Completable onApply()
            {
                final SkuUnit2.Palette mSkuItem = skuUnit.getPalette();
                final int mCurrentTab = colorPicker.getSelectedIndex();
                // Picker tab i edits palette color indexes[i], or color i without indexes.
                final int mType = CollectionUtils.isEmpty(mSkuItem.getColorIndexes()) ? mCurrentTab : mSkuItem.getColorIndexes().get(mCurrentTab);
                // Picks the applied color from currentColors() by that slot number, for the
                // tracking event only.
                final YMKPrimitiveData.Color mColor = currentColors().get(mType);

                ColorEventTracker.getInstance()
                    .trackApply(mSkuItem.getSkuGuid(), mSkuItem.getGuid(), mType, mColor);

                return buildApplyCompletable();
            }

            @Override
            public void onOpen()
            {
                // Backs up the selection's current colors before editing starts, so onReset and
                // compare can fall back to them.
                saveToRepository();
            }

            @Override
            public void onRefresh()
            {
                paletteAdapter.notifyItemsChanged();
            }

            // Start colors come from createEditCenter, which prefers backed-up colors. A reset
            // event is tracked per color, pairing start color i with palette index i.
            @Override
            public void onReset()
            {
                final SkuUnit2.Palette mSkuItem = skuUnit.getPalette();
                final SkuUnit2.Pattern2 mPatternItem = skuUnit.getPattern();
                final List<YMKPrimitiveData.Color> mStartColors = collectColors(createEditCenter().getHighlightItem(), createEditCenter().getContourItem());
                final BusySession mBusySession = getBusySession();

                for (int i = 0; i < mStartColors.size(); ++i) {
                    final int mType = mSkuItem.getColorIndexes().get(i);
                    final YMKPrimitiveData.Color mColor = mStartColors.get(i);
                    ColorEventTracker.getInstance()
                        .trackReset(mSkuItem.getSkuGuid(), mSkuItem.getGuid(), mType, mColor);
                }

                // Runs in order: prepareSave applies and saves the start colors, then
                // loadColorEntries writes the stored entry back into the palette info. Results are
                // observed on the main thread, the busy session closes whether the chain succeeds
                // or fails, and on success the palette's stored entries are removed.
                addDisposable(
                    Completable.defer(new Callable<CompletableSource>()
                    {
                        @Override
                        public CompletableSource call() throws Exception
                        {
                            return prepareSave(mStartColors, mSkuItem, mPatternItem);
                        }
                    }).andThen(Completable.defer(new Callable<CompletableSource>()
                    {
                        @Override
                        public CompletableSource call() throws Exception
                        {
                            return loadColorEntries(mSkuItem);
                        }
                    }))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(mBusySession::close)
                    .subscribe(() -> deleteColorEntries(mSkuItem), MainScheduler.ERROR_CONSUMER));
            }

            // With no start colors there is nothing to restore, so it completes at once. Otherwise
            // the picker gets the start colors, they are applied like a normal apply, and then, on
            // the main thread, merged into the holders and marked as applied in the store.
            private CompletableSource prepareSave(final List<YMKPrimitiveData.Color> mStartColors, final SkuUnit2.Palette mSkuItem, final SkuUnit2.Pattern2 mPatternItem) throws Exception
            {
                if (CollectionUtils.isEmpty(mStartColors)) {
                    return Completable.complete();
                }

                setColorPickerColors(mStartColors);

                return buildApplyCompletable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .andThen(Completable.fromRunnable((Runnable)() -> saveColors(mStartColors, mSkuItem, mPatternItem)));
            }

            private void saveColors(final List<YMKPrimitiveData.Color> mStartColors, final SkuUnit2.Palette mSkuItem, final SkuUnit2.Pattern2 mPatternItem)
            {
                onColorsChanged(mStartColors);
                CustomColorStore.getInstance().markApplied(mSkuItem.getGuid(), mPatternItem.getGuid(), mSkuItem.getSubPaletteId());
            }

            // Maybe.fromCallable completes empty when getEntry returns null, so with no stored
            // entry flatMapCompletable finishes without updating the palette info.
            private CompletableSource loadColorEntries(final SkuUnit2.Palette mSkuItem) throws Exception
            {
                return io.reactivex.Maybe.fromCallable(() -> CustomColorStore.getInstance().getEntry(mSkuItem.getGuid(), mSkuItem.getSubPaletteId())).flatMapCompletable(
                    entry -> toColorSamples(entry));
            }

            // Writes the entry's stored colors back as palette info for the entry's own pattern
            // and palette GUIDs.
            private CompletableSource toColorSamples(final CustomColorStore.Entry entry) throws Exception
            {
                return PanelDataCenter.updatePaletteInfo(entry.getPatternGuid(), entry.getPaletteGuid(), PanelDataCenter.createPaletteInfo((Iterable)entry.getColors()));
            }

            private void deleteColorEntries(final SkuUnit2.Palette mSkuItem) throws Exception
            {
                CustomColorStore.getInstance().removeEntries(mSkuItem.getGuid(), mSkuItem.getSubPaletteId());
            }

            // Shows the comparison with an edit center built from the backup colors, passing the
            // colors collected from its highlight and contour items.
            @Override
            public void onCompareStart()
            {
                compareEditHandler.show(colorPicker, createEditCenter(),
                    collectColors(createEditCenter().getHighlightItem(), createEditCenter().getContourItem()));
            }

            @Override
            public void onCompareEnd()
            {
                compareEditHandler.hide(colorPicker);
            }

            // Opens the camera with the current SKU, palette and pattern passed as extras.
            // SkuItemGuid and PaletteGuid both carry the sample's GUID, and
            // SKIP_CLEAR_SESSION_AND_BUFFER is set true.
            @Override
            public void onOpenCamera()
            {
                final YMKPrimitiveData.ColorSample sample = paletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern pattern = patternAdapter.getSelectedItem().getPattern().getData();

                startActivity(
                    new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit.getSku().getGuid())
                        .putExtra("SkuItemGuid", sample.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", sample.getGuid())
                        .putExtra("subPalette", skuUnit.getPalette().getSubPaletteId())
                        .putExtra("subType", getItemSubType().getName())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            // Pushes the picker's colors into the selected palette's sample and applies it as a
            // custom palette. When the perfect-style unit is showing, it also gets the picker
            // colors and the selected intensity slot. An expanded sub-palette row is toggled
            // first.
            Completable buildApplyCompletable()
            {
                if (perfectStyleUnit.isShowing()) {
                    final List<YMKPrimitiveData.Color> colors = colorPicker.getColors();
                    perfectStyleUnit.selectIntensity(colorPicker.getSelectedIndex());
                    perfectStyleUnit.setColors(colors);
                }

                if (paletteAdapter.isExpandable(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.toggleSubPalettes(paletteAdapter.getSelectedPosition());
                }
                final List<YMKPrimitiveData.Color> colors = colorPicker.getColors();
                final List<Integer> indexes = skuUnit.getPalette().getColorIndexes();
                final YMKPrimitiveData.ColorSample sample = skuUnit.getPalette().getData();
                final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(selectedHolder().getPatternGuid());

                // A palette without indexes takes the picker list as its whole color list. An
                // indexed palette starts from the queried stored colors and overwrites only the
                // indexed slots.
                if (CollectionUtils.isEmpty(indexes)) {
                    sample.setColors(colors);
                } else {
                    final List<YMKPrimitiveData.Color> mColors =
                        new ArrayList<YMKPrimitiveData.Color>((Collection)PanelDataCenter.queryColors(sample).blockingGet());

                    for (int i = 0; i < colors.size(); ++i) {
                        mColors.set(indexes.get(i), colors.get(i));
                    }

                    final int changedIndex = colorPicker.getSelectedIndex();
                    mColors.set(indexes.get(changedIndex), colors.get(changedIndex));

                    sample.setColors(mColors);
                    sample.setColorIndexes(indexes);

                    // Intensities follow picker order, one per picker color. Example: picker
                    // colors with intensities 70 and 30 give [70,30].
                    List<Integer> finalIds = new ArrayList<Integer>();
                    for (final YMKPrimitiveData.Color v : colors) {
                        finalIds.add(v.getIntensity());
                    }
                    sample.setIntensities(finalIds);

                }

                return PanelDataCenter.applyCustomPalette(skuUnit.getPalette().getData(), pattern, getEditCenter().getLook(), getBeautyMode());
            }

            // Builds a copy of the item's colors with the slot at the item's color index replaced
            // by newColor, then sets that copy on the item. Example: colors [a,b,c] with color
            // index 1 become [a,n,c].
            private void setColorItem(final DataEditCenter.ColorEditItem item, final YMKPrimitiveData.Color newColor)
            {
                final List<YMKPrimitiveData.Color> oldColors = new ArrayList<YMKPrimitiveData.Color>(item.getColors());
                for (int i = 0; i < oldColors.size(); ++i) {
                    oldColors.set(item.getColorIndex(), newColor);
                }
                item.setColors(oldColors);
            }

            // The edit center's copy shares its items, so the backup colors go into copies of them.
            private DataEditCenter.ColorEditItem copyOf(final DataEditCenter.ColorEditItem item)
            {
                return new DataEditCenter.ColorEditItem(item.getSku(), item.getPatternGuid(), item.getPaletteGuid(), item.getColors(), item.getIntensity(), item.getShineFinish(), item.getMakeupId(), item.getColorIndex());
            }

            // Copies the live edit center and swaps in backup colors from CustomColorStore. One
            // backup color goes into a copy of the selected holder; two or more fill copies of
            // highlight (first) and contour (second). With no backup, the copy is returned as is.
            // The live edit center is not changed.
            DataEditCenter createEditCenter()
            {
                final YMKPrimitiveData.ColorSample sample = skuUnit.getPalette().getData();
                final YMKPrimitiveData.Pattern pattern = skuUnit.getPattern().getData();

                final DataEditCenter result = new DataEditCenter(getEditCenter());

                List<YMKPrimitiveData.Color> backupColors
                    = CustomColorStore.getInstance().getColors(sample.getGuid(), pattern.getGuid(), skuUnit.getPalette().getSubPaletteId());
                if (!CollectionUtils.isEmpty(backupColors)) {
                    if (backupColors.size() < 2) {
                        final DataEditCenter.ColorEditItem backupItem = copyOf(selectedHolder());
                        setColorItem(backupItem, backupColors.get(0));
                        if (getItemSubType() == ItemSubType.HIGHLIGHT) {
                            result.setHighlightItem(backupItem);
                        } else {
                            result.setContourItem(backupItem);
                        }
                    } else {
                        final DataEditCenter.ColorEditItem backupItem0 = copyOf(highlightHolder());
                        final DataEditCenter.ColorEditItem backupItem1 = copyOf(contourHolder());
                        setColorItem(backupItem0, backupColors.get(0));
                        setColorItem(backupItem1, backupColors.get(1));
                        result.setHighlightItem(backupItem0);
                        result.setContourItem(backupItem1);
                    }
                }

                return result;
            }

            // Saves a backup only when none exists for this palette, pattern and sub-palette. An
            // existing entry for the same palette and sub-palette with the same color count lends
            // its colors but takes the current intensities. Example: old [red, blue] and current
            // intensities [40, 60] give [red at 40, blue at 60]. Otherwise the current colors are
            // stored.
            void saveToRepository()
            {
                final DataEditCenter.ColorEditItem mColorEditItem = selectedHolder();
                if (mColorEditItem == null) {
                    return;
                }

                if (!CustomColorStore.getInstance().contains(
                    mColorEditItem.getPaletteGuid(),
                    mColorEditItem.getPatternGuid(),
                    skuUnit.getPalette().getSubPaletteId())) {
                    final CustomColorStore.Entry oldEntry =
                        CustomColorStore.getInstance().getEntry(mColorEditItem.getPaletteGuid(), skuUnit.getPalette().getSubPaletteId());

                    final ImmutableList.Builder<YMKPrimitiveData.Color> builder = ImmutableList.builder();

                    if (oldEntry != null && oldEntry.getColors().size() == currentColors().size()) {
                        for (int i = 0; i < oldEntry.getColors().size(); ++i) {
                            final YMKPrimitiveData.Color newColor = new YMKPrimitiveData.Color(oldEntry.getColors().get(i));
                            newColor.setIntensity(currentColors().get(i).getIntensity());
                            builder.add(newColor);
                        }
                    } else{
                        builder.addAll(currentColors());
                    }

                    final CustomColorStore.Entry entry = new CustomColorStore.Entry.Builder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(mColorEditItem.getPaletteGuid())
                        .setPatternGuid(mColorEditItem.getPatternGuid())
                        .setSubPaletteGuid(skuUnit.getPalette().getSubPaletteId())
                        .setColors(builder.build())
                        .build();

                    CustomColorStore.getInstance().save(entry);
                }
            }
        });

        // Binds both seek bars and loads the picker with the current selection's colors, which
        // also sets its enabled state.
        colorPicker.setSeekBars(highlightSeekBar, contourSeekBar);
        setColorPickerColors(currentColors());
    }

    private List<YMKPrimitiveData.Color> currentColors()
    {
        return collectColors(highlightHolder(), contourHolder());
    }

    /**
     * With the none row (or no row) selected in either adapter, returns the selected holder's
     * whole color list. Otherwise adds each holder's own color, highlight first, when its palette
     * and pattern GUIDs match the selected rows. Example: both match gives [highlight color,
     * contour color]; only contour matches gives [contour color].
     */
    private List<YMKPrimitiveData.Color> collectColors(final DataEditCenter.ColorEditItem highlightEdit, final DataEditCenter.ColorEditItem contourEdit)
    {
        List<YMKPrimitiveData.Color> result = null;

        if (paletteAdapter.getSelectedPosition() <= 0 || patternAdapter.getSelectedPosition() <= 0) {
            result = selectedHolder().getColors();
        }
        else {
            result = new ArrayList<YMKPrimitiveData.Color>();
            final SkuUnit2.Palette mColorItem = paletteAdapter.getSelectedItem().getPalette();
            final SkuUnit2.Pattern2 mPatternItem = patternAdapter.getSelectedItem().getPattern();

            if (TextUtils.isEmpty(highlightEdit.getPaletteGuid()) == false
                && TextUtils.isEmpty(highlightEdit.getPatternGuid()) == false
                && highlightEdit.getPaletteGuid().equals(mColorItem.getGuid())
                && highlightEdit.getPatternGuid().equals(mPatternItem.getGuid())) {
                result.add(highlightEdit.getColors().get(highlightEdit.getColorIndex()));
            }

            if (TextUtils.isEmpty(contourEdit.getPaletteGuid()) == false
                && TextUtils.isEmpty(contourEdit.getPatternGuid()) == false
                && contourEdit.getPaletteGuid().equals(mColorItem.getGuid())
                && contourEdit.getPatternGuid().equals(mPatternItem.getGuid())) {
                result.add(contourEdit.getColors().get(contourEdit.getColorIndex()));
            }
        }

        return result;
    }

    /**
     * Enables the picker only with at least one color and a real SKU on the selected holder. A
     * selected tab past the end is reset to 0. Example: two colors with tab 2 selected gives tab
     * 0.
     */
    private void setColorPickerColors(final List<YMKPrimitiveData.Color> colors)
    {
        if (CollectionUtils.isEmpty(colors) == false && selectedHolder().getSku() != SkuManager2.NO_SKU_METADATA) {
            colorPicker.setColors(colors);
            colorPicker.setEnabled(true);
            if (colorPicker.getSelectedIndex() >= colors.size()) {
                colorPicker.setSelectedIndex(0);
            }
        }
        else {
            colorPicker.setEnabled(false);
        }
    }

    /**
     * Returns the intensity at the item's color index, or 50 when the list is empty, the index is
     * -1 or the index is past the end. Example: index 1 of [a(30), b(70)] gives 70; index 2 gives
     * 50.
     */
    public static int getColorValue(final DataEditCenter.ColorEditItem editItem, final List<YMKPrimitiveData.Color> colors)
    {
        if (CollectionUtils.isEmpty(colors)) {
            return 50;
        }

        final int k = editItem.getColorIndex();
        return (k != -1 && k < colors.size()) ? colors.get(k).getIntensity() : 50;
    }

    /**
     * The highlight bar is the first seek bar and the contour bar the second. buildSkuUnit
     * registers them as indexes 0 and 1, so both must exist before initSkuUnit.
     */
    private void initSeekBars()
    {
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressChanged(final int progress, final boolean fromUser, final boolean isTracking)
            {
                Log.debug(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                // Only user changes edit the holder; other progress changes are only logged.
                if (fromUser) {
                    markApplyEvent();
                    final DataEditCenter.ColorEditItem mHighlightHolder = highlightHolder();
                    // The list is copied but its Color objects are the same ones, so setIntensity
                    // changes the color the holder already had before the new list is set back.
                    final List<YMKPrimitiveData.Color> oldColors = new ArrayList<YMKPrimitiveData.Color>(mHighlightHolder.getColors());
                    if (!CollectionUtils.isEmpty(oldColors)) {
                        if (mHighlightHolder.getColorIndex() > -1) {
                            oldColors.get(mHighlightHolder.getColorIndex()).setIntensity(progress);
                        }
                        mHighlightHolder.setColors(oldColors);
                    }

                    // In perfect mode the perfect-style unit gets the updated holder colors so its
                    // slots show the new intensity.
                    if (skuUnit.isPerfectMode()) {
                        perfectStyleUnit.setColorsAndSelect((Iterable<YMKPrimitiveData.Color>)currentSelectedColors());
                    }
                    // While the thumb is being dragged the change is only previewed. When tracking
                    // ends it is committed with history. Example: mid-drag, isTracking is true so
                    // commit is false.
                    updatePreview(false, !isTracking);
                }
            }
        };
        highlightSeekBar.setTitleText(R.string.beautifier_face_highlight);
        // Both bars share the same kind of stop listener, built for the edit view with the
        // processing busy text.
        highlightSeekBar.setStopListener(
            UnitFactory.forEditView(this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());

        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView())
        {
            @Override
            protected void onProgressChanged(final int progress, final boolean fromUser, final boolean isTracking)
            {
                Log.debug(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    markApplyEvent();

                    final DataEditCenter.ColorEditItem mContourHolder = contourHolder();
                    final List<YMKPrimitiveData.Color> oldColors = new ArrayList<YMKPrimitiveData.Color>(mContourHolder.getColors());
                    if (!CollectionUtils.isEmpty(oldColors)) {
                        if (mContourHolder.getColorIndex() > -1) {
                            oldColors.get(mContourHolder.getColorIndex()).setIntensity(progress);
                        }
                        mContourHolder.setColors(oldColors);
                    }

                    if (skuUnit.isPerfectMode()) {
                        perfectStyleUnit.setColorsAndSelect((Iterable<YMKPrimitiveData.Color>)currentSelectedColors());
                    }
                    updatePreview(false, !isTracking);
                }
            }
        };
        contourSeekBar.setTitleText(R.string.beautifier_contour_face);
        contourSeekBar.setStopListener(
            UnitFactory.forEditView(this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
    }

    /**
     * In perfect mode a color counts as selected only when the contour slot is selected; otherwise
     * a palette row past the none row must be selected.
     */
    private boolean hasColorSelection()
    {
        if (skuUnit.isPerfectMode()) {
            return perfectStyleUnit.isContourSlotSelected();
        }
        return paletteAdapter != null && paletteAdapter.getSelectedPosition() > 0;
    }

    /**
     * Chooses which bars to refresh from the palette's subtype, overridden by the perfect-style
     * unit's own subtype when it has one. A bar is set only when its holder has a palette GUID;
     * HIGHLIGHT_CONTOUR needs both.
     */
    private void refreshSeekBars()
    {
        if (!hasColorSelection()) {
            return;
        }

        final DataEditCenter.ColorEditItem mHighlightHolder = highlightHolder();
        final DataEditCenter.ColorEditItem mContourHolder = contourHolder();

        ItemSubType t = currentSubType(skuUnit);
        if (skuUnit.isPerfectMode() && perfectStyleUnit.getSelectedSubType() != null) {
            t = perfectStyleUnit.getSelectedSubType();
        }

        if (t == ItemSubType.HIGHLIGHT_CONTOUR && !TextUtils.isEmpty(mHighlightHolder.getPaletteGuid())
            && !TextUtils.isEmpty(mContourHolder.getPaletteGuid())) {
            highlightSeekBar.setProgressValue(getColorValue(mHighlightHolder, mHighlightHolder.getColors()));
            contourSeekBar.setProgressValue(getColorValue(mContourHolder, mContourHolder.getColors()));
        }
        else if (t == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(mHighlightHolder.getPaletteGuid())) {
            highlightSeekBar.setProgressValue(getColorValue(mHighlightHolder, mHighlightHolder.getColors()));
        }
        else if (t == ItemSubType.CONTOUR && !TextUtils.isEmpty(mContourHolder.getPaletteGuid())) {
            contourSeekBar.setProgressValue(getColorValue(mContourHolder, mContourHolder.getColors()));
        }
    }

    @Override
    public void onItemIndexChanged(final SkuUnit2 skuUnit, final int count)
    {
        super.onItemIndexChanged(skuUnit, count);

        // INVISIBLE rather than GONE, so the manual button keeps its layout space when there are
        // no items.
        final int visibility = count == 0 ? View.INVISIBLE : View.VISIBLE;
        ViewGroupUtils.findViews(getView(), R.id.editingManualButton).setVisibility(visibility);

        views.runTask(skuUnit);
    }

    private FaceContourViews views;

    /**
     * Clicking a palette in the views switches to the color tab, unless it is already shown or no
     * tab is selected (index -1).
     */
    private void initViews()
    {
        views = new FaceContourViews(this)
        {
            @Override
            void onPaletteClick()
            {
                final int position = tabUnit.getSelectedTabIndex();
                if (position == -1) {
                    return;
                }

                final Category category = Category.values()[position];
                if (category != Category.COLOR) {
                    tabUnit.selectTab(colorTab);
                }
            }
        };
    }

    /**
     * Only the contour item is created up front; highlightHolder creates the highlight item on
     * first use.
     */
    private void ensureDefaultEditItem()
    {
        final DataEditCenter editCenter = getEditCenter();
        if (editCenter.getContourItem() == null) {
            editCenter.setContourItem(new DataEditCenter.ColorEditItem());
        }
    }

    private View tabContainer;

    private void initTabs()
    {
        categoryFlipper = (ViewFlipper)findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());

        tabContainer = findView(R.id.tabContainerView);

        tabUnit = new FeatureTabUnit(getView())
        {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs()
            {
                return tabs;
            }
        };
        tabUnit.bindTabClicks();
    }

    private void setTabContainerVisibility(final int visibility)
    {
        tabContainer.setVisibility(visibility);
    }

    /**
     * Reads the pattern GUIDs linked to the sample from the database and wraps each with the SKU
     * GUID. When the query yields nothing, the SKU unit's own patterns are returned.
     */
    private List<SkuUnit2.Pattern2> loadPatterns(final YMKPrimitiveData.ColorSample sample)
    {
        final List<SkuUnit2.Pattern2> patterns = new ArrayList<SkuUnit2.Pattern2>();
        final List<String> list = PanelDataSource.PatternQuery.getPatternGuids(YmkDatabaseHelper.getReadableDatabase2(), sample.getGuid(), (YMKPrimitiveData.SourceType)null);
        if (!CollectionUtils.isEmpty(list)) {
            for (String i : list) {
                patterns.add(new SkuUnit2.Pattern2(skuUnit.getSkuGuid(), i));
            }
        }

        if (patterns.isEmpty()) {
            return skuUnit.getPatterns();
        }

        return patterns;
    }

    /**
     * Only updates the color tab title; no holder or SKU state is written. The palette is the
     * first real row if the adapter has more than the none row, else the first SKU palette or
     * EMPTY. The pattern comes from adapter row 1, else the first SKU pattern in perfect mode,
     * else loadPatterns of that sample.
     */
    private void applyDefaultSelection()
    {
        YMKPrimitiveData.ColorSample sample = null;
        // index 0 is the "none" item
        if (paletteAdapter.getItemCount() > 1) {
            sample =
                paletteAdapter.getItem(1).getPalette().getData();
        }
        else {
            sample = firstOrDefault(skuUnit.getPalettes(), YMKPrimitiveData.ColorSample.EMPTY);
        }

        YMKPrimitiveData.Pattern pattern = null;
        if (patternAdapter.getItemCount() > 1) {
            pattern =
                patternAdapter.getItem(1).getPattern().getData();
        }
        else if (skuUnit.isPerfectMode()) {
            pattern = firstOrDefault(skuUnit.getPatterns(), YMKPrimitiveData.Pattern.EMPTY);
        }
        else {
            pattern = firstOrDefault(loadPatterns(sample), YMKPrimitiveData.Pattern.EMPTY);
        }

        updateCategoryTitle(pattern, sample);
    }

    /**
     * Returns the first item's data, or the default when the list is empty.
     */
    private static <V, H extends SkuUnit2.SkuItem<V>> V firstOrDefault(List<H> items, V defaultValue)
    {
        if (!items.isEmpty()) {
            defaultValue = items.get(0).getData();
        }
        return defaultValue;
    }

    /**
     * Every TextView child of the color tab view gets the chosen text. Example: a two-color sample
     * gives the color title; a one-color sample whose first mask is CONTOUR gives the contour
     * title; one color with any other position, including no masks (NONE), gives the highlight
     * title.
     */
    private void updateCategoryTitle(final YMKPrimitiveData.Pattern pattern, final YMKPrimitiveData.ColorSample sample)
    {
        // single-color palettes take the title from the pattern's mask position
        int resId = 0;
        boolean isSingleColor = sample.getColorCount() == 1;
        if (isSingleColor) {
            final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(pattern.getGuid());
            YMKPrimitiveData.Mask.Position p = masks.isEmpty() ? YMKPrimitiveData.Mask.Position.NONE : masks.get(0).getPosition();
            if (p == YMKPrimitiveData.Mask.Position.CONTOUR) {
                resId = R.string.face_contour_category_contour;
            }
            else {
                resId = R.string.face_contour_category_highlight;
            }
        }
        else {
            resId = R.string.face_contour_category_color;
        }
        View colorTabView = tabUnit.findTabView(colorTab);
        if (colorTabView instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup)colorTabView;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                final View v = vg.getChildAt(i);
                if (v instanceof TextView) {
                    ((TextView)v).setText(resId);
                }
            }
        }
    }

    /**
     * In perfect mode the perfect-style unit shows the category and the brand chosen depends on
     * whether the SKU unit is empty. Outside it, the pattern category selects the custom brand and
     * refreshes the views, and the color category selects the normal brand.
     */
    private void selectCategory(final Category category, final boolean action)
    {
        if (skuUnit.isPerfectMode()) {
            perfectStyleUnit.hideHint();
            if (action) {
                perfectStyleUnit.showCategory(category);
            }
            else {
                perfectStyleUnit.showCategory(category);
            }

            if (category == Category.PATTERN) {
                if (skuUnit.isEmpty()) {
                    skuUnit.selectMoreBrand();
                }
                else {
                    skuUnit.selectCustomBrand();
                }
            }
            else {
                if (skuUnit.isEmpty()) {
                    skuUnit.selectMoreBrand();
                }
                else {
                    skuUnit.selectNormalBrand();
                }
            }
        }
        else {
            if (category == Category.PATTERN) {
                skuUnit.selectCustomBrand();
                views.showFromTask(skuUnit);
            }
            else {
                skuUnit.selectNormalBrand();
            }
        }

        // Perfect mode always shows the pattern child, since its palettes live in the
        // perfect-style unit. Example: COLOR in perfect mode still shows child 0.
        final int to = skuUnit.isPerfectMode() ? Category.PATTERN.ordinal() : category.ordinal();
        if (categoryFlipper.getDisplayedChild() != to) {
            categoryFlipper.setDisplayedChild(to);
        }
        updateCategoryRecycler(category);
    }

    /**
     * The color category scrolls the palette recycler, or in perfect mode asks the perfect-style
     * unit to scroll. The pattern category scrolls the pattern recycler to its selected row. A
     * recycler not yet attached is skipped.
     */
    private void updateCategoryRecycler(final Category category)
    {
        final RecyclerView recycler = category != Category.PATTERN ? paletteRecycler : patternRecycler;
        if (recycler != null) {
            if (skuUnit.isPerfectMode() && category != Category.PATTERN) {
                perfectStyleUnit.scrollToSelected();
            }
            else {
                RecyclerViewScrollUtils.scrollToPosition(recycler, ((ItemEventAdapter)recycler.getAdapter()).getSelectedPosition());
            }
        }
    }

    /**
     * Starts with nothing selected, then wires listeners that feed the unit's palette, intensity,
     * visibility, selection and clear events back into the SKU unit, holders and views.
     */
    private void initPerfectStyleUnit()
    {
        perfectStyleUnit = new PerfectStyleUnit(this, Preconditions.checkNotNull(getView()), getItemSubType());
        perfectStyleUnit.deselectAll();

        perfectStyleUnit.setVisibilityListener(new PerfectStyleUnit.VisibilityListener()
        {
        });

        perfectStyleUnit.setPaletteChangeListener(new PerfectStyleUnit.PaletteChangeListener()
        {
            @Override
            public void onPaletteChanged(final PerfectStyleUnit.PaletteState state, final boolean animation)
            {
                // A perfect palette change sets it on the SKU unit and refetches patterns with
                // BUILD_IMAGE, using the animation flag as applyAfterFetch.
                Log.info(TAG, "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + state.getPalette().getGuid());
                markApplyEvent();

                if (isSkuExpired()) {
                    setPalette(state.getPalette());
                    fetchPatterns(InitMode.BUILD_IMAGE, animation);
                } else {
                    setPalette(state.getPalette());
                    fetchPatterns(InitMode.BUILD_IMAGE, animation);
                    updateColorViews();
                }
            }
        });

        perfectStyleUnit.setIntensityListener(new PerfectStyleUnit.IntensityListener()
        {
            @Override
            public void onIntensitySelected(final int index)
            {
                // Seek bars are refreshed first, then the picker tab follows the chosen intensity
                // slot unless it is already there.
                refreshSeekBars();

                if (colorPicker.getSelectedIndex() == index) {
                    return;
                }

                colorPicker.setSelectedIndex(index);
            }
        });

        perfectStyleUnit.setVisibilityChangeListener(new PerfectStyleUnit.VisibilityChangeListener()
        {
            @Override
            public void onVisibilityChanged(int visibility)
            {
                refreshSeekBars();
                // The category tabs are hidden while the perfect-style panel is visible and shown
                // again when it is not.
                setTabContainerVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        perfectStyleUnit.setSelectionListener(new PerfectStyleUnit.SelectionListener()
        {
            @Override
            public boolean hasSelection()
            {
                // A pattern selection counts only when it is past the none row.
                return patternAdapter.hasSelection() && !isPatternListEmpty();
            }

            @Override
            public void onNoSelection()
            {
                setPalette(perfectStyleUnit.getPaletteState().getPalette());

                // With nothing selected, the first real pattern (row 1) is chosen and saved, then
                // its intensities are loaded or restored through setPattern.
                patternAdapter.setSelectedPosition(1);
                final SkuUnit2.Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
                skuUnit.setPattern(pattern);
                SavingResult result = savePattern(pattern);
                Log.info(TAG, "onNoPattern patternSavingResult: " + result.name());

                setPattern(skuUnit.getPattern());
            }

            @Override
            public void onEmptyIntensities()
            {
                setPattern(skuUnit.getPattern());
            }
        });

        perfectStyleUnit.setClearListener(new PerfectStyleUnit.ClearListener()
        {
            @Override
            public void onClear()
            {
                // Clearing the perfect palette selects the none pattern row and saves it to the
                // holders.
                patternAdapter.setSelectedPosition(0);
                final SkuUnit2.Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
                skuUnit.setPattern(pattern);
                SavingResult result = savePattern(pattern);
                Log.info(TAG, "on Perfect palette none selected patternSavingResult: " + result.name());
                refreshSeekBars();
            }
        });
    }

    /**
     * Series changes redraw the views and, when the last template matched, write the new SKU into
     * the holders. They rebuild the image only if the palette or pattern differs from what is
     * stored. A pending template mismatch is consumed instead, once, with DONT_SELECT_ITEMS.
     */
    protected SkuUnit2.SkuUnitBuilder buildSkuUnit()
    {
        return new SkuUnit2.SkuUnitBuilder(this)
            .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener()
            {
                @Override
                public void onSeriesChange(final SkuUnit2 unit, final SkuMetadata metadata, final boolean action)
                {
                    showFromTaskResult(unit);
                    views.showPerfectBrandPalette(unit.isPerfectMode());

                    // Must be computed before setSku, which rebuilds the holders from the stored
                    // GUIDs.
                    final boolean paletteChanged = isSelectionChanged(unit);

                    if (templateMatched) {
                        setSku(metadata);
                        applyMode(paletteChanged
                            ? InitMode.BUILD_IMAGE
                            : InitMode.BUILD_IMAGE_NO_APPLY);
                    }
                    else {
                        templateMatched = true;
                        applyMode(InitMode.DONT_SELECT_ITEMS);
                    }

                    colorPicker.setSkuGuid(metadata.getGuid());
                }
            })
            .setSkuSelectedListener(new SkuUnit2.SkuSelectedListener()
            {
                @Override
                public void onSkuSelected(final SkuUnit2 unit, final SkuMetadata metadata)
                {
                }
            })
            .setSeekBar(0, highlightSeekBar)
            .setSeekBar(1, contourSeekBar)
            .withDefaults()
            .setSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR)
        ;
    }

    private void initSkuUnit()
    {
        skuUnit = buildSkuUnit().build();
    }

    /**
     * True only for a first apply with a BUILD_IMAGE-type mode in perfect mode with some palette
     * or pattern selected. applyMode then queues a pending apply and opens the busy session
     * without delay.
     */
    private boolean shouldRebuildImage(final InitMode mode)
    {
        return (mode.queryRecommendPalettes() && !flags.templateApplied.isSet() && mode.doApply() && skuUnit.isPerfectMode()
            && !hasNoSelection());
    }

    /**
     * Null or empty stored GUIDs count as "", so any selected GUID differs from them. Example:
     * stored palette "" and selected "p1" give true.
     */
    private boolean isSelectionChanged(final SkuUnit2 unit)
    {
        final DataEditCenter.DataEditItem mEditItem = selectedHolder();
        final String mPrevPaletteGuid = TextUtils.isEmpty(mEditItem.getPaletteGuid()) ? "" : mEditItem.getPaletteGuid();
        final String mPrevPatternGuid = TextUtils.isEmpty(mEditItem.getPatternGuid()) ? "" : mEditItem.getPatternGuid();

        return !mPrevPaletteGuid.equals(unit.getPalette().getGuid()) || !mPrevPatternGuid.equals(unit.getPattern().getGuid());
    }

    /**
     * True only when both the palette GUID and the pattern GUID are empty.
     */
    private boolean hasNoSelection()
    {
        return TextUtils.isEmpty(skuUnit.getPalette().getGuid()) && TextUtils.isEmpty(skuUnit.getPattern().getGuid());
    }

    private void processPending()
    {
        queuePendingApply();
        runPendingActions();
    }

    /**
     * Queues the one-time apply only in perfect mode, before templateApplied is set, and with a
     * palette or pattern selected.
     */
    private void queuePendingApply()
    {
        if (flags.templateApplied.isSet() || !skuUnit.isPerfectMode() || hasNoSelection()) {
            return;
        }

        flags.pendingApply.set();
    }

    /**
     * Consumes pendingApply and sets templateApplied, so this sequence runs once per flag object.
     * It shows the detect view and queues the preview step, plus the recommendation when the SKU
     * unit is empty.
     */
    private void runPendingActions()
    {
        if (flags.pendingApply.isSet()) {
            flags.pendingApply.clear();
        }
        else {
            return;
        }

        flags.templateApplied.set();

        showDetectView();
        flags.pendingPreview.set();
        if (skuUnit.isEmpty()) {
            flags.pendingRecommend.set();
        }
    }

    /**
     * Loads the perfect-style unit from the fetched palettes, then chooses its pattern, palette
     * and slot according to the mode's flags, writing the result into the SKU unit and holders
     * where needed.
     */
    private void applyPaletteState(final List<SkuUnit2.Palette> palettes, final InitMode mode)
    {
        perfectStyleUnit.setPalettes(palettes);

        // An expired SKU starts from the first available pattern.
        if (mode.skuExpired() && !CollectionUtils.isEmpty(skuUnit.getPatterns())) {
            perfectStyleUnit.applyPattern(skuUnit.getPatterns().get(0));
        }

        // In recommend modes a template applies the current pattern. Otherwise the first pass
        // applies the pattern's intensities and marks saved colors loaded, which happens only when
        // a pattern GUID is set, and runs any pending actions. Later passes restore the saved
        // intensities.
        if (mode.queryRecommendPalettes()) {
            if (fromTemplate) {
                perfectStyleUnit.applyPattern(skuUnit.getPattern());
            }
            else {
                if (!savedColors.isLoaded()) {
                    if (!TextUtils.isEmpty(skuUnit.getPattern().getGuid())) {
                        perfectStyleUnit.applyPattern(skuUnit.getPattern());
                        savedColors.markLoaded();
                    }

                    runPendingActions();
                }
                else {
                    perfectStyleUnit.setIntensities(savedColors.snapshot());
                }
            }

            // A template selects its palette by 1-based position when the pattern is known;
            // otherwise the first palette is chosen when a pattern is set. The perfect palette is
            // then written to the SKU unit, holders and colors.
            if (mode.doApply()) {
                if (fromTemplate) {
                    // index 0 is the "none" item
                    int index = indexOfPalette(skuUnit.getPalette().getGuid());
                    if (index > 0 && PanelDataCenter.hasPattern(skuUnit.getPattern().getGuid())) {
                        perfectStyleUnit.selectAndApply(index);
                    }
                }
                else {
                    if (!TextUtils.isEmpty(skuUnit.getPattern().getGuid())) {
                        perfectStyleUnit.selectFirstPalette();
                    }
                }

                setPalette(perfectStyleUnit.getPaletteState().getPalette());
                savePalette(perfectStyleUnit.getPaletteState().getPalette());
                applyColors(perfectStyleUnit.getPaletteState().getColors());
                updateColorViews();
            }
        }

        // Without a perfect selection and a palette GUID, the reset slot is shown when both
        // holders have no palette; otherwise the selection is only reset.
        if (!(perfectStyleUnit.hasSelection() && !TextUtils.isEmpty(skuUnit.getPalette().getGuid()))) {
            if (TextUtils.isEmpty(highlightHolder().getPaletteGuid())
                && TextUtils.isEmpty(contourHolder().getPaletteGuid())) {
                perfectStyleUnit.selectResetSlot();
            }
            else {
                perfectStyleUnit.resetSelection();
            }

            updateColorViews();
        }

        // Setup-by-setting modes with a palette reselect it and push the holders' colors and
        // intensities into the perfect-style unit. For an expired SKU the selection is reset.
        if (mode.setupBySetting() && !TextUtils.isEmpty(skuUnit.getPalette().getGuid())) {
            if (mode.skuExpired()) {
                perfectStyleUnit.resetSelection();
            }
            else {
                perfectStyleUnit.selectPalette(skuUnit.getPalette(), false);
                perfectStyleUnit.setColorsAndSelect((Iterable<YMKPrimitiveData.Color>)currentSelectedColors());
                perfectStyleUnit.applyPatternIntensities(skuUnit.getPattern(), perfectStyleUnit.getPaletteState().getIntensities());
                updateColorViews();
            }
        }
    }

    private List<YMKPrimitiveData.Color> currentSelectedColors()
    {
        // Holders with an empty list, or with a color index outside their list, add nothing.
        // Example: both share palette "p1" with indexes 0 and 1, giving [highlight[0],
        // contour[1]].
        List<YMKPrimitiveData.Color> result = new ArrayList<YMKPrimitiveData.Color>();

        // contour & highlight sharing the same palette guid both contribute a color
        if (!TextUtils.isEmpty(highlightHolder().getPaletteGuid())
            && !TextUtils.isEmpty(contourHolder().getPaletteGuid())
            && highlightHolder().getPaletteGuid().equals(contourHolder().getPaletteGuid())) {
            if (!CollectionUtils.isEmpty(highlightHolder().getColors())
                && highlightHolder().getColorIndex() >= 0
                && highlightHolder().getColorIndex() < highlightHolder().getColors().size()) {
                result.add(highlightHolder().getColors().get(highlightHolder().getColorIndex()));
            }
            if (!CollectionUtils.isEmpty(contourHolder().getColors())
                && contourHolder().getColorIndex() >= 0
                && contourHolder().getColorIndex() < contourHolder().getColors().size()) {
                result.add(contourHolder().getColors().get(contourHolder().getColorIndex()));
            }
        }
        // otherwise, only the selected holder's color is used
        else {
            if (!CollectionUtils.isEmpty(selectedHolder().getColors())
                && selectedHolder().getColorIndex() >= 0
                && selectedHolder().getColorIndex() < selectedHolder().getColors().size()) {
                result.add(selectedHolder().getColors().get(selectedHolder().getColorIndex()));
            }
        }

        return result;
    }

    /**
     * True when both holders have the same non-empty palette GUID and the same pattern GUID.
     */
    private boolean isSameColorPair()
    {
        final DataEditCenter.ColorEditItem contour = contourHolder();
        final DataEditCenter.ColorEditItem highlight = highlightHolder();
        return (!TextUtils.isEmpty(contour.getPaletteGuid())
            && !TextUtils.isEmpty(highlight.getPaletteGuid())
            && contour.getPaletteGuid().equals(highlight.getPaletteGuid())
            && contour.getPatternGuid().equals(highlight.getPatternGuid()));
    }

    /**
     * Positions start at 1 because adapter row 0 is the none row; 0 means not found. Example:
     * palettes [p1, p2] and guid "p2" give 2.
     */
    private int indexOfPalette(final String guid)
    {
        int index = 1;
        for (final SkuUnit2.Palette c : skuUnit.getPalettes()) {
            if (guid.equals(c.getGuid())) {
                return index;
            }
            ++index;
        }
        return 0;
    }

    /**
     * A new adapter has no selection. The actions attached depend on this panel's subtype, and one
     * trigger is set per row view type: none, palette and sub-palette.
     */
    private void createPaletteAdapter()
    {
        paletteAdapter = new FaceContourPaletteAdapter(getActivity());
        new SkuUnit(skuUnit.getPanel()).attachActionsByType(paletteAdapter, getItemSubType());
        paletteAdapter.setOnTriggerListener(FaceContourPaletteAdapter.ViewType.NONE.ordinal(), c -> onNoneTrigger(c));
        paletteAdapter.setOnTriggerListener(FaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), c -> onPaletteTrigger(c));
        paletteAdapter.setOnTriggerListener(FaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), c -> onSubPaletteTrigger(c));
    }

    /**
     * Tapping the none row when it is not already selected records an apply event and clears the
     * selection with a pattern refetch. The tap is reported as handled either way.
     */
    private boolean onNoneTrigger(final ItemEventAdapter.BaseViewHolder holder)
    {
        if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            recordApplyEvent();
            resetSelection(true);
        }
        return true;
    }

    /**
     * A different palette row records an event and is selected. The group scroll runs even when
     * the same row is tapped again.
     */
    private boolean onPaletteTrigger(final ItemEventAdapter.BaseViewHolder holder)
    {
        if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            recordApplyEvent();
            selectPalette(holder.getItemPosition());
        }
        scrollToLastPalette();
        return true;
    }

    private boolean onSubPaletteTrigger(final ItemEventAdapter.BaseViewHolder holder)
    {
        if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            recordApplyEvent();
            selectPalette(holder.getItemPosition());
        }
        scrollToLastPalette();
        return true;
    }

    /**
     * Marks the current row and the last row of its group as selected and scrolls to the later
     * one. Example: row 3 in a group spanning rows 3 to 5 gives [3,5] and scrolls to 5; a
     * single-row group at 3 gives [3,4].
     */
    private void scrollToLastPalette()
    {
        final int curPaletteIndex = paletteAdapter.getSelectedPosition();
        if (curPaletteIndex > 0 && paletteAdapter.getItemCount() > curPaletteIndex) {
            final List<Integer> scrolled = new ArrayList<Integer>();
            scrolled.add(curPaletteIndex);
            final ColorListAdapter.ColorItem scrolledColorItem = (ColorListAdapter.ColorItem)paletteAdapter.getItem(curPaletteIndex);
            final int lastPaletteIndex = paletteAdapter.getLastIndexOf(scrolledColorItem.getGroupKey());

            int anotherIndex = lastPaletteIndex;
            if (lastPaletteIndex == curPaletteIndex) {
                anotherIndex = curPaletteIndex + 1;
            }
            scrolled.add(anotherIndex);
            paletteAdapter.setSelectedPositions(scrolled);

            final int max = Math.max(scrolled.get(0), scrolled.get(1));
            RecyclerViewScrollUtils.scrollToPosition(paletteRecycler, max);
        }
    }

    /**
     * Never true in perfect mode, where palettes come from the perfect-style unit rather than this
     * adapter.
     */
    private boolean isPaletteEmpty()
    {
        return skuUnit.isPerfectMode() ? false : paletteAdapter.getSelectedPosition() <= 0;
    }

    private boolean isPerfectStyleActive()
    {
        return skuUnit.isPerfectMode() && perfectStyleUnit.hasSelection();
    }

    private boolean isPerfectColorMode()
    {
        return skuUnit.isPerfectMode() && perfectStyleUnit.isContourSlotSelected();
    }

    private boolean isPerfectNoColor()
    {
        return skuUnit.isPerfectMode() && !perfectStyleUnit.isContourSlotSelected();
    }

    private boolean isPatternListEmpty()
    {
        return patternAdapter.getSelectedPosition() <= 0;
    }

    /**
     * Writes the NONE palette and pattern into both holders, selects the none row in both
     * adapters, hides both seek bars and commits the preview. The refetch reloads patterns without
     * applying.
     */
    private void resetSelection(final boolean refetch)
    {
        final SkuUnit2.Palette nothingPalette = SkuUnit2.Palette.NONE;
        final SkuUnit2.Pattern2 nothingPattern = SkuUnit2.Pattern2.NONE;

        skuUnit.onPanelFirstShow();
        savePalette(nothingPalette, ItemSubType.HIGHLIGHT_CONTOUR);
        savePattern(nothingPattern, ItemSubType.HIGHLIGHT_CONTOUR);

        if (skuUnit.isPerfectMode()) {
            perfectStyleUnit.selectResetSlot();
        }

        patternAdapter.setSelectedPosition(0);
        paletteAdapter.setSelectedPosition(0);

        // Only the palette none row asks for a refetch; the pattern none row passes false.
        if (refetch) {
            fetchPatterns(InitMode.UPDATE_ITEMS, true);
        }

        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);

        updatePreview(true, true);
    }

    /**
     * Selects the row, makes its palette current and refetches its patterns with BUILD_IMAGE,
     * applying them after the fetch.
     */
    private void selectPalette(final int position)
    {
        paletteAdapter.setSelectedPosition(position);
        setPalette(paletteAdapter.getSelectedItem().getPalette());
        fetchPatterns(InitMode.BUILD_IMAGE, true);
    }

    /**
     * Also marks the SKU unit as changed.
     */
    private void setPalette(final SkuUnit2.Palette palette)
    {
        skuUnit.setPalette(palette);
        skuUnit.setChanged(true);
    }

    private void attachPatternAdapter()
    {
        patternRecycler.setAdapter(patternAdapter);
    }

    private void attachPaletteAdapter()
    {
        paletteRecycler = (RecyclerView)findView(R.id.paletteRecyclerView);
        paletteRecycler.setAdapter(paletteAdapter);
    }

    /**
     * Needs patternRecycler already set, since the adapter is built with it. Tapping the none
     * pattern clears the whole selection without a refetch. Tapping a pattern is ignored when it
     * is already selected or the palette adapter is empty. Long clicks and the generic trigger
     * return false.
     */
    private void createPatternAdapter()
    {
        patternAdapter = new FaceContourPatternAdapter(this, patternRecycler);
        patternAdapter.setOnTriggerListener(
            FaceContourPatternAdapter.ViewType.NONE.ordinal(),
            new ItemEventAdapter.OnTriggerListener()
            {
                @Override
                public boolean onTrigger(final ItemEventAdapter.BaseViewHolder holder)
                {
                    if (holder.getItemPosition() == patternAdapter.getSelectedPosition()) {
                        return true;
                    }

                    markApplyEvent();

                    resetSelection(false);

                    return true;
                }
            });

        patternAdapter.setOnTriggerListener(
            FaceContourPatternAdapter.ViewType.PATTERN.ordinal(),
            new ItemEventAdapter.OnTriggerListener()
            {
                @Override
                public boolean onTrigger(final ItemEventAdapter.BaseViewHolder holder)
                {
                    if (holder.getItemPosition() == patternAdapter.getSelectedPosition() || paletteAdapter.getItemCount() <= 0) {
                        return true;
                    }

                    markApplyEvent();

                    selectPattern(holder.getItemPosition());
                    return true;
                }
            });

        patternAdapter.setOnLongClickListener(
            FaceContourPatternAdapter.ViewType.PATTERN.ordinal(),
            new ItemEventAdapter.OnTriggerListener()
            {
                @Override
                public boolean onTrigger(final ItemEventAdapter.BaseViewHolder holder)
                {
                    return false;
                }
            });

        patternAdapter.setOnTriggerListener(new ItemEventAdapter.OnTriggerListener()
        {
            @Override
            public boolean onTrigger(final ItemEventAdapter.BaseViewHolder holder)
            {
                return false;
            }
        });
    }

    /**
     * Makes the row's pattern current, fills in a missing palette, writes the perfect palette and
     * colors when applicable, and then applies everything through applySelection.
     */
    private void selectPattern(final int position)
    {
        patternAdapter.setSelectedPosition(position);

        final FaceContourPatternAdapter.PatternItem patternItem = patternAdapter.getSelectedItem();

        skuUnit.setPattern(patternItem.getPattern());

        // In perfect mode with a real pattern, its intensities are loaded the first time and
        // restored from saved colors afterwards.
        if (skuUnit.isPerfectMode() && !TextUtils.isEmpty(skuUnit.getPattern().getGuid())) {
            setPattern(skuUnit.getPattern());
        }

        if (skuUnit.isPerfectMode() && TextUtils.isEmpty(skuUnit.getPalette().getGuid())) {
            // auto select palette if there is no palette selection
            perfectStyleUnit.selectFirstPalette();
            setPalette(perfectStyleUnit.getPaletteState().getPalette());
            // A palette chosen automatically here may queue and run the one-time apply sequence.
            processPending();
        }

        // Outside perfect mode, a pattern tap with no palette picks the first real palette row
        // (row 1).
        if (isPaletteEmpty()) {
            paletteAdapter.setSelectedPosition(1);
            scrollToLastPalette();
            setPalette(paletteAdapter.getSelectedItem().getPalette());
        }
        else if (isPerfectNoColor()) {
            // there is no color in perfect mode
            perfectStyleUnit.selectFirstPalette();
        }

        // Keeps the SKU unit, the holders and their colors in step with the perfect-style unit's
        // current palette.
        if (skuUnit.isPerfectMode() && !TextUtils.isEmpty(skuUnit.getPattern().getGuid())) {
            setPalette(perfectStyleUnit.getPaletteState().getPalette());
            perfectStyleUnit.notifyChanged();
            savePalette(perfectStyleUnit.getPaletteState().getPalette());
            applyColors(perfectStyleUnit.getPaletteState().getColors());
        }

        applySelection();
    }

    /**
     * Because SavedColors is shared through the image state, only the first call for that state
     * applies the pattern's own intensities. Later calls restore the snapshot instead.
     */
    private void setPattern(final SkuUnit2.Pattern2 pattern)
    {
        if (!savedColors.isLoaded()) {
            perfectStyleUnit.applyPattern(pattern);

            savedColors.markLoaded();
        }
        else {
            perfectStyleUnit.setIntensities(savedColors.snapshot());
        }
    }

    /**
     * Only updates the title: defaults when nothing is selected, the current pattern and palette
     * otherwise.
     */
    private void applyDefaultPattern()
    {
        if (hasNoSelection()) {
            applyDefaultSelection();
        } else {
            updateCategoryTitle(skuUnit.getPattern().getData(), skuUnit.getPalette().getData());
        }
    }

    /**
     * The fetch-pattern modes first sync the perfect-style panel with perfect mode, hiding and
     * deselecting it outside that mode. When the SKU is the same and the mode does not force a
     * palette fetch, the existing adapter goes straight to postFetchPalettes. Otherwise a new
     * adapter is attached and palettes are loaded in the background.
     */
    private void applyMode(final InitMode mode)
    {
        if (mode.fetchPattern()) {
            views.showPerfectBrandPalette(skuUnit.isPerfectMode());

            if (!skuUnit.isPerfectMode()) {
                perfectStyleUnit.deselectAll();
                if (perfectStyleUnit.isShowing()) {
                    perfectStyleUnit.hidePanel();
                }
            } else {
                perfectStyleUnit.showPanelContent();
            }

            if (mode.resetCategory()) {
                tabUnit.selectTab(patternTab);
            }
        }

        final SkuMetadata sku = skuUnit.getSku();
        // On the first call lastSku is null, so the comparison decides whether the adapter is
        // rebuilt.
        if (SkuMetadata.isSame(lastSku, sku) && !mode.fetchPalette()) {
            postFetchPalettes(mode);
        }
        else {
            lastSku = sku;

            createPaletteAdapter();
            attachPaletteAdapter();

            final boolean rebuildImage = shouldRebuildImage(mode);

            if (rebuildImage) {
                flags.pendingApply.set();
            }

            // The busy session delay is 0 when the image will be rebuilt and 1500 ms otherwise.
            final long delay = rebuildImage ? 0L : 1500L;
            new AsyncTaskBase<Void, Void, List<SkuUnit2.Palette>>()
            {
                @Override
                protected List<SkuUnit2.Palette> doInBackground(final Void... args) throws Throwable
                {
                    final List<SkuUnit2.Palette> palettes = new ArrayList<SkuUnit2.Palette>();
                    palettes.addAll(skuUnit.getPalettes(2));
                    return palettes;
                }
            }.execute(new PaletteFetchCallback(mode, getBusySession(delay, 0)), new Void[0]);
        }

        beginInit();
    }

    private void beginInit()
    {
        initRunning = true;
    }

    private void endInit()
    {
        initRunning = false;
    }

    /**
     * When the current image state is not ready, a preview-only stylist run without download is
     * requested and finishMode runs from its onComplete. Otherwise finishMode runs at once.
     */
    private void postFetchPalettes(final InitMode mode)
    {
        final long imageId = StatusManager.getInstance().getImageId();
        if (!StatusManager.getInstance().getImageState(imageId).isReady()) {
            Log.info(TAG, "postFetchPalettes initImageBuffer");
            requestStylist(false, new ResultCallback2<BeautifierTaskInfo>()
            {
                @Override
                public void onComplete()
                {
                    Log.info(TAG, "initImageBuffer finish");
                    finishMode(mode);
                }

                @Override
                public void onSuccess(final BeautifierTaskInfo result)
                {
                    Log.info(TAG, "initImageBuffer succeed");
                }

                @Override
                public void onFailure(final Throwable reason)
                {
                    Log.error(TAG, "initImageBuffer error", reason);
                }
            });
        }
        else {
            finishMode(mode);
        }
    }

    /**
     * Runs the stylist over an empty DataEditCenter with preview-only task info.
     */
    private com.google.common.util.concurrent.ListenableFuture<BeautifierTaskInfo> requestStylist(boolean download,
    com.google.common.util.concurrent.FutureCallback<BeautifierTaskInfo> resultCallback2)
    {
        final BeautifierTaskInfo info = BeautifierTaskInfo.builder().withPreview().build();

        return AsyncHelper.addCallback(applyStyle(new Stylist.StyleRequest.Builder(new DataEditCenter(), info).setDownload(download).build()), resultCallback2);
    }

    /**
     * Selects the SKU unit's palette row unless the mode forbids it. With no row found, empty
     * holders select the none row and the NONE palette, while a saved palette leaves no row
     * selected (-1). Then the perfect-style state, seek bars and pattern fetch follow by mode.
     */
    private void finishMode(final InitMode mode)
    {
        final List<SkuUnit2.Palette> palettes = skuUnit.getPalettes();

        // select palette items
        final SkuUnit2.Palette paletteItem = skuUnit.getPalette();
        final int index = paletteAdapter.indexOfPalette(paletteItem);
        if (!mode.dontSelectPatternPalette()) {
            if (index >= 0) {
                paletteAdapter.setSelectedPosition(index);
                RecyclerViewScrollUtils.scrollToPosition(paletteRecycler, index);
                scrollToLastPalette();

                setPalette(paletteAdapter.getSelectedItem().getPalette());
            } else if (TextUtils.isEmpty(highlightHolder().getPaletteGuid())
                && TextUtils.isEmpty(contourHolder().getPaletteGuid())) {
                paletteAdapter.setSelectedPosition(0);
                skuUnit.setPalette(SkuUnit2.Palette.NONE);
            } else {
                paletteAdapter.setSelectedPosition(-1);
            }
        }

        if (skuUnit.isPerfectMode()) {
            applyPaletteState(palettes, mode);
        }

        // setup by settings
        if (mode.setupBySetting()) {
            refreshSeekBars();
        }

        if (mode.fetchPattern()) {
            fetchPatterns(mode, true);
        } else {
            endInit();
        }
    }

    /**
     * In the background, returns the adapter's texture list when no palette or perfect color is
     * chosen, and the SKU unit's patterns otherwise. The busy session delay is 1500 ms.
     */
    private void fetchPatterns(final InitMode mode, final boolean applyAfterFetch)
    {
        if (!gate.pass()) {
            return;
        }

        new AsyncTaskBase<Void, Void, List<SkuUnit2.Pattern2>>()
        {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackground(final Void... unused) throws Throwable
            {
                return isPaletteEmpty() || isPerfectNoColor()
                    ? paletteAdapter.getTextureList(skuUnit)
                    : skuUnit.getPatterns();
            }
        }.execute(new PatternFetchCallback(mode, applyAfterFetch, getBusySession(1500L, 0)), new Void[0]);
    }

    /**
     * Only acts while the perfect-style unit is showing. An empty palette state falls back to the
     * first SKU palette's colors, or to an empty list.
     */
    private void updateColorViews()
    {
        if (perfectStyleUnit.isShowing()) {
            if (perfectStyleUnit.getPaletteState().getColors().isEmpty()) {
                views.bindPalettes(!skuUnit.getPalettes().isEmpty()
                    ? skuUnit.getPalettes().get(0).getColors()
                    : Collections.emptyList());
            }
            else {
                views.bindPalettes(perfectStyleUnit.getPaletteState().getColors());
            }
        }
    }

    /**
     * Writes the selected palette and pattern to the holders. When both are set and the palette is
     * not customized, stored intensities are applied: indexed palettes get one color list per
     * intensity, others have intensities set on their colors. With no selection, the default title
     * and a preview refresh are shown instead.
     */
    private void applySelection()
    {
        SkuUnit2.Palette palette = SkuUnit2.Palette.NONE;
        if (skuUnit.isPerfectMode()) {
            palette = skuUnit.getPalette();
            SavingResult result = savePalette(palette);
            applyColors(perfectStyleUnit.getPaletteState().getColors());
            Log.info(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + result.name());
        }
        else if (paletteAdapter.hasSelection()) {
            palette = paletteAdapter.getSelectedItem().getPalette();
            Log.info(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + savePalette(palette).name());
        }

        SkuUnit2.Pattern2 pattern = SkuUnit2.Pattern2.NONE;
        if (patternAdapter.hasSelection()) {
            pattern = patternAdapter.getSelectedItem().getPattern();
            Log.info(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" + savePattern(pattern).name());
        }

        // Compared by identity with the NONE sentinels, which stand for no selection.
        if (palette != SkuUnit2.Palette.NONE && pattern != SkuUnit2.Pattern2.NONE) {
            final String patternGuid = pattern.getGuid();
            final String paletteGuid = palette.getGuid();
            if (!palette.isCustomized()) {
                final List<YMKPrimitiveData.Color> colors = palette.getColors();
                if (!CollectionUtils.isEmpty(palette.getColorIndexes())) {
                    applyColorLists(buildColorListsByIndex(colors,
                        PanelDataCenter.querySubPaletteIntensities(patternGuid, paletteGuid, palette.getSubPaletteId()).blockingGet(),
                        palette.getColorIndexes()));
                }
                else {
                    // Called for its effect of setting each color's intensity in place;
                    // applyColors then stores those colors.
                    buildColorLists(colors, PanelDataCenter.queryIntensities(patternGuid, paletteGuid).blockingGet());
                    applyColors(colors);
                }
            }

            if (perfectStyleUnit.isShowing()) {
                updateColorViews();
            }

            updateCategoryTitle(pattern.getData(), palette.getData());
            updatePreview(true, true);
            refreshSeekBars();
        }
        else if (isPaletteEmpty() || isPerfectStyleActive()) {
            applyDefaultSelection();
            updatePreview(true, true);
            refreshPreviewNow();
        }
    }

    /** Shows the current selection on the preview, without saving it. */
    private void updateEditState()
    {
        updatePreview(false, false);
    }

    /**
     * Shows an uncommitted preview, then syncs the seek bars with the holders.
     */
    private void refreshPreviewNow()
    {
        updateEditState();
        refreshSeekBars();
    }

    /**
     * Sends a copy of the edit center to the contour or highlight styler, chosen by the panel
     * subtype. Commit builds task info with history and preview; otherwise preview only. On
     * success the pending preview step may start the recommend sequence.
     */
    private void updatePreview(final boolean download, final boolean commit)
    {
        showFromTaskResult(skuUnit);
        setColorPickerColors(currentColors());

        final BeautifierTaskInfo info = commit
            ? BeautifierTaskInfo.builder().withHistory().withPreview().withHistory().build()
            : BeautifierTaskInfo.builder().withPreview().build();
        AsyncHelper.addCallback(
            applyPreview(new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), info)
                .setStyler(getItemSubType() == ItemSubType.CONTOUR
                    ? Stylist.getInstance().contourFeature
                    : Stylist.getInstance().highlightFeature)
                .setDownload(download)
                .build(), commit),
            new ResultCallback2<BeautifierTaskInfo>()
            {
                @Override
                public void onSuccess(final BeautifierTaskInfo result)
                {
                    onPreviewUpdated();
                }

                @Override
                public void onFailure(final Throwable reason)
                {
                    Log.error(TAG, "updatePreview", reason);
                }
            });
    }

    /** A commit's apply saves a step (applyStyle); a preview's is shown only. */
    private ListenableFuture<BeautifierTaskInfo> applyPreview(final Stylist.StyleRequest request, final boolean commit)
    {
        return commit ? applyStyle(request) : applyWithCallback(request, new ResultCallback2<BeautifierTaskInfo>() {});
    }

    /**
     * Runs once per pendingPreview. The runnable checks every 100 ms until the detect view is no
     * longer visible (showDetectView hides it after 1500 ms), then shows the recommend view. A
     * failed permission check stops the loop.
     */
    private void onPreviewUpdated()
    {
        if (flags.pendingPreview.isSet()) {
            flags.pendingPreview.clear();
            new Runnable()
            {
                final View detectView = findView(R.id.faceContourDetectView);

                @Override
                public void run()
                {
                    if (!PermissionChecker.forFragment(FaceContourPanel.this).pass()) {
                        return;
                    }
                    // wait until the detect view has been hidden
                    if (detectView.getVisibility() == View.VISIBLE) {
                        Globals.postDelayed(this, 100L);
                    }
                    else {
                        showRecommendView();
                    }
                }
            }.run();
        }
    }

    /**
     * Keeps the recommend view visible for 3000 ms, then fades it out and moves on to the
     * recommendation shimmer.
     */
    private void showRecommendView()
    {
        final View recommendView = findView(R.id.faceContourRecommendView);
        recommendView.setVisibility(View.VISIBLE);
        recommendView.startAnimation(ViewAnimationUtils.fadeIn(150L));
        Globals.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                recommendView.startAnimation(ViewAnimationUtils.fadeOut(150L));
                recommendView.setVisibility(View.INVISIBLE);
                showRecommendation();
            }
        }, 3000L);
    }

    /**
     * Shows the shimmer once per pendingRecommend.
     */
    private void showRecommendation()
    {
        if (flags.pendingRecommend.isSet()) {
            flags.pendingRecommend.clear();
            views.showShimmer();
        }
    }

    /**
     * Sets color i's intensity to intensities[i], or 50 past the end of intensities, and adds the
     * same colors list once per color. Example: colors [a,b], intensities [70] give a=70, b=50 and
     * a result of [colors, colors].
     */
    public static List<List<YMKPrimitiveData.Color>> buildColorLists(final List<YMKPrimitiveData.Color> colors, final List<Integer> intensities)
    {
        final List<List<YMKPrimitiveData.Color>> result = new ArrayList<List<YMKPrimitiveData.Color>>();
        for (int i = 0; i < colors.size(); i++) {
            final int intensity = i < intensities.size() ? intensities.get(i) : 50;
            colors.get(i).setIntensity(intensity);
            result.add(colors);
        }
        return result;
    }

    /**
     * One list per intensity, each a full copy of colors in which only slot indexes[i] gets
     * intensities[i] and every other slot gets 50. Example: three colors, intensities [80,20],
     * indexes [0,2] give [[80,50,50],[50,50,20]]. indexes needs at least as many entries as
     * intensities.
     */
    public static List<List<YMKPrimitiveData.Color>> buildColorListsByIndex(final List<YMKPrimitiveData.Color> colors, final List<Integer> intensities,
        final List<Integer> indexes)
    {
        final List<List<YMKPrimitiveData.Color>> result = new ArrayList<List<YMKPrimitiveData.Color>>();
        for (int i = 0; i < intensities.size(); i++) {
            final int index = indexes.get(i);
            final List<YMKPrimitiveData.Color> copied = new ArrayList<YMKPrimitiveData.Color>();
            for (int j = 0; j < colors.size(); j++) {
                final YMKPrimitiveData.Color color = new YMKPrimitiveData.Color(colors.get(j));
                color.setIntensity(index == j ? intensities.get(i) : 50);
                copied.add(color);
            }
            result.add(copied);
        }
        return result;
    }

    /**
     * Merges stored colors into the colors in place: each stored color replaces the one at its
     * position, as far as both lists go.
     */
    public static void updateColors(final List<YMKPrimitiveData.Color> colors, final List<YMKPrimitiveData.Color> storedColors)
    {
        for (int i = 0; i < colors.size() && i < storedColors.size(); i++) {
            colors.set(i, storedColors.get(i));
        }
    }

    /**
     * Uses the subtype derived from the SKU unit's palette and pattern.
     */
    private SavingResult savePalette(final SkuUnit2.Palette palette)
    {
        return savePalette(palette, currentSubType(skuUnit));
    }

    /**
     * UNCHANGED when both holders already have this palette GUID. setSku replaces the holder
     * items, so on success the local references are fetched again before writing. CONTOUR or
     * HIGHLIGHT writes one holder; any other subtype writes both.
     */
    private SavingResult savePalette(final SkuUnit2.Palette palette, final ItemSubType type)
    {
        DataEditCenter.DataEditItem contour = contourHolder();
        DataEditCenter.DataEditItem highlight = highlightHolder();
        if (palette.getGuid().equals(contour.getPaletteGuid()) && palette.getGuid().equals(highlight.getPaletteGuid())) {
            return SavingResult.UNCHANGED;
        }

        if (setSku(skuUnit.getSku()).isSuccess()) {
            contour = contourHolder();
            highlight = highlightHolder();
        }

        switch (type) {
            case CONTOUR:
                contour.setPaletteGuid(palette.getGuid());
                break;
            case HIGHLIGHT:
                highlight.setPaletteGuid(palette.getGuid());
                break;
            default:
                highlight.setPaletteGuid(palette.getGuid());
                contour.setPaletteGuid(palette.getGuid());
                break;
        }
        return SavingResult.MODIFIED;
    }

    private SavingResult savePattern(final SkuUnit2.Pattern2 pattern)
    {
        return savePattern(pattern, currentSubType(skuUnit));
    }

    /**
     * Same rules as savePalette, applied to the pattern GUID.
     */
    private SavingResult savePattern(final SkuUnit2.Pattern2 pattern, final ItemSubType type)
    {
        DataEditCenter.DataEditItem contour = contourHolder();
        DataEditCenter.DataEditItem highlight = highlightHolder();
        if (pattern.getGuid().equals(contour.getPatternGuid()) && pattern.getGuid().equals(highlight.getPatternGuid())) {
            return SavingResult.UNCHANGED;
        }

        if (setSku(skuUnit.getSku()).isSuccess()) {
            contour = contourHolder();
            highlight = highlightHolder();
        }

        switch (type) {
            case CONTOUR:
                contour.setPatternGuid(pattern.getGuid());
                break;
            case HIGHLIGHT:
                highlight.setPatternGuid(pattern.getGuid());
                break;
            default:
                highlight.setPatternGuid(pattern.getGuid());
                contour.setPatternGuid(pattern.getGuid());
                break;
        }
        return SavingResult.MODIFIED;
    }

    /**
     * Lists are assigned by subtype: list 0 to the single holder, or lists 0 and 1 to highlight
     * and contour. HIGHLIGHT_CONTOUR writes nothing unless exactly two lists are given.
     */
    private void applyColorLists(final List<List<YMKPrimitiveData.Color>> colorLists)
    {
        setSku(skuUnit.getSku());
        final ItemSubType type = currentSubType(skuUnit);
        switch (type) {
            case CONTOUR:
                contourHolder().setColors(colorLists.get(0));
                break;
            case HIGHLIGHT:
                highlightHolder().setColors(colorLists.get(0));
                break;
            case HIGHLIGHT_CONTOUR:
                if (colorLists.size() == 2) {
                    highlightHolder().setColors(colorLists.get(0));
                    contourHolder().setColors(colorLists.get(1));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The holders get a new list, so later changes to the caller's list are not seen. In the
     * default case both holders get that same copy.
     */
    private void applyColors(final List<YMKPrimitiveData.Color> colors)
    {
        final ArrayList<YMKPrimitiveData.Color> copied = new ArrayList<YMKPrimitiveData.Color>(colors);
        setSku(skuUnit.getSku());
        final DataEditCenter.ColorEditItem contour = contourHolder();
        final DataEditCenter.ColorEditItem highlight = highlightHolder();
        final ItemSubType type = currentSubType(skuUnit);
        switch (type) {
            case CONTOUR:
                contour.setColors(copied);
                break;
            case HIGHLIGHT:
                highlight.setColors(copied);
                break;
            default:
                highlight.setColors(copied);
                contour.setColors(copied);
                break;
        }
    }

    /**
     * Rebuilds the holder items with the new SKU, keeping their pattern, palette, colors,
     * intensity and finish. Color indexes come from the palette's indexes: first for one holder,
     * first and second for both, else 0 and 1. Example: indexes [3,1] give highlight 3 and contour
     * 1. A one-index palette in HIGHLIGHT_CONTOUR is logged and left unchanged.
     */
    private SavingResult setSku(final SkuMetadata metadata)
    {
        final DataEditCenter.ColorEditItem contour = contourHolder();
        final DataEditCenter.ColorEditItem highlight = highlightHolder();
        // With the NONE palette the panel's own subtype is used, since there are no palette colors
        // to derive it from.
        final ItemSubType type = skuUnit.getPalette() == SkuUnit2.Palette.NONE ? getItemSubType() : currentSubType(skuUnit);
        final List<Integer> indexes = skuUnit.getPalette().getColorIndexes();
        switch (type) {
            case CONTOUR: {
                final DataEditCenter.ColorEditItem item = new DataEditCenter.ColorEditItem(metadata,
                    contour.getPatternGuid(), contour.getPaletteGuid(), contour.getColors(), contour.getIntensity(), contour.getShineFinish(), 0,
                    CollectionUtils.isEmpty(indexes) ? 0 : indexes.get(0));
                getEditCenter().setContourItem(item);
                break;
            }
            case HIGHLIGHT: {
                final DataEditCenter.ColorEditItem item = new DataEditCenter.ColorEditItem(metadata,
                    highlight.getPatternGuid(), highlight.getPaletteGuid(), highlight.getColors(), highlight.getIntensity(), highlight.getShineFinish(), 0,
                    CollectionUtils.isEmpty(indexes) ? 0 : indexes.get(0));
                getEditCenter().setHighlightItem(item);
                break;
            }
            case HIGHLIGHT_CONTOUR: {
                if (!CollectionUtils.isEmpty(indexes) && indexes.size() < 2) {
                    Log.error(TAG, "saveMakeupState paletteColorIndexes size is wrong");
                    return SavingResult.UNCHANGED;
                }
                final DataEditCenter.ColorEditItem highlightItem = new DataEditCenter.ColorEditItem(metadata,
                    highlight.getPatternGuid(), highlight.getPaletteGuid(), highlight.getColors(), highlight.getIntensity(), highlight.getShineFinish(), 0,
                    CollectionUtils.isEmpty(indexes) ? 0 : indexes.get(0));
                final DataEditCenter.ColorEditItem contourItem = new DataEditCenter.ColorEditItem(metadata,
                    contour.getPatternGuid(), contour.getPaletteGuid(), contour.getColors(), contour.getIntensity(), contour.getShineFinish(), 1,
                    CollectionUtils.isEmpty(indexes) ? 1 : indexes.get(1));
                getEditCenter().setContourItem(contourItem);
                getEditCenter().setHighlightItem(highlightItem);
                break;
            }
            default:
                break;
        }
        return SavingResult.MODIFIED;
    }

    /**
     * Uses the first mask's position, queried with a blocking call. HIGHLIGHT or CONTOUR map to
     * that subtype; no masks or any other position give HIGHLIGHT_CONTOUR.
     */
    public static ItemSubType getPatternSubType(final String patternGuid)
    {
        ItemSubType type = ItemSubType.HIGHLIGHT_CONTOUR;
        final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.queryMasks(patternGuid).blockingGet();
        final YMKPrimitiveData.Mask.Position position = !masks.isEmpty() ? masks.get(0).getPosition()
            : YMKPrimitiveData.Mask.Position.NONE;
        switch (position) {
            case HIGHLIGHT:
                type = ItemSubType.HIGHLIGHT;
                break;
            case CONTOUR:
                type = ItemSubType.CONTOUR;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * A palette with exactly one index, or with fewer than two colors, takes its subtype from the
     * pattern's mask; otherwise both areas are edited. Example: two colors with indexes [0,1] give
     * HIGHLIGHT_CONTOUR; a one-color palette follows the pattern.
     */
    public static ItemSubType currentSubType(final SkuUnit2 unit)
    {
        final ItemSubType type = ItemSubType.HIGHLIGHT_CONTOUR;
        final List<Integer> indexes = unit.getPalette().getColorIndexes();
        final int colorCount = unit.getPalette().getData().getColorCount();
        return !CollectionUtils.isEmpty(indexes) && indexes.size() < 2 || colorCount < 2
            ? getPatternSubType(unit.getPattern().getGuid())
            : type;
    }

    /**
     * The contour holder when the panel subtype is CONTOUR, the highlight holder otherwise.
     */
    private DataEditCenter.ColorEditItem selectedHolder()
    {
        return getItemSubType() == ItemSubType.CONTOUR ? contourHolder() : highlightHolder();
    }

    /**
     * Creates and registers an empty contour item on first use, so callers never get null.
     */
    private DataEditCenter.ColorEditItem contourHolder()
    {
        final DataEditCenter editCenter = getEditCenter();
        DataEditCenter.ColorEditItem item = editCenter.getContourItem();
        if (item == null) {
            item = new DataEditCenter.ColorEditItem();
            editCenter.setContourItem(item);
        }
        return item;
    }

    /**
     * Same lazy creation as contourHolder, for the highlight item.
     */
    private DataEditCenter.ColorEditItem highlightHolder()
    {
        final DataEditCenter editCenter = getEditCenter();
        DataEditCenter.ColorEditItem item = editCenter.getHighlightItem();
        if (item == null) {
            item = new DataEditCenter.ColorEditItem();
            editCenter.setHighlightItem(item);
        }
        return item;
    }

    /**
     * Needs both the fragment and the activity checks to pass. The detect view is shown for 1500
     * ms, which onPreviewUpdated waits for before showing the recommend view.
     */
    private void showDetectView()
    {
        if (!PermissionChecker.allOf(PermissionChecker.forFragment(this), PermissionChecker.forActivity(getActivity())).pass()) {
            return;
        }

        final View detectView = findView(R.id.faceContourDetectView);
        detectView.setVisibility(View.VISIBLE);
        detectView.startAnimation(ViewAnimationUtils.fadeIn(150L));
        Globals.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                detectView.startAnimation(ViewAnimationUtils.fadeOut(150L));
                detectView.setVisibility(View.INVISIBLE);
            }
        }, 1500L);
    }

    /**
     * Static wrapper, visible in the package, that records the apply event.
     */
    static void markApplyEvent()
    {
        recordApplyEvent();
    }

    private static void recordApplyEvent()
    {
        YMKApplyBaseEvent.markApplied();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode()
    {
        return skuPanelListener;
    }

    /**
     * Exposes this panel's SKU unit to the SKU panel and sends a feature page-view event each time
     * it is shown.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new SkuTaskListener()
    {
        @Override
        public SkuUnit2 getSkuUnit()
        {
            return skuUnit;
        }

        @Override
        public void onShow()
        {
            new FeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };

    /**
     * Shared base of the two fetch callbacks; it holds the init mode and closes the busy session
     * when the task completes. onComplete is final, so subclasses cannot skip closing it.
     */
    private static abstract class FetchCallback<Result>
        extends AsyncTaskBase.AsyncTaskListener<Result>
    {
        final InitMode mode;
        private final BusySession busy;

        FetchCallback(final InitMode mode, final BusySession busy)
        {
            super();
            this.mode = mode;
            this.busy = busy;
        }

        @Override
        public final void onComplete(final AsyncTaskBase<?, ?, Result> task, final Result r)
        {
            busy.close();
        }
    }
}
