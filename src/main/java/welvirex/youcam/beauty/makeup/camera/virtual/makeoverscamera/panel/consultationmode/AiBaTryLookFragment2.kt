/*
 * Shows a scrollable list of recommended looks, lets the user pick one, downloads the picked look
 * and applies it to the live camera, and shows the look's image in a side panel that slides in and
 * out. Once the activity exists, the look list is built off the main thread from the cached
 * recommendations. Back on the main thread, the adapter is created, a first look is selected, the
 * slide animators are built and the panel's tap handler is attached, in that order. Each selection
 * goes through selectLook, which downloads the look if needed and then applies it with the camera
 * controller, so that controller must be set before any download completes. Subscriptions are
 * handed to baseSupport.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.pf.common.glide.module.GlideImageLoader
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils

import java.lang.ref.WeakReference

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraCtrl2
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.AiBaTryLookAdapter.LookItem
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter

import widget.dialogs.AlertDialog

/**
 * Views are bound in onCreateView, but data work starts only in onActivityCreated, so every
 * lateinit view is set before any look is loaded.
 */
open class AiBaTryLookFragment2 : Fragment() {
    private lateinit var rootView: View
    lateinit var aiBaTryLookRecyclerView: RecyclerView
    private lateinit var largeLookContainer: View
    private lateinit var largeLook: View
    lateinit var largeLookImage: ImageView
    private lateinit var openImageBtn: View
    private lateinit var closeImageBtn: View
    /**
     * Slide animators for the large-look panel. They are built only after the list loads, and the
     * panel's tap listener is attached after them, so a tap never finds them uninitialized.
     */
    private lateinit var closeAnimation: ObjectAnimator
    private lateinit var openAnimation: ObjectAnimator

    companion object {
        /**
         * Slide distance in pixels for both panel animators, read once from a dimension resource
         * when the companion object is first used.
         */
        private val LARGE_LOOK_WIDTH = ResourceUtils.getDimensionPixelSize(R.dimen.t95dp)
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reuses the host activity's support object when the host is a BaseFragmentActivity,
        // otherwise wraps the activity in a new one; loadSimilarLooks needs baseSupport, so this
        // comes first.
        if(activity is BaseFragmentActivity) {
            baseSupport = (activity as BaseFragmentActivity).getSupport()
        } else baseSupport = BaseFragmentActivity.Support(activity!!)
        loadSimilarLooks()
    }

    /** True once the looks are listed and the first one picked. */
    var isReady = false
        private set

