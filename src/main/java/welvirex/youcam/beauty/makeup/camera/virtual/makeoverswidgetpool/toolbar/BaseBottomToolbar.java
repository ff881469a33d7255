package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pf.ymk.model.MakeupMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;

/**
 * The base of the edit screen's bottom toolbars: its layout, a tip popup over it, the top bar, and
 * the makeup mode changes while it is shown.
 */
public abstract class BaseBottomToolbar extends EditViewActivity.EditViewHost {
    private final StatusManager.MakeupModeObserver makeupModeObserver = this::onMakeupModeChanged;
    private PopupWindow tipPopup;

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Whether the screen is to leave the feature room it opened in for another one before a panel
     * is entered. No screen of the project asks for that: never.
     */
    static boolean needSwitchFeatureRoom(Activity activity) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    /** The popup that shows a tip over a toolbar item; the toolbar dismisses it on the next tap. */
    protected PopupWindow getTipPopup() {
        if (tipPopup == null) {
            tipPopup = new PopupWindow(getActivity());
        }
        return tipPopup;
    }

    protected TopToolBar getTopToolBar() {
        return getEditViewActivity().getTopToolBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        StatusManager.getInstance().addMakeupModeObserver(makeupModeObserver);
    }

    @Override
    public void onStop() {
        StatusManager.getInstance().removeMakeupModeObserver(makeupModeObserver);
        super.onStop();
    }

    /** The edit screen switched between looks and the makeup features. */
    protected void onMakeupModeChanged(MakeupMode mode) {
    }

    @Override
    public void onDestroyView() {
        if (tipPopup != null) {
            tipPopup.dismiss();
        }
        super.onDestroyView();
    }
}
