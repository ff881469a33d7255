package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts kept by message, so showing one again replaces its earlier toast instead of queueing.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static final class Message {
        private final int textRes;
        private Toast toast;

        public Message(int textRes) {
            this.textRes = textRes;
        }

        /**
         * Shows the text for about the given time (up to 2 s short, longer long), at the top of the
         * screen when asked, else at the default place.
         */
        public void show(Activity activity, int durationMillis, boolean atTop) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(activity, textRes, durationMillis <= 2000 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            if (atTop) {
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            toast.show();
        }
    }
}
