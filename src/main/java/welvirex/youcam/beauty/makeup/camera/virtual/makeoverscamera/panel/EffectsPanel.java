/*
 * Builds a horizontal row of colour effects when the view is created; tapping one selects it and
 * hands its effect code, or null for a natural effect, to the camera's makeup controller. The row
 * is kept as the root view; the panel has no beauty mode and ignores flings.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * The live camera's EFFECTS tab: the row of colour effects (filters) that ColorEffectAdapter lists; a tapped one
 * is drawn on the camera.
 */
public class EffectsPanel extends LiveBaseFragment implements CameraPanelContract {
    /**
     * Null until onCreateView runs, so getRootView returns null before then.
     */
    private RecyclerView rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new RecyclerView(inflater.getContext());
        rootView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The camera field is cast to LiveCameraView here and on each tap, so any other camera
        // type throws ClassCastException.
        final ColorEffectAdapter effects = new ColorEffectAdapter(getActivity(), (LiveCameraView) camera);
        // A tapped effect is the one the camera draws with (the original and natural ones: none).
        effects.setOnTriggerListener(holder -> {
            // Selecting first makes getSelectedItem return the tapped effect.
            effects.setSelectedPosition(holder.getItemPosition());
            final ColorEffectAdapter.EffectItem effect = effects.getSelectedItem();
            ((LiveCameraView) camera).getCameraController().getMakeupCtrl().setColorEffect(effect.isNatural() ? null : effect.getEffectCode());
            return true;
        });
        rootView.setAdapter(effects);
        return rootView;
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
        return "effects";
    }

    /**
     * Unlike the looks panel, a fling does not move between effects.
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }
}
