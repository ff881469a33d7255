package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity.EditConfirmListener;

/**
 * Handles the favorite dialog. alreadyFavorite is captured when the dialog opens, so confirm
 * toggles against that state.
 */
class MakeupLooksBottomToolbar$13$1$1 implements EditConfirmListener {

    final MakeupLooksBottomToolbar$13$1 runnable;
    final boolean alreadyFavorite;

    MakeupLooksBottomToolbar$13$1$1(MakeupLooksBottomToolbar$13$1 runnable, boolean alreadyFavorite) {
        this.runnable = runnable;
        this.alreadyFavorite = alreadyFavorite;
    }

    @Override
    public void onConfirm() {
        if (alreadyFavorite) {
            runnable.removeFromFavorite();
        } else {
            runnable.addToFavorite();
        }
    }

    @Override
    public void onSkip() {
        // While the guard is active, a repeated skip returns early, so the pressed item is
        // selected only once.
        if (runnable.touchListener.toolbar.favoriteGuard.isActive()) {
            return;
        }
        runnable.touchListener.toolbar.favoriteGuard.setActive(true);
        runnable.touchListener.toolbar.selectPosition(runnable.touchListener.pressedPosition);
    }

    @Override
    public void onRemoveFavorite() {
        // Removing a favorite always leaves quick launch mode.
        if (runnable.touchListener.toolbar.getLookAdapter().getQuickLaunchMode()) {
            runnable.touchListener.toolbar.getLookAdapter().setQuickLaunchMode(false);
        }
    }
}
