/*
 * A SeekBar whose accessibility output is replaced by one spoken phrase: its content description
 * followed by the progress passed through a pluggable converter. Default event text, description
 * and item counts are cleared and the node is reported as a plain View, so services get none of
 * the framework's own slider text; instead, focus and selection events post an announcement. The
 * change listener is wrapped, so replacing it later takes effect through one delegating callback.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;

@SuppressLint("AppCompatCustomView")
public class AccessibilitySeekBar extends SeekBar {

    /**
     * Shared default that speaks the raw progress unchanged.
     */
    private final static ProgressConverter identityProgress = AccessibilitySeekBar::identityProgress;

    private ProgressConverter converter = identityProgress;
    private OnSeekBarChangeListener userListener;

    public AccessibilitySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibilitySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setConverter(ProgressConverter converter) {
        // Null restores the identity converter, so spokenText never calls a null converter.
        this.converter = converter == null ? identityProgress : converter;
    }

    // The registered wrapper always forwards to the most recently set listener.
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Null is allowed; the wrapper then drops every callback.
        userListener = l;

        super.setOnSeekBarChangeListener(
                new OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (userListener != null) {
                            userListener.onProgressChanged(seekBar, progress, fromUser);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        if (userListener != null) {
                            userListener.onStartTrackingTouch(seekBar);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (userListener != null) {
                            userListener.onStopTrackingTouch(seekBar);
                        }
                    }
                });
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting a plain View class keeps services from treating the node as a slider with its
        // own value readout.
        info.setClassName(View.class.getName());
        info.setContentDescription(null);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setContentDescription(null);
        // Clearing the text and setting item count and index to -1 removes what the framework
        // would otherwise read, leaving only the posted announcement.
        event.getText().clear();
        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);

        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            // Focus is announced through a posted task, because this event's own text was just
            // cleared.
            AppContext.post(this::announceAccessibilityFocus);
        }
        Log.debug("AccessibilitySeekBar", "onInitializeAccessibilityEvent " + event.getEventType());
    }

    private void announceAccessibilityFocus() {
        ViewUtils.announceForAccessibility(this, spokenText());
    }

    private String spokenText() {
        // If no content description is set, only the value is spoken.
        return (getContentDescription() == null ? "" : getContentDescription() + " ") + converter.toAccessibilityProgress(getProgress());
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        event.setContentDescription(null);
        event.getText().clear();
        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);

        // Selection events speak the same phrase as focus events.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            AppContext.post(this::announceSelection);
        }

        Log.debug("AccessibilitySeekBar", "onPopulateAccessibilityEvent " + event.getEventType());
    }

    private void announceSelection() {
        ViewUtils.announceForAccessibility(this, spokenText());
    }

    private static int identityProgress(int progress) {
        return progress;
    }

    @FunctionalInterface
    public interface ProgressConverter {
        int toAccessibilityProgress(int progress);
    }
}
