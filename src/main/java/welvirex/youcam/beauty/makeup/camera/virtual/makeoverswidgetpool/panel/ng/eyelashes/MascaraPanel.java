/*
 * Drives the mascara section of the eyelash panel. It loads the mascara palettes asynchronously,
 * rebuilds the palette list adapter, keeps the list selection in step with the SKU manager, and
 * pushes the chosen palette to the panel. Selection changes and session restores both lead into
 * loadPalettes or selectPaletteAt. Those end in finishSelection or changePalette, and from there
 * in the panel's applySku. Taps on list rows arrive through listeners that are registered again on
 * every new adapter. Most methods take an OnFinishedCallback that a caller waits on, and every
 * branch here either calls it or hands it on.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.view.View;

import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

/**
 * Position 0 of the palette list is handled apart from the other rows: isSelectable,
 * isNonNoneSelected and resetPalette all key on it.
 */
class MascaraPanel extends SkuPanelBase
{
    /**
     * setPalettes replaces this adapter on every load, so a reference taken here goes stale after
     * the next load.
     */
    public MascaraPaletteAdapter getPaletteAdapter()
    {
        return this.paletteAdapter;
    }

    /**
     * When reapply is true, the from-original flag is cleared first and loadPalettes applies the
     * resulting selection again; the color picker and SKU items are refreshed in every case.
     */
    @Override
    protected void onSelectionChanged(boolean reapply, SkuUnit2.SkuPanelListener listener)
    {
        if(reapply)
        {
            this.getPanel().setFromOriginal(false);
        }

        this.getPanel().getColorPicker().setSkuGuid(this.getSkuManager().getSku().getGuid());
        this.getPanel().updateSkuItems();
        // Adapts the listener to the callback type that loadPalettes expects; only onComplete is
        // ever reported through it.
        PendingAction callback = new PendingAction() {
            @Override
            public void onFinished() {
                listener.onComplete();
            }
        };
        // When a pattern is selected and the panel is ready, an invalid eyelash pattern is
        // replaced by the default and the selection is always resynced. Otherwise the selection is
        // resynced only when reapplying.
        if(this.getPanel().isPatternSelected() && this.isReady())
        {
            SkuUnit2.Pattern2 pattern = this.getPanel().getEyelashPattern();
            this.selectPattern(!pattern.isValid() ? this.getDefaultPattern() : pattern);
            this.loadPalettes(reapply, true, true, callback);
        }
        else
        {
            this.loadPalettes(reapply, reapply, true, callback);
        }
    }

    MascaraPanel(EyelashesPanel panel, View container)
    {
        super(panel, container, R.id.mascaraContainer, ItemSubType.MASCARA, true);

        // Starts with an empty list so the adapter is non-null until the first loadPalettes
        // installs the real one.
        this.paletteAdapter = new MascaraPaletteAdapter(panel.getActivity(), Collections.emptyList());
    }

    final void initSession(final SessionState sessionState, final OnFinishedCallback callback)
    {
        // The guid is read before restoreState runs asynchronously, so that applyLoadedSession can
        // tell whether the SKU changed in the meantime.
        final String sku = this.getSkuManager().getSku().getGuid();
        // Both a failed apply and a restore error still call callback.onFinished, so a caller
        // waiting on the session is released either way.
        this.getPanel().addDisposable(this.getSkuManager().restoreState(sessionState).subscribe(() -> {
            try
            {
                MascaraPanel.this.applyLoadedSession(sku, sessionState, callback);
            }
            catch(Exception e)
            {
                Log.debug("MascaraController", "initSession apply failed: " + e);
                callback.onFinished();
            }
        }, throwable -> {
            Log.debug("MascaraController", "initSession restore failed: " + throwable);
            callback.onFinished();
        }));
    }

    /**
     * If the SKU is unchanged, only the list selection needs resyncing; a different SKU needs its
     * palettes loaded first.
     */
    private void applyLoadedSession(String sku, SessionState sessionState, OnFinishedCallback callback) throws Exception
    {
        if(this.getSkuManager().getSku().getGuid().equals(sku))
        {
            this.applyIfSameSku(sessionState, callback);
        }
        else
        {
            this.loadPalettesForSession(sessionState, callback);
        }
    }

    /**
     * A valid session keeps its stored color. Otherwise position 0 is selected with fromUser
     * false, so the SKU is not applied again and the callback fires after the panel refresh.
     */
    private void applyIfSameSku(SessionState sessionState, OnFinishedCallback callback)
    {
        if(this.isStateValid(sessionState))
        {
            this.applyPalette(this.getSelectedColor());
            callback.onFinished();
        }
        else
        {
            this.selectPaletteAt(0, false, callback);
        }

    }

