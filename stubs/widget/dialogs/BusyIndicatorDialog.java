// Stand-in for the maker's widget.dialogs.BusyIndicatorDialog (also imported as w.dialogs): a spinner with a
// message (or custom views) shown after a delay and closed after a timeout.
package widget.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class BusyIndicatorDialog extends Dialog {
    public enum Text {
        PROCESSING(R.string.pfwidgets_busy_processing),
        ACCESSORY(R.string.pfwidgets_busy_accessory),
        KAI_EYEBROW(R.string.pfwidgets_busy_eyebrow),
        NO_CHANGE(0);

        public final int stringResId;

        Text(int stringResId) {
            this.stringResId = stringResId;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delay;
    private final long timeout;
    private final LinearLayout root;
    private final TextView message;
    private final Runnable showNow = super::show;
    private final Runnable timeUp = this::dismiss;

    BusyIndicatorDialog(Activity activity, long delay, long timeout) {
        super(activity);
        this.delay = delay;
        this.timeout = timeout;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(activity));
        message = new TextView(activity);
        message.setTextColor(Color.WHITE);
        message.setVisibility(View.GONE);
        root.addView(message);
        setContentView(root);
        setCancelable(false);
    }

    /** Set to 0 to keep the current message. */
    public void setMessage(int res) {
        if (res != 0) {
            message.setText(res);
            message.setVisibility(View.VISIBLE);
        }
    }

    public void setCustomView(View view) {
        setCustomViews(java.util.Collections.singletonList(view));
    }

    public void setCustomViews(Iterable<View> views) {
        root.removeAllViews();
        for (View v : views) {
            root.addView(v);
        }
    }

    public void setContent(BusyContent content) {
        setCustomView(content.createView(getContext()));
    }

    public void setWindowCallback(Window.Callback callback) {
        getWindow().setCallback(callback);
    }

    @Override
    public void show() {
        handler.removeCallbacks(showNow);
        if (delay > 0) {
            handler.postDelayed(showNow, delay);
        } else {
            super.show();
        }
        if (timeout > 0) {
            handler.removeCallbacks(timeUp);
            handler.postDelayed(timeUp, delay + timeout);
        }
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(showNow);
        handler.removeCallbacks(timeUp);
        super.dismiss();
    }

    public static class Builder {
        private final Activity activity;
        private long delay;
        private long timeout;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public BusyIndicatorDialog build() {
            return new BusyIndicatorDialog(activity, delay, timeout);
        }
    }
}
