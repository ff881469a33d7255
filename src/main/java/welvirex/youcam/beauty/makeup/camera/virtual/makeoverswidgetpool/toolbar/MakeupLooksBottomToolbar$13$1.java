package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSavingPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.favorite.FavoriteLookRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.LooksImageAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.LookViewHolder;

/**
 * Long-press action for a look item. It checks eligibility, then offers the favorite dialog
 * between a synthetic cancel and down event.
 */
class MakeupLooksBottomToolbar$13$1 implements Runnable {

    final MakeupLooksBottomToolbar$13 touchListener;

    MakeupLooksBottomToolbar$13$1(MakeupLooksBottomToolbar$13 touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        // The eligibility check runs before any touch events are sent.
        if (!canApplyLook()) {
            return;
        }
        // holder is null when the pressed item is not bound on screen. Then no events are sent and
        // no dialog is shown.
        LookViewHolder holder = LooksImageAdapter.findLookViewHolder(touchListener.toolbar.lookRecyclerView, touchListener.pressedPosition);
        Activity activity = touchListener.toolbar.getActivity();
        if (holder != null && ActivityUtils.isAlive(activity) && ActivityUtils.isFragmentAlive(touchListener.toolbar)) {
            // Send a cancel event, and a new down event once the dialog is requested.
            MotionEvent cancel = MotionEvent.obtain(touchListener.lastEvent.getDownTime(),
                    touchListener.lastEvent.getEventTime(), MotionEvent.ACTION_CANCEL,
                    touchListener.lastEvent.getX(), touchListener.lastEvent.getY(), touchListener.lastEvent.getMetaState());
            activity.dispatchTouchEvent(cancel);
            LooksImageAdapter.LookItem look = touchListener.toolbar.getLookAdapter().getLookItem(touchListener.pressedPosition);
            // Branch order matters. User-removable items always get the dialog. Next come
            // purchased consumable items. Other items qualify only if enabled and either unlocked
            // and non-consumable, or purchased. A null look item skips the last two branches.
            if (touchListener.toolbar.getLookAdapter().isUserRemovable(touchListener.pressedPosition)) {
                boolean custom = touchListener.toolbar.getLookAdapter().isCustomLook(touchListener.pressedPosition);
                // The source type is passed to showFavoriteDialog unchanged.
                int sourceType = 64;
                if (!custom) {
                    sourceType = 96;
                }
                applyLookEffect(sourceType);
            } else if (IAPInfo.getInstance().isPurchased() && look != null && look.isConsumable()) {
                applyLookEffect(64);
            } else if (!holder.isDisabled() && look != null
                    && ((!look.isLocked() && !look.isConsumable())
                    || IAPInfo.getInstance().isPurchased())) {
                applyLookEffect(32);
            }
            // The down event is sent even when no dialog was shown, pairing the cancel sent above.
            MotionEvent restore = MotionEvent.obtain(touchListener.lastEvent.getDownTime(),
                    touchListener.lastEvent.getEventTime(), MotionEvent.ACTION_DOWN,
                    touchListener.lastEvent.getX(), touchListener.lastEvent.getY(), touchListener.lastEvent.getMetaState());
            activity.dispatchTouchEvent(restore);
        }
    }

    /**
     * Positions -1 (no press) and 0 are never eligible. Downloadable looks must be downloaded.
     * Locked items need a purchase. A purchased consumable passes before the update check.
     * Otherwise a look that needs an update but is not downloaded is rejected.
     */
    private boolean canApplyLook() {
        boolean available = !(touchListener.pressedPosition == -1 || touchListener.pressedPosition == 0);
        if (!available) return false;
        // The look data is used without a null check. The adapter must return data for every
        // position other than -1 and 0.
        YMKPrimitiveData.Look look = touchListener.toolbar.getLookAdapter().getLookData(touchListener.pressedPosition);
        if (look.isDownloadable() && !look.isDownloaded()) return false;
        LooksImageAdapter.LookItem item = touchListener.toolbar.getLookAdapter().getLookItem(touchListener.pressedPosition);
        if (item != null && item.isLocked() && !IAPInfo.getInstance().isPurchased())
            return false;
        if (item != null && item.isConsumable() && IAPInfo.getInstance().isPurchased()) return true;
        return !(look.needsUpdate() && !look.isDownloaded());
    }

    private void applyLookEffect(int looksSourceType) {
        Activity activity = touchListener.toolbar.getActivity();
        // Only an EditViewActivity can show the dialog. In any other host the long press only
        // sends the touch events.
        if (!(activity instanceof EditViewActivity))
            return;
        // The favorite state is read before the dialog opens and decides whether confirm adds or
        // removes.
        final boolean alreadyFavorite = touchListener.toolbar.getLookAdapter().isFavorite(touchListener.pressedPosition);
        ((EditViewActivity) activity).showFavoriteDialog(alreadyFavorite, looksSourceType, new MakeupLooksBottomToolbar$13$1$1(this, alreadyFavorite));
    }

