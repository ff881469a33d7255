/*
 * Holds the app's purchase state as a lazily created singleton. The constructor seeds three
 * AtomicBoolean flags from IAPPreferences. The setters write the preferences and the matching flag
 * together, and isPurchased, isSubscribed and isFree read the flags. The static regionCheck
 * condition combines this state with the current store's region.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import android.text.TextUtils;

import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;

/**
 * Record the IAP status
 */
public class IAPInfo {
    private static IAPInfo instance;
    private static final Object lock = new Object();
    public static com.cyberlink.beautycircle.utility.IapUtils.Condition regionCheck =
            () -> isRestricted();
    private final AtomicBoolean subscribed = new AtomicBoolean(false);
    private final AtomicBoolean hasAccount = new AtomicBoolean(false);
    private final AtomicBoolean purchased = new AtomicBoolean(false);

    private IAPInfo() {
        // Preferences are read once, at creation, and each flag maps to its own getter: subscribed
        // comes from isPro, hasAccount from isSubscribed, and purchased from isIapBcSubscribe. No
        // method in this class changes subscribed afterwards, so isSubscribed keeps the value read
        // here.
        subscribed.set(IAPPreferences.isPro());
        hasAccount.set(IAPPreferences.isSubscribed());
        purchased.set(IAPPreferences.isIapBcSubscribe());
    }

    public static IAPInfo getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new IAPInfo();
                }
            }
        }
        return instance;
    }

    public void setAccount(String subId, String orderId) {
        // setAccount, isPurchased and setPurchased all lock on the hasAccount object, so a reader
        // never sees the preference writes and the flag update half done. A null or empty subId
        // clears the account flag, and the order id is stored either way.
        synchronized (hasAccount) {
            IAPPreferences.setSubscribedId(subId);
            IAPPreferences.setOrderId(orderId);
            hasAccount.set(!TextUtils.isEmpty(subId));
        }
    }

    public boolean isPurchased() {
        synchronized (hasAccount) {
            // Returns true if any one source grants access. For example, an empty subId followed
            // by setPurchased(true) still yields true. The test config override is read on every
            // call.
            return hasAccount.get()
                    || purchased.get()
                    || TestConfigHelper.getInstance().isPurchaseForced();
        }
    }

    public void setPurchased(boolean purchase){
        synchronized (hasAccount){
            IAPPreferences.setIapBcSubscribe(purchase);
            purchased.set(purchase);
        }
    }


    public boolean isFree() {
        return !isPurchased() && !isSubscribed();
    }

    public boolean isSubscribed(){
        synchronized (subscribed) {
            return subscribed.get();
        }
    }

    public static class PurchaseInfo extends Model {
        public ArrayList<Info> purchaseList;

        public static class Info extends Model {
            public String skuId;
            public long purchaseTime;
        }
    }

    /**
     * regionCheck calls this on each check, so it sees the current state. The China store check
     * comes first, so on that store the purchase state is never read.
     */
    private static boolean isRestricted() {
        return StoreProvider.CURRENT.isChina() || !IAPInfo.getInstance().isFree();
    }
}
