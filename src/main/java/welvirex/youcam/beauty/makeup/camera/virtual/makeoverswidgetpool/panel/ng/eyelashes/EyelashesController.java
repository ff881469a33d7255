/*
 * Drives the eyelashes panel by filling one shared gridView with either a pattern list (with the
 * mode toolbar) or a palette list, chosen by isReady() from the base class. Lists load
 * asynchronously; then the controller restores, resets or picks a highlighted entry and pushes the
 * chosen pattern and color to the SKU manager through the panel's applySku calls. Entry points
 * such as onSelectionChanged, applyState, apply and the tap listeners hand a finish callback down
 * to the load, select and apply steps that finish the work. Both adapters are rebuilt on reloads
 * and their listeners rebound, so selection state lives in whichever adapter instance is current.
 * In either list, position 0 is the none entry and -1 means nothing is highlighted.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.concurrent.AsyncHelper;
import com.google.common.base.Preconditions;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ModeToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

import widget.BarrierView;

/**
 * Holds a pattern adapter and a palette adapter that share one gridView; isReady() decides which
 * of the two the selection and reset methods read and write.
 */
class EyelashesController extends SkuPanelBase {
    /**
     * Created once in the constructor and reused to wrap every new adapter and to open the extra
     * download page; its onItemDeleted reapplies the row the pattern adapter now highlights when a
     * deletion changed the list.
     */
    @NonNull
    private final SkuUnit itemDeleter;
    /**
     * Replaced by initPatternAdapter on every pattern load, so code must read the field again
     * rather than keep an old instance.
     */
    private EyelashesPatternAdapter patternAdapter;
    /**
     * Starts over an empty list from the constructor and is replaced by initPaletteAdapter on
     * every palette load.
     */
    private EyelashesPaletteAdapter paletteAdapter;
    /**
     * Constructed once by initToolbar from the constructor and reused across reloads.
     */
    private ModeToolbar toolbar;


    /**
     * Hides the palette UI if it was the source, refreshes the panel, then reloads the list, using
     * listener::onComplete as the finish callback. With the color panel shown and isReady() true,
     * the panel palette is kept if valid (else the current color) and delayFilterItemRender is
     * forced true; otherwise it follows paletteUISelected.
     */
    @Override
    protected void onSelectionChanged(final boolean paletteUISelected,
                                      @NonNull final SkuUnit2.SkuPanelListener listener) {
        if (paletteUISelected) {
            getPanel().setPaletteUiVisible(false);
        }

        getPanel().refreshPanel();

        final NoOpCallback callback = listener::onComplete;

        if (getPanel().isColorPanelShown() && isReady()) {
            final SkuUnit2.Palette selectedPalette = getPanel().getPanelPalette();

            selectColor(selectedPalette.isValid()
                    ? selectedPalette
                    : getSelectedColor()
            );

            apply(paletteUISelected, true, false, true, callback);
        } else {
            apply(paletteUISelected, paletteUISelected, false, true, callback);
        }
    }

    /**
     * Records the SKU guid before restoring so that, once restoreState completes,
     * applyStateIfUnchanged can tell whether the restore switched SKUs. The subscription is
     * registered with the panel as a disposable; on error the failure is logged and the callback
     * still fires, so callers are not left waiting.
     */
    final void applyState(@NonNull final SessionState state,
                          @NonNull final NoOpCallback callback) {
        final String currentStateGuid = getSkuManager().getSku().getGuid();

        getPanel().addDisposable(
                getSkuManager().restoreState(state).subscribe(
                        () -> applyStateIfUnchanged(currentStateGuid, state, callback),
                        error -> {
                            Log.error("EyelashesController", "applyState restore failed", error);
                            callback.onFinished();
                        }));
    }

    /**
     * Same guid: only the highlight in the already loaded list needs updating; a different guid
     * means the list must be reloaded through switchState.
     */
    private void applyStateIfUnchanged(@NonNull final String currentStateGuid,
                                       @NonNull final SessionState state,
                                       @NonNull final NoOpCallback callback) throws Exception {
        if (getSkuManager().getSku().getGuid().equals(currentStateGuid)) {
            applyStateAndFinish(state, callback);
        } else {
            switchState(state, callback);
        }
    }

