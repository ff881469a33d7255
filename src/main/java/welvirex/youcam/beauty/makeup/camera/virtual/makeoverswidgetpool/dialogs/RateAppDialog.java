package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

import widget.dialogs.BaseDialog;

/**
 * Asks the user to rate the app: confirm or cancel goes to the listener and closes the dialog.
 */
public class RateAppDialog extends BaseDialog {

    public interface RateAppDialogListener {
        void onCancel();

        void onConfirm();
    }

    private RateAppDialogListener listener;

    public RateAppDialog(Activity activity) {
        super(activity, R.layout.dialog_rate_app);
        setCancelable(false);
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
            }
        });
        getContentView().findViewById(R.id.rateAppCancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });
    }
}
