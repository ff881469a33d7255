package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.view.SurfaceHolder;

import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;

/**
 * What a camera screen drives and what the live panels see of the camera: the screen's lifecycle
 * and the apply-effect front that the panels apply effects through.
 */
public abstract class CameraModeCtrl implements SurfaceHolder.Callback {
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

    public abstract void onPanelClosed();

    public abstract ApplyEffectCtrl getApplyEffectCtrl();
}
