package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/**
 * Error path of the snapshot reload after removing a favorite. It only logs, so the adapter keeps
 * its previous contents.
 */
class MakeupLooksBottomToolbar$13$1$3 implements Consumer {
    final MakeupLooksBottomToolbar$13$1 runnable;
    final int val$position;

    MakeupLooksBottomToolbar$13$1$3(MakeupLooksBottomToolbar$13$1 runnable, int position) {
        this.runnable = runnable;
        this.val$position = position;
    }

    public void onFavoriteRemoveError(Throwable error) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + this.val$position + ", with error: ", error);
    }

    @Override
    public void accept(Object error) throws Exception {
        this.onFavoriteRemoveError((Throwable) error);
    }
}
