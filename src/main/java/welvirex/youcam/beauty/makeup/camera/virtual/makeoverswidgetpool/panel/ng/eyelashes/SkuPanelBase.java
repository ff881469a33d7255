/*
 * Shared base for the eyelash sub-panels. Each instance owns one SkuUnit2 built for a single item
 * subtype, the grid view inside its container, and an SkuUnit helper over that manager's panel.
 * When the manager reports a SKU update, the panel is told the stylist step has finished and the
 * subclass's onSelectionChanged runs; refreshSelection replays that hook without a selection.
 * Pattern, palette and per-colour pattern lists are loaded as AsyncTaskBase tasks whose outcome
 * settles a ListenableFuture. Selection getters and setters pass straight to the manager, and
 * visibility is that of the container view.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.AsyncTaskBase;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

abstract class SkuPanelBase {
    private final EyelashesPanel panel;
    private final View container;
    private final SkuUnit2 skuManager;
    private final SkuUnit skuHelper;

    protected final RecyclerView gridView;

    protected SkuPanelBase(EyelashesPanel panel, View parent, int panelId, ItemSubType type, final boolean builtinOnly) {
        this.panel = panel;

        // parent must contain panelId, and that view must contain R.id.itemGridView; if either is
        // missing, the null lookup makes the next call throw.
        container = parent.findViewById(panelId);

        gridView = (RecyclerView) container.findViewById(R.id.itemGridView);
        // Clearing the item animator makes list changes show without animation.
        gridView.setItemAnimator(null);

        // Every SKU update for this subtype reaches onSkuUpdated. The seek bar runs from 0 to the
        // panel's intensity range.
        final SkuUnit2.SkuUnitBuilder builder = new SkuUnit2.SkuUnitBuilder(panel)
                .setSubTypes(type)
                .setSkuListener(this::onSkuUpdated)
                .setSeekBar(0, panel.getIntensityRange());

        if (builtinOnly) {
            // Must be applied before build(), which fixes the manager's configuration.
            builder.builtinOnly();
        }

        skuManager = builder.build();
        // The helper wraps the panel of the manager just built, so it needs the build above first.
        skuHelper = new SkuUnit(skuManager.getPanel());
    }

    private void onSkuUpdated(SkuUnit2 sender, SkuMetadata metadata, final boolean selected, SkuUnit2.SkuPanelListener listener) {
        // The panel is notified before the subclass reacts. sender and metadata are not used here.
        panel.onFinishStylist();
        onSelectionChanged(selected, listener);
    }

    protected final EyelashesPanel getPanel() {
        return panel;
    }

    protected final SkuUnit getSkuHelper() {
        return skuHelper;
    }

    protected final boolean isReady() {
        // Readiness is whatever skuManager.isBuiltin() reports.
        return skuManager.isBuiltin();
    }

    final ListenableFuture<List<SkuUnit2.Pattern2>> loadPatterns() {
        // Bridges the task to a future: doInBackground calls getPatterns, and the listener sets
        // the list on success or the thrown error on failure. Callers chain on the returned future
        // rather than waiting.
        final SettableFuture<List<SkuUnit2.Pattern2>> future = SettableFuture.create();

        new AsyncTaskBase<Void, Void, List<SkuUnit2.Pattern2>>() {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackground(Void... v) {
                return skuManager.getPatterns();
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<SkuUnit2.Pattern2>>() {
            @Override
            public void onSuccess(AsyncTaskBase<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> result) {
                future.set(result);
            }

            @Override
            public void onError(AsyncTaskBase<?, ?, List<SkuUnit2.Pattern2>> task, Throwable error) {
                future.setException(error);
            }
        }, new Void[0]);

        return future;
    }

    final ListenableFuture<List<SkuUnit2.Palette>> loadColors() {
        // Same bridge as loadPatterns, for the manager's palettes.
        final SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();

        new AsyncTaskBase<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackground(Void... v) {
                return skuManager.getPalettes();
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<SkuUnit2.Palette>>() {
            @Override
            public void onSuccess(AsyncTaskBase<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> result) {
                future.set(result);
            }

            @Override
            public void onError(AsyncTaskBase<?, ?, List<SkuUnit2.Palette>> task, Throwable error) {
                future.setException(error);
            }
        }, new Void[0]);

        return future;
    }

    /**
     * Static, because it needs no manager, only PanelDataCenter's patterns for the given colour
     * sample.
     */
    static ListenableFuture<List<YMKPrimitiveData.Pattern>> getPatternsForColor(final YMKPrimitiveData.ColorSample color) {
        final SettableFuture<List<YMKPrimitiveData.Pattern>> future = SettableFuture.create();

        new AsyncTaskBase<Void, Void, List<YMKPrimitiveData.Pattern>>() {
            @Override
            protected List<YMKPrimitiveData.Pattern> doInBackground(Void... v) {
                return PanelDataCenter.getPatternsForColor(color);
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<YMKPrimitiveData.Pattern>>() {
            @Override
            public void onSuccess(AsyncTaskBase<?, ?, List<YMKPrimitiveData.Pattern>> task, List<YMKPrimitiveData.Pattern> result) {
                future.set(result);
            }

            @Override
            public void onError(AsyncTaskBase<?, ?, List<YMKPrimitiveData.Pattern>> task, Throwable error) {
                future.setException(error);
            }
        }, new Void[0]);

        return future;
    }

    public final SkuUnit2 getSkuManager() {
        return skuManager;
    }

    public final void selectPattern(SkuUnit2.Pattern2 pattern) {
        skuManager.setPattern(pattern);
    }

    public final void selectColor(SkuUnit2.Palette color) {
        skuManager.setPalette(color);
    }

    public final SkuUnit2.Pattern2 getActivePattern() {
        // Resolves through the manager with true, unlike getSelectedPattern, which reads the
        // stored pattern.
        return skuManager.resolvePattern(true);
    }

    public final SkuUnit2.Pattern2 getSelectedPattern() {
        return skuManager.getPattern();
    }

    public final SkuUnit2.Palette getSelectedColor() {
        return skuManager.getPalette();
    }

    public final BeautyMode getBeautyMode() {
        return panel.getBeautyMode();
    }

    /** Whether the sub-panel (its container view) is shown. */
    public final boolean isVisible() {
        return container.getVisibility() == View.VISIBLE;
    }

    public final void setVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    final void resetSku() {
        skuManager.updatePanelState();
    }

    /** The SKU's default pattern (see SkuUnit2.getBasePattern). */
    final SkuUnit2.Pattern2 getDefaultPattern() {
        return skuManager.getBasePattern();
    }

    /** Something of the SKU is chosen, so its effect shows. */
    final boolean isApplied() {
        return !skuManager.isNoEffect();
    }

    /** The sub panel shows and has something chosen. */
    final boolean isInUse() {
        return isVisible() && isApplied();
    }

    /** The sub panel goes through its selection again. */
    final void refreshSelection() {
        // Passes selected = false and SkuPanelListener.NONE to the same hook onSkuUpdated calls,
        // but does not notify the panel.
        onSelectionChanged(false, SkuUnit2.SkuPanelListener.NONE);
    }

    /** The colours of the sample. */
    static ListenableFuture<List<YMKPrimitiveData.Color>> loadColors(YMKPrimitiveData.ColorSample sample) {
        // Returns an already complete future; getColors runs on the calling thread, with no task.
        return com.google.common.util.concurrent.Futures.immediateFuture(sample.getColors());
    }

    protected abstract void onSelectionChanged(final boolean selected, SkuUnit2.SkuPanelListener listener);

    protected abstract boolean isSelectable();

    final boolean isStateValid(SessionState state) {
        // Both the edit centre and its eyelash data must be non-null. getDataEditCenter is called
        // twice.
        return state.getDataEditCenter() != null && state.getDataEditCenter().getEyeLashes() != null;
    }

    public final boolean isLocked() {
        // Locked exactly when the manager has a banner pattern.
        return skuManager.hasBannerPattern();
    }

    /**
     * Result callback that closes its BusySession in onComplete, so subclasses only handle the
     * result.
     */
    protected abstract static class CloseableSkuTask<Result> extends ResultCallback2<Result> {
        final BusySession session;

        CloseableSkuTask(BusySession session) {
            this.session = session;
        }

        @Override
        public void onComplete() {
            session.close();
        }
    }

    interface OnFinishedListener {
        /**
         * No-op instance for callers with nothing to run when finished.
         */
        OnFinishedListener EMPTY_LISTENER = () -> doNothing();

        static void doNothing() {}

        void onFinished();
    }

    interface OnFinishedCallback {
        /**
         * No-op instance for callers with nothing to run when finished.
         */
        OnFinishedCallback EMPTY_CALLBACK = () -> doNothing();

        static void doNothing() {}

        void onFinished();
    }
}