    /**
     * An invalid state selects index 0, the none entry, without rendering; a valid one
     * re-highlights the current SKU selection with the render-delay flag set and then finishes.
     */
    private void applyStateAndFinish(@NonNull final SessionState state,
                                     @NonNull final OnFinishedCallback finishCallback) {
        if (!isStateValid(state)) {
            isReady();
            selectPatternIndex(0, false, finishCallback);
            return;
        }

        applySelection(true);
        finishCallback.onFinished();
    }

    /**
     * An invalid state reloads and selects index 0. A valid one always takes the pattern load,
     * whatever isReady() returns: loadAndApply(false, true, true, false) leads to
     * applySelectionAndFinish with paletteUISelected false, so the restored pattern is highlighted
     * and the callback fires without a further apply.
     */
    private void switchState(@NonNull final SessionState state,
                             @NonNull final NoOpCallback callback) {
        if (!isStateValid(state)) {
            loadItemsAndFinish(callback);
            return;
        }

        loadAndApply(false, true, true, false, callback);
    }

    /**
     * True when the palette list has its none entry, position 0, highlighted.
     */
    @Override
    protected boolean isSelectable() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    private boolean isPatternNoneSelected() {
        return patternAdapter.getSelectedPosition() == 0;
    }

    /**
     * Checks position 0 of whichever list isReady() selects.
     */
    final boolean isNoneSelected() {
        return isReady() ? isPatternNoneSelected() : isSelectable();
    }

    /**
     * Passes the eyelash container id and the EYELASHES subtype to the base; both adapters are
     * created here so they are non-null before the first load, and the toolbar is built last.
     */
    EyelashesController(@NonNull final EyelashesPanel panel, @NonNull final View view) {
        super(panel, view, R.id.eyelashContainer, ItemSubType.EYELASHES, true);

        paletteAdapter = new EyelashesPaletteAdapter(panel.getActivity(), Collections.emptyList());
        patternAdapter = new EyelashesPatternAdapter(panel, gridView);
        itemDeleter = new SkuUnit(getSkuManager().getPanel()) {
            @Override
            protected void onItemDeleted(final boolean changed, @Nullable String itemGuid) {
                // Only when the deletion changed the list, the adapter's now-highlighted item goes
                // through selectPatternData with applySelection false and no completion work.
                if (changed) {
                    Log.debug("OnItemDeleted", "activatedPosition: " + patternAdapter.getSelectedPosition() + " totalSize: " + patternAdapter.getItemCount());
                    selectPatternData(
                            patternAdapter.getSelectedItem(), false,
                            NoOpCallback.NO_OP);
                }
            }
        };
        initToolbar();
    }

    /**
     * Re-highlights the SKU's current selection in the visible list: the selected pattern's data
     * when isReady() holds, else the selected color's data. It only moves adapter positions and
     * scrolls; it does not call applySku.
     */
    void applySelection(final boolean delayFilterItemRender) {
        if (isReady()) {
            applyPattern(getSelectedPattern().getData(), delayFilterItemRender);
        } else {
            applyPalette(getSelectedColor().getData());
        }
    }

    /**
     * Routes to the pattern load when isReady() holds, otherwise to the palette load;
     * applySessionState and moveDrag are used only on the pattern path.
     */
    void apply(final boolean paletteUISelected,
               final boolean delayFilterItemRender,
               final boolean applySessionState,
               final boolean moveDrag,
               @NonNull final NoOpCallback finishCallback) {
        if (isReady()) {
            loadAndApply(paletteUISelected, delayFilterItemRender,
                    applySessionState, moveDrag, finishCallback);
        } else {
            loadPalettesAndFinish(paletteUISelected,
                    delayFilterItemRender, finishCallback);
        }
    }

