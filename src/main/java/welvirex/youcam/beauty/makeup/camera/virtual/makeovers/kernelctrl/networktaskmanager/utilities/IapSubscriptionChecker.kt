/*
 * Keeps the local subscription state for the signed-in account in step with the server.
 * checkSubscription first asks whether an account token exists. Without one, it clears the
 * purchased flag and yields false. With one, it returns the cached preference or queries the
 * server, parsing the first result entry. Any error in that chain is logged and becomes a cleared
 * flag and false. Once registerAccountListener has run, each account change starts a forced
 * background check, and its success pushes a subscribe state to the server through
 * syncSubscription.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities

import android.annotation.SuppressLint
import android.text.TextUtils
import com.android.vending.billing.util.Base64DecoderException
import com.cyberlink.beautycircle.model.network.NetworkUser
import com.cyberlink.beautycircle.utility.AccountManager
import com.perfectcorp.model.network.account.UserInfo
import com.pf.common.utility.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networkmanager.request.CheckAccountHoldTask
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPPreferences

object IapSubscriptionChecker {

    /**
     * Reused on each registerAccountListener call, so the same listener instance is passed to
     * AccountManager every time.
     */
    private var cachedAccountListener: AccountManager.AccountListener? = null
    /**
     * Holds the last background check, and startBackgroundCheck reads it to decide whether a new
     * one may start.
     */
    private var subscriptionDisposable: Disposable? = null

    fun registerAccountListener() {
        cachedAccountListener = cachedAccountListener ?: AccountChangeListener
        AccountManager.addListener(cachedAccountListener)
    }

    /**
     * Reports to the server only when a token exists and isSubscribe is true. It then stores the
     * current user id, so the id part of isAccountChanged reads false for this user afterwards.
     */
    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun syncSubscription(isSubscribe: Boolean) {
        if (isBCSign() && isSubscribe) {
            Log.debug("Update Iap Start")
            NetworkUser.updateIAP(AccountManager.getAccountToken(), "SUBSCRIBE", CheckAccountHoldTask.getSubscriptionParam())
            IAPPreferences.setLastUseridSubscribeWithBcServer(AccountManager.getUserId())
        }
    }

    fun isBCSign(): Boolean {
        // Any non-null token counts as signed in, including an empty one.
        return AccountManager.getAccountToken() != null
    }

    fun checkSubscription(bForce: Boolean): Single<Boolean> {
        // The sign-in state seeds the chain. For example, with no token it runs false, then
        // ForceCheckMapper clears the flag, and the result is false.
        return Single.just(isBCSign())
            .flatMap(ForceCheckMapper(bForce))
            .onErrorReturn(CheckErrorHandler)
    }

    private fun fetchIapStatus(bForce: Boolean): Single<Boolean> {
        // The cache is used only when the check is not forced, the user id matches the last synced
        // one and no request is due.
        return if (!bForce && !isAccountChanged()) {
            Log.debug("Check Iap by local cache, bForce:$bForce")
            Single.just(IAPPreferences.isIapBcSubscribe())
        } else {
            Log.debug("Check Iap Start bForce:$bForce")
            NetworkUser.checkIAP(AccountManager.getAccountToken())
                .toSingle()
                .map(CheckResponseMapper)
                .map(CheckResultMapper)
        }
    }

    private fun isAccountChanged(): Boolean {
        Log.debug(
            "is id change",
            IAPPreferences.getLastUseridSubscribeWithBcServer() != AccountManager.getUserId(),
            " ; one day: ",
            IAPPreferences.isSubscribeBcRequestDue()
        )
        // True when the stored id differs from the current one, which includes one of them being
        // null, or when the due check reports true.
        return IAPPreferences.getLastUseridSubscribeWithBcServer() != AccountManager.getUserId()
                || IAPPreferences.isSubscribeBcRequestDue()
    }

    private fun parseCheckResult(list: ArrayList<UserInfo.CheckIAPInfo>): Boolean {

        Log.debug("Server Response list size: $list")
        // only the first entry decides the result
        list.forEach {
            // The purchased flag follows the first entry even when nothing else is saved.
            IAPInfo.getInstance().isPurchased = it.subscribed
            // An entry with no hold, order id or product id leaves the saved time and id
            // unchanged, so the next unforced check may go to the server again.
            if (it.accountHold || !TextUtils.isEmpty(it.orderId) || !TextUtils.isEmpty(it.productId)) {
                IAPPreferences.saveSubscribeBcRequestTime()
                IAPPreferences.setLastUseridSubscribeWithBcServer(AccountManager.getUserId())
            }
            Log.debug("parseBcResult success.")
            return it.subscribed
        }
        // An empty list yields false and leaves the purchased flag untouched.
        return false
    }

    private fun clearSubscription(): Boolean {
        Log.debug("Restore false")
        IAPInfo.getInstance().isPurchased = false
        return false
    }

    @SuppressLint("CheckResult")
    private fun startBackgroundCheck() {
        Log.debug("isBCSign:${isBCSign()} , isSubscribe:${IAPPreferences.isSubscribed()}")
        // skip while a previous check is still running
        if (subscriptionDisposable == null || subscriptionDisposable!!.isDisposed) {
            // The check is always forced. It runs on the computation scheduler and is delivered on
            // the main thread.
            subscriptionDisposable = checkSubscription(true)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SubscribeSuccessConsumer, SubscribeErrorConsumer)
        }
    }

    private object AccountChangeListener : AccountManager.AccountListener {

        override fun onAccountChanged(info: UserInfo?) {
            startBackgroundCheck()
        }
    }

    private object SubscribeSuccessConsumer : Consumer<Boolean> {
        private fun onSubscribeSuccess(value: Boolean?) {
            // Syncs using the stored subscribed preference; the emitted value is not read.
            syncSubscription(IAPPreferences.isSubscribed())
        }

        override fun accept(t: Boolean?) = onSubscribeSuccess(t)
    }

    private object SubscribeErrorConsumer : Consumer<Throwable> {
        private fun onSubscribeError(e: Throwable?) {
            Log.debug(e)
        }

        override fun accept(t: Throwable?) = onSubscribeError(t)
    }

    private class ForceCheckMapper(private val bForce: Boolean) : Function<Boolean, Single<Boolean>> {
        private fun mapBcSign(isBcSign: Boolean): Single<Boolean> {
            // A missing token skips the server and resets the flag.
            if (!isBcSign) return Single.just(clearSubscription())
            return fetchIapStatus(bForce)
        }

        override fun apply(t: Boolean) = mapBcSign(t)
    }

    private object CheckResponseMapper : Function<UserInfo.CheckIAPResponse, ArrayList<UserInfo.CheckIAPInfo>> {
        private fun extractResults(it: UserInfo.CheckIAPResponse): ArrayList<UserInfo.CheckIAPInfo> {
            Log.debug("Receive server response : $it ")
            // Passes the server's result list through unchanged to CheckResultMapper.
            return it.results
        }

        override fun apply(t: UserInfo.CheckIAPResponse) = extractResults(t)
    }

    private object CheckResultMapper : Function<ArrayList<UserInfo.CheckIAPInfo>, Boolean> {

        private fun applyCheckResults(it: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
            return parseCheckResult(it)
        }

        override fun apply(t: ArrayList<UserInfo.CheckIAPInfo>) = applyCheckResults(t)
    }

    private object CheckErrorHandler : Function<Throwable, Boolean> {
        private fun handleCheckError(it: Throwable): Boolean {
            Log.debug(it)
            // Turns any upstream failure into false with a cleared flag, so checkSubscription
            // completes normally instead of with an error.
            return clearSubscription()
        }

        override fun apply(t: Throwable) = handleCheckError(t)
    }
}
