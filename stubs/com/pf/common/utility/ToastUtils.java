// Stand-in for the maker's com.pf.common.utility.ToastUtils: shows toasts on the main thread.
package com.pf.common.utility;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.pf.common.AppContext;

public final class ToastUtils {
    private static Integer backgroundColor;

    private ToastUtils() {
    }

    public static void show(CharSequence text) {
        new Builder().withDefaults().setText(text).show();
    }

    public static void show(int textId) {
        show(AppContext.getContext().getText(textId));
    }

    public static void showLong(CharSequence text) {
        new Builder().setDuration(Toast.LENGTH_LONG).setText(text).show();
    }

    /** Shows the layout as the toast's view. */
    public static void showCustom(final Activity activity, final int layoutId) {
        AppContext.runOnUiThread(() -> {
            Toast toast = new Toast(activity);
            toast.setView(LayoutInflater.from(activity).inflate(layoutId, null));
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    /** The background colour of the toasts shown from now on. */
    public static void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public static final class Builder {
        private CharSequence text = "";
        private int duration = Toast.LENGTH_SHORT;

        public Builder withDefaults() {
            duration = Toast.LENGTH_SHORT;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public void show() {
            final CharSequence shown = text;
            final int length = duration;
            AppContext.runOnUiThread(() -> {
                Toast toast = Toast.makeText(AppContext.getContext(), shown, length);
                if (backgroundColor != null && toast.getView() != null) {
                    toast.getView().setBackgroundColor(backgroundColor);
                }
                toast.show();
            });
        }
    }
}
