/*
 * Shows a progress bar the user can't cancel, and keeps max and progress in fields. Values set
 * before the dialog's onCreate are applied once the bar exists, and later calls update the bar
 * directly.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

import widget.dialogs.BaseDialog;

/**
 * A dialog with a horizontal progress bar counting finished steps out of a maximum; it can't be
 * cancelled by the user.
 */
public class ProgressDialog extends BaseDialog {
    private ProgressBar progressBar;
    /**
     * With the default max of 100, setProgress alone reads as a percentage.
     */
    private int max = 100;
    private int progress;

    public ProgressDialog(Activity activity) {
        super(activity, R.layout.dialog_progress_editview);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bar exists only from here on; setters called earlier just store their value.
        progressBar = getContentView().findViewById(R.id.progressDialogBar);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    public void setMax(int max) {
        this.max = max;
        // Before onCreate the bar is null, and onCreate applies the stored value instead.
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }
}
