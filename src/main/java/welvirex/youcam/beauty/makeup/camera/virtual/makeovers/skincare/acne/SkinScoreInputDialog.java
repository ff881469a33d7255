/*
 * Lets the user edit a skin analysis report by hand. onCreate binds the six text fields and fills
 * them from the report, and the save button validates all fields before writing. Each of the five
 * scores must parse to 0 through 100 and skin age must parse as an integer. Every invalid field
 * shows its own error in the same pass. The report is changed and the dialog dismissed only when
 * every field is valid, so a failed save leaves the report unchanged.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pf.makeupcam.camera.SkinCare;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

import widget.dialogs.BaseDialog;

public final class SkinScoreInputDialog extends BaseDialog 
{
    /**
     * Edited in place: the caller sees the new values through its own reference after a successful
     * save.
     */
    private final SkinCare.SkinAnalysisReport report;
    private EditText skinAgeInput;
    private EditText totalScoreInput;
    private EditText spotScoreInput;
    private EditText wrinkleScoreInput;
    private EditText textureScoreInput;
    private EditText darkCircleScoreInput;

    public SkinScoreInputDialog(final Activity activity, final SkinCare.SkinAnalysisReport report) {
        super(activity, R.layout.dialog_skin_care_score_input);
        this.report = report;
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.bindViews();
        this.populateFields();
    }

    private void bindViews() {
        this.skinAgeInput = (EditText) this.findViewById(R.id.skinAgeEditText);
        this.totalScoreInput = (EditText) this.findViewById(R.id.skinAllEditText);
        this.spotScoreInput = (EditText) this.findViewById(R.id.skinSpotEditText);
        this.wrinkleScoreInput = (EditText) this.findViewById(R.id.skinWrinkleEditText);
        this.textureScoreInput = (EditText) this.findViewById(R.id.skinTextureEditText);
        this.darkCircleScoreInput = (EditText) this.findViewById(R.id.skinDarkCircleEditText);
        // Fields must be bound before populateFields runs, which onCreate ensures by calling this
        // first.
        this.findViewById(R.id.saveButton).setOnClickListener(view -> onSaveClicked(view));
    }

    private void onSaveClicked(final View view) {
        // Checks do not stop at the first failure, so every bad field gets its error marker at
        // once.
        boolean isValid = true;

        // Integer.parseInt throws NumberFormatException on empty or non-numeric text. Such a score
        // is read as -1 so that it fails the range check.
        final int score = parseOr(this.totalScoreInput, -1);
        if (isOutOfRange(score)) {
            this.totalScoreInput.setError("Range is NOT in 0~100.");
            isValid = false;
        }

        final int spotScore = parseOr(this.spotScoreInput, -1);
        if (isOutOfRange(spotScore)) {
            this.spotScoreInput.setError("Range is NOT in 0~100.");
            isValid = false;
        }

        final int wrinkleScore = parseOr(this.wrinkleScoreInput, -1);
        if (isOutOfRange(wrinkleScore)) {
            this.wrinkleScoreInput.setError("Range is NOT in 0~100.");
            isValid = false;
        }

        final int textureScore = parseOr(this.textureScoreInput, -1);
        if (isOutOfRange(textureScore)) {
            this.textureScoreInput.setError("Range is NOT in 0~100.");
            isValid = false;
        }

        final int darkCircle = parseOr(this.darkCircleScoreInput, -1);
        if (isOutOfRange(darkCircle)) {
            this.darkCircleScoreInput.setError("Range is NOT in 0~100.");
            isValid = false;
        }

        // Skin age is only checked for being a number; negative or very large ages are accepted.
        int skinAge = 0;
        try {
            skinAge = Integer.parseInt(this.skinAgeInput.getText().toString());
        } catch (final NumberFormatException e) {
            this.skinAgeInput.setError("Not a number.");
            isValid = false;
        }

        // Returning before any assignment keeps the report all-or-nothing: no score is written
        // unless all are valid.
        if (!isValid) {
            return;
        }

        this.report.skin_age = skinAge;
        this.report.total_score = score;
        this.report.spot_report = spotScore;
        this.report.wrinkle_report = wrinkleScore;
        this.report.texture_report = textureScore;
        this.report.dark_circle_report = darkCircle;

        // Dismissed only after a successful write; on invalid input the dialog stays open showing
        // the errors.
        this.dismiss();
    }

    private void populateFields() {
        // Fields show the report's current values, so saving without edits writes back the same
        // numbers when they are in range.
        this.skinAgeInput.setText(String.valueOf(this.report.skin_age));
        this.totalScoreInput.setText(String.valueOf(this.report.total_score));
        this.spotScoreInput.setText(String.valueOf(this.report.spot_report));
        this.wrinkleScoreInput.setText(String.valueOf(this.report.wrinkle_report));
        this.textureScoreInput.setText(String.valueOf(this.report.texture_report));
        this.darkCircleScoreInput.setText(String.valueOf(this.report.dark_circle_report));
    }

    /**
     * Integer.parseInt also rejects decimals such as 5.5 and values beyond int range, so those get
     * the fallback too; a leading sign is accepted, so -5 parses and then fails the range check.
     */
    private static int parseOr(final EditText input, final int fallback) {
        try {
            return Integer.parseInt(input.getText().toString());
        } catch (final NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Both bounds are inclusive: 0 and 100 pass, while -1 and 101 fail.
     */
    private static boolean isOutOfRange(final int value) {
        return value < 0 || value > 100;
    }

}
