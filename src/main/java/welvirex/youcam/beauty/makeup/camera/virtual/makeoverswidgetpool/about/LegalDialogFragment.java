/*
 * Builds a plain alert dialog with the legal title and text and one OK button that only dismisses
 * it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/** The About page's legal information. */
public class LegalDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built from resources each time, so there is no state to save across
        // recreation.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_page_legal_information)
                .setMessage(R.string.about_page_legal_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
