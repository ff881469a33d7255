// Stand-in for the maker's ycl.livecore.pages.live.fragment.AudienceFragment: the audience's view
// of a live stream. No stream can be had here, so it shows nothing; it keeps the display mode and
// flags it is given.
package ycl.livecore.pages.live.fragment;

import android.support.v4.app.Fragment;

public class AudienceFragment extends Fragment {

    public enum UIMode { LIVE_FULL_SCREEN, LIVE_FLOATING_WINDOW }

    private UIMode uiMode = UIMode.LIVE_FULL_SCREEN;
    private boolean overlayVisible = true;
    private boolean cameraMode;

    public UIMode getDefaultUIMode() {
        return UIMode.LIVE_FULL_SCREEN;
    }

    public void setUIMode(UIMode mode) {
        uiMode = mode;
        updateLayout();
    }

    public boolean isFloatingWindow() {
        return uiMode == UIMode.LIVE_FLOATING_WINDOW;
    }

    public void setOverlayVisible(boolean visible) {
        overlayVisible = visible;
    }

    public void setCameraMode(boolean enabled) {
        cameraMode = enabled;
    }

    public void onPanelAnimationStart() {
    }

    public void onPanelAnimationEnd() {
    }

    /** Lays the view out for the mode; the stand-in's view is empty. */
    public void updateLayout() {
    }
}
