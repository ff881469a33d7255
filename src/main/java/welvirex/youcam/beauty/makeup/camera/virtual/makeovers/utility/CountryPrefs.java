package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Country;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.UrlParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The country the app is set to (chosen on the country page, or the device's until then): its
 * code and language, and the "country" parameter of the server requests.
 */
public final class CountryPrefs {
    private static final String KEY_COUNTRY = "COUNTRY_CODE";
    private static final String KEY_LANGUAGE = "COUNTRY_LANGUAGE";

    private CountryPrefs() {
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("CountryPrefs", Context.MODE_PRIVATE);
    }

    public static String getCountryCode() {
        return prefs().getString(KEY_COUNTRY, Locale.getDefault().getCountry());
    }

    public static String getCurrentLanguage() {
        return prefs().getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static String getCountryName() {
        return new Locale(getCurrentLanguage(), getCountryCode()).getDisplayCountry(DateUtils2.getLocale());
    }

    public static void saveCountry(Country country) {
        prefs().edit()
                .putString(KEY_COUNTRY, country.getCode())
                .putString(KEY_LANGUAGE, country.getLocale().getLanguage())
                .apply();
    }

    /**
     * Splits "en_US" or "en-US" into its language and region; null for anything else.
     */
    public static String[] parseLocale(String locale) {
        if (TextUtils.isEmpty(locale)) {
            return null;
        }
        final String[] parts = locale.split("[_-]");
        return parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty() ? parts : null;
    }

    /**
     * Every country the device knows, named in the app's language.
     */
    public static ListenableFuture<List<Country>> getCountryList() {
        final Set<String> seen = new TreeSet<>();
        final List<Country> countries = new ArrayList<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().length() == 2 && seen.add(locale.getCountry())) {
                countries.add(new Country(locale, DateUtils2.getLocale()));
            }
        }
        return Futures.immediateFuture(countries);
    }

    /** Puts the app's country code under key. */
    public static void addCountry(UrlParams params, String key) {
        params.put(key, getCountryCode());
    }
}
