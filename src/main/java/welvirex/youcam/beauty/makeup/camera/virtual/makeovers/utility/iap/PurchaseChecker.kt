/*
 * Runs purchase-state checks by chaining each new check onto the stored Completable with andThen,
 * so subscribing to the chain runs the earlier steps before the new one. Each check reads the
 * subscription and account-hold flags. If either is set, it recomputes collectionItemGuid from the
 * stored collection sub-items. Otherwise it deletes or refreshes the makeup collection through
 * PanelDataCenter. Errors are turned into completion, so a failed check does not end the chain
 * that later calls extend.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap

import android.annotation.SuppressLint
import com.pf.common.rx.MainScheduler
import com.pf.common.utility.Log
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.collection.CollectionSubItem
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter

object PurchaseChecker {

    @Volatile
    var completable: Completable = Completable.complete()
        private set

    @Volatile
    var collectionItemGuid: IAPWebStoreHelper.CollectionItemGuid = IAPWebStoreHelper.CollectionItemGuid()

    @SuppressLint("CheckResult")
    fun checkPurchase(): Completable {
        Log.debug("CheckPurchaseTask", "run()")
        // onErrorComplete wraps the whole chain, so an error in any earlier step also ends as
        // completion and the stored chain stays usable for the next call.
        completable = completable
                .andThen(Completable.defer(StateCheckTask))
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
        // Subscribing here starts the check without the caller doing so; the returned Completable
        // is cold, so subscribing to it again runs the chain again.
        completable.subscribe(CompleteLogger, MainScheduler.ERROR_CONSUMER) //don't dispose

        return completable
    }

    /**
     * Used through Completable.defer, so the flags are read when the chain reaches this step, not
     * when checkPurchase is called.
     */
    private object StateCheckTask : Callable<CompletableSource> {
        @Throws(Exception::class)
        override fun call(): CompletableSource {
            val instance = IAPInfo.getInstance()

            val isSubscribed = instance.isPurchased
            val isAccountHold : Boolean = IAPPreferences.isAccountOnHold()
            val isNeedToDeleteMakeupCollection = IAPPreferences.isNeedToDeleteMakeupCollection()

            Log.debug("CheckPurchaseTask", "isSubscribed: $isSubscribed")
            Log.debug("CheckPurchaseTask", "isAccountHold: $isAccountHold")
            Log.debug("CheckPurchaseTask", "isNeedToDeleteMakeupCollection: $isNeedToDeleteMakeupCollection")

            // Subscribed or on hold keeps collection data and only recomputes GUIDs; with neither
            // flag, the delete flag picks between deleting and refreshing.
            return if (isAccountHold || isSubscribed) {
                // refresh the collection item GUIDs from the stored collection items
                PanelDataCenter
                        .getCollectionSubItems()
                        .flatMapCompletable(CollectionMapper)


            } else when {
                isNeedToDeleteMakeupCollection -> PanelDataCenter.deleteMakeupCollection()
                else -> PanelDataCenter.refreshCollection()
            }
        }

        private object CollectionMapper : Function<List<CollectionSubItem>, Completable> {

            @Throws(Exception::class)
            override fun apply(list: List<CollectionSubItem>) = Completable.fromRunnable {
                collectionItemGuid =  IAPWebStoreHelper.getCollectionItemGUID(list)
            }
        }
    }

    private object CompleteLogger : Action {
        @Throws(Exception::class)
        override fun run() {
            Log.debug("CheckPurchaseTask", "run() complete")
        }
    }
}
