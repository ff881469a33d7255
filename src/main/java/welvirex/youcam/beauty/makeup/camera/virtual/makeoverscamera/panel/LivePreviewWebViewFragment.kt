/*
 * Shows a web store page in a WebView beside a live camera preview, and applies the makeup item
 * picked by the page or by the launch arguments to the camera feed. onCreate reads the arguments
 * and does one of two things: it restores a collection and a selected item from a bundle, or it
 * starts a download chain (a collection by guid, or a look by download URL). That chain waits on
 * readySubject until the first onResume, then fills subItems, selectedIndex and previewType.
 * setupRefreshLayout loads the page once that state is ready, and applyEffect applies the selected
 * entry through the camera controller, which the host must set through setLivePreviewCameraCtrl
 * first. Page navigation goes through handleUrl, page events arrive in onActionComplete and are
 * answered over JsBridge, and flings step through subItems. onDestroy disposes subscriptions and
 * cancels any download still held in networkTask or applyTask.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.cyberlink.beautycircle.utility.js.JsBridge
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.perfectcorp.model.Model
import com.google.common.util.concurrent.FluentFuture
import com.google.common.util.concurrent.MoreExecutors
import com.pf.common.network.DownloadHandle
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.MainScheduler
import com.pf.common.utility.ActivityUtils
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.common.utility.UrlParams
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.MakeupMode
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.CompletableSubject

import java.util.ArrayList
import java.util.Collections
import java.util.Objects

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupCollectionResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.MakeupCollectionDownloader
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.PurchaseHandler
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPStruct
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.UserProfileLinkHandler
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.VideoCameraCtrl
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.WebViewFragment

import widget.dialogs.AlertDialog

class LivePreviewWebViewFragment : WebViewFragment(),
    IAPWebStoreHelper.OnActionCompleteListener {
    /**
     * Created in onCreate, passed to every ymk deeplink handled in handleUrl, and released in
     * onDestroy.
     */
    private lateinit var iapUtils: PurchaseHandler
    /**
     * Also passed to deeplink handling; setupRefreshLayout calls resumePendingLogin on it right
     * after each page load.
     */
    private lateinit var freeTrialPurchaseHelper: UserProfileLinkHandler
    /**
     * Must be set through setLivePreviewCameraCtrl before any look is applied, or applyLook fails
     * on the uninitialized property.
     */
    private lateinit var livePreviewCameraCtrl: VideoCameraCtrl
    /**
     * Stays null until onActivityCreated finds it, so every write to it is null-guarded.
     */
    private var collectionTextView: TextView? = null
    private var itemMetaData: IAPWebStoreHelper.ItemMetaData? = null
    private var collectionTitle: String = ""
    /**
     * Entries of the restored collection; selectedIndex and onFling index into this list, and it
     * stays empty on the download-URL path.
     */
    private var subItems: List<IAPWebStoreHelper.SubItemInfo> = ArrayList<IAPWebStoreHelper.SubItemInfo>()
    /**
     * Number of sub-items that are makeup items of LOOKS mode, shown in the collection text next
     * to collectionTitle.
     */
    private var lookCount = 0
    /**
     * Index into subItems of the entry being previewed; it is -1 when restoreState finds no match
     * for itemGuid.
     */
    private var selectedIndex = 0
    /**
     * When this equals "Look" (case ignored), applyEffect applies itemGuid directly and ignores
     * selectedIndex.
     */
    private var previewType: String? = ""
    private var itemGuid: String? = ""
    /**
     * Set to true once restoreState or appendUtmSource has filled the preview state; while it is
     * true, each onResume reloads the page.
     */
    private var previewPending = false
    /**
     * Collection download in progress, kept so onDestroy can cancel it; it is cleared when the
     * chain finishes.
     */
    private var networkTask: DownloadHandle? = null
    /**
     * Look download started by applyDownloadUrl, kept for cancellation in onDestroy and cleared
     * when the chain finishes.
     */
    private var applyTask: DownloadTaskFactory.Task? = null
    /**
     * Assigned in onActivityCreated; showBusyIndicator depends on it, which is why the download
     * chains show their busy indicator only after readySubject completes in onResume.
     */
    private lateinit var baseSupport: BaseFragmentActivity.Support
    /**
     * Holds every Rx chain started here, so onDestroy can stop their callbacks from touching a
     * destroyed fragment.
     */
    private val disposables = CompositeDisposable()
    /**
     * Completed in onResume. Chains built on it wait for the first resume, and a chain subscribed
     * after completion proceeds at once because the subject keeps its terminal state.
     */
    private val readySubject =
        CompletableSubject.create()
    private var utmSource = ""
    /**
     * Installed by setWebClient; it only logs load errors, reports readiness and sends navigation
     * through handleUrl.
     */
    private val webViewClient3: WebViewClient = object : WebViewClient() {
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            Log.debug(
                "LivePreviewWebViewFragment",
                "WebView onReceivedError: $errorCode, description: $description"
            )
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Loads of about:blank are ignored, so neither the history clearing nor the ready
            // notice runs for them.
            if ("about:blank" != url) {
                // Runs once after the base fragment flags a resume; clearing history makes
                // canGoBack false, so a later back action leaves through the activity instead of
                // the old pages.
                if (resumed && webView != null) {
                    resumed = false
                    webView!!.clearHistory()
                }
                if (jsEventHandler != null && !TextUtils.isEmpty(url)) {
                    jsEventHandler!!.notifyWebReady()
                }
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // URLs that handleUrl consumes are not loaded; otherwise the default WebViewClient
            // decides.
            val handleUrl = handleUrl(view, url)
            return handleUrl || super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun onActionComplete(
        actionId: String?,
        deepLinkType: String?,
        model: Model?
    ) {
        Log.debug(
            "LivePreviewWebViewFragment",
            "onActionComplete deepLinkType: $deepLinkType, jsonResponse: $model"
        )
        // Dispatches on the deeplink type: "action_back" navigates back, "web_ready" repeats the
        // ready notice, "layout" is ignored, and any other type sends the model back to the page
        // unchanged.
        when (deepLinkType) {
            "action_back" -> goBack()
            "web_ready" -> jsEventHandler?.notifyWebReady()
            "preview_info" -> if (model != null && model is IAPStruct.PayloadPreviewInfoRequest) {
                // Stamps the current selection into the preview-info request before it is returned
                // to the page, so the page highlights the same entry as the camera.
                model.payload.selectedIndex = selectedIndex
                sendModel(model)
            }
            "layout" -> {}
            else -> {
                sendModel(model)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = getActivity()
        // Uses the host's own Support when the host is a BaseFragmentActivity, otherwise wraps the
        // activity; the fragment must be attached here.
        baseSupport =
            if (activity is BaseFragmentActivity) activity.support else BaseFragmentActivity.Support(
                activity!!
            )
        collectionTextView = view?.findViewById<TextView>(R.id.collectionText)
        // On the bundle path, restoreState already ran in onCreate, so the collection text can be
        // filled as soon as the view exists; for example, title "Spring" with 4 looks fills the
        // format with those two values.
        if (previewPending && collectionTextView != null) {
            val liveText = getText(R.string.live_preview_collection_text) as String
            collectionTextView!!.text = String.format(liveText, collectionTitle, lookCount)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.live_preview_webview_fragment_layout,
            container,
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iapUtils = PurchaseHandler()
        freeTrialPurchaseHelper = UserProfileLinkHandler()
        // Runs before UTM_SOURCE is read, which is harmless because utmSource is only used in
        // setupRefreshLayout, after onResume or after a download finishes.
        applyFromArguments()
        if (getArguments() != null) {
            val args =
                getArguments()!!
            if (args.containsKey("UTM_SOURCE")) {
                val arg_utmSource = args.getString("UTM_SOURCE")
                // A present but null UTM_SOURCE keeps the empty default and is only logged.
                if (arg_utmSource != null) {
                    utmSource = arg_utmSource
                } else {
                    Log.error(
                        "LivePreviewWebViewFragment",
                        "utm source is null!!, please check why put null in source parameter"
                    )
                }
            }
        }
    }

    override fun onResume() {
        // Registers before super.onResume so that page actions arriving during the resume reach
        // onActionComplete.
        IAPWebStoreHelper.registerListener(this)
        super.onResume()
        if (previewPending) {
            setupRefreshLayout()
        }
        // Releases any download chain from applyFromArguments that was waiting for the fragment to
        // be resumed.
        readySubject.onComplete()
    }

    private fun setupRefreshLayout() {
        // Adds signin=1 and, when present, utm_source to the current url and stores the result
        // back in url before loading it.
        val urlParams = UrlParams(url)
        urlParams.add("signin", "1")
        if (!TextUtils.isEmpty(utmSource)) {
            urlParams.add("utm_source", utmSource)
        }
        url = urlParams.build()
        // Without a WebView the url is still updated, but neither the load nor the login resume
        // happens.
        if (webView != null) {
            webView!!.loadUrl(url)
            freeTrialPurchaseHelper.resumePendingLogin()
        }
    }

    override fun onPause() {
        super.onPause()
        if (null != webView) {
            webView!!.onPause()
        }
    }

    override fun onDestroy() {
        // Releases the JS handler, stops subscriptions and the listener, then cancels downloads,
        // so no callback runs against the released handler or a destroyed view.
        if (jsEventHandler != null) {
            jsEventHandler!!.release()
        }
        disposables.dispose()
        IAPWebStoreHelper.unregisterListener(this)
        iapUtils.release()
        if (networkTask != null) {
            networkTask!!.cancel()
        }
        if (applyTask != null) {
            applyTask!!.cancel()
        }
        super.onDestroy()
    }

    override fun setWebClient(view: WebView) {
        // Installs webViewClient3 on the fragment's own webView, not on the view parameter.
        webView!!.setWebViewClient(webViewClient3)
    }

    private fun goBack() {
        // Steps back in the web history first; it falls back to the activity's back action only
        // when PermissionChecker passes for the activity.
        if (canGoBack()) {
            if (webView != null) webView!!.goBack()
        } else if (PermissionChecker.forActivity(getActivity() as Activity?).pass()) {
            Objects.requireNonNull(getActivity())?.onBackPressed()
        }
    }

    private fun canGoBack(): Boolean {
        return if (webView != null) webView!!.canGoBack() else false
    }

    private fun sendModel(model: Model?) {
        // A model is dropped silently when no JS handler exists.
        if (jsEventHandler != null) {
            com.cyberlink.beautycircle.utility.js.JsBridge.send(
                jsEventHandler,
                model
            )
        }
    }

    private fun showBusyIndicator(): BusySession {
        return baseSupport.showDefaultBusy()
    }

    /**
     * Returns true when the WebView must not load the URL. If Uri.parse throws a
     * NullPointerException the load is consumed. ymk URLs are handled here, http and https URLs
     * return false so the WebView loads them, and any other scheme, for example mailto, is
     * consumed.
     */
    private fun handleUrl(view: WebView?, url: String?): Boolean {
        val uri: Uri
        try {
            uri = Uri.parse(url)
        } catch (ignorable: NullPointerException) {
            return true
        }
        val scheme = uri.scheme
        val host = uri.host
        val params =
            uri.pathSegments
        // When the first path segment equals the IAP page host string, the activity intent gets
        // the request code under STOP_AUTO_REFRESH_KEY; this is a side effect and does not change
        // the return value.
        if (!CollectionUtils.isEmpty(params) && getString(R.string.host_iap_page) == params[0]) {
            val activity: Activity? = getActivity()
            activity?.intent?.putExtra(STOP_AUTO_REFRESH_KEY, COUPON_SUCCESS_REQUEST_CODE)
        }
        return if (!TextUtils.isEmpty(scheme) && "ymk" == scheme) {
            // A ymk URL with a host goes to IAPWebStoreHelper together with the purchase helpers;
            // without a host it is offered to other apps as ACTION_VIEW.
            if (host != null) {
                val activity: Activity? = getActivity()
                IAPWebStoreHelper.handleDeeplink(activity, host, uri, iapUtils, freeTrialPurchaseHelper)
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (ex: Exception) {
                    Log.error("LivePreviewWebViewFragment", "Not support deeplink : $uri")
                    // If no activity accepts the intent, false is returned and the WebView gets to
                    // try the URL itself.
                    return false
                }
            }
            true
        } else {
            !(!TextUtils.isEmpty(scheme) && (scheme.equals(
                "http",
                ignoreCase = true
            ) || scheme.equals("https", ignoreCase = true)))
        }
    }

    /**
     * Picks the launch path: a TRY_MAKEUP_COLLECTION deeplink starts a download, anything else
     * restores from the bundle. Any error in the deeplink branch, including the argument checks,
     * ends in the load error dialog.
     */
    private fun applyFromArguments() {
        val arguments = getArguments()
        if (null != arguments) {
            val deeplinkValue =
                arguments.getString("TRY_MAKEUP_COLLECTION")
            if (!TextUtils.isEmpty(deeplinkValue)) {
                try {
                    // Get Query params
                    val uri = Uri.parse(deeplinkValue)
                    val guid = uri.getQueryParameter("guid")
                    val dlUrl = uri.getQueryParameter("DlUrl")
                    val lookGuid = uri.getQueryParameter("LkGuid")
                    // guid wins over DlUrl; for "?guid=A&DlUrl=B" only the collection A is
                    // fetched, and LkGuid is passed along either way.
                    if (!TextUtils.isEmpty(guid)) {
                        applyCollection(guid, lookGuid)
                    } else if (!TextUtils.isEmpty(dlUrl)) {
                        applyDownloadUrl(lookGuid, dlUrl)
                    } else {
                        throw IllegalArgumentException(
                            "Deeplink didn't contain collection guid or download url! deeplink=$deeplinkValue"
                        )
                    }
                } catch (error: Throwable) {
                    Log.error("LivePreviewWebViewFragment", "apply from deeplink failed", error)
                    showLoadErrorDialog()
                }
            } else { // Use bundle
                restoreState(arguments)
            }
        }
    }

    /**
     * Waits for resume, shows a busy indicator, fetches the shop item for the guid, and downloads
     * the collection described by the first result's payload. It then builds a bundle like the one
     * restoreState expects and continues as the bundle path would. An empty result makes the
     * indexing throw inside flatMap, which ends in the error dialog.
     */
    private fun applyCollection(collectionGuid: String?, lookGuid: String?) {
        var session: BusySession? = null
        val metaData: IAPWebStoreHelper.ItemMetaData =
            IAPWebStoreHelper.ItemMetaData()
        disposables.add(
            readySubject
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(Action { session = showBusyIndicator() })
                .andThen(
                    NetworkCacheRequests.ShopItemsRequest(Collections.singletonList(collectionGuid))
                        .request()
                        .flatMap(
                            Function { res: MakeupCollectionResponse ->
                                metaData.payload = res.getResult()[0].payload
                                // Kept in the field so onDestroy can cancel the download while the
                                // chain waits for observeComplete.
                                networkTask =
                                    MakeupCollectionDownloader.createCollectionDownload(
                                        res.getResult()[0].payload
                                    )
                                networkTask?.observeComplete()
                            })
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action {
                    // Runs on the main thread after success or error, so the busy indicator always
                    // closes; it stays null if the chain failed before resume.
                    networkTask = null
                    if (null != session) {
                        session!!.close()
                    }
                })
                .subscribe(
                    Consumer<Any> {
                        val bundle =
                            Bundle()
                        bundle.putString("LIVE_PREVIEW_ITEM_GUID", lookGuid)
                        // The metadata is passed as its string form because restoreState parses it
                        // back with Model.parse.
                        bundle.putString("LIVE_PREVIEW_ITEM_METADATA", metaData.toString())
                        if (getArguments() != null) {
                            val args =
                                getArguments()
                            // Keeps the caller's preview type; the "MakeupCollection" default
                            // applies only when the fragment has no arguments at all.
                            bundle.putString("LIVE_PREVIEW_TYPE", args?.getString("LIVE_PREVIEW_TYPE"))
                        } else {
                            bundle.putString("LIVE_PREVIEW_TYPE", "MakeupCollection")
                        }
                        restoreState(bundle)
                        if (collectionTextView != null) {
                            val liveText = getText(R.string.live_preview_collection_text) as String
                            collectionTextView!!.text =
                                String.format(liveText, collectionTitle, lookCount)
                        }
                        setupRefreshLayout()
                        applyEffect(selectedIndex)
                    },
                    Consumer<Throwable> {
                        showLoadErrorDialog()
                    })
        )
    }

    /**
     * Both values are required; a null throws IllegalArgumentException, which applyFromArguments
     * catches and turns into the error dialog.
     */
    private fun applyDownloadUrl(lookGuid: String?, downloadUrl: String?) {
        if (lookGuid == null || downloadUrl == null) {
            throw IllegalArgumentException()
        }
        var session: BusySession? = null
        // The task is built at once but only downloads after readySubject completes; it runs at
        // high priority with the premium source type.
        applyTask = DownloadTaskFactory.Builder.create(downloadUrl, lookGuid)
            .setPriority(NetworkTaskManager.TaskPriority.HIGH)
            .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
            .build()
        disposables.add(
            readySubject
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(Action { session = showBusyIndicator() })
                .andThen(applyTask!!.download(true))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action {
                    applyTask = null
                    if (null != session) {
                        session!!.close()
                    }
                })
                .subscribe(
                    Consumer<Any> {
                        // Switches to single-look mode for the downloaded look; the collection
                        // text is hidden because there is no collection to describe.
                        appendUtmSource(lookGuid)
                        if (null != collectionTextView) {
                            collectionTextView!!.visibility = View.INVISIBLE
                        }
                        setupRefreshLayout()
                        applyEffect(selectedIndex)
                    },
                    Consumer<Throwable> {
                        showLoadErrorDialog()
                    })
        )
    }

    /**
     * Reads the guid, type and metadata from the bundle. The title and sub-items are replaced only
     * when the parsed payload has sub-items, so an empty or unparsable payload keeps the previous
     * values. The matching entry is then looked up and lookCount is computed.
     */
    private fun restoreState(bundle: Bundle?) {
        if (null != bundle) {
            itemGuid = bundle.getString("LIVE_PREVIEW_ITEM_GUID")
            val metaDataString = bundle.getString("LIVE_PREVIEW_ITEM_METADATA")
            previewType = bundle.getString("LIVE_PREVIEW_TYPE")
            itemMetaData = Model.parse(
                IAPWebStoreHelper.ItemMetaData::class.java,
                metaDataString
            )
            if (itemMetaData != null && !CollectionUtils.isEmpty(itemMetaData!!.payload.subItems)) {
                collectionTitle = itemMetaData!!.payload.title
                subItems = itemMetaData!!.payload.subItems
            }

            // SKU entries match itemGuid on skuGUID, all other entries match on guid.
            val item =
                subItems.find { subItem: IAPWebStoreHelper.SubItemInfo ->
                    if (IAPWebStoreHelper.ApiType.SKU.getName() == subItem.apiType) {
                        return@find subItem.skuGUID == itemGuid
                    } else {
                        return@find subItem.guid == itemGuid
                    }

                }
            lookCount = subItems.count { subItem: IAPWebStoreHelper.SubItemInfo ->
                IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getName().equals(subItem.apiType, true) &&
                    MakeupMode.LOOKS == MakeupMode.fromType(
                    subItem.type
                )
            }
            // Yields -1 when nothing matches; for example, an unknown guid in a three-item list
            // gives -1, and applyEffect then applies nothing unless the type is "Look".
            selectedIndex = subItems.indexOf(item)
            previewPending = true
        }
    }

    /**
     * Despite its name, this only sets the single-look state used after a download-URL launch: the
     * given look, type "Look", one look, index 0.
     */
    private fun appendUtmSource(look_guid: String?) {
        itemGuid = look_guid
        previewType = "Look"
        lookCount = 1
        selectedIndex = 0
        previewPending = true
    }

    /**
     * Despite its name, this only sends a "nf.preview.info.update" event carrying the new index to
     * the page over JsBridge.
     */
    private fun setCacheMode(selectedIndex: Int) {
        Log.debug("LivePreviewWebViewFragment", "updatePreviewInfo selectedIndex: $selectedIndex")
        var request =
            IAPStruct.BCEventAppRequest()
        request.eid = "nf.preview.info.update"
        request.payload = IAPStruct.PayloadPreviewInfo(selectedIndex)

        com.cyberlink.beautycircle.utility.js.JsBridge.send(jsEventHandler, request)

    }

    private fun applyEffect(selectedIndex: Int) {
        Log.debug("LivePreviewWebViewFragment", "applyEffect index: $selectedIndex")
        // A "Look" preview type applies itemGuid whatever the index is; otherwise the index must
        // fall inside subItems, so an index of -1 or an empty list applies nothing.
        if ("Look".equals(previewType, ignoreCase = true)) {
            applyLook(itemGuid)
        } else if (!CollectionUtils.isEmpty(subItems) && selectedIndex >= 0 && selectedIndex < subItems.size
        ) {
            val subItemInfo =
                subItems[selectedIndex]
            // A sub-item typed "Look" (case ignored) is applied by its guid; any other type goes
            // to applySkuItem with its SKU guid and item guid.
            if ("Look".equals(subItemInfo.type, ignoreCase = true)) {
                applyLook(subItemInfo.guid)
            } else {
                applySkuItem(subItemInfo.skuGUID, subItemInfo.guid)
            }
        }
    }

    /**
     * Queries the look on an io thread and then runs three stages on the thread of the previous
     * result: download any missing components, decode the look with the camera's ApplyEffectCtrl,
     * and apply it. On success the camera shows the look's name. The busy session closes once the
     * query finishes, before those stages complete.
     */
    private fun applyLook(lookGuid: String?) {
        val session = showBusyIndicator()
        val thumb = io.reactivex.Single.fromFuture(
            PanelDataCenter.queryLook(lookGuid).toFuture()
        )
        disposables
            .add(
                thumb
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .doFinally(Action { session.close() })
                    .subscribe(
                        Consumer<YMKPrimitiveData.Look> { look: YMKPrimitiveData.Look ->
                            // Download
                            FluentFuture.from(
                                DownloadTaskFactory.checkLookAndDownloadMissingComponent(
                                    look
                                )
                            ) // Create apply task
                                .transformAsync(AsyncFunction { _: YMKPrimitiveData.Look? ->
                                    LookEffectPanel.decodeLook(
                                        livePreviewCameraCtrl
                                            .getApplyEffectCtrl(), look
                                    )
                                }, MoreExecutors.directExecutor()) // Apply effect
                                .transformAsync(AsyncFunction { input: ApplyEffectCtrl.EffectTask? ->
                                    FluentFuture.from(
                                        livePreviewCameraCtrl.getApplyEffectCtrl().apply(
                                            input!!
                                        )
                                    )
                                }, MoreExecutors.directExecutor())
                                .addCallback(object : FutureCallback<ApplyEffectCtrl.EffectTask> {
                                    override fun onSuccess(task: ApplyEffectCtrl.EffectTask) {
                                        if (null != task) livePreviewCameraCtrl.setLookName(
                                            PanelDataCenter.getLookName(
                                                task.getLookGuid()
                                            )
                                        )
                                    }

                                    // Failures in the download, decode or apply stages are only
                                    // logged; errors in the query itself go to
                                    // MainScheduler.ERROR_CONSUMER.
                                    override fun onFailure(error: Throwable) {
                                        Log.error("LivePreviewWebViewFragment", "apply look failed", error)
                                    }
                                }, MoreExecutors.directExecutor())
                        },
                        MainScheduler.ERROR_CONSUMER
                    )
            )
    }

    private fun applySkuItem(skuGuid: String?, skuItemGuid: String?) {
        val getEffectSkuInfo =
            FalseCallable()
        io.reactivex.Single.fromCallable(getEffectSkuInfo)
    }

    private fun showPurchaseSuccess() {
        // The dialog is shown only when both the fragment and its activity pass PermissionChecker;
        // otherwise the purchase result shows nothing.
        if (PermissionChecker.allOf(
                PermissionChecker.forFragment(this),
                PermissionChecker.forActivity(getActivity() as Activity?)
            ).pass()
        ) {
            val activity: Activity = getActivity()!!
            AlertDialog.Builder(activity).setDefaultStyle()
                .setMessage(R.string.purchased_successfully)
                .setPositiveButton(R.string.dialog_Ok, object : DialogInterface.OnClickListener {
                    // Confirming finishes the host activity with RESULT_OK.
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        getActivity()?.setResult(Activity.RESULT_OK)
                        getActivity()?.finish()
                    }
                })
                .show()
        }
    }

    private fun showLoadErrorDialog() {
        // Guarded the same way as the purchase dialog; confirming also finishes the activity with
        // RESULT_OK, so a failed load closes the screen.
        if (PermissionChecker.allOf(
                PermissionChecker.forFragment(this),
                PermissionChecker.forActivity(getActivity() as Activity?)
            ).pass()
        ) {
            val activity: Activity = getActivity()!!
            AlertDialog.Builder(activity).setDefaultStyle()
                .setMessage(R.string.more_error)
                .setPositiveButton(R.string.dialog_Ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        getActivity()?.setResult(Activity.RESULT_OK)
                        getActivity()?.finish()
                    }
                })
                .show()
        }
    }

    fun setLivePreviewCameraCtrl(cameraCtrl: VideoCameraCtrl) {
        livePreviewCameraCtrl = cameraCtrl
    }

    /**
     * LEFT moves to the next entry and RIGHT to the previous one, wrapping around the ends. With
     * three entries, LEFT from index 2 gives 0 and RIGHT from 0 gives 2. Any other direction keeps
     * the index, but the page is still updated and the effect is reapplied.
     */
    fun onFling(direction: FlingGestureListener.Direction) {
        var currentIndex = selectedIndex
        if (direction == FlingGestureListener.Direction.LEFT) {
            currentIndex++;
        } else if (direction == FlingGestureListener.Direction.RIGHT) {
            currentIndex--;
        }
        // With an empty subItems list, RIGHT gives -1 and LEFT gives 0; in "Look" mode the same
        // itemGuid is reapplied either way.
        if (currentIndex < 0) {
            selectedIndex = subItems.size - 1;
        } else if (currentIndex >= subItems.size) {
            selectedIndex = 0
        } else {
            selectedIndex = currentIndex
        }
        setCacheMode(selectedIndex)
        applyEffect(selectedIndex)
    }

    fun setupWebView() {
        // Reapplies the current selection, for example once the camera controller is ready.
        applyEffect(selectedIndex)
    }

    fun onPurchaseStatus(login_status: Boolean, purchase_status: Boolean) {
        // Only a completed purchase shows the success dialog; login_status is not used.
        if (purchase_status) {
            showPurchaseSuccess()
        }
    }

    companion object {
        /**
         * Put into the activity intent under STOP_AUTO_REFRESH_KEY by handleUrl when the IAP page
         * is reached.
         */
        private const val COUPON_SUCCESS_REQUEST_CODE = 1205
        private const val STOP_AUTO_REFRESH_KEY = "LIVE_PREVIEW_REQUEST_CODE_KEY"
    }

}