    /**
     * With a valid state, palettes are reloaded and the stored color is reselected without
     * reapplying. With an invalid one, the list is rebuilt and falls back to position 0.
     */
    private void loadPalettesForSession(SessionState sessionState, OnFinishedCallback callback)
    {
        if(this.isStateValid(sessionState))
        {
            this.loadPalettes(false, true, false, callback);
        }
        else
        {
            AsyncHelper.addCallback(this.loadColors(), new CloseableSkuTask(this.getPanel().getBusySession()) {
                @Override
                public void onSuccess(Object returnValue) {
                    this.applyPalettes((List) returnValue);
                }

                public void applyPalettes(List<SkuUnit2.Palette> pattern) {
                    MascaraPanel.this.setPalettes(MascaraPanel.this.getPanel().getActivity(), pattern);
                    MascaraPanel.this.selectPaletteAt(0, false, callback);
                }
            });
        }

    }

    /**
     * True only while position 0 is selected; a selection of -1 (nothing selected) gives false.
     */
    @Override
    protected boolean isSelectable()
    {
        return this.paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Rebuilds the adapter once the palettes arrive, then settles the selection one of three ways:
     * it restores the SKU manager's selected color when resetSelection is set, jumps to position 0
     * when flushEvents returns true, and clears the selection otherwise. keepPattern is passed on
     * as applyPaletteItem's withRefresh argument.
     */
    public final void loadPalettes(final boolean reapply, final boolean resetSelection, final boolean keepPattern, final OnFinishedCallback callback)
    {
        AsyncHelper.addCallback(this.loadColors(), new CloseableSkuTask(this.getPanel().getBusySession()) {
            @Override
            public void onSuccess(Object returnValue) {
                this.applyPalettes((List) returnValue);
            }

            public void applyPalettes(List<SkuUnit2.Palette> pattern) {
                MascaraPanel.this.setPalettes(MascaraPanel.this.getPanel().getActivity(), pattern);
                SkuUnit2.Palette selected = MascaraPanel.this.getSelectedColor();
                if(resetSelection)
                {
                    MascaraPanel.this.applyPalette(selected);
                }
                else if(MascaraPanel.this.getPanel().flushEvents())
                {
                    MascaraPanel.this.resetPalette();
                }
                else
                {
                    MascaraPanel.this.clearSelection();
                }

                // A selection other than 0 is applied as a color, and position 0 goes through
                // selectPaletteAt with fromUser set to the negation of flushEvents(). If nothing
                // is selected, or reapply is false, the callback finishes at once.
                if(reapply && MascaraPanel.this.isNonNoneSelected())
                {
                    MascaraPanel.this.applyPaletteItem(MascaraPanel.this.paletteAdapter.getSelectedItem(), keepPattern, callback);
                }
                else if(reapply && MascaraPanel.this.isSelectable())
                {
                    MascaraPanel.this.selectPaletteAt(0, !MascaraPanel.this.getPanel().flushEvents(), callback);
                }
                else
                {
                    callback.onFinished();
                }

            }
        });
    }

    /**
     * A fresh adapter replaces the old one, so the tap listeners and the SKU helper's actions have
     * to be attached again before the grid gets it. The old selection is not carried over; each
     * caller sets it afterwards.
     */
    private void setPalettes(Activity act, List<SkuUnit2.Palette> paletteList)
    {
        this.paletteAdapter = new MascaraPaletteAdapter(act, paletteList);
        this.registerListeners();

        this.getSkuHelper().attachActionsByType(this.paletteAdapter, ItemSubType.MASCARA);

        this.gridView.setAdapter(this.paletteAdapter);
    }

    /**
     * A tap on the row that is already selected is ignored. A NONE-type row goes through
     * selectPaletteAt as a user action, which ends in applySku. A COLOR row is marked selected,
     * the from-original flag is cleared, and the row is applied through applyPaletteItem without
     * refresh. Both handlers pass EMPTY_ACTION because no caller waits for them.
     */
    private void registerListeners()
    {
        this.paletteAdapter.setOnTriggerListener(MascaraPaletteAdapter.ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                if(MascaraPanel.this.paletteAdapter.getSelectedPosition() != holder.getItemPosition())
                {
                    EyelashesPanel.logApplyEvent();
                    MascaraPanel.this.selectPaletteAt(holder.getItemPosition(), true, PendingAction.EMPTY_ACTION);
                }

                return true;
            }
        });
        this.paletteAdapter.setOnTriggerListener(MascaraPaletteAdapter.ViewType.COLOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                if(MascaraPanel.this.paletteAdapter.getSelectedPosition() != holder.getItemPosition())
                {
                    EyelashesPanel.logApplyEvent();
                    MascaraPanel.this.paletteAdapter.setSelectedPosition(holder.getItemPosition());
                    MascaraPanel.this.getPanel().setFromOriginal(false);
                    MascaraPanel.this.applyPaletteItem(MascaraPanel.this.paletteAdapter.getSelectedItem(), false, PendingAction.EMPTY_ACTION);
                }

                return true;
            }
        });
    }

    /**
     * Finishes at once when nothing is selected. Otherwise the eyelash is cancelled if the panel
     * is not ready or its eyelash pattern is invalid, and then the palette's colors are loaded
     * asynchronously.
     */
    private void applyPaletteItem(final ColorListAdapter.ColorItem item, final boolean withRefresh, final OnFinishedCallback callback)
    {
        if(this.paletteAdapter.getSelectedPosition() == -1)
        {
            callback.onFinished();
        }
        else
        {
            if(!this.isReady() || !this.getPanel().getEyelashPattern().isValid())
            {
                this.getPanel().cancelEyelash();
            }

            final SkuUnit2.Palette palette = item.getPalette();
            final YMKPrimitiveData.ColorSample sample = palette.getData();
            AsyncHelper.addCallback(SkuPanelBase.loadColors(sample), new CloseableSkuTask(this.getPanel().getBusySession()) {
                @Override
                public void onSuccess(Object returnValue) {
                    this.applyColors((List) returnValue);
                }

                public void applyColors(List<YMKPrimitiveData.Color> colorList) {
                    // An empty color list, or a sample guid equal to the value from
                    // shouldShowToolbar, finishes without selecting the color; in the second case
                    // the viewer is also reset.
                    if(CollectionUtils.isEmpty(colorList))
                    {
                        callback.onFinished();
                    }
                    else if(sample.getGuid().equals(MascaraPanel.this.getPanel().shouldShowToolbar()))
                    {
                        MascaraPanel.this.getPanel().resetViewer();
                        callback.onFinished();
                    }
                    else
                    {
                        // If the panel is ready, a hidden eyelash is applied first and
                        // switchPalette runs whether that completes or fails. If it is not ready,
                        // the active pattern is kept and changePalette applies the palette
                        // directly.
                        MascaraPanel.this.selectColor(palette);
                        if(MascaraPanel.this.isReady())
                        {
                            if(!MascaraPanel.this.getPanel().isEyelashVisible())
                            {
                                MascaraPanel.this.getPanel().applyEyelashCallback(new SkuUnit2.SkuPanelListener() {
                                    @Override
                                    public void onComplete() {
                                        MascaraPanel.this.switchPalette(palette, withRefresh, callback);
                                    }

                                    @Override
                                    public void onError() {
                                        MascaraPanel.this.switchPalette(palette, withRefresh, callback);
                                    }
                                });
                            }
                            else
                            {
                                MascaraPanel.this.switchPalette(palette, withRefresh, callback);
                            }
                        }
                        else
                        {
                            SkuUnit2.Pattern2 pattern = MascaraPanel.this.getActivePattern();
                            MascaraPanel.this.changePalette(pattern, palette, withRefresh, callback);
                        }
                    }

                }
            });
        }
    }

    /**
     * The eyelash is reset only when resetEngineState returns false. The default eyelash pattern
     * is read before selectEyelashSku, and is then applied together with the palette.
     */
    private void switchPalette(SkuUnit2.Palette palette, boolean withRefresh, OnFinishedCallback callback)
    {
        if(!this.getPanel().resetEngineState())
        {
            this.getPanel().resetEyelash();
        }

        SkuUnit2.Pattern2 defaultPattern = this.getPanel().getEyelashDefault();
        this.getPanel().selectEyelashSku(palette);
        this.changePalette(defaultPattern, palette, withRefresh, callback);
    }

    /**
     * Selects the pattern, refreshes intensity with withRefresh passed through, and leaves it to
     * applySku to finish the callback.
     */
    private void changePalette(SkuUnit2.Pattern2 pattern, SkuUnit2.Palette palette, boolean withRefresh, OnFinishedCallback callback)
    {
        this.selectPattern(pattern);
        Object beautyMode = this.getBeautyMode();
        Log.debug("MascaraController", "MultiColorToolPanelMenu changePalette, BeautyMode = " + (beautyMode == null?"null":beautyMode) + " , palette = " + (palette.getGuid() != null?palette.getGuid():"null"));
        this.getPanel().refreshIntensity(this.getSkuManager(), withRefresh);
        this.getPanel().applySku(this.getSkuManager(), true, true, callback);
    }

    /**
     * When the panel is ready and the eyelash visible, the eyelash is finished at once. When it is
     * ready but hidden, the eyelash is applied first and finished on either outcome. When it is
     * not ready, the eyelash is dismissed. Each path ends in finishSelection.
     */
    void selectPaletteAt(int position, final boolean fromUser, final OnFinishedCallback callback)
    {
        this.paletteAdapter.setSelectedPosition(position);
        if(this.isReady())
        {
            if(this.getPanel().isEyelashVisible())
            {
                this.getPanel().finishEyelash();
                this.finishSelection(fromUser, callback);
            }
            else
            {
                this.getPanel().applyEyelashCallback(new SkuUnit2.SkuPanelListener() {
                    @Override
                    public void onComplete() {
                        MascaraPanel.this.getPanel().finishEyelash();
                        MascaraPanel.this.finishSelection(fromUser, callback);
                    }

                    @Override
                    public void onError() {
                        MascaraPanel.this.getPanel().finishEyelash();
                        MascaraPanel.this.finishSelection(fromUser, callback);
                    }
                });
            }
        }
        else
        {
            this.getPanel().dismissEyelash();
            this.finishSelection(fromUser, callback);
        }

    }

    /**
     * Only a user selection applies the SKU, and applySku then owns the callback; otherwise the
     * callback fires right after the panel refresh.
     */
    private void finishSelection(boolean fromUser, OnFinishedCallback callback)
    {
        this.getPanel().refreshEyelashSku();
        this.notifyPanelFirstShow();
        this.getPanel().setupButtons();
        if(fromUser)
        {
            this.getPanel().applySku(this.getSkuManager(), true, true, callback);
        }
        else
        {
            callback.onFinished();
        }

    }

    /**
     * Moves the list selection to the palette without applying it, and NONE selects position 0. An
     * unknown palette falls back to position 0 unless the list is empty, in which case nothing
     * changes; for example, a palette missing from a five-row list selects row 0 and scrolls to
     * it. With no grid view, the selection is left as it is.
     */
    void applyPalette(SkuUnit2.Palette palette)
    {
        if(palette == SkuUnit2.Palette.NONE)
        {
            this.resetPalette();
        }
        else
        {
            int index = this.paletteAdapter.indexOfPalette(palette);
            if(index == -1)
            {
                if(this.paletteAdapter.getItemCount() == 0)
                {
                    return;
                }

                index = 0;
            }

            if(this.gridView != null)
            {
                this.paletteAdapter.setSelectedPosition(index);
                RecyclerViewScrollUtils.scrollToPosition(this.gridView, index);
                this.getPanel().updateCompareButton();
            }

        }
    }

    /**
     * With one row, position 0 is chosen; with more, position 1 is chosen, so four rows select 1.
     * The palette of the chosen row is then recorded through selectColor.
     */
    final void toggleSelection()
    {
        int pos = this.paletteAdapter.getItemCount() == 1?0:1;
        this.paletteAdapter.setSelectedPosition(pos);
        this.selectColor(this.paletteAdapter.getSelectedItem().getPalette());
    }

    /**
     * Selects position 0 and scrolls to it, without applying anything.
     */
    final void resetPalette()
    {
        this.paletteAdapter.setSelectedPosition(0);
        RecyclerViewScrollUtils.scrollToPosition(this.gridView, 0);
    }

    final void notifyPanelFirstShow()
    {
        this.getSkuManager().onPanelFirstShow();
    }

    /**
     * True for any selection other than position 0; for example, position 3 gives true while 0 or
     * -1 give false.
     */
    final boolean isNonNoneSelected()
    {
        return this.paletteAdapter.getSelectedPosition() != -1 && !this.isSelectable();
    }

    final boolean hasSingleItem()
    {
        return this.paletteAdapter.getItemCount() == 1;
    }

    public final void clearSelection()
    {
        this.paletteAdapter.clearSelection();
    }

    /**
     * Replaced on every setPalettes call.
     */
    private MascaraPaletteAdapter paletteAdapter;

    /**
     * No-op callback for the tap handlers, where no caller waits for completion.
     */
    interface PendingAction extends OnFinishedCallback
    {
        PendingAction EMPTY_ACTION = new PendingAction() {
            @Override
            public void onFinished() {
            }
        };
    }
}
