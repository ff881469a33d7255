/*
 * Shows a rate-the-app prompt whose confirm and cancel buttons both dismiss it first. Confirm then
 * notifies the listener, or, without one, opens the store page through AppRatingHelper. The
 * listener is read at click time, so setListener can run any time before a tap.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppRatingHelper;

import widget.dialogs.BaseDialog;

/**
 * Asks the user to rate the app: confirm or cancel goes to the listener and closes the dialog.
 * Without a listener, confirm opens the app's store page (the rating card of the result page).
 */
public class RateAppDialog extends BaseDialog {

    public interface RateAppDialogListener {
        void onCancel();

        void onConfirm();
    }

    private RateAppDialogListener listener;

    /**
     * Kept for openStore, which is given this Activity.
     */
    private final Activity activity;

    public RateAppDialog(Activity activity) {
        // Defaults to not cancellable, so only the two buttons close it.
        this(activity, false);
    }

    public RateAppDialog(Activity activity, boolean cancelable) {
        super(activity, R.layout.dialog_rate_app);
        this.activity = activity;
        setCancelable(cancelable);
    }

    public void setListener(RateAppDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContentView().findViewById(R.id.rateAppConfirm).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            } else if (AppRatingHelper.openStore(activity)) {
                PreferenceHelper.putBoolean("HAS_RATE_THIS_APP", true);
            }
        });
        getContentView().findViewById(R.id.rateAppCancel).setOnClickListener(v -> {
            dismiss();
            // Without a listener, cancel only dismisses.
            if (listener != null) {
                listener.onCancel();
            }
        });
    }
}
