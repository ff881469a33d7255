package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;

/** What a panel does for its {@link ColorPickerUnit}: the hooks the picker calls on its host. */
public interface ColorPickerHost {

    /** The picked colors changed: the panel previews them. */
    void onColorsChanged(List<YMKPrimitiveData.Color> colors);

    /** Applies the picked colors to the panel's edit state. */
    Completable onApply();

    /** The picker opened: the panel keeps the colors it had before the edit. */
    default void onOpen() {
    }

    /** The picker closed: the panel redraws its color list. */
    default void onRefresh() {
    }

    /** Puts back the colors that the panel had before the edit. */
    default void onReset() {
    }

    default void onOpenCamera() {
    }

    default void openPhotoPicker() {
    }

    default void onCompareStart() {
    }

    default void onCompareEnd() {
    }

    /** The user touched a color control. */
    default void onColorChanged() {
    }

    default Completable applyShimmer(int shimmer, int shimmerTheta, int radius, int force, int glitter, int height,
            int phaseAngle) {
        return Completable.complete();
    }

    default Completable applyBrowValues(int arch, int thickness, int definition, int left, int right) {
        return Completable.complete();
    }

    /** The user picked another pattern (lipstick type) in the picker. */
    default Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
        return Completable.complete();
    }

    default Completable uploadSkuSet() {
        return Completable.complete();
    }

    default void onUploaded() {
    }

    /** The base that panels extend, overriding the hooks that they use. */
    abstract class Callback implements ColorPickerHost {
    }
}
