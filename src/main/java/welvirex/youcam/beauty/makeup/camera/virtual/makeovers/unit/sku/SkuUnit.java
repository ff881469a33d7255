/*
 * Wires a panel's item-list widget so that its more-info, cart, free-sample and product buttons,
 * its touches and its deletes run SKU actions. attachAllActions builds one ItemTrigger per button.
 * When its item is usable and the shared pass condition allows it, each trigger notifies the panel
 * listener and runs the optional onDone. Then, once the network is available or consultation mode
 * is on, it hands the item to the SkuAction chosen at construction. attachTouchCallback routes
 * touch, release and delete events to a TouchCallback and an ItemDeleter, which adjusts the
 * selection, deletes the item from the panel data store asynchronously and removes it from the
 * widget. Subclasses can override isStoreMode and onItemDeleted.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Observable;

import java.net.URI;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExtraDownloadActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationSkuAction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PanelWidget;

import widget.BarrierView;
import widget.dialogs.AlertDialog;

/**
 * It is the unit to help handle the actions of SKU items in a panel.
 */
public class SkuUnit {

    /**
     * Checked by every trigger before it notifies the listener and again before it runs the
     * action; the default lets everything through. Triggers read this field when they fire, so
     * setPassCondition also affects widgets attached earlier.
     */
    private PassCondition passCondition = PassCondition.alwaysPass;

    private final SkuPanel panel;

    /**
     * Set by the constructors; every open*Item method delegates to it.
     */
    private SkuAction actionHandler;

    public SkuUnit(SkuPanel panel) {
        this.panel = panel;
        initActionHandler();
    }

    /**
     * A null action falls back to the same default choice as the one-argument constructor.
     */
    public SkuUnit(SkuPanel panel, SkuAction skuAction) {
        this.panel = panel;
        if (skuAction != null)
            actionHandler = skuAction;
        else
            initActionHandler();
    }

    /**
     * Hook called after a row is removed from the widget; isDeleteSelected tells whether the
     * deleted item held the selection before the delete.
     */
    protected void onItemDeleted(boolean isDeleteSelected, String skuItemGuid) {
        // Do nothing by default
    }

    /**
     * Decides which delete and confirm queries ItemDeleter uses; true picks the store variants.
     */
    protected boolean isStoreMode() {
        return true;
    }

    /**
     * Tells the panel listener that a download is starting, then opens the extra-download screen
     * for the category. The screen is asked to use the item after download and not to go back to
     * main.
     */
    public final void openExtraDownload(CategoryType categoryType, String title) {
        panel.getListener().onDownload();
        long categoryId = CategoryType.toCategoryId(categoryType);
        Intent intent = new Intent(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", categoryId);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", title);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", categoryType);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
        DownloadUseUtils.setUseAfterDownload(intent, true);
        panel.startActivity(intent);
    }

    private void initActionHandler() {
        // The consultation-mode flag is read once, here, to choose between the consultation action
        // and SkuActionHandler; later changes to the flag do not change this unit's handler.
        actionHandler = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? new ConsultationSkuAction() : new SkuActionHandler();
    }

    public void setPassCondition(PassCondition passCondition) {
        this.passCondition = passCondition;
    }

    public <T extends ItemListAdapter<?,?>> T attachActions(T widget) {
        return attachAllActions(widget, null, null, null);
    }

    public <T extends ItemListAdapter<?,?>> T attachActionsByType(T widget, ItemSubType subType) {
        return attachAllActions(widget, null, null, subType);
    }

    public <T extends ItemListAdapter<?,?>> T attachTriggerListener(T widget, ItemEventAdapter.OnTriggerListener triggerListener) {
        return attachAllActions(widget, null, triggerListener, null);
    }