    lateinit var baseSupport: BaseFragmentActivity.Support
    lateinit var aiBaTryLookAdapter: AiBaTryLookAdapter
    /**
     * Needed by applyLook after a download succeeds; because it is lateinit, reading it before
     * setAiBaTryLookCameraCtrlIfNeeded throws.
     */
    private lateinit var aiBaTryLookCameraCtrl : LiveCameraCtrl2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.ai_ba_try_look_fragment_layout, container, false)
        aiBaTryLookRecyclerView = rootView.findViewById<RecyclerView>(R.id.aiBaTryLookRecyclerView)
        largeLookContainer = rootView.findViewById<View>(R.id.largeLookContainer)
        largeLook = rootView.findViewById(R.id.largeLook)
        largeLookImage = rootView.findViewById(R.id.largeLookImage)
        openImageBtn = rootView.findViewById(R.id.openImageBtn)
        closeImageBtn = rootView.findViewById(R.id.closeImageBtn)
        return rootView
    }

    private fun setUpAnimators() {
        // Closing slides the panel left by its full width, from 0 to -LARGE_LOOK_WIDTH, and swaps
        // the buttons only when the slide ends, so the open button appears once the panel is
        // hidden.
        closeAnimation = ObjectAnimator.ofFloat(largeLookContainer, "translationX", 0f, -LARGE_LOOK_WIDTH.toFloat())
        closeAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                openImageBtn.visibility = View.VISIBLE
                closeImageBtn.visibility = View.INVISIBLE
            }
        })
        closeAnimation.duration = 300
        // Opening is the reverse slide but swaps the buttons at the start instead, so the close
        // button shows while the panel moves in.
        openAnimation = ObjectAnimator.ofFloat(largeLookContainer, "translationX", -LARGE_LOOK_WIDTH.toFloat(), 0f)
        openAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animator: Animator) {
                openImageBtn.visibility = View.INVISIBLE
                closeImageBtn.visibility = View.VISIBLE
            }
        })
        openAnimation.duration = 300
    }

    fun setAiBaTryLookCameraCtrlIfNeeded(cameraCtrl: LiveCameraCtrl2){
        aiBaTryLookCameraCtrl = cameraCtrl
    }

    /**
     * Compares the cached look id with the adapter's selected look; the adapter is lateinit, so
     * this throws if called before showLooks has created it, which isReady reports.
     */
    fun isCurrentLook() : Boolean{
        return AiBaCache.instance.lookIdValue == aiBaTryLookAdapter.selectedItem.lookId
    }

    private fun loadSimilarLooks() {
        // The list is built on the io scheduler and delivered on the main thread, since the
        // success path touches views; any failure goes to PrepareErrorHandler, which only logs it.
        baseSupport.addDisposable(
                fetchLooks()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<Any> {
                            override fun accept(o: Any) {
                                onSimilarLooks(o as List<LookItem>)
                            }

                            fun onSimilarLooks(similarLooks: List<LookItem>) {
                                Log.debug("AiBaTryLookFragment", "prepare data success: " + similarLooks)

                                // The result arrives asynchronously, so the fragment may have lost
                                // its activity by then; in that case nothing is shown and isReady
                                // stays false.
                                if (activity == null) {
                                    return
                                }
                                // Order matters: pickInitialLook needs the adapter from showLooks,
                                // and the tap listener below uses the animators from
                                // setUpAnimators.
                                showLooks(similarLooks)
                                pickInitialLook()
                                setUpAnimators()
                                isReady = true
                                largeLookContainer.setOnClickListener(object : View.OnClickListener{
                                    override fun onClick(view: View) {
                                        // The open button's visibility doubles as the panel state:
                                        // visible means the panel is slid out, so a tap opens it,
                                        // otherwise a tap closes it.
                                        if(openImageBtn.visibility == View.VISIBLE)
                                            openAnimation.start()
                                        else closeAnimation.start()
                                    }
                                })

                            }
                        }, PrepareErrorHandler()))
    }


    open fun showLooks(similarLooks: List<LookItem>) {
        // If the fragment is already detached, it returns without creating the adapter; the load
        // callback checks the activity first, so the later steps do not run then.
        if (getActivity() == null) {
            return
        }
        aiBaTryLookAdapter = AiBaTryLookAdapter(activity!!, similarLooks)
        aiBaTryLookAdapter.setOnTriggerListener(object : ItemEventAdapter.OnTriggerListener{
            override fun onTrigger(sender: ItemEventAdapter.BaseViewHolder): Boolean {
                val currentIndex = aiBaTryLookAdapter.selectedPosition
                // Tapping the already selected item does nothing, so the look is not downloaded
                // and applied again; the listener reports every tap as handled.
                if (currentIndex != sender.position) {
                    selectLook(sender.position)
                }
                return true
            }
        })
        aiBaTryLookRecyclerView.setAdapter(aiBaTryLookAdapter)
    }

    private fun pickInitialLook() {
        // Fragment arguments win; the activity's intent extras are used only when arguments are
        // null.
        val args = arguments ?: activity!!.intent.extras
        var initialPosition = 0
        // A look id passed in the arguments (or the screen's intent) picks the starting item. If the id is missing or not
        // in the list, position 0 is used.
        if (args != null && args.containsKey("AI_BA_TRY_LOOK_ID")) {
            val lookId = args.getString("AI_BA_TRY_LOOK_ID")
            if (lookId != null) {
                val position = aiBaTryLookAdapter.indexOfLook(lookId)
                if (position >= 0) {
                    initialPosition = position
                }
            }
        }
        selectLook(initialPosition)
    }

    open fun selectLook(index: Int) {
        // The selection and the scroll change at once, before the download, so the list shows the
        // new pick while the look is still loading and even if the download fails.
        aiBaTryLookAdapter.setSelectedPosition(index)
        val look = aiBaTryLookAdapter.selectedItem
        RecyclerViewScrollUtils.scrollToPosition(aiBaTryLookRecyclerView, index)
        showDebugLookId(look.lookId)
        // The progress listener reaches the list only through a weak reference, along with the
        // look id.
        baseSupport.addDisposable(aiBaTryLookAdapter.downloadLookIfNeeded(
                activity!!,
                look.lookId,
                look.zipUrl,
                aiBaTryLookAdapter.RecyclerProgressListener(WeakReference(aiBaTryLookRecyclerView), look.lookId)
        ).subscribe(object : Consumer<Any?> {
            override fun accept(o: Any?) {
                onLookSelected(o as String?)
            }

            fun onLookSelected(lookIdSelected: String?) {
                // A null or empty id means there is nothing to apply, so the large image and the
                // camera are left unchanged.
                if(!TextUtils.isEmpty(lookIdSelected)){
                    // The large image comes from the look captured when the selection started,
                    // while applyLook uses the id the download reported.
                    GlideImageLoader.with(activity!!).load(look.imageUrl)
                            .transition(DrawableTransitionOptions().crossFade())
                            .into(largeLookImage)
                    Log.debug(
                            "AiBaTryLookFragment",
                            "use look with lookId: $lookIdSelected"
                    )
                    aiBaTryLookAdapter.applyLook(activity!!, aiBaTryLookCameraCtrl, lookIdSelected!!);
                }
            }
        },object : Consumer<Any> {
            override fun accept(o: Any) {
                onLookError(o as Throwable)
            }

            fun onLookError(error: Throwable) {
                Log.error("AiBaTryLookFragment", "use look error: ",error)

                // Only when offline is the selection rolled back to the look held in AiBaCache and
                // a dialog shown; other errors are just logged and the new item stays selected.
                if (!YMKNetworkAPI.isNetworkAvailable()){
                    //Restore the original look's index if network not available
                    aiBaTryLookAdapter
                            .setSelectedPosition(aiBaTryLookAdapter.indexOfLook(
                                    AiBaCache.instance.lookIdValue))
                    AlertDialog.Builder(activity!!)
                            .withoutTitle()
                            .setMessage(R.string.network_not_available)
                            .setPositiveButton(R.string.dialog_Ok,  DismissClickListener)
                            .show()
                }
            }
        }))
    }

    fun showDebugLookId(lookId: String) {
        if (!TestConfigHelper.getInstance().isDebugInfoEnabled()) {
            return
        }
        // The debug label is shown and filled here but never hidden again in this class, so it
        // keeps the last selected id.
        val view = rootView.findViewById<TextView>(R.id.debugMessage)
        view.visibility = View.VISIBLE
        view.text = "Look id: $lookId"
    }

    private fun fetchLooks(): Single<List<LookItem>> {
        // The callable runs on whichever thread subscribes; loadSimilarLooks puts it on the io
        // scheduler.
        return Single.fromCallable(SimilarLooksProvider());
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
