/*
 * Stores purchase and subscription state in one PreferenceStore named YOUCAMMAKEUP_IAP: the pro
 * flag, the subscribed ID, the order ID, account hold info and the times of the last server
 * requests. A user counts as subscribed when the stored subscription ID is not empty, and as on
 * hold when not subscribed but holding parseable account hold info. Two daily throttles use
 * isTimeExpired with an interval of 86400000 ms, which is 24 hours.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import android.text.TextUtils;

import com.pf.common.utility.PreferenceStore;

public class IAPPreferences {
    /**
     * The holder class creates the store on first use, and Java class initialization makes that
     * creation happen once.
     */
    private static PreferenceStore getPrefs() {
        return PrefsHolder.prefs;
    }

    static boolean isPro() {
        return getPrefs().getBoolean("PURCHASE_PRO", false);
    }

    public static boolean isSubscribed() {
        return !TextUtils.isEmpty(getSubscribedId());
    }

    public static String getSubscribedId() {
        return getPrefs().getString("PURCHASE_SUBSCRIBED_ID", "");
    }

    public static void setSubscribedId(String subscribedId) {
        // Losing a subscription marks the makeup collection for deletion
        setNeedToDeleteMakeupCollection(!TextUtils.isEmpty(getSubscribedId()) &&
                                                TextUtils.isEmpty(subscribedId));

        getPrefs().edit()
                  .putString("PURCHASE_SUBSCRIBED_ID", subscribedId)
                  .apply();
    }

    static boolean isNeedToDeleteMakeupCollection() {
        return getPrefs().getBoolean("IS_NEED_TO_DELETE_MAKEUP_COLLECTION", false);
    }

    private static void setNeedToDeleteMakeupCollection(boolean needToDeleteMakeupCollection) {
        getPrefs().put("IS_NEED_TO_DELETE_MAKEUP_COLLECTION", needToDeleteMakeupCollection);
    }

    public static String getOrderId() {
        // Defaults to null, unlike the subscribed ID, which defaults to an empty string.
        return getPrefs().getString("PURCHASE_ORDER_ID", null);
    }

    public static void setOrderId(String orderId) {
        getPrefs().edit().putString("PURCHASE_ORDER_ID", orderId).apply();
    }

    public static AccountHoldInfo getAccountHoldInfo() {
        try {
            String jwtString = getPrefs().getString("ACCOUNT_HOLD_INFO", null);
            if (jwtString == null) {
                return null;
            } else {
                // Any parse failure is caught and turns into null, which isAccountOnHold treats as
                // no hold.
                return AccountHoldInfo.Companion.fromJson2(jwtString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setAccountHoldInfo(String jwtString) {
        getPrefs().edit().putString("ACCOUNT_HOLD_INFO", jwtString).apply();
    }

    public static int getIapIdStatus() {
        return getPrefs().getInt("IAP_ID_STATUS", 0);
    }

    public static void setAccountHoldLastRequestTime(long requestTime) {
        getPrefs().edit().putLong("ACCOUNT_HOLD_LAST_REQUEST_TIME", requestTime).apply();
    }

    public static void setDisplayAccountHoldDialog(boolean show) {
        getPrefs().edit().putBoolean("DISPLAY_ACCOUNT_HOLD_DIALOG", show).apply();
    }

    public static boolean isDisplayAccountHoldDialog() {
        return getPrefs().getBoolean("DISPLAY_ACCOUNT_HOLD_DIALOG", false);
    }

    public static boolean isAccountOnHold() {
        return !isSubscribed() && getAccountHoldInfo() != null;
    }

    public static void setIapBcSubscribe(boolean isSubscribe) {
        getPrefs().edit().putBoolean("IAP_BC_SUBSCRIBE", isSubscribe).apply();
    }

    public static boolean isIapBcSubscribe() {
        return getPrefs().getBoolean("IAP_BC_SUBSCRIBE", false);
    }

    public static void setLastUseridSubscribeWithBcServer(long userId) {
        getPrefs().edit().putLong("LAST_USERID_SUBSCRIBE_WITH_BC_SERVER", userId).apply();
    }

    public static Long getLastUseridSubscribeWithBcServer() {
        // The value is returned as a boxed Long and is -1 when no user ID has been stored.
        return getPrefs().getLong("LAST_USERID_SUBSCRIBE_WITH_BC_SERVER", -1);
    }

    public static boolean isSubscribeBcRequestDue() {
        long time = getPrefs().getLong("LAST_REQUEST_SUBSCRIBE_BC_SERVER", 0);
        return isTimeExpired(time, 86400000L);
    }

    public static void saveSubscribeBcRequestTime() {
        getPrefs().edit().putLong("LAST_REQUEST_SUBSCRIBE_BC_SERVER",
                                  System.currentTimeMillis()).apply();
    }

    public static boolean isSubscriptionIdRequestDue() {
        long time = getPrefs().getLong("LAST_REQUEST_GET_SUBSCRIPTION_ID", 0);
        return isTimeExpired(time, 86400000L);
    }

    public static void setSubscriptionIdRequestTime(long requestTime) {
        getPrefs().put("LAST_REQUEST_GET_SUBSCRIPTION_ID", requestTime);
    }

    // Expired when never set, when the clock went back, or once the interval has passed
    private static boolean isTimeExpired(long pastTime, long interval) {
        long currentTime = System.currentTimeMillis();
        // Example with an interval of 86400000: a pastTime of 0 is due; a pastTime later than the
        // current time is due; otherwise it is due once 86400000 ms or more have passed.
        return pastTime <= 0L || currentTime <= pastTime || currentTime - pastTime >= interval;
    }

    private static class PrefsHolder {
        static final PreferenceStore prefs = new PreferenceStore("YOUCAMMAKEUP_IAP");
    }
}