    /**
     * Builds a fresh pattern adapter first, then turns the loaded patterns into adapter items on
     * the direct executor, so buildItems runs on whichever thread completes loadPatterns. The
     * result is delivered to a CloseableSkuTask created with the panel's busy session.
     */
    private void loadAndApply(final boolean paletteUISelected,
                              final boolean delayFilterItemRender,
                              final boolean applySessionState,
                              final boolean moveDrag,
                              @NonNull final OnFinishedCallback finishCallback) {
        initPatternAdapter(getPanel());

        AsyncHelper.addCallback(Futures.transformAsync(
                loadPatterns(),
                this::toPatternFuture,
                MoreExecutors.directExecutor()
        ), new CloseableSkuTask(getPanel().getBusySession()) {
            @Override
            public void onSuccess(Object result) {
                // The raw result is the item list produced by toPatternFuture.
                onPatternsLoaded((List) result);
            }

            // delayFilterItemRender chooses between restoring and applying the SKU's selection, or
            // only highlighting: the none entry when the panel asks for none, otherwise no
            // selection. applySessionState is passed in applySelectionAndFinish's second slot,
            // where it becomes the flag handed to applyPattern.
            public void onPatternsLoaded(@NonNull List<EyelashesPatternAdapter.PatternItemData> patterns) {
                patternAdapter.setItems(patterns);
                gridView.setAdapter(patternAdapter);

                if (delayFilterItemRender) {
                    applySelectionAndFinish(paletteUISelected, applySessionState,
                            moveDrag, finishCallback);
                } else if (getPanel().shouldSelectNone()) {
                    selectNonePattern();
                    finishCallback.onFinished();
                } else {
                    resetPatternSelection();
                    finishCallback.onFinished();
                }
                // The toolbar shows only with the pattern list and is hidden in initPaletteAdapter.
                toolbar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Wraps buildItems' result in an already completed future so it fits transformAsync;
     * buildItems itself runs synchronously here.
     */
    private ListenableFuture toPatternFuture(@Nullable final List patterns)
            throws Exception {
        return Futures.immediateFuture(patternAdapter.buildItems(patterns));
    }

    /**
     * Reloads the visible list and highlights index 0, the none entry, without rendering. The
     * palette branch also selects through selectPatternIndex, which writes the palette adapter
     * because isReady() is false there.
     */
    private void loadItemsAndFinish(@NonNull final OnFinishedCallback finishCallback) {
        if (isReady()) {
            initPatternAdapter(getPanel());

            AsyncHelper.addCallback(
                    Futures.transformAsync(
                            loadPatterns(),
                            this::toPatternListFuture,
                            MoreExecutors.directExecutor()
                    ), new CloseableSkuTask(getPanel().getBusySession()) {
                        @Override
                        public void onSuccess(Object result) {
                            onPatternsLoaded((List) result);
                        }

                        public void onPatternsLoaded(@NonNull List<EyelashesPatternAdapter.PatternItemData> result) {
                            patternAdapter.setItems(result);
                            gridView.setAdapter(patternAdapter);
                            isReady();
                            selectPatternIndex(0, false, finishCallback);
                            toolbar.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            AsyncHelper.addCallback(loadColors(), new CloseableSkuTask(getPanel().getBusySession()) {
                @Override
                public void onSuccess(Object result) {
                    onPalettesLoaded((List) result);
                }

                public void onPalettesLoaded(@Nullable List<SkuUnit2.Palette> palettes) {
                    // initPaletteAdapter also hides the toolbar, so this branch leaves it hidden.
                    initPaletteAdapter(getPanel().getActivity(), palettes);
                    gridView.setAdapter(paletteAdapter);

                    isReady();
                    selectPatternIndex(0, false, finishCallback);
                }
            });
        }
    }

    /**
     * Same conversion as toPatternFuture, used by loadItemsAndFinish.
     */
    private ListenableFuture toPatternListFuture(@Nullable final List patterns)
            throws Exception {
        return Futures.immediateFuture(patternAdapter.buildItems(patterns));
    }

    /**
     * Palette counterpart of loadAndApply: a fresh palette adapter is set on gridView, then
     * delayFilterItemRender picks between re-applying the current color through
     * applyPaletteAndFinish, highlighting the none entry, or clearing the selection.
     */
    private void loadPalettesAndFinish(final boolean paletteUISelected,
                                       final boolean delayFilterItemRender,
                                       @NonNull final OnFinishedCallback finishCallback) {
        AsyncHelper.addCallback(loadColors(), new CloseableSkuTask(getPanel().getBusySession()) {
            @Override
            public void onSuccess(Object result) {
                onPalettesLoaded((List) result);
            }

            public void onPalettesLoaded(@NonNull List<SkuUnit2.Palette> palettes) {
                initPaletteAdapter(getPanel().getActivity(), palettes);
                gridView.setAdapter(paletteAdapter);

                if (delayFilterItemRender) {
                    applyPaletteAndFinish(paletteUISelected, finishCallback);
                } else if (getPanel().shouldSelectNone()) {
                    selectNonePalette();
                    finishCallback.onFinished();
                } else {
                    resetPaletteSelection();
                    finishCallback.onFinished();
                }
            }
        });
    }

    /**
     * Highlights the current pattern first; when the call came from the palette UI and a row is
     * highlighted, that row is pushed to the SKU, with moveDrag serving as selectPatternData's
     * applySelection. Outside the palette UI it only finishes.
     */
    private void applySelectionAndFinish(final boolean paletteUISelected,
                                         final boolean delayFilterItemRender,
                                         final boolean moveDrag,
                                         @NonNull final OnFinishedCallback finishCallback) {
        applyPattern(getSelectedPattern().getData(), delayFilterItemRender);
        // apply the selection if in palette UI
        if (paletteUISelected && isPatternSelected()) {
            selectPatternData(patternAdapter.getSelectedItem(), moveDrag, finishCallback);
        } else if (paletteUISelected && isPatternNoneSelected()) {
            selectPatternIndex(0, !moveDrag, finishCallback);
        } else {
            finishCallback.onFinished();
        }
    }

    /**
     * From the palette UI with a palette highlighted, that palette is applied; with none
     * highlighted, index 0 is selected and rendered unless the panel wants none. Example:
     * shouldSelectNone() false gives moveDrag true, so finishSelection passes the callback to
     * applySku.
     */
    private void applyPaletteAndFinish(final boolean paletteUISelected,
                                       @NonNull final OnFinishedCallback finishCallback) {
        applyPalette(getSelectedColor().getData());
        // apply the selection if in palette UI
        if (paletteUISelected && isPaletteSelected()) {
            selectPaletteItem(paletteAdapter.getSelectedItem(), finishCallback);
        } else if (paletteUISelected && !isPaletteSelected()) {
            final boolean moveDrag = !getPanel().shouldSelectNone();
            selectPatternIndex(0, moveDrag, finishCallback);
        } else {
            finishCallback.onFinished();
        }
    }

    /**
     * checkNotNull throws NullPointerException when getPanel().getView() is null, so the
     * controller must be constructed only after the panel's view exists.
     */
    private void initToolbar() {
        toolbar = new ModeToolbar(Preconditions.checkNotNull(getPanel().getView()), BeautyMode.EYE_LASHES);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                onToolbarClicked(v);
            }
        });
    }

    /**
     * Leaves edit and delete modes before flagging the extra download page as open and opening it
     * for the eye lashes category with its localized title.
     */
    private void onToolbarClicked(@NonNull final View v) {
        patternAdapter.exitEditMode();
        getPanel().dismissDeleteMode();
        getPanel().setExtraDownloadOpened(true);
        itemDeleter.openExtraDownload(CategoryType.EYE_LASHES, getPanel().getString(R.string.beautifier_eye_lashes));
    }

    /**
     * attachTouchCallback returns the adapter to use, so the field is reassigned, and listeners
     * are bound afterwards so they land on that returned instance. isActive reports the panel's
     * delete mode, touches show the delete barrier over gridView, and release dismisses delete
     * mode.
     */
    private void initPatternAdapter(@NonNull final Fragment fragment) {
        patternAdapter = new EyelashesPatternAdapter(fragment, gridView);
        // Item Deleter
        patternAdapter = itemDeleter.attachTouchCallback(patternAdapter, new SkuUnit.TouchCallback() {
            @Override
            public boolean isActive() {
                return getPanel().isDeleteModeActive();
            }

            @Override
            public void onTouch(@NonNull BarrierView.OnBarrierTouchListener event) {
                getPanel().showDeleteBarrier(gridView, event);
            }

            @Override
            public void onRelease() {
                getPanel().dismissDeleteMode();
            }
        });

        bindPatternListeners();
    }

    /**
     * Replaces the palette adapter with one over the loaded palettes, wrapped by
     * attachActionsByType for the eyelashes subtype, then hides the toolbar and binds listeners to
     * the returned adapter.
     */
    private void initPaletteAdapter(final @NonNull Activity activity,
                                    @Nullable final List<SkuUnit2.Palette> palettes) {
        paletteAdapter = new EyelashesPaletteAdapter(activity, palettes);
        // Item Deleter
        paletteAdapter = itemDeleter.attachActionsByType(paletteAdapter,
                ItemSubType.EYELASHES);
        toolbar.setVisibility(View.GONE);

        bindPaletteListeners();
    }

    /**
     * Listeners are keyed by view-type ordinal: PATTERN rows go through onPatternTapped and NONE
     * rows through onPatternPicked.
     */
    private void bindPatternListeners() {
        patternAdapter.setOnTriggerListener(EyelashesPatternAdapter.ViewType.PATTERN.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(@NonNull ItemEventAdapter.BaseViewHolder holder) {
                return onPatternTapped(holder);
            }
        });
        patternAdapter.setOnTriggerListener(EyelashesPatternAdapter.ViewType.NONE.ordinal(),
                new ItemEventAdapter.OnTriggerListener() {
                    @Override
                    public boolean onTrigger(@NonNull ItemEventAdapter.BaseViewHolder holder) {
                        return onPatternPicked(holder);
                    }
                });
    }

    /**
     * Taps on the already highlighted row are ignored. Otherwise the event is logged, the row
     * highlighted, the palette UI hidden and the pattern applied with applySelection false and no
     * completion work. Always returns true.
     */
    private boolean onPatternTapped(@NonNull final ItemEventAdapter.BaseViewHolder holder) {
        if (patternAdapter.getSelectedPosition() != holder.getAdapterPosition()) {
            EyelashesPanel.logApplyEvent();
            patternAdapter.setSelectedPosition(holder.getAdapterPosition());
            getPanel().setPaletteUiVisible(false);
            selectPatternData(patternAdapter.getSelectedItem(), false, NoOpCallback.NO_OP);
        }
        return true;
    }

    /**
     * The none row selects by index with rendering on, so finishSelection clears the panel's
     * pattern and color state and calls applySku.
     */
    private boolean onPatternPicked(@NonNull final ItemEventAdapter.BaseViewHolder holder) {
        if (patternAdapter.getSelectedPosition() != holder.getAdapterPosition()) {
            EyelashesPanel.logApplyEvent();
            selectPatternIndex(holder.getAdapterPosition(), true, NoOpCallback.NO_OP);
        }

        return true;
    }

    /**
     * NONE rows go to onPaletteSelected and PATTERN rows to onPaletteTapped.
     */
    private void bindPaletteListeners() {
        paletteAdapter.setOnTriggerListener(EyelashesPaletteAdapter.ViewType.NONE.ordinal(),
                new ItemEventAdapter.OnTriggerListener() {
                    @Override
                    public boolean onTrigger(@NonNull ItemEventAdapter.BaseViewHolder holder) {
                        return onPaletteSelected(holder);
                    }
                });
        paletteAdapter.setOnTriggerListener(EyelashesPaletteAdapter.ViewType.PATTERN.ordinal(),
                new ItemEventAdapter.OnTriggerListener() {
                    @Override
                    public boolean onTrigger(@NonNull ItemEventAdapter.BaseViewHolder holder) {
                        return onPaletteTapped(holder);
                    }
                });
    }

    /**
     * Goes through selectPatternIndex, which writes the palette adapter's position while isReady()
     * is false, and renders.
     */
    private boolean onPaletteSelected(@NonNull final ItemEventAdapter.BaseViewHolder holder) {
        if (paletteAdapter.getSelectedPosition() != holder.getAdapterPosition()) {
            EyelashesPanel.logApplyEvent();
            selectPatternIndex(holder.getAdapterPosition(), true, NoOpCallback.NO_OP);
        }
        return true;
    }

    /**
     * Same flow as onPatternTapped, but it highlights and applies a palette item.
     */
    private boolean onPaletteTapped(@NonNull final ItemEventAdapter.BaseViewHolder holder) {
        if (paletteAdapter.getSelectedPosition() != holder.getAdapterPosition()) {
            EyelashesPanel.logApplyEvent();
            paletteAdapter.setSelectedPosition(holder.getAdapterPosition());
            getPanel().setPaletteUiVisible(false);
            selectPaletteItem(paletteAdapter.getSelectedItem(), NoOpCallback.NO_OP);
        }
        return true;
    }

    /**
     * Finishes early when nothing is highlighted (-1) or when the item's guid already equals the
     * panel's current pattern guid, so re-tapping does not reapply. An invalid panel palette is
     * reset first. After selectPattern, the apply runs now, is queued as a pending action while
     * the panel is busy, or waits for the SKU to load; a load error still applies, so the callback
     * is reached either way.
     */
    private void selectPatternData(@NonNull final PatternItemSource.PatternItem item,
                                   final boolean applySelection,
                                   @NonNull final OnFinishedCallback finishCallback) {
        if (patternAdapter.getSelectedPosition() == -1) {
            finishCallback.onFinished();
            return;
        }

        if (!getPanel().getPanelPalette().isValid()) {
            getPanel().resetPanelPalette();
        }

        if (item.getPattern().getGuid().equals(getPanel().getCurrentPatternGuid())) {
            finishCallback.onFinished();
            return;
        }

        final SkuUnit2.Pattern2 pattern = item.getPattern();

        selectPattern(pattern);

        if (getPanel().isSkuLoaded()) {
            if (getPanel().isBusy()) {
                getPanel().addPendingAction(
                        new Runnable() {
                            @Override
                            public void run() {
                                selectPatternDirect(pattern, applySelection, finishCallback);
                            }
                        });
            } else {
                applyPatternItem(pattern, applySelection, finishCallback);
            }
        } else {
            getPanel().waitForSkuLoaded(new SkuUnit2.SkuPanelListener() {
                @Override
                public void onComplete() {
                    applyPatternItem(pattern, applySelection, finishCallback);
                }

                @Override
                public void onError() {
                    applyPatternItem(pattern, applySelection, finishCallback);
                }
            });
        }
    }

    /**
     * Target of the pending action queued by selectPatternData.
     */
    private void selectPatternDirect(@NonNull final SkuUnit2.Pattern2 pattern,
                                     final boolean applySelection,
                                     @NonNull final OnFinishedCallback finishCallback) {
        applyPatternItem(pattern, applySelection, finishCallback);
    }

    /**
     * Starts editing if needed before storing the pattern on the panel. The color is the panel
     * palette when valid, else the current selected color. The first applySku call uses
     * applySelection; the second, four-argument call receives finishCallback.
     */
    private void applyPatternItem(@NonNull final SkuUnit2.Pattern2 pattern,
                                  final boolean applySelection,
                                  @NonNull final OnFinishedCallback finishCallback) {
        if (!getPanel().isEditing()) {
            getPanel().startEditing();
        }

        getPanel().setSelectedPattern(pattern);

        final SkuUnit2.Palette color = getPanel().getPanelPalette().isValid()
                ? getPanel().getPanelPalette()
                : getSelectedColor();

        selectColor(color);

        getPanel().applySku(getSkuManager(), applySelection);
        getPanel().applySku(getSkuManager(), true, true, finishCallback);
    }

    /**
     * Resets the panel palette, then finishes early if the palette has no patterns in the database
     * or if its first pattern guid already matches the panel's current pattern. Otherwise it sets
     * the color, selects the active pattern and applies the SKU twice, the second call carrying
     * the callback.
     */
    private void selectPaletteItem(@NonNull final ItemListAdapter.PaletteItem item,
                                   @NonNull final OnFinishedCallback finishCallback) {
        if (paletteAdapter.getSelectedPosition() == -1) {
            finishCallback.onFinished();
            return;
        }

        getPanel().resetPanelPalette();

        final SkuUnit2.Palette palette = item.getPalette();

        if (!paletteHasPatterns(palette.getData())) {
            finishCallback.onFinished();
            return;
        }

        String nextPatternGuid = null;
        final SQLiteDatabase db = YmkDatabaseHelper.getReadableDatabase2();

        final List<String> patternGuids = PanelDataSource.PatternQuery.getPatternGuids(db,
                palette.getData().getGuid(),
                ((YMKPrimitiveData.SourceType) null));

        if (!CollectionUtils.isEmpty((Collection<?>) patternGuids)) {
            nextPatternGuid = patternGuids.get(0);
        }

        // A matching first-pattern guid means this palette's pattern is already current, so
        // nothing is applied.
        if (nextPatternGuid != null && nextPatternGuid.equals(getPanel().getCurrentPatternGuid())) {
            finishCallback.onFinished();
            return;
        }

        selectColor(palette);
        selectPattern(getActivePattern());
        getPanel().applySku(getSkuManager(), false);
        getPanel().applySku(getSkuManager(), true, true, finishCallback);
    }

    /**
     * Maps SKU pattern data onto a list position: EMPTY highlights the none entry, the DEFAULT
     * guid stands for the panel's current pattern guid, and a guid PanelDataCenter does not know
     * clears the selection.
     */
    private void applyPattern(final @NonNull YMKPrimitiveData.Pattern pattern,
                              final boolean delayFilterItemRender) {
        Log.debug("EyelashesController", "pattern is: " + pattern);

        if (pattern == YMKPrimitiveData.Pattern.EMPTY) {
            selectNonePattern();
            return;
        }

        final String patternGuid = (pattern.getGuid().equals(YMKPrimitiveData.Pattern.DEFAULT.getGuid())
                ? getPanel().getCurrentPatternGuid()
                : pattern.getGuid());

        if (!PanelDataCenter.hasPattern(patternGuid)) {
            resetPatternSelection();
            return;
        }

        // A result of -1 means the guid is not in the loaded list.
        final int position = patternAdapter.indexOfGuid(patternGuid);

        // When not delaying render and isReady() holds, a missing guid on an empty list leaves
        // everything untouched; on a non-empty list the selection is cleared before -1 is written.
        if (position == -1 && !delayFilterItemRender && isReady()) {
            if (patternAdapter.getItemCount() == 0) {
                return;
            }

            resetPatternSelection();
        }

        // position may be -1 here; scrolling is skipped in that case.
        patternAdapter.setSelectedPosition(position);

        if (position != -1) {
            RecyclerViewScrollUtils.scrollToPosition(gridView, position);
        }

        getPanel().onSelectionUpdated();
    }

    /**
     * Palette counterpart of applyPattern: EMPTY highlights the none entry, a color with no stored
     * patterns leaves the list untouched, and otherwise the color's guid is highlighted (-1 if
     * absent) and scrolled to.
     */
    private void applyPalette(final @NonNull YMKPrimitiveData.ColorSample color) {
        if (color == YMKPrimitiveData.ColorSample.EMPTY) {
            selectNonePalette();
            return;
        }

        if (!paletteHasPatterns(color)) {
            return;
        }

        final SQLiteDatabase database = YmkDatabaseHelper.getReadableDatabase2();
        final List<String> patternGuids = PanelDataSource.PatternQuery.getPatternGuids(
                database, color.getGuid(),
                ((YMKPrimitiveData.SourceType) null));

        final String patternGuid = (CollectionUtils.isEmpty((Collection<?>) patternGuids))
                ? null
                : patternGuids.get(0);

        Log.debug("EyelashesController", "patternGUID: " + patternGuid);

        final String paletteGuid = color.getGuid();
        final int position = paletteAdapter.indexOfGuid(paletteGuid);
        paletteAdapter.setSelectedPosition(position);

        if (position != -1) {
            RecyclerViewScrollUtils.scrollToPosition(gridView, position);
        }

        getPanel().onSelectionUpdated();
    }

    /**
     * With isReady() true, the position is written to the pattern adapter at once or after the SKU
     * loads (an error included); otherwise the palette adapter is written at once. The scroll
     * always runs immediately, even while the pattern write is still waiting. renderIfReady
     * becomes finishSelection's render flag.
     */
    void selectPatternIndex(final int position, final boolean renderIfReady,
                            @NonNull final OnFinishedCallback finishCallback) {
        if (isReady()) {
            if (getPanel().isSkuLoaded()) {
                patternAdapter.setSelectedPosition(position);
                finishSelection(renderIfReady, finishCallback);
            } else {
                getPanel().waitForSkuLoaded(new SkuUnit2.SkuPanelListener() {
                    @Override
                    public void onComplete() {
                        patternAdapter.setSelectedPosition(position);
                        finishSelection(renderIfReady, finishCallback);
                    }

                    @Override
                    public void onError() {
                        patternAdapter.setSelectedPosition(position);
                        finishSelection(renderIfReady, finishCallback);
                    }
                });
            }
        } else {
            paletteAdapter.setSelectedPosition(position);
            finishSelection(renderIfReady, finishCallback);
        }

        RecyclerViewScrollUtils.scrollToPosition(gridView, position);
    }

    /**
     * Clears the panel's stored pattern and color state before notifying the SKU manager and
     * refreshing controls, so both see the cleared state. With the flag set the callback goes to
     * applySku; otherwise it fires at once.
     */
    private void finishSelection(final boolean delayFilterItemRender,
                                 @NonNull final OnFinishedCallback finishCallback) {
        getPanel().clearPatternState();
        getPanel().clearColorState();
        final SkuUnit2 skuUnit2 = getSkuManager();
        skuUnit2.notifySelectionChanged();
        getPanel().refreshControls();

        if (delayFilterItemRender) {
            getPanel().applySku(getSkuManager(), true, true, finishCallback);
        } else {
            finishCallback.onFinished();
        }
    }

    /**
     * Any position other than -1 counts, including the none entry at 0.
     */
    final boolean hasSelection() {
        if (isReady()) {
            return isPatternSelected();
        }

        return isPaletteSelected();
    }

    private boolean isPatternSelected() {
        return patternAdapter.getSelectedPosition() != -1;
    }

    private boolean isPaletteSelected() {
        return paletteAdapter.getSelectedPosition() != -1;
    }

    /**
     * Clears only the list isReady() picks; the other adapter keeps its position.
     */
    final void resetSelection() {
        if (isReady()) {
            resetPatternSelection();
        } else {
            resetPaletteSelection();
        }
    }

    private void resetPatternSelection() {
        patternAdapter.clearSelection();
    }

    private void resetPaletteSelection() {
        paletteAdapter.clearSelection();
    }

    /**
     * Returns index 1, the first entry after the none row; a list with one entry or none returns
     * Pattern2.EMPTY. Example: three items returns item 1's pattern.
     */
    final SkuUnit2.Pattern2 getSecondPatternData() {
        if (patternAdapter.getItemCount() > 1) {
            final EyelashesPatternAdapter.PatternItemData
                    item = patternAdapter.getItem(1);
            return item.getPattern();
        }

        return SkuUnit2.Pattern2.EMPTY;
    }

    /**
     * EMPTY when nothing is highlighted; position 0 returns the none row's pattern.
     */
    @NonNull
    final SkuUnit2.Pattern2 getCurrentPatternData() {
        if (isPatternSelected()) {
            return patternAdapter.getSelectedItem().getPattern();
        }

        return SkuUnit2.Pattern2.EMPTY;
    }

    /**
     * Highlights index 1, or index 0 when the list holds exactly one item, then selects that
     * pattern without calling applySku. Example: 4 items gives position 1; 1 item gives 0.
     */
    final void selectDefaultPattern() {
        final int position = (patternAdapter.getItemCount() == 1 ? 0 : 1);
        patternAdapter.setSelectedPosition(position);

        final EyelashesPatternAdapter.PatternItemData
                defaultPattern = patternAdapter.getSelectedItem();

        selectPattern(defaultPattern.getPattern());
    }

    /**
     * Position 0 is the palette list's none entry.
     */
    final void selectNonePalette() {
        paletteAdapter.setSelectedPosition(0);
    }

    /**
     * Position 0 is the pattern list's none entry.
     */
    final void selectNonePattern() {
        patternAdapter.setSelectedPosition(0);
    }

    /**
     * Queries the pattern guids stored for the color; when there are none it logs an error with a
     * fresh Throwable to capture the call stack and returns false.
     */
    private static boolean paletteHasPatterns(@NonNull final YMKPrimitiveData.ColorSample colorSample) {
        final SQLiteDatabase db = YmkDatabaseHelper.getReadableDatabase2();
        List<String> patterns = PanelDataSource.PatternQuery.getPatternGuids(db, colorSample.getGuid(), ((YMKPrimitiveData.SourceType) null));
        if (!CollectionUtils.isEmpty((Collection<?>) patterns)) {
            return true;
        }

        Log.error("EyelashesController", "palette has no any pattern", new Throwable());
        return false;
    }


    /**
     * Subtype of OnFinishedCallback, so lambdas and method references such as
     * listener::onComplete, and the shared NO_OP instance that does nothing, can be passed
     * wherever a finish callback is expected.
     */
    interface NoOpCallback extends OnFinishedCallback {
        NoOpCallback NO_OP = () -> doNothing();

        static void doNothing() {
        }
    }
}
