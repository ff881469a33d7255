/*
 * Shows a subscribe-to-unlock message naming a collection, with sign-up and later buttons.
 * onCreate fills the message and binds both buttons. Each button runs its optional listener and
 * then closes the dialog.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.pf.common.utility.ResourceUtils
import java.util.Locale
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import widget.dialogs.BaseDialog

class FreeTrialPromotionDialog(activity: Activity, private val collectionName: String) : BaseDialog(activity, R.layout.dialog_free_trial_promotion) {

    private var signUpListener: View.OnClickListener? = null

    private var laterListener: View.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPromotionMessage(collectionName)
        bindButtons()
    }

    private fun setPromotionMessage(collectionName: String) {
        val rootView = contentView
        val promotionMessage = rootView.findViewById<TextView>(R.id.free_trial_promotion_message)
        // Inserts collectionName into the subscribe-to-unlock template, formatting under
        // Locale.US.
        promotionMessage.text = String.format(
                Locale.US, ResourceUtils.getString(R.string.free_trial_subscribe_to_unlock),
                collectionName)
    }

    private fun bindButtons() {
        val rootView = contentView
        // The listener gets the clicked view before dismiss() runs. With no listener set, a click
        // only closes the dialog.
        rootView.findViewById<TextView>(R.id.free_trial_promotion_sign_up).setOnClickListener { v ->
            signUpListener?.onClick(v)
            dismiss()
        }

        rootView.findViewById<TextView>(R.id.free_trial_promotion_later).setOnClickListener { v ->
            laterListener?.onClick(v)
            dismiss()
        }
    }

    /**
     * Replaces any earlier sign-up listener. The button reads the field at click time, so it can
     * be set any time before the user clicks.
     */
    fun setSignUpListener(laterClick: View.OnClickListener) {
        signUpListener = laterClick
    }

    fun setLaterListener(laterClick: View.OnClickListener) {
        laterListener = laterClick
    }

}
