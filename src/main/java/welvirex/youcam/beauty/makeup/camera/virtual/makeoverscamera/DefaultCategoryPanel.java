package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * The live camera's panel while no makeup category is picked: a hint over the category strip,
 * shown large while the camera records video and small while it takes photos.
 */
public class DefaultCategoryPanel extends LiveBaseFragment {
    private View hint;
    private boolean videoMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.panel_default_category, container, false);
        hint = root.findViewById(R.id.defaultCategoryHint);
        showMode();
        return root;
    }

    public void setVideoMode(boolean videoMode) {
        this.videoMode = videoMode;
        showMode();
    }

    private void showMode() {
        if (hint != null) {
            hint.setVisibility(videoMode ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getRootView() {
        return getView();
    }

    @Override
    public String getPanelTag() {
        return "DefaultCategoryPanel";
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    /** Takes no flings: there is nothing to step through. */
    @Override
    public boolean isEnabled() {
        return false;
    }
}
