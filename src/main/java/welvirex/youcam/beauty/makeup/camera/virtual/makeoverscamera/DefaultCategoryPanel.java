package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pf.ymk.model.BeautyMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * The live camera's panel while no makeup category is picked (the makeup tab): the camera's makeup
 * categories in display order, one button each, that open the category's panel; the hint over
 * them shows while the camera records video.
 */
public class DefaultCategoryPanel extends LiveBaseFragment {
    private View hint;
    private boolean videoMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.panel_default_category, container, false);
        hint = root.findViewById(R.id.defaultCategoryHint);
        showMode();
        ViewGroup list = root.findViewById(R.id.defaultCategoryList);
        for (LiveCategoryCtrl.LiveCategory category : cameraHost.getCategories()) {
            Button button = (Button) inflater.inflate(R.layout.item_default_category, list, false);
            button.setText(category.getTextId());
            button.setOnClickListener(v -> cameraHost.selectCategory(category));
            list.addView(button);
        }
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
