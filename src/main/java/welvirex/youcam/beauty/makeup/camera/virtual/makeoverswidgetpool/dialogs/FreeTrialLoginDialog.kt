/*
 * Builds a free-trial sign-up dialog. onCreate takes the inflated content view, styles two
 * highlighted lines with a rounded span, fills the terms and privacy link text from formatted HTML
 * resources, and wires the back and start-trial controls to the callback. The back key and the
 * back button both route to callback.onBack() instead of closing the dialog directly. dismiss()
 * drops the callback and releases the dialog manager when one is set, so no callback fires after
 * dismissal.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs

import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cyberlink.beautycircle.controller.clflurry.CallEvents
import com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView
import com.pf.common.android.DialogManager
import com.pf.common.utility.ResourceUtils
import java.util.Locale
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.Callback
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.RoundedSpan
import widget.AutoResizeTextView
import widget.dialogs.BaseDialog

class FreeTrialLoginDialog protected constructor () : BaseDialog(null, 0) {
    private var dialogManager: DialogManager? = null
    private lateinit var rootView: View
    /**
     * Read-only from outside. It is cleared in dismiss(), after which every callback?. call does
     * nothing.
     */
    var callback: Callback? = null
        private set

    private var haveAccountClick: View.OnClickListener? = null
    private var emailLoginClick: View.OnClickListener? = null
    private var fbLoginClick: View.OnClickListener? = null
    private var moreClick: View.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Later helpers look up their views through rootView, so it must be assigned before they
        // run.
        rootView = contentView

        var title = rootView.findViewById<TextView>(R.id.free_login_point_backup)
        setSpannedText(title, R.string.free_trial_login_point_auto)

        title = rootView.findViewById(R.id.free_login_point_auto)
        setSpannedText(title, R.string.free_trial_login_point_backup)

        bindClickListeners()

        setupButtons()
        setupTermsLinks()

        // Returning true consumes the back key, so the default dialog cancel does not run and the
        // callback decides what happens. Other keys fall through with false.
        setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                callback?.onBack()
                return@setOnKeyListener true
            }
            false
        }

        // Writes a static source value on CallEvents each time the dialog is created.
        CallEvents.source = "free_trial"
    }

    private fun setupButtons() {
        rootView.findViewById<ImageView>(R.id.free_login_back).setOnClickListener {
            callback?.onBack()
        }
        rootView.findViewById<AutoResizeTextView>(R.id.free_login_start_trial).setOnClickListener {
            callback?.onStartTrial()
        }
    }

    private fun setupTermsLinks() {
        var txt = rootView.findViewById<PostContentTextView>(R.id.free_login_term_use)
        // The outer format inserts the formatted URL resource into the terms template.
        // Html.fromHtml then turns the result into styled text, including any markup the template
        // carries.
        var linkText = String.format(Locale.US,
                ResourceUtils.getString(R.string.free_trial_user_profile_terms),
                String.format(
                        ResourceUtils.getString(R.string.bc_url_terms_of_service), Locale.US))
        txt.text = Html.fromHtml(linkText)
        rootView.findViewById<PostContentTextView>(R.id.free_login_term_use).setLinkBcSession(false)

        txt = rootView.findViewById(R.id.free_login_privacy_policy)
        linkText = String.format(Locale.US,
                ResourceUtils.getString(R.string.free_trial_user_profile_privacy),
                String.format(ResourceUtils.getString(R.string.bc_url_privacy_policy), Locale.US))
        txt.text = Html.fromHtml(linkText)
        rootView.findViewById<PostContentTextView>(R.id.free_login_privacy_policy).setLinkBcSession(false)
    }

    /**
     * Applies one RoundedSpan over the whole string, from index 0 to its length, using the 2dp and
     * 5dp dimension resources.
     */
    private fun setSpannedText(txt: TextView, stringId: Int) {
        val text = activity.getText(stringId)
        val ss = SpannableString(text)
        ss.setSpan(
                RoundedSpan(ResourceUtils.getDimension(R.dimen.t2dp),
                        ResourceUtils.getDimension(R.dimen.t5dp)), 0,
                text.length, 0)
        txt.text = ss
    }

    /**
     * Binds the stored listeners to the four login views. A null listener leaves that view without
     * a click handler.
     */
    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.free_trial_login_more).setOnClickListener(moreClick)
        findViewById<ImageView>(R.id.free_trial_fb_login).setOnClickListener(fbLoginClick)
        findViewById<ImageView>(R.id.free_trial_email_login).setOnClickListener(emailLoginClick)
        findViewById<TextView>(R.id.free_trial_have_an_account).setOnClickListener(haveAccountClick)
    }

    override fun dismiss() {
        // Release resources.
        callback = null
        // dialogManager is released when present, before super.dismiss runs.
        dialogManager?.release()
        super.dismiss()
    }
}
