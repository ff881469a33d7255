/*
 * Wraps a BillingHelper for SKU queries, purchases, consumption and disposal, and decides whether
 * the look being edited counts as purchased. The static init runs initialize once on the
 * computation scheduler, or again when forced. initialize builds a SKU list of the pro SKU plus
 * either the subscribed id or the account-hold purchase id, then posts a billing query through
 * AppContext. getPurchaseStatus first looks for the look guid among listing sub-items. If there is
 * no match, it falls back to the paid flag of the pattern behind each applied effect.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.billing.BillingHelper;
import com.perfectcorp.billing.BillingListeners;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.PatternInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.IapSubscriptionChecker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;

public class PurchaseHandler {
    static {
        // Runs once at class initialization, before any PurchaseHandler or its BillingHelper is
        // constructed.
        IabConfig.debugMode = PackageUtils.isDebuggable(Globals.getInstance()) || TestConfigHelper.getInstance().isBillingDebugEnabled();
    }

    /**
     * Shared "not purchased" result; its collection guid is the empty string.
     */
    public static final PurchaseHandler.IapCheckResult NOT_PURCHASED = new PurchaseHandler.IapCheckResult(false, "");
    /**
     * Each instance owns its own BillingHelper, which release disposes.
     */
    private final BillingHelper billing = new BillingHelper(Globals.getInstance(), IAPKeyProvider.getGenericKey());

    private static final AtomicBoolean initStarted = new AtomicBoolean(false);

    public PurchaseHandler() {
    }

    public static void init(boolean force) {
        // force=true reruns initialize even after it has started. Exceptions from initialize are
        // dropped by onErrorComplete.
        if (!initStarted.get() || force) {
            initStarted.set(true);

            io.reactivex.Completable.fromAction(() -> initialize()).onErrorComplete().subscribeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe();

        }
    }

   private static void initialize() throws Exception {
        Log.info("IAPUtils", "iapUtilsInitialize start");
        final PurchaseHandler purchaseUtils = new PurchaseHandler();

        ArrayList<String> skus = new ArrayList<>();
        skus.add(IAPKeyProvider.getProVersionSku());

        // At most one extra SKU is added: the subscribed id takes precedence, and the account-hold
        // purchase id is used only when not subscribed and hold info exists.
        if (IAPPreferences.isSubscribed()) {
            skus.add(IAPPreferences.getSubscribedId());
        } else {
            AccountHoldInfo info = IAPPreferences.getAccountHoldInfo();
            if (info != null) {
                skus.add(info.getPurchaseId());
            }
        }
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                purchaseUtils.initBilling(false, skus, new BillingListeners.QueryListener() {
                });
                IapSubscriptionChecker.INSTANCE.registerAccountListener();
                Log.info("IAPUtils", "iapUtilsInitialize end");
            }
        });

       IapSubscriptionChecker.INSTANCE.registerAccountListener();
       Log.info("IAPUtils", "iapUtilsInitialize end");
    }

    public void initBilling(boolean isUserSigninOrSignout, ArrayList<String> skus, BillingListeners.QueryListener billingCallback) {
        this.billing.query(skus, new BillingListeners.QueryListener() {
            private final int pendingCode;
            {
                this.pendingCode = -1;
            }
        });
    }

    public void purchase(Activity activity, String productId, boolean needQueryProductInfo, BillingListeners.PurchaseListener onPurchasedListener) {
        this.billing.purchase(activity, productId, needQueryProductInfo, (new BillingListeners.PurchaseListener() {}));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whatever the billing helper reports for this activity result.
        return this.billing.handleActivityResult(requestCode, resultCode, data);
    }

    public void checkSkus(final ArrayList<String> skus, final BillingListeners.QueryListener callback) {
        // The caller's callback is handed straight to the billing query.
        this.billing.query(skus, callback);
    }

    public void release() {
        this.billing.dispose();
    }

    /** Gives up the pro purchase, so it can be bought again (test settings). */
    public void consumeProPurchase() {
        this.billing.consume(IAPKeyProvider.getProVersionSku());
    }

    public void checkProSku() {
        this.billing.query(Lists.newArrayList(IAPKeyProvider.getProVersionSku()), new BillingListeners.QueryListener() {
        });
    }

    /**
     * A null edit center resolves immediately to NOT_PURCHASED. A collection match returns a
     * result carrying that collection's guid. The effect-pattern fallback runs inside transform on
     * whichever thread completes the collection future.
     */
    public static ListenableFuture<PurchaseHandler.IapCheckResult> getPurchaseStatus(final DataEditCenter dataEditCenter) {
        return dataEditCenter == null ?
            Futures.immediateFuture(NOT_PURCHASED)
            :
            FluentFuture.from(checkCollection(dataEditCenter.getLookGuid())).transform(new Function<PurchaseHandler.IapCheckResult, PurchaseHandler.IapCheckResult>() {
                public PurchaseHandler.IapCheckResult apply(PurchaseHandler.IapCheckResult result) {
                    if (result.purchased) {
                        return result;
                    } else {
                        // Not found in a collection; check the patterns of the applied effects instead
                        return this.findPurchasedResult(dataEditCenter);
                    }
                }

                // Skips null effects and collects each non-empty pattern guid, then looks each one
                // up in the panel database. The first paid pattern gives (true, ""). For example,
                // effects [null, pattern "p1" not paid, pattern "p2" paid] collect [p1, p2] and
                // return true at p2. With no pattern guids, or none paid, the result is
                // NOT_PURCHASED.
                private PurchaseHandler.IapCheckResult findPurchasedResult(DataEditCenter dataEditCenter) {
                    List<YMKPrimitiveData.Effect> effects = TemplateUtils.getEffects(dataEditCenter);
                    Collection<String> effectGuids = new ArrayList();
                    Iterator<YMKPrimitiveData.Effect> iterator = effects.iterator();

                    while(true) {
                        YMKPrimitiveData.Effect panelInfo;
                        do {
                            if (!iterator.hasNext()) {
                                if (CollectionUtils.isEmpty(effectGuids)) {
                                    return NOT_PURCHASED;
                                }

                                for (String guid : effectGuids) {
                                    PatternInfo patternInfo = PanelDataSource.PanelInfoRepository.get(YmkDatabaseHelper.getReadableDatabase2(), guid);
                                    if (patternInfo != null && patternInfo.isPaid()) {
                                        return new PurchaseHandler.IapCheckResult(true, "");
                                    }
                                }

                                return NOT_PURCHASED;
                            }

                            panelInfo = iterator.next();
                        } while(panelInfo == null);

                        if (!TextUtils.isEmpty(panelInfo.getPatternGuid())) {
                            effectGuids.add(panelInfo.getPatternGuid());
                        }
                    }
                }
            }, CallingThread.ANY);
    }

    /**
     * Loads the listing items on the io scheduler and completes the future with the first sub-item
     * whose guid equals the look guid. The return leaves the whole callback, so later items are
     * not checked. No match sets NOT_PURCHASED; a load error fails the future, so
     * getPurchaseStatus fails too.
     */
    private static ListenableFuture<PurchaseHandler.IapCheckResult> checkCollection(CharSequence cs) {
        final SettableFuture<PurchaseHandler.IapCheckResult> future = SettableFuture.create();
        IAPListingHelper.loadListingItems().doOnSuccess(listingItems -> {
            for (IAPListingHelper.ListingItem i : listingItems) {
                for (final IAPWebStoreHelper.SubItemInfo subItem : i.getPayload().subItems) {
                    if (TextUtils.equals(subItem.guid, cs)) {
                        future.set(new PurchaseHandler.IapCheckResult(true, i.getPayload().collectionGUID));
                        return;
                    }
                }
            }
            future.set(NOT_PURCHASED);
        }).doOnError(future::setException).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(RxObservers.empty());
        return future;
    }

    /**
     * Immutable pair of the purchase flag and the matching collection guid, which is empty when
     * there was no collection match.
     */
    public static final class IapCheckResult {
        public final boolean purchased;
        public final String collectionGuid;

        public IapCheckResult(boolean purchased, String collectionGuid) {
            this.purchased = purchased;
            this.collectionGuid = collectionGuid;
        }

    }
}
