package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.rx.MainScheduler;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The live camera's looks panel: a row of looks; a tap or a sideways fling applies the look on
 * the live camera. In consultation mode the row is editable: downloaded looks can be deleted.
 * FavoriteLooksPanel lists the favourite looks.
 */
public class LiveMakeupPanel extends LiveBaseFragment implements CameraPanelContract {
    protected EffectAdapter<LookEffectItem.BaseLookItem> effectAdapter;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_looks, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (hideCloseButton()) {
            rootView.findViewById(R.id.livePanelCloseBtnContainer).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.livePanelCloseBtnContainer).setOnClickListener(v -> ((CameraCtrl) getCamera()).closePanel()); // the feature list
        initPanel();
    }

    /** The panel shows once it resumes: its looks load then. */
    @Override
    public void onResume() {
        super.onResume();
        onPanelReady();
    }

    /** True for panels shown without their close button. */
    protected boolean hideCloseButton() {
        return false;
    }

    /** Sets up the looks row once. */
    protected void initPanel() {
        if (effectAdapter != null) {
            return;
        }
        effectAdapter = createLookLoader();
        effectAdapter.itemClickListener = (view, position) -> selectLook(position);
        effectAdapter.deleteListener = this::deleteLook;
        RecyclerView recyclerView = rootView.findViewById(R.id.liveLooksRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(effectAdapter);
        if (effectAdapter.shouldLoadOnStart()) {
            loadLooks();
        }
    }

    /** The row's looks and their loader. */
    protected EffectAdapter<LookEffectItem.BaseLookItem> createLookLoader() {
        return new EffectAdapter<>(this, (LiveCameraView) camera);
    }

    @Override
    public void onPanelReady() {
        updatePanel(QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode());
    }

    /** Reloads the looks; editable: downloaded looks show their delete button. */
    public void updatePanel(boolean editable) {
        effectAdapter.setEditMode(editable);
        loadLooks();
    }

    private void loadLooks() {
        addDisposable(effectAdapter.loadLookItems()
                .map(looks -> { // row 0 is the none item, in every list
                    List<LookEffectItem.BaseLookItem> items = new ArrayList<>(looks);
                    items.add(0, new LookEffectItem.OriginalLookItem());
                    return items;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(effectAdapter::updateDataSet, MainScheduler.ERROR_CONSUMER));
    }

    /** Selects the look and applies it on the live camera. */
    void selectLook(int position) {
        LookEffectItem.BaseLookItem item = effectAdapter.getItem(position);
        if (item == null) {
            return;
        }
        effectAdapter.clearSelection();
        effectAdapter.toggleSelection(position);
        effectAdapter.notifyDataSetChanged();
        addDisposable(PanelEffectHelper.applyLook(cameraHost, item.getKey())
                .subscribe(Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER));
    }

    private void deleteLook(int position) {
        LookEffectItem.BaseLookItem item = effectAdapter.getItem(position);
        addDisposable(PanelDataCenter.deleteLook(item.getKey(), item.getLook().getSourceType(), false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hidden -> loadLooks(), MainScheduler.ERROR_CONSUMER));
    }

    /** A sideways fling moves to the next (left) or previous (right) look and applies it. */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }
        int count = effectAdapter.getItemCount();
        if (count == 0) {
            return;
        }
        int selected = Math.max(effectAdapter.getSelectedPosition(), 0);
        selectLook(CameraPatternPalettePanel.findNextIndex(direction, 0, count, Collections.singleton(selected)));
    }

    /** The camera the panel is shown over. */
    LiveCategoryView getCameraHost() {
        return cameraHost;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public String getPanelTag() {
        return "looks";
    }
}
