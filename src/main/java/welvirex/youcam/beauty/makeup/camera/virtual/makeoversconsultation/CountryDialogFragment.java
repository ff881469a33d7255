/*
 * Country picker that preselects the country code passed in its arguments.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.utility.Log;

import java.util.concurrent.ExecutionException;

import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;
import com.cyberlink.beautycircle.controller.fragment.CountryListFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

public class CountryDialogFragment extends CountryListFragment {
    @Override
    protected void initAdapter() {
        // show preactivate selection
        if(null != getArguments()) {
            final String defaultCountryCode = getArguments().getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE");
            try {
                // Blocks the calling thread, ignoring interrupts, until the country list future is
                // done. If the future failed, the error is logged and adapter stays unset, as it
                // also does when there are no arguments.
                adapter = new CountryAdapter(getActivity(), Uninterruptibles.getUninterruptibly(CountryPrefs.getCountryList()), defaultCountryCode);
            } catch (ExecutionException e) {
                Log.debug("CountryDialogFragment", "", e);
            }
        }
    }
}
