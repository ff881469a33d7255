package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pf.ymk.model.SkuBeautyMode;

import java.util.Locale;

/** Accessibility helpers: reading order, accessibility focus and announcements. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** A screen reader reads the view right after the view with the given id. */
    public static void setNextFocusId(View view, int afterId) {
        if (view != null) {
            view.setAccessibilityTraversalAfter(afterId);
        }
    }

    /** Moves the screen reader's focus to the view. */
    public static void focusAccessibility(View view) {
        performAccessibilityAction(view, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    public static void focusAccessibility(Activity activity, int viewId) {
        if (activity != null) {
            focusAccessibility(activity.findViewById(viewId));
        }
    }

    public static void performAccessibilityAction(View view, int action, Bundle arguments) {
        if (view != null) {
            view.performAccessibilityAction(action, arguments);
        }
    }

    public static void announceForAccessibility(View view, CharSequence text) {
        if (view != null) {
            view.announceForAccessibility(text);
        }
    }

    /** The feature's name as a screen reader speaks it, e.g. "eye shadow". */
    public static String getFeatureName(SkuBeautyMode.FeatureMode featureMode) {
        return featureMode.name().toLowerCase(Locale.US).replace('_', ' ');
    }
}
