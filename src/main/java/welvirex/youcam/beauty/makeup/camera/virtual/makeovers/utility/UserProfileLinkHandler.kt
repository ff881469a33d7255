/*
 * Passes the outcome of a login flow to a LoginCallback once, and can defer that outcome.
 * onLoginResult records whether a login is pending, and resumePendingLogin later delivers it as
 * onLoginComplete. Each of the three callbacks dismisses the dialog, re-registers the subscription
 * account listener, forwards to the stored callback and then drops it, so a second event reaches
 * no one. openPolicyLink opens a URL in a web view whose title depends on the URL.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility

import android.app.Activity
import android.text.TextUtils
import com.cyberlink.beautycircle.Intents
import com.cyberlink.beautycircle.utility.AccountManager
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.FreeTrialLoginDialog
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.IapSubscriptionChecker

open class UserProfileLinkHandler : LoginCallback {
    private var callback: LoginCallback? = null
    private var dialog: FreeTrialLoginDialog? = null
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    private var loginPending = false

    // Only code 48256 together with a non-empty account token marks a login as pending.
    fun onLoginResult(resultCode: Int) {
        if (resultCode == 48256 && !TextUtils.isEmpty(AccountManager.getAccountToken())) {
            loginPending = true
        } else {
            loginPending = false
        }
    }

    /**
     * Clears the flag before calling onLoginComplete, so a pending login is delivered at most once
     * even if this is called again.
     */
    fun resumePendingLogin() {
        if (loginPending) {
            loginPending = false
            onLoginComplete()
        }
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
        // Runs on every callback path, even when no dialog is showing.
        IapSubscriptionChecker.registerAccountListener()
    }

    override fun onLoginSuccess() {
        dismissDialog()
        callback?.onLoginSuccess()
        callback = null
    }

    override fun onLoginCancel() {
        dismissDialog()
        callback?.onLoginCancel()
        callback = null
    }

    override fun onLoginComplete() {
        dismissDialog()
        callback?.onLoginComplete()
        callback = null
    }

    fun openPolicyLink(activity: Activity, url: String) {
        // Rejects URLs that do not start with http; the web view is titled with the privacy string
        // if the URL contains "privacy" and with the terms string otherwise.
        if (!url.startsWith("http") && !url.startsWith("https")) {
            Log.error("Redirect url error: $url")
            return
        }

        val titleId = if (url.contains("privacy"))
            R.string.bc_user_profile_privacy
        else
            R.string.bc_user_profile_terms

        Intents.openWebView(activity, url, 0, 0L, ResourceUtils.getString(titleId), false)
    }
}
