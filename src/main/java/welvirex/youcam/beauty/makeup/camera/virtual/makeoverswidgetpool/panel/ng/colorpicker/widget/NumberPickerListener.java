package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.widget;

/** Hooks of a {@link ScrollableNumberPicker}. */
public interface NumberPickerListener {

    /** The value changed, by the user's drag or by {@link ScrollableNumberPicker#setValue(int, boolean)}. */
    void onValueChanged(int value, boolean fromUser);

    /** The user let go of the picker. */
    void onTrackingEnd();
}
