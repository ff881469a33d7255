// Stand-in for the maker's com.pf.common.utility.CoinUtils: a coin amount (number or numeric text) as a long;
// null or unreadable gives 0.
package com.pf.common.utility;

public final class CoinUtils {
    private CoinUtils() {
    }

    public static long toLong(Object amount) {
        if (amount instanceof Number) {
            return ((Number) amount).longValue();
        }
        try {
            return amount == null ? 0L : (long) Double.parseDouble(amount.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