    /**
     * When listener is given, it replaces the cart trigger, so the cart button then never reaches
     * openCart or onDone through this unit. The same onDone is shared by all four triggers and
     * runs after the listener is notified but before the network check.
     */
    public <T extends ItemListAdapter<?,?>> T attachAllActions(T widget, final Runnable onDone, final ItemEventAdapter.OnTriggerListener listener, final ItemSubType subType) {
        ItemTrigger moreInfo = new ItemTrigger(getActivity(), widget, subType) {
            @Override
            protected void handleItemFeature(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature eventFeature) {
                if (passCondition.pass())
                    panel.getListener().onMoreInfo(item, eventFeature);
            }

            @Override
            protected void handleItem(SkuUnit2.SkuItem<?> item) {
                if (passCondition.pass()) {
                    // The static flag is raised only when the pass condition holds, just before
                    // the action is opened.
                    EditViewActivity.skuActionTriggered = true;
                    openMoreInfoItem(item);
                }
            }
        };
        ItemTrigger cart = new ItemTrigger(getActivity(), widget, subType) {
            @Override
            protected void handleItemFeature(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature eventFeature) {
                if (passCondition.pass())
                    panel.getListener().onPurchase(item, eventFeature);
            }

            @Override
            protected void handleItem(SkuUnit2.SkuItem<?> item) {
                if (passCondition.pass()) {
                    EditViewActivity.skuActionTriggered = true;
                    openCartItem(item);
                }
            }
        };
        ItemTrigger freeSample = new ItemTrigger(getActivity(), widget, subType) {
            @Override
            protected void handleItemFeature(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature eventFeature) {
                if (passCondition.pass())
                    panel.getListener().onFreeSample(item, eventFeature);
            }

            @Override
            protected void handleItem(SkuUnit2.SkuItem<?> item) {
                if (passCondition.pass()) {
                    EditViewActivity.skuActionTriggered = true;
                    openFreeSampleItem(item);
                }
            }
        };
        ItemTrigger product = new ItemTrigger(getActivity(), widget, subType) {
            @Override
            protected void handleItemFeature(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature eventFeature) {
                if (passCondition.pass())
                    panel.getListener().onProductReview(item, eventFeature);
            }

            @Override
            protected void handleItem(SkuUnit2.SkuItem<?> item) {
                if (passCondition.pass()) {
                    EditViewActivity.skuActionTriggered = true;
                    openProductItem(item);
                }
            }
        };
        moreInfo.setOnDone(onDone);
        cart.setOnDone(onDone);
        freeSample.setOnDone(onDone);
        product.setOnDone(onDone);

        widget.setOnMoreInfoListener(moreInfo);
        widget.setOnCartListener(listener == null ? cart : listener);
        widget.setOnFreeSampleListener(freeSample);
        widget.setOnProductListener(product);
        return widget;
    }

    /**
     * Edit-mode touch handling: a touch hands a barrier listener to the callback, a release
     * releases it, and a delete goes through ItemDeleter.
     */
    public <T extends ItemListAdapter<?,?>> T attachTouchCallback(final T widget, final TouchCallback touchCallback) {

        ItemEventAdapter.OnTriggerListener listener = new ItemEventAdapter.OnTriggerListener() {
            // An unconsumed touch releases the callback and stops editing when it is no longer active.
            private final BarrierView.OnBarrierTouchListener touchListener = (v, event, consumed) -> {
                // A touch the barrier already consumed is left alone and reported as unhandled.
                if (consumed)
                    return false;
                touchCallback.onRelease();
                if (!touchCallback.isActive())
                    widget.exitEditMode();
                return true;
            };

            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder itemHolder) {
                // Every touch hands the same barrier listener to the callback, and returning true
                // marks the touch as handled.
                touchCallback.onTouch(touchListener);
                return true;
            }
        };

