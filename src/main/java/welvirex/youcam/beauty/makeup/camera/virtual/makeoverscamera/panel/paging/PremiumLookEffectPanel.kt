/*
 * Presents the premium looks page of the live camera look panel, and lets the panel open on a look
 * named by a try-makeup link in the host activity's intent. The link is read once in onPanelReady
 * and follows one of two Rx chains, by collection guid or by download URL plus look guid. Each
 * chain readies the content, checks that the look is installed and that PanelDataCenter supports
 * it, then sets currentLook and refreshes the adapter on the main thread. Both chains show a
 * network error dialog on failure. The download task is kept in a field so that onPanelClose can
 * cancel it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging

import com.pf.common.utility.ActivityUtils
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.MainScheduler
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.LiveLookManager
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.internal.functions.Functions
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupCollectionResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.MakeupCollectionDownloader
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests
import widget.dialogs.AlertDialog
import java.util.Arrays

class PremiumLookEffectPanel : PagingLooksPanel() {

    private val tag = "PremiumLookEffectPanel"

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val lookingEffect = LiveLookManager.getInstance()
        // Unless the live look is the default one, the current selection is rebuilt from the live
        // look's guid and the guid that findCollectionGuid returns for it; it stays null when that
        // lookup finds nothing.
        if (lookingEffect.lookGuid != "default_original_looks") {
            val collId = lookingEffect.currentLook.guid
            val tmplId = findCollectionGuid(collId)
            val selection = if (tmplId != null) LookSelection(collId, tmplId, false) else null

            currentLook = selection
        }

    }


    override fun createPremiumClickListener(): View.OnClickListener =
        View.OnClickListener(fun(v: View) {
            // YMK::CLF
            val eventId = YMKLiveCamEvent.eventId
            // Sends the analytics event before opening the web store; the store is opened only
            // while the fragment is still attached to an activity.
            YMKLiveCamEvent(YMKLiveCamEvent.Operation.MORE_PREMIUM, camera.eventMode, camera.eventFeature).send()

            if (activity != null) {
                ActivityLauncher.openWebStore(activity as Activity,
                        IAPWebStoreHelper.getStoreUrl(null), "Live")
            }
        })

    override fun isPremium(): Boolean = true


    override fun onPanelReady() {
        // When a try-makeup link was taken up, the default ready handling is skipped so that it
        // doesn't override the selection the link sets. If handling throws, the method returns
        // false, so the default handling runs after the error dialog.
        if (handleTryMakeupIntent(activity!!.intent)) {
        } else {
            super.onPanelReady()
        }
    }

    public override fun onPanelClose(): Boolean {
        // Stops a link-driven download still in flight, so it can't finish after the panel is
        // closed.
        downloadTask?.cancel()
        return super.onPanelClose()
    }

    private fun handleTryMakeupIntent(intent: Intent?): Boolean {
        Log.debug(tag, "[handleDownloadLooksAndUseTemplate]")
        if (intent != null && intent.extras != null) {
            // Reads the link with an empty default, then removes the extra from the intent, so a
            // later onPanelReady with the same intent doesn't handle it again.
            val collDeeplinkPrefix = intent
                    .extras!!.getString("TRY_MAKEUP_COLLECTION", "")
            intent.removeExtra("TRY_MAKEUP_COLLECTION")

            if (TextUtils.isEmpty(collDeeplinkPrefix)) {
                return false
            }
            try {
                val collDeeplink = Uri.parse(collDeeplinkPrefix)
                // A non-empty guid parameter selects the collection path; otherwise the link must
                // carry both DlUrl and LkGuid.
                val inCollId = collDeeplink.getQueryParameter("guid")

                // Handle coll id
                if (!TextUtils.isEmpty(inCollId)) {
                    val collId = inCollId
                    val tmplId = collDeeplink.getQueryParameter("LkGuid")
                    val iColl = lookEffectAdapter.findItemPosition(collId)
                    // The collection is already in the adapter, so the selection is set at once
                    // and pendingAction runs; iColl == -1 is always false here.
                    if (-1 != iColl) {
                        currentLook = LookSelection(tmplId, collId,
                                iColl == -1)

                        pendingAction.run()
                    } else {
                        // The busy session stays open until doFinally's CloseAction, which runs on
                        // success, error or disposal. The chain waits for the collection to be
                        // ready (downloading it if needed), keeps going only if the LkGuid look is
                        // installed, then asks whether the collection is supported.
                        val session = getBusySession()
                        val d = MakeupCollectionDownloader
                                .observeCollectionReady(collId!!)
                                .flatMap(CollectionGuidLoader(collId))
                                .filter(LookInstalledPredicate(tmplId))
                                .flatMapSingle(GuidAvailabilityMapper(tmplId))
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(CloseAction(session))
                                .subscribe(Consumer { installed ->
                                    if (installed!!) {
                                        // A position of -1 means the adapter has no item for the
                                        // look yet, which becomes the selection's third argument.
                                        val iColl = lookEffectAdapter.findItemPosition(tmplId)
                                        currentLook = LookSelection(tmplId, collId,
                                                iColl == -1)
                                    }
                                    if (lookEffectAdapter != null) {
                                        // Refresh errors go to MainScheduler.ERROR_CONSUMER rather
                                        // than to the network error dialog.
                                        addDisposable(lookEffectAdapter.refreshLookItems()
                                                .subscribe(Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER))
                                    }
                                }, Consumer {
                                    showNetworkErrorDialog()
                                })

                        addDisposable(d)
                    }
                } else {
                    // Handle dlUrl
                    val dlUrl = collDeeplink.getQueryParameter("DlUrl")
                    val tmplId = collDeeplink.getQueryParameter("LkGuid")
                    if (null != dlUrl && null != tmplId) {
                        // Kept in the field so onPanelClose can cancel it. A null build result
                        // still counts as handled, so the default ready handling doesn't run.
                        downloadTask = DownloadTaskFactory.Builder.create(dlUrl, tmplId)
                                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                                .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                                .build()
                        if (downloadTask == null) return true

                        val d = PanelDataCenter.queryLook(tmplId)
                                .flatMap(object : Function<YMKPrimitiveData.Look, Single<String>> {
                                    // An outdated or incomplete look is downloaded again.
                                    // Otherwise only its data is updated, and the look guid is
                                    // emitted at once so the rest of the chain runs the same way.
                                    override fun apply(look: YMKPrimitiveData.Look): Single<String> = if (PanelDataCenter.isLookOutdated(look) || PanelDataCenter.isLookIncomplete(look.guid)) downloadTask!!.download(true) else {
                                        val templateIds = Arrays.asList(tmplId)
                                        PanelDataCenter.updateLooks(templateIds)
                                        Single.just(tmplId)
                                    }
                                })
                                .hide()
                                .flatMap(TemplateLookupMapper(tmplId))
                                .filter(TemplateInstalledPredicate(tmplId))
                                .flatMapSingle(GuidStatusMapper(tmplId))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Consumer { installed ->
                                    if (installed!!) {
                                        val iColl = lookEffectAdapter.findItemPosition(tmplId)
                                        // On this path the guid parameter was absent or empty, so
                                        // inCollId is null or empty here.
                                        currentLook = LookSelection(tmplId, inCollId,
                                                iColl == -1)
                                    }
                                    if (lookEffectAdapter != null) {
                                        addDisposable(lookEffectAdapter.refreshLookItems()
                                                .subscribe(Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER))
                                    }
                                }, Consumer {
                                    showNetworkErrorDialog()
                                })
                        addDisposable(d)

                    } else {
                        // Reaches the catch below, which logs the error, shows the error dialog
                        // and returns false.
                        throw IllegalArgumentException()
                    }
                }
            } catch (e: Throwable) {
                Log.error(tag, "handleDownloadMakeupCollectionAndUse error", e)
                showNetworkErrorDialog()
                return false
            }

            // True means the link was taken up, even though the selection may be set later when
            // the async chain finishes.
            return true
        }
        return false
    }

    private fun showNetworkErrorDialog() {
        val activity = this@PremiumLookEffectPanel.activity as Activity?

        if (ActivityUtils.isAlive(activity)) {
            // Only shown while the activity is alive. The OK handler checks again, because the
            // dialog can outlive the activity, and then assumes the host is a
            // BaseFragmentActivity.
            AlertDialog.Builder(activity!!)
                    .setDefaultStyle()
                    .setMessage(R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { _, _ ->
                        if (ActivityUtils.isAlive(this@PremiumLookEffectPanel.activity)) {
                            (this@PremiumLookEffectPanel.activity as BaseFragmentActivity).onNetworkErrorConfirmed()
                        }
                    })
                    .show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Set only by the download-URL path of handleTryMakeupIntent.
     */
    private var downloadTask: DownloadTaskFactory.Task? = null

    /**
     * Turns the collection-ready flag into the collection guid. When the collection isn't ready,
     * it first fetches that single shop item, starts its collection download and waits for the
     * download to complete.
     */
    class CollectionGuidLoader(private val collectionGuid: String) : Function<Boolean, SingleSource<String>> {
        override fun apply(dlCollFinished: Boolean): SingleSource<String> {
            return if (dlCollFinished) Single.just(collectionGuid) else NetworkCacheRequests
                    .ShopItemsRequest(listOf(collectionGuid))
                    .fetch()
                    .flatMap(ResponsePayloadMapper)
                    .map { _ -> collectionGuid }
        }

        object ResponsePayloadMapper: Function<MakeupCollectionResponse, Single<*>> {
            override fun apply(response: MakeupCollectionResponse): Single<*> {
                // Reads only the first result entry. An empty result throws inside apply, which Rx
                // passes on as an error to the subscriber's error dialog.
                val payload = (response.result[0] as MakeupCollectionResponse.PayloadGroupEntry).payload
                return MakeupCollectionDownloader.createCollectionDownload(payload).observeComplete()
            }
        }
    }

    class LookInstalledPredicate(private val guid: String?) : Predicate<String> {
        /**
         * Ignores the emitted value and tests the guid given at construction.
         */
        override fun test(it: String): Boolean {
            return PanelDataCenter.isLookInstalled(guid)
        }
    }

    class GuidAvailabilityMapper(private val guid: String?): Function<String, Single<Boolean>> {
        override fun apply(it: String): Single<Boolean> {
            // The input is ignored; the result depends only on the guid given at construction.
            return PanelDataCenter.isCollectionSupported(guid)
        }
    }

    class CloseAction(private val busySession: BusySession): Action {
        override fun run() {
            // Used in doFinally so that the busy indicator is released however the chain ends.
            busySession.close()
        }
    }

    class TemplateLookupMapper(private val guid: String): Function<String, Single<String>> {
        override fun apply(it: String): Single<String> {
            // Updates the look's collection with an empty collection guid, then emits the incoming
            // value unchanged after that update completes.
            return PanelDataCenter.updateLookCollection(guid, "")
                    .toSingleDefault(it)
        }
    }

    class TemplateInstalledPredicate(private val guid: String): Predicate<String> {
        /**
         * Same check as LookInstalledPredicate, for a non-null guid.
         */
        override fun test(it: String): Boolean {
            return PanelDataCenter.isLookInstalled(guid)
        }
    }

    class GuidStatusMapper(private val guid: String): Function<String, Single<Boolean>> {
        /**
         * Same lookup as GuidAvailabilityMapper, for a non-null guid; the incoming value is
         * ignored.
         */
        override fun apply(it: String): Single<Boolean> {
            return PanelDataCenter.isCollectionSupported(guid)
        }
    }
}
