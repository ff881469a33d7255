/*
 * Country picker that uses CountryDialogFragment for its list and, after the base reload,
 * reactivates consultation mode.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import com.cyberlink.beautycircle.controller.fragment.CountryListFragment;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.CountryDialogFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

public class ConsultationCountryActivity extends CountryPickerActivity {
    @Override
    protected CountryListFragment createCountryFragment() {
        return new CountryDialogFragment();
    }

    @Override
    protected void reloadAndFinish() {
        super.reloadAndFinish();
        // Runs only after the base reload-and-finish has completed.
        ConsultationModeUnit.activateBrandAndRestart(this, "", 0L);
    }
}