    final void addToFavorite() {
        // The event is sent even when the guid is empty and nothing is added.
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE).send();
        final String guid = touchListener.toolbar.getLookAdapter().getLookData(touchListener.pressedPosition).getGuid();
        if (!TextUtils.isEmpty(guid)) {
            // The subscription is handed to the toolbar. Results arrive on the
            // main thread because they touch the adapter.
            touchListener.toolbar.addDisposable(PanelDataCenter.addFavoriteLook(guid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<FavoriteLookRecord>) record -> onAddedToFavorite(guid, record),
                            e -> onAddToFavoriteError(e)));
        }
    }

    private void onAddedToFavorite(String guid, FavoriteLookRecord record) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + record.getLookInfo());
        touchListener.toolbar.getLookAdapter().addFavorite(record.getLookInfo());
        touchListener.toolbar.refreshLookList();
        refreshLooks(true);
        // pressedPosition is read when the result arrives, not when the long press fired. Every
        // touch overwrites it.
        MakeupLooksBottomToolbar.setFavoriteUse(guid, touchListener.toolbar.getLookAdapter().isCustomLook(touchListener.pressedPosition) ? YMKApplyBaseEvent.FavoriteUse.MY_LOOK : YMKApplyBaseEvent.FavoriteUse.PF_LOOK);
        updateRedDotPreference(guid);
    }

    private static void onAddToFavoriteError(Throwable e) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "addToFavorite error: ", e);
    }

    private void updateRedDotPreference(String guid) {
        // The favorite red dot is always set. The live look red dot is set only if
        // isLiveLookSingle emits true.
        PreferenceHelper.setShowFavoriteRedDot(true);
        touchListener.toolbar.addDisposable(
                PanelDataCenter.isLiveLookSingle(guid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<Boolean>) b -> onRedDotUpdated(b), e -> onRedDotUpdateError(e)));
    }

    private static void onRedDotUpdated(Boolean isLiveLook) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + isLiveLook);
        if (isLiveLook) {
            PreferenceHelper.setLiveLookRedDot(true);
        }
    }

    private static void onRedDotUpdateError(Throwable e) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: ", e);
    }

    final void removeFromFavorite() {
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE).send();
        final String guid = touchListener.toolbar.getLookAdapter().getLookData(touchListener.pressedPosition).getGuid();
        if (!TextUtils.isEmpty(guid)) {
            touchListener.toolbar.addDisposable(PanelDataCenter.removeFavoriteLook(guid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Pair<Boolean, Boolean>>) pair -> onRemovedFromFavorite(guid, pair), e -> onRemoveFromFavoriteError(e)));
        }
    }

    private void onRemovedFromFavorite(String guid, Pair pair) throws Exception {
        // A null field in the pair counts as false.
        boolean isSuccess = pair.first != null && (boolean) pair.first;
        boolean isLiveLook = pair.second != null && (boolean) pair.second;
        Log.debug("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + isSuccess);
        if (isSuccess) {
            // The custom flag is read before removeFavorite, so it describes the item being
            // removed.
            boolean userFavorite = touchListener.toolbar.getLookAdapter().isCustomLook(touchListener.pressedPosition);
            touchListener.toolbar.getLookAdapter().removeFavorite(guid);
            // User mode removes the row using a reloaded snapshot. A live look refreshes the list
            // without updating custom looks. Otherwise only the empty state and the listeners are
            // updated.
            if (isUserMode()) {
                removeFavoriteAt(touchListener.pressedPosition, userFavorite);
            } else if (isLiveLook) {
                refreshLooks(false);
            } else {
                touchListener.toolbar.getLookAdapter().checkEmpty();
                touchListener.toolbar.notifyLookChanged(true);
                touchListener.toolbar.setSeekBarEnabled(true);
            }
            MakeupLooksBottomToolbar.setFavoriteUse(guid, YMKApplyBaseEvent.FavoriteUse.NO);
        }
    }

    private static void onRemoveFromFavoriteError(Throwable e) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "removeFromFavorite error: ", e);
    }

    private boolean isUserMode() {
        return touchListener.toolbar.getMode() == LooksImageAdapter.Mode.USER;
    }

    private void removeFavoriteAt(final int position, final boolean fromPanel) {
        // The selection is captured before the snapshot loads, so the consumer shifts it against
        // the list as it was before removal.
        final int selectedPosition = touchListener.toolbar.getLookAdapter().getSelectedPosition();
        Log.debug("MakeupLooksBottomToolbar", "Favorite remove position:" + position + ", selected position:" + selectedPosition);
        // The snapshot loads on the scheduler given to b and is delivered on the main thread.
        touchListener.toolbar.addDisposable(touchListener.toolbar.getLookAdapter().fetchSnapshot(false)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MakeupLooksBottomToolbar$13$1$2(this, position, selectedPosition, fromPanel), new MakeupLooksBottomToolbar$13$1$3(this, position)));

    }

    /**
     * updateCustom is true after adding a favorite and false after removing a live look.
     */
    private void refreshLooks(boolean updateCustom) {
        touchListener.toolbar.updateLookList(updateCustom);
        touchListener.toolbar.getLookAdapter().checkEmpty();
        touchListener.toolbar.notifyLookChanged(true);
        touchListener.toolbar.setSeekBarEnabled(true);
    }

}
