// Stand-in for the maker's com.pf.common.utility.AdvertisingIdUtils: an advertising id in one form (trimmed, lower
// case); null, empty or the all-zero id of limited tracking gives "".
package com.pf.common.utility;

import java.util.Locale;

public final class AdvertisingIdUtils {
    private static final String LIMITED = "00000000-0000-0000-0000-000000000000";

    private AdvertisingIdUtils() {
    }

    public static String normalize(String advertisingId) {
        String id = advertisingId == null ? "" : advertisingId.trim().toLowerCase(Locale.US);
        return LIMITED.equals(id) ? "" : id;
    }
}
