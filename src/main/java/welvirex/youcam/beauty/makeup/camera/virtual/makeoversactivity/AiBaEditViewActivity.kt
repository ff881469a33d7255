/*
 * Hosts an edit screen that shows an image in a pan-zoom viewer with panning turned off and places
 * a try-look fragment in its layout. setupViews reads an optional look id from the intent and
 * passes it on in the fragment's arguments. The fragment switch action closes both side panels,
 * swaps the fragment in and sets the makeup mode to LOOKS, after setupViews had set it to
 * UNDEFINED. Back and save act only once the fragment reports ready. Save loads the image for the
 * cached current look id and, on the main thread, opens the share web page, or logs the error and
 * shows a dialog when the network is down.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.ymk.model.MakeupMode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.EventUnit
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.AiBaTryLookFragment
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationUrls
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panzoom.PanZoomWidget
import widget.dialogs.AlertDialog

class AiBaEditViewActivity : EditViewActivity() {
    /**
     * All three are set in setupViews; reading them before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var backButton: View
    private lateinit var saveButton: View
    private lateinit var aiBaTryLookFragment: AiBaTryLookFragment

    override fun setupLayout() {
        setContentView(R.layout.activity_edit_view_ai_ba)
    }

    override fun initWidgetPool() {
        val option = ImageViewer.Options()
        option.fitOption = ImageViewer.FitOption.TOUCH_FROM_OUTSIDE
        panZoomWidget = PanZoomWidget(this, option)
    }

    override fun setupViews() {
        // Starts in UNDEFINED; the fragment switch action moves the mode to LOOKS.
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true)

        panZoomViewer = findViewById(R.id.panZoomViewer)
        backButton = findViewById(R.id.backButton)
        saveButton = findViewById(R.id.saveButton)
        panels.leftPanel = EditViewActivity.SidePanel(findViewById(R.id.editLeftPanel))
        panels.rightPanel = EditViewActivity.SidePanel(findViewById(R.id.editRightPanel))
        aiBaTryLookFragment = AiBaTryLookFragment()

        // TextUtils.isEmpty treats null and "" alike, so a missing extra leaves the bundle empty,
        // but the fragment still receives a non-null arguments bundle.
        val lookId = intent.getStringExtra("AI_BA_TRY_LOOK_ID")
        val args = Bundle()
        if (!TextUtils.isEmpty(lookId)) {
            args.putString("AI_BA_TRY_LOOK_ID", lookId)
        }
        aiBaTryLookFragment.arguments = args

        setupButtonListeners()
        // Called after the buttons are wired.
        disablePanZoom()
    }

    override fun disablePanZoom() {
        // With the safe call, a null viewer leaves nothing to disable.
        panZoomViewer?.isEnabled = false
    }

    override fun createFragmentSwitchAction(): Consumer<Any> {
        // The emitted value is ignored; every emission closes the panels, replaces the fragment
        // and sets the mode again.
        return Consumer {
            panels.leftPanel.close()
            panels.rightPanel.close()
            // commitAllowingStateLoss does not throw IllegalStateException after the state is
            // saved, as commit() would, but the change may be lost if the activity is restored.
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.aiBaTryLookFragment, aiBaTryLookFragment)
                    .commitAllowingStateLoss()
            StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true)
        }
    }

    override fun onEditStart() {
        // do nothing
    }

    override fun onEditStop() {
        // do nothing
    }

    override fun getImageUrl(): Any {
        return intent.getStringExtra("imageURL")
    }

    override fun handleBack(): Boolean {
        // Both paths return true, so back is consumed even while the fragment is not ready, and
        // nothing happens in that case.
        if (!isFragmentReady) {
            return true
        }
        confirmExit()
        return true
    }

    private fun setupButtonListeners() {
        backButton.setOnClickListener(busyController().wrap(View.OnClickListener {
            // handleBack runs only when the permission check passes; its return value is not used
            // here.
            if (PermissionChecker.forActivity(this@AiBaEditViewActivity).pass()) {
                handleBack()
            }
        }))

        saveButton.setOnClickListener(busyController().wrap(View.OnClickListener {
            // Taps are ignored until the fragment is ready.
            if (aiBaTryLookFragment.isReady) {
                // The look id is read at tap time, so it reflects the latest look the cache holds.
                val lookId = AiBaCache.currentLookId
                addDisposable(AiBaCache.loadImage(this@AiBaEditViewActivity, lookId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Bitmap> {
                            EventUnit.showEventPreview()
                            val intent: Intent = Intent(this@AiBaEditViewActivity, SharePageWebViewActivity::class.java)
                                    .putExtra("HideTopBar", true)
                                    .putExtra("RedirectUrl", ConsultationUrls.getSharePageUrl())
                                    .putExtra("EVENT_PREFIX", "cosmetic")
                            startActivity(intent)
                        }, Consumer<Throwable> { error ->
                    Log.error(TAG, "save image error" + error)
                    // The dialog appears only when the network is unavailable; any other failure
                    // is only logged.
                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        AlertDialog.Builder(this@AiBaEditViewActivity)
                                .setDefaultStyle()
                                .setMessage(R.string.network_not_available)
                                .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss() })
                                .show()
                    }
                }))
            }
        }))
    }

    /**
     * Reads the lateinit fragment, so it may be used only after setupViews.
     */
    private val isFragmentReady: Boolean
        get() = aiBaTryLookFragment.isReady

    companion object {
        private const val TAG: String = "AiBaEditViewActivity"
    }
}
