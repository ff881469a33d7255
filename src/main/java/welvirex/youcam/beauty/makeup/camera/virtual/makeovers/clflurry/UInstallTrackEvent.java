/*
 * Builds an event named after the STATUS constant, for example "UInstallTrack_Installed", with a
 * Country parameter taken from the locale's country code, then passes the map to the base class's
 * addCommonParams.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.common.utility.DateUtils2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UInstallTrackEvent extends FlurryEvent
{
    public enum STATUS
    {
        UInstallTrack_Tile_Clicked,
        UInstallTrack_Installed,
        UInstallTrack_Uninstalled
    }

    public UInstallTrackEvent(STATUS status)
    {
        super(status.toString());
        Map<String, String> params = new HashMap<>();
        final Locale locale = DateUtils2.getLocale();
        final String countryCode = locale.getCountry();
        params.put("Country", countryCode);

        addCommonParams(params);
    }
}
