package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;

/**
 * What a camera screen drives and what the live panels see of the camera: the screen's lifecycle
 * and keys, the category strip, and the apply-effect front that the panels apply effects through.
 */
public abstract class CameraModeCtrl implements SurfaceHolder.Callback, LiveCategoryView {
    /** The live setting stored for the mode, if any; a panel re-applies it as a template. */
    public static String getLiveSetting(BeautyMode beautyMode) {
        return LiveLookManager.getInstance().getAppliedGuid(beautyMode);
    }

    public abstract void init();

    public abstract boolean isInitialized();

    public abstract void start();

    public abstract void prepareResume();

    public abstract void resume();

    public abstract void pause();

    public abstract void stop();

    public abstract void destroy();

    /** Puts the camera back after the app recovered from a crash while it was open. */
    public abstract void recoverFromCrash();

    /** @return true when the screen should go on with its own back handling */
    public abstract boolean handleBack();

    public abstract boolean handleKeyDown(int keyCode, KeyEvent event);

    public abstract boolean handleKeyUp(int keyCode, KeyEvent event);

    /** Reads the screen's new intent (already set on the activity). */
    public abstract void handleNewIntent();

    public abstract LiveCategoryCtrl getPanelCtrl();

    public abstract LiveCategoryCtrl.LiveCategory getLiveCategory();

    public abstract void onPanelClosed();

    /** What the camera events report as the mode (YMKLiveCamEvent(operation, mode, tab)). */
    @Override
    public abstract YMKLiveCamEvent.Mode getEventMode();

    /** What the camera events report as the tab: the shown category's tab. */
    @Override
    public LiveCategoryCtrl.TabCategory getEventFeature() {
        return getLiveCategory().getTabCategory();
    }

    @Override
    public abstract ApplyEffectCtrl getApplyEffectCtrl();

    @Override
    public LiveMakeupCtrl getMakeupCtrl() {
        return getApplyEffectCtrl().getMakeupCtrl();
    }

    /** Only the live cam that a post shows over its page has a cart. */
    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    /** Adding to the cart needs a cart. */
    @Override
    public boolean isAddToCartHidden() {
        return getShoppingCartWidget() == null;
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return getPanelCtrl().getCategories();
    }

    @Override
    public void selectCategory(LiveCategoryCtrl.LiveCategory category) {
        getPanelCtrl().selectLiveCategory(category);
    }
}