        // A release only releases the callback; edit mode is left unchanged.
        ItemEventAdapter.OnTriggerListener del = holder -> {
            touchCallback.onRelease();
            return true;
        };
        widget.setOnItemTouchListener(listener);
        widget.setOnItemReleaseListener(del);
        // The deleter is an inner class bound to this unit, so it can call isStoreMode and
        // onItemDeleted.
        widget.setOnDeleteListener(new ItemDeleter<>(widget, touchCallback));
        return widget;
    }

    /**
     * Null, or a URI whose string form is empty, counts as invalid.
     */
    static boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    private void openCartItem(SkuUnit2.SkuItem<?> skuItem) {
        actionHandler.openCart(getActivity(), skuItem);
    }

    private void openFreeSampleItem(SkuUnit2.SkuItem<?> skuItem) {
        actionHandler.openFreeSample(getActivity(), skuItem);
    }

    private void openMoreInfoItem(SkuUnit2.SkuItem<?> skuItem) {
        actionHandler.openMoreInfo(getActivity(), skuItem);
    }

    private void openProductItem(SkuUnit2.SkuItem<?> skuItem) {
        actionHandler.openProductPage(getActivity(), skuItem);
    }

    /**
     * Actions and dialogs use the panel's activity, fetched anew on each call.
     */
    private Activity getActivity() {
        return panel.activity();
    }

    public interface PassCondition {

        boolean pass();

        /**
         * Default condition used until setPassCondition replaces it.
         */
        public static final PassCondition alwaysPass = () -> true;

    }

    public interface TouchCallback {

        void onTouch(BarrierView.OnBarrierTouchListener touchListener);

        boolean isActive();

        void onRelease();

        /**
         * Because isActive returns false, an unconsumed touch always ends edit mode when this
         * callback is used.
         */
        static final TouchCallback NO_OP = new TouchCallback() {
            @Override
            public void onTouch(BarrierView.OnBarrierTouchListener touchListener) {

            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public void onRelease() {

            }
        };
    }

    /**
     * Subclasses supply handleItemFeature to notify listeners and handleItem to perform the
     * action. onTrigger resolves the SKU item and its event feature from the holder's position in
     * the widget captured at construction.
     */
    public static abstract class ItemTrigger implements ItemEventAdapter.OnTriggerListener {

        private final Activity activity;
        private final ItemListAdapter<?,?> widget;
        private final ItemSubType subType;
        private Runnable onDone;

        public ItemTrigger(Activity activity, ItemListAdapter<?,?> widget, ItemSubType subType) {
            this.activity = activity;
            this.widget = widget;
            this.subType = subType;
        }

        @Override
        public final boolean onTrigger(ItemEventAdapter.BaseViewHolder itemHolder) {
            // Position -1 means the holder no longer maps to a row, so the event is refused.
            if (itemHolder.getItemPosition() == -1)
                return false;

            SkuUnit2.SkuItem<?> item = getItem(itemHolder);
            YMKFeatures.EventFeature eventFeature = getEventFeature(itemHolder);

            // Items that are not shop-enabled web-shop items must have a SKU item record. When it
            // is missing, the error is logged and the event is still reported as handled without
            // any action. Shop-enabled web-shop items skip this check.
            if (!item.isShopEnabled() || !item.isWebShopItem()) {
                if (isItemValid(item))
                    runAction(item, eventFeature);

                return true;
            }

            runAction(item, eventFeature);

            return true;
        }

        private void runAction(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature eventFeature) {

            // Order matters: the listener and onDone run first, so both happen even when the
            // action itself then waits on the offline dialog.
            handleItemFeature(item, eventFeature);
            runOnDone();
            checkNetworkAndRun(item);
        }

        void setOnDone(Runnable onDone) {
            this.onDone = onDone;
        }

        private void runOnDone() {

            if (onDone != null)
                onDone.run();
        }

        protected abstract void handleItem(SkuUnit2.SkuItem<?> skuItem);

        protected abstract void handleItemFeature(SkuUnit2.SkuItem<?> skuItem, YMKFeatures.EventFeature eventFeature);

        private static boolean isItemValid(SkuUnit2.SkuItem<?> item) {

            if (item.getSkuItem() == null) {

                Log.error("ItemActionUnit", "SkuUnit.ItemHolder.getSkuItem() is null! It might be database/template broken issue. skuGUID=" + item.getSkuGuid(), new Throwable("Sku item is null."));
                return false;
            }
            return true;
        }

        private void checkNetworkAndRun(SkuUnit2.SkuItem<?> item) {

            // When the device is offline and not in consultation mode, a dialog offers Retry,
            // which repeats this check, or Cancel, which drops the action. Consultation mode skips
            // the network check entirely.
            if (!YMKNetworkAPI.isNetworkAvailable() && !ConsultationModeUnit.isConsultationMode()) {

                ItemTrigger trigger = this;
                new AlertDialog.Builder(activity)
                        .setConfirmStyle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.more_retry, (dialog, which) -> trigger.retryAction(item, dialog, which))
                        .setNegativeButton(R.string.dialog_Cancel, null)
                        .setConsultationStyle(ConsultationModeUnit.getConsultationItem().useConsultationStyle())
                        .show();
            } else
                handleItem(item);
        }

        private void retryAction(SkuUnit2.SkuItem<?> skuItem, DialogInterface dialogInterface, int which) {
            checkNetworkAndRun(skuItem);
        }

        private SkuUnit2.SkuItem<?> getItem(ItemEventAdapter.BaseViewHolder itemHolder) {
            return ((PanelWidget.WidgetItem) widget.getItem(itemHolder.getItemPosition())).getSkuItem();
        }

        private YMKFeatures.EventFeature getEventFeature(ItemEventAdapter.BaseViewHolder holder) {
            BeautyMode mode = ((PanelWidget.WidgetItem) this.widget.getItem(holder.getItemPosition())).getBeautyMode();
            // Face-contour and eyelash items attached with a subtype report the subtype's feature;
            // every other item, or any item without a subtype, reports its beauty mode's feature.
            // Example: an eyelash row attached via attachActionsByType with a subtype reports that
            // subtype's feature.
            return mode != BeautyMode.FACE_CONTOUR && mode != BeautyMode.EYE_LASHES || this.subType == null ? mode.getEventFeature() : this.subType.toEventFeature();
        }
    }

    /**
     * Delete flow: onTrigger looks up the row's guid, asks the data center whether confirmation is
     * needed, shows a dialog if so, and then deleteItem updates the selection, the store and the
     * widget.
     */
    private final class ItemDeleter<T extends ItemListAdapter<?,?>> implements ItemEventAdapter.OnTriggerListener {

        final T itemHolder;
        final TouchCallback touchCallback;

        private ItemDeleter(T itemHolder, TouchCallback touchCallback) {
            this.itemHolder = itemHolder;
            this.touchCallback = touchCallback;
        }

        private void deleteItem(String skuItemGuid) {

            removeFromDb(skuItemGuid);

            // Once edit mode has no deletable items left, the touch callback is released and edit
            // mode ends.
            if (itemHolder.isEditMode() && !itemHolder.hasDeletableItems()) {
                touchCallback.onRelease();
                itemHolder.exitEditMode();
            }
        }

        private void removeFromDb(String skuItemGuid) {

            // isDeleteSelected compares the indexes before any adjustment. Example: with 3
            // selected and 1 deleted, the selection moves to 2 so the same item stays selected;
            // with 0 selected and 0 deleted, it drops to -1 and is clamped to 0. A selection of -1
            // means none and is cleared.
            int selectedIndex = itemHolder.getSelectedPosition();
            int deletedIndex = itemHolder.indexOfGuid(skuItemGuid);
            boolean isDeleteSelected = selectedIndex == deletedIndex;

            if (selectedIndex == -1)
                itemHolder.clearSelection();
            else {
                if (deletedIndex >= 0 && selectedIndex >= deletedIndex)
                    selectedIndex--;
                itemHolder.setSelectedPosition(selectedIndex < 0 ? 0 : selectedIndex);
            }

            boolean isStoreMode = SkuUnit.this.isStoreMode();
            // The store delete runs asynchronously and only its result is logged; onDeleted
            // updates the widget right away without waiting for it.
            PanelDataCenter.deleteItem(isStoreMode, skuItemGuid)
                    .subscribe(
                            (io.reactivex.functions.Consumer<Boolean>) result -> logDbResult(skuItemGuid, result),
                            MainScheduler.ERROR_CONSUMER
                    );

            onDeleted(deletedIndex, isDeleteSelected, skuItemGuid);
        }

        private static void logDbResult(String skuItemGuid, Boolean result) throws Exception {
            Log.debug("ItemActionUnit", "deleteFromDb " + skuItemGuid + ": " + result);
        }

        protected void onDeleted(int deletedIndex, boolean isDeleteSelected, String skuItemGuid) {
            // Removes the row at the index found before the selection changed, then calls the
            // unit's onItemDeleted hook.
            itemHolder.removeItem(deletedIndex);
            Log.debug("OnItemDeleted", " deletePosition: " + deletedIndex);
            onItemDeleted(isDeleteSelected, skuItemGuid);
        }

        @Override
        public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
            String skuItemGuid = ((PanelWidget.WidgetItem) itemHolder.getItem(holder.getItemPosition())).getGuid();

            Observable<Boolean> confirmMaybe = SkuUnit.this.isStoreMode()
                    ? PanelDataCenter.shouldConfirmStoreDelete(skuItemGuid)
                    : PanelDataCenter.shouldConfirmDelete(skuItemGuid);

            // The answer is handled on the main thread because confirmDelete may show a dialog and
            // change the widget.
            confirmMaybe.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            (io.reactivex.functions.Consumer<Boolean>) isDownloadedResult -> confirmDelete(skuItemGuid, isDownloadedResult),
                            MainScheduler.ERROR_CONSUMER
                    );
            return true;
        }

        private void confirmDelete(String skuItemGuid, Boolean isDownloadedResult) throws Exception {

            // A true answer asks for confirmation and only Yes deletes; a false answer deletes
            // immediately.
            if (isDownloadedResult) {

                ItemDeleter<T> deleter = this;
                new AlertDialog.Builder(getActivity())
                        .setConfirmStyle()
                        .setMessage(R.string.beautifier_download_delete_warning)
                        .setPositiveButton(R.string.btn_yes, (dialog, which) -> deleter.deleteAfterConfirm(skuItemGuid, dialog, which))
                        .setNegativeButton(R.string.btn_no, null)
                        .show();
            } else
                deleteItem(skuItemGuid);
        }

        private void deleteAfterConfirm(String skuItemGuid, DialogInterface dialog, int which) {
            deleteItem(skuItemGuid);
        }
    }
}
