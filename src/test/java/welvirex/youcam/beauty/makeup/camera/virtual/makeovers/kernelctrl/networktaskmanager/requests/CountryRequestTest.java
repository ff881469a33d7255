package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import static org.junit.Assert.assertEquals;

import com.cyberlink.beautycircle.model.Country;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

/** The country chosen on the country page is the one that the server requests ask about. */
@RunWith(RobolectricTestRunner.class)
public class CountryRequestTest {
    @Test
    public void vendorRequestCarriesTheSavedCountry() {
        CountryPrefs.saveCountry(new Country(Locale.FRANCE, Locale.ENGLISH));
        assertEquals("FR", CountryRequestFactory.countryRequest().get().get("country"));
        assertEquals("fr", CountryPrefs.getCurrentLanguage());
    }
}
