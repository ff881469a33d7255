/*
 * Wraps the platform NumberPicker so that one listener hears every value change, from a drag or
 * from setValue(int, boolean), and hears when scrolling comes to rest; the range starts as 0 to
 * 255.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/** A number picker (0 to 255 unless set otherwise) that reports its changes to one {@link NumberPickerListener}. */
public class ScrollableNumberPicker extends NumberPicker {

    private NumberPickerListener listener;

    public ScrollableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(0);
        setMaxValue(255);
        setOnValueChangedListener((picker, oldValue, newValue) -> notifyChanged(newValue, true));
        // This fires each time scrolling returns to idle, including after a fling settles, so a
        // single drag can end with one onTrackingEnd.
        setOnScrollListener((view, scrollState) -> {
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && listener != null) {
                listener.onTrackingEnd();
            }
        });
    }

    public void setListener(NumberPickerListener listener) {
        this.listener = listener;
    }

    /**
     * The plain setValue does not fire the value-change listener, so this overload reports the
     * change itself, with the caller's fromUser flag.
     */
    public void setValue(int value, boolean fromUser) {
        setValue(value);
        notifyChanged(value, fromUser);
    }

    private void notifyChanged(int value, boolean fromUser) {
        if (listener != null) {
            listener.onValueChanged(value, fromUser);
        }
    }
}
