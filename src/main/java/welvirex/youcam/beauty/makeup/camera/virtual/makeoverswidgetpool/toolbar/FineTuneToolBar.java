package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.rx.MainScheduler;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.disposables.Disposable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.FineTunePageController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.featurepoints.FeaturePointZoomer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.featurepoints.FeaturePointsDef.FeaturePoints;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.featurepoints.FeaturePointsDef.FeatureSets;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;

/**
 * The fine-tune toolbar: the manual page of a feature panel (EditViewActivity.openManualEdit), in the panel's place. It
 * zooms the photo onto the panel's feature; its Apply saves the fine-tune state into the photo's history
 * (FineTuneStateToolbar), and Apply, Close and Back leave fine-tune mode, whose CLOSE event closes the page. Its tab types
 * name which fine-tune edit a history step belongs to.
 */
public class FineTuneToolBar extends EditViewActivity.EditViewHost {
    public enum FineTuneTabType {
        NONE
    }

    private Disposable closeEvents;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_editing_action_bar, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditViewActivity activity = getEditViewActivity();
        // The fine-tune history starts at the photo's state.
        final StatusManager status = StatusManager.getInstance();
        status.saveFineTuneState(status.getImageState(status.getImageId()).getStateInfo(),
                ViewEngine.getInstance().getCachedBuffer(status.getImageId()), FineTuneTabType.NONE);
        final BeautyMode feature = status.getBeautyMode();
        FeaturePointZoomer.computeFocus(activity.getPanZoomViewer(), featureSet(feature), featurePoint(feature));
        ((TextView) view.findViewById(R.id.feature_room_title)).setText(R.string.edit_manual_btn_text);
        view.findViewById(R.id.editingActionBarCloseButton).setOnClickListener(getClickHandler().wrap(v -> activity.setFineTuneMode(false)));
        view.findViewById(R.id.editingActionBarApplyButton).setOnClickListener(getClickHandler().wrap(v -> {
            Stylist.setEditCenter(status.getDataEditCenter()); // Apply saves (FineTuneStateToolbar, the stylist's edits) what the panel has put on
            new FineTuneStateToolbar(this).commit();
            activity.setFineTuneMode(false);
        }));
        closeEvents = activity.getFineTuneEvents().filter(source -> source == FineTunePageController.Source.CLOSE).firstElement()
                .subscribe(source -> close(), MainScheduler.ERROR_CONSUMER);
    }

    private void close() {
        getEditViewActivity().getPanZoomViewer().resetFocus();
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        StatusManager.getInstance().refreshUi();
    }

    @Override
    public void onDestroyView() {
        closeEvents.dispose();
        super.onDestroyView();
    }

    private static FeatureSets featureSet(BeautyMode feature) {
        switch (feature) {
            case LIP_STICK:
                return FeatureSets.MOUTH_SET;
            case EYE_BROW:
                return FeatureSets.EYEBROW_SET;
            case EYE_LINES:
            case EYE_SHADOW:
            case EYE_LASHES:
            case EYE_CONTACT:
            case DOUBLE_EYELID:
                return FeatureSets.EYE_SET;
            default:
                return FeatureSets.SKIN_SET;
        }
    }

    /** The point whose rect (ImageViewer.ViewerInfo.featureRects) the zoom takes, where the viewer holds one. */
    private static FeaturePoints featurePoint(BeautyMode feature) {
        switch (featureSet(feature)) {
            case MOUTH_SET:
                return FeaturePoints.MOUTH_CENTER;
            case EYEBROW_SET:
                return FeaturePoints.LEFT_EYEBROW_TOP;
            case EYE_SET:
                return FeaturePoints.LEFT_EYE_CENTER;
            default:
                return FeaturePoints.NOSE_TOP;
        }
    }
}
