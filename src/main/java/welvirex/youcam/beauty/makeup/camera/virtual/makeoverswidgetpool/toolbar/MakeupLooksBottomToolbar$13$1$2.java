package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.LooksImageAdapter;

/**
 * Applies the reloaded snapshot on the main thread after a favorite is removed in user mode.
 */
class MakeupLooksBottomToolbar$13$1$2 implements Consumer {
    final MakeupLooksBottomToolbar$13$1 runnable;
    final int val$position;
    final int val$selectedPosition;
    final boolean val$fromPanel;

    MakeupLooksBottomToolbar$13$1$2(MakeupLooksBottomToolbar$13$1 runnable, int position, int selectedPosition, boolean fromPanel) {
        this.runnable = runnable;
        this.val$position = position;
        this.val$selectedPosition = selectedPosition;
        this.val$fromPanel = fromPanel;
    }

    /**
     * position is the removed index. val$selectedPosition is the selection read before the
     * snapshot load.
     */
    public void onFavoriteRemoved(LooksImageAdapter.LookSnapshot snapshot) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "onFavoriteRemoved succeed for position: " + this.val$position);
        this.runnable.touchListener.toolbar.getLookAdapter().applySnapshot(snapshot);
        int selected = this.val$selectedPosition;
        // fromPanel carries isCustomLook of the removed item, read before removal.
        if (this.val$fromPanel) {
            // Removing the selected look falls back to the default original look at index 0.
            // Removing a look before the selection shifts it down by one, e.g. selected 5, removed
            // 2 activates 4. A look removed after the selection leaves the index as it is.
            if (selected == this.val$position) {
                this.runnable.touchListener.toolbar.applyLook("default_original_looks", null, false);
                this.runnable.touchListener.toolbar.getLookAdapter().activatePosition(0);
            } else if (selected > this.val$position) {
                --selected;
                this.runnable.touchListener.toolbar.getLookAdapter().activatePosition(selected);
            }

            // In quick launch mode the seek bar is hidden once no deletable looks remain.
            if (this.runnable.touchListener.toolbar.getLookAdapter().getQuickLaunchMode() && !this.runnable.touchListener.toolbar.getLookAdapter().hasDeletableLooks()) {
                this.runnable.touchListener.toolbar.hideSeekBar();
            }

            this.runnable.touchListener.toolbar.getLookAdapter().checkEmpty();
            this.runnable.touchListener.toolbar.notifyLookChanged(true);
            this.runnable.touchListener.toolbar.setSeekBarEnabled(true);
        } else {
            this.runnable.touchListener.toolbar.clearSelection();
            if (this.runnable.touchListener.toolbar.getLookAdapter().getQuickLaunchMode() && !this.runnable.touchListener.toolbar.getLookAdapter().hasDeletableLooks()) {
                this.runnable.touchListener.toolbar.hideSeekBar();
            }

            this.runnable.touchListener.toolbar.notifyLookChanged(true);
            this.runnable.touchListener.toolbar.setSeekBarEnabled(true);
        }
    }

    @Override
    public void accept(Object snapshot) throws Exception {
        this.onFavoriteRemoved((LooksImageAdapter.LookSnapshot) snapshot);
    }
}
