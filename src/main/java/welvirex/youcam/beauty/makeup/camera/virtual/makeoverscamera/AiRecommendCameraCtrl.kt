/*
 * Runs a front-camera screen that photographs the user, crops the face, uploads it and hands
 * recommended products back to the calling activity as JSON. Lifecycle and surface callbacks set
 * the resumed, started and surfaceAvailable flags, and the camera opens only when all three hold;
 * opens, stops and reopens are queued on the camera executor through CameraCtrlHolder. Preview
 * frames pass through PreviewFrameProcessor into the live filter, and the first processed frame
 * reveals the preview. A shot goes from requestShotFuture through takePicture and a preview dialog
 * to processShotResult, whose Rx chain uploads the face and ends in a result or an error dialog
 * that reopens the camera.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.pf.common.rx.MainScheduler
import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.Display
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView

import com.cyberlink.clgpuimage.GPUImage
import com.cyberlink.clgpuimage.FilterGroup
import com.cyberlink.clgpuimage.ImageProcessor
import com.cyberlink.clgpuimage.Rotation
import com.google.common.collect.Range
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Runnables
import com.google.common.util.concurrent.SettableFuture
import com.google.gson.GsonBuilder
import com.pf.common.AppContext
import com.pf.common.android.PackageUtils
import com.pf.common.annotation.JsonModel
import com.pf.common.concurrent.ThreadAssert
import com.pf.common.concurrent.AsyncHelper
import com.pf.common.concurrent.ResultCallback2
import com.pf.common.permission.PermissionRequest
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.LifecycleUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.common.utility.ResourceUtils
import com.pf.common.utility.ToastUtils
import com.pf.common.utility.ViewGroupUtils
import com.pf.makeupcam.camera.CameraController
import com.pf.makeupcam.camera.CaptureOptions
import com.pf.makeupcam.camera.GPUImageCameraView
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.utility.AspectRatio
import com.pf.makeupcam.utility.DeviceFeatures
import com.pf.makeupcam.utility.LiveMakeupBenchmark

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.Single

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.ceil
import kotlin.math.roundToInt

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppSchedulers
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendProductsResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.GpuBenchmarkActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CloudBenchmark
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.WindowOverlay
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ImagePreviewDialog
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.GenericEvent
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests

import widget.Resolution
import widget.dialogs.AlertDialog
import widget.dialogs.OnBackPressedListener

/**
 * setUp must run before onResume, because the lateinit views and display are bound there and the
 * surface callbacks are registered there. Callers then forward onResume, onPause and onDestroy,
 * and onExit is called whenever the screen should close.
 */
class AiRecommendCameraCtrl(val activity: FragmentActivity, private val baseSupport: MakeoverScreen, private var rootView: View, val cameraGLSurfaceView: GPUImageCameraView, private val cameraCtrlListener: CameraCtrlListener) : SurfaceHolder.Callback {
    private lateinit var cameraArea: View
    private lateinit var shotButton: View
    private lateinit var backButton: View
    private lateinit var shadowView: View
    private lateinit var transferingText: View
    private lateinit var snapHintText: View
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var bottomBackground: View
    private lateinit var display: Display
    /**
     * Assigned by chooseBestPreviewSize during each openCamera and read right after it for the
     * preview size; reading it before the first open throws.
     */
    private lateinit var benchmarkResult: LiveMakeupBenchmark.Result
    /**
     * Overlay from beginShotUi; closed by the upload chain's doFinally, by a cancelled preview or
     * by a failed capture.
     */
    private var busySession: WindowOverlay? = null

    /**
     * Written on the main thread in layoutPreview; volatile so other threads see the latest parent
     * height.
     */
    @Volatile
    private var viewHeight: Int = 0

    /**
     * Set by the filter group's output-size callback and read by takePicture on the camera
     * executor; true only when the output has both sides above zero.
     */
    @Volatile
    private var cameraReady = false
    private var camera: Camera? = null
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Blocks a second capture until openCamera clears it after the camera is reopened.
     */
    private var shotInProgress = false
    /**
     * True when the chosen preview is 640x480 or the benchmark gave a negative performance level.
     */
    private var isDefaultSize = false

    var cameraId: Int = 0
        private set
    private val idleTimer = IdleTimer()
    /**
     * resumed, started and surfaceAvailable together gate openCamera; the screen receiver also
     * flips resumed and surfaceAvailable.
     */
    private val resumed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val surfaceAvailable = AtomicBoolean(false)
    /**
     * Receives the milliseconds each preview frame took to process; awaitLayout zips it with the
     * layout signal.
     */
    private val frameTimeSubject = PublishSubject.create<Long>()
    /**
     * Emits once per layoutPreview call, when the GL view finishes its next layout pass.
     */
    private val onCameraViewLaidOut = PublishSubject.create<Any>()
    val sessionHolder = BusySession.BusySessionHolder()

    /**
     * Checked first in openCamera; when false, no open is attempted.
     */
    @Volatile
    private var canOpenCamera = true
    private var orientation = -1
    private val handler: Handler
    /**
     * Wraps the click listeners; taken from baseSupport when it offers a busy controller,
     * otherwise a fresh LifecycleUtils.
     */
    private val throttle: LifecycleUtils
    /**
     * Holds the controller weakly and queues camera work on the camera executor.
     */
    private val ctrlHolder: CameraCtrlHolder = CameraCtrlHolder(this)

    val makeupCamKernel: CameraController
    /**
     * Starts disposed, so onPause can dispose it before any preview has been set up.
     */
    private var pendingSubscription: Disposable = Disposables.disposed()

    interface CameraCtrlListener {
        fun onExit()
    }

    /**
     * The handler runs on the main looper with a callback that consumes no messages, so posted
     * runnables run normally. The kernel is built with CENTER_INSIDE scaling, which setUp later
     * changes to CENTER_CROP.
     */
    init {
        handler = Handler(Looper.getMainLooper(), MessageHandler())
        throttle = baseSupport.busyController() ?: LifecycleUtils()

        this.makeupCamKernel = CameraController(cameraGLSurfaceView, Globals.getInstance(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER)
    }

    /**
     * Ends the consultation session through exitCamera(true) and reports the press as not
     * consumed.
     */
    fun onBackPressed(): Boolean {
        exitCamera(true)
        return false
    }

    /**
     * The surface counts as available only while the screen is resumed and started; otherwise the
     * flag stays false and onResume makes the surface be created again.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        Log.debug(TAG, "surfaceCreated")
        if (resumed.get() && started.get()) {
            surfaceAvailable.set(true)
            ctrlHolder.openCamera()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Log.debug(TAG, "surfaceChanged")
    }

    /**
     * The stop is queued on the executor; the preview goes transparent at once so no stale frame
     * shows.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Log.debug(TAG, "surfaceDestroyed")
        surfaceAvailable.set(false)
        ctrlHolder.stopCamera()
        setPreviewAlpha(false)
    }

    /**
     * Order matters: views are bound before listeners attach to them, and the benchmark is saved
     * before any camera open so chooseBestPreviewSize reads stored values. Face analysis is
     * switched off, and the GL view crops the camera buffer to fill the screen.
     */
    fun setUp() {
        display = activity.windowManager.defaultDisplay
        bindViews()
        setListeners()
        registerScreenReceiver()
        saveBenchmark()
        DeviceFeatures.applyScreenSettings(activity)
        Log.debug(TAG, "setIntentFromCamera to false")
        StatusManager.getInstance().setIntentFromCamera(false)
        StatusManager.getInstance().setLocked(false)
        StatusManager.getInstance().setFaces(emptyList())
        setupFilter()
        makeupCamKernel.makeupCtrl.setAnalysisListener(null)
        makeupCamKernel.makeupCtrl.setAnalysisFeatures(false, false, false, false)
        cameraGLSurfaceView.gpuImage.setScaleType(GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER)
    }

    /**
     * Controls stay hidden until openCamera succeeds. When no surface exists yet, the GL view is
     * hidden and shown again so that its surface is created and surfaceCreated opens the camera.
     */
    fun onResume() {
        Log.error(TAG, "Resume")
        LiveMakeupCtrl.setBusy(false)
        setControlsVisible(false)
        resumed.set(true)
        started.set(true)
        makeupCamKernel.makeupCtrl.resume()
        if (surfaceAvailable.get()) {
            ctrlHolder.openCamera()
        } else {
            setPreviewAlpha(false)
            cameraGLSurfaceView.setVisibility(View.INVISIBLE)
            cameraGLSurfaceView.setVisibility(View.VISIBLE)
        }

        // schedule(0) fetches remote config at once and then once a minute.
        setShotRotation(0)
        idleTimer.schedule(0L)
    }

    /**
     * The stop is queued before the flags are cleared, so any open still waiting on the executor
     * finds the controller not ready and does nothing. Disposing pendingSubscription abandons a
     * preview reveal still in progress.
     */
    fun onPause() {
        Log.debug(TAG, "Pause")
        ctrlHolder.stopCamera()
        resumed.set(false)
        started.set(false)
        surfaceAvailable.set(false)
        setPreviewAlpha(false)
        makeupCamKernel.makeupCtrl.stop()
        makeupCamKernel.makeupCtrl.pause()
        pendingSubscription.dispose()
    }

    fun onStop() {
        Log.debug(TAG, "Stop")
    }

    /**
     * Undoes setUp and onResume: the idle timer, the screen receiver, the live makeup controller
     * and the busy session holder.
     */
    fun onDestroy() {
        Log.debug(TAG, "Destroy")
        idleTimer.cancel()
        activity.unregisterReceiver(screenReceiver)
        makeupCamKernel.makeupCtrl.release()
        sessionHolder.close()
    }

    fun onDetach() {

    }

    /**
     * The live filter is wrapped in a FilterGroup subclass only so that output-size changes update
     * cameraReady; a 0x0 output marks the camera as not ready for capture.
     */
    private fun setupFilter() {
        val filter = makeupCamKernel.makeupCtrl.liveFilter

        val filterGroup = object : FilterGroup() {
            override fun onOutputSizeChanged(width: Int, height: Int) {
                Log.debug(TAG, "onOutputSizeChanged width $width height $height")
                super.onOutputSizeChanged(width, height)
                cameraReady = width > 0 && height > 0
            }
        }
        filterGroup.addFilter(filter)
        cameraGLSurfaceView.setFilter(filterGroup)
    }

    /**
     * The JSON goes into the "AI_RECOMMEND_CAM_RESULT" extra with RESULT_OK. exitCamera(false)
     * leaves the consultation session running, because a result is being returned.
     */
    private fun returnResult(result: RecommendResult) {
        if (PermissionChecker.forActivity(activity).pass()) {
            val intent = Intent().putExtra("AI_RECOMMEND_CAM_RESULT", result.toJson())
            activity.setResult(Activity.RESULT_OK, intent)
            exitCamera(false)
        }
    }

    /**
     * The work runs on the io scheduler: crop the face, write it as a quality-100 JPEG to a temp
     * file, then switch to BACKGROUND to upload and request products, then go back to the main
     * thread for handleResponse or handleError. doFinally runs on success and on error, and the
     * disposable is registered with baseSupport so it ends with the screen.
     */
    private fun processShotResult(captureResult: LiveMakeupCtrl.CaptureResult?) {
        if (PermissionChecker.forActivity(activity).pass()) {
            baseSupport.addDisposable(Single.fromCallable(Callable<Bitmap> {
                // Only the cropped face is sent for analysis; a photo without a face is rejected here.
                getCroppedFace(captureResult) ?: throw PreProcessedImageException("No face found in the captured photo.")
            }).map(Function<Bitmap, File> { bitmap ->
                val file = File.createTempFile("ai_recommend", ".jpg", Globals.getInstance().cacheDir)
                // use closes the stream even when compress throws.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                file
            })
                    .observeOn(AppSchedulers.BACKGROUND)
                    .flatMap(Function<File, Single<String>> { file ->
                        uploadImage(file)
                    })
                    .flatMap(Function<String, Single<Pair<String, RecommendProductsResponse>>> { uploadUrl -> requestProducts(uploadUrl) })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(Action {
                        // uploadImage stopped and paused the timer, so it has to be unpaused
                        // before schedule can take effect; schedule(0) then fetches at once.
                        idleTimer.setPaused(false)
                        idleTimer.schedule(0L)
                        busySession?.close()
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer<Pair<String, RecommendProductsResponse>> { handleResponse(it) }, Consumer<Throwable> { handleError(it) }))
        }
    }

    /**
     * The idle timer stops so no config fetch runs during the upload. The temp file is deleted
     * whether the upload succeeds, fails or is disposed.
     */
    private fun uploadImage(file: File): Single<String> {
        val deleteTempImageAction = Action { file.delete() }
        idleTimer.stop()
        return ConsultationModeUnit.uploadForAi(file.absolutePath).doFinally(deleteTempImageAction)
    }

    /**
     * An empty URL throws inside the calling flatMap, which Rx turns into an error for
     * handleError. The response is paired with the URL so handleResponse can put the photo URL
     * into the result. The eye-shadow flag comes from the launching intent and defaults to false.
     */
    private fun requestProducts(uploadUrl: String): Single<Pair<String, RecommendProductsResponse>> {
        Log.debug(TAG, "uploadUrl: $uploadUrl")
        if (TextUtils.isEmpty(uploadUrl)) {
            throw IOException("GetAIRecommendProducts failed!")
        }
        return NetworkCacheRequests.RecommendProductsRequest(uploadUrl, activity.intent.getBooleanExtra("MAIN_COLOR_EYE_SHADOW", false)).request()
                .flatMap(Function<RecommendProductsResponse, Single<Pair<String, RecommendProductsResponse>>> { response ->
                    Single.fromCallable(Callable { Pair(uploadUrl, response) })
                })
    }

    /**
     * With a non-empty product list, the result is returned and the screen exits. Otherwise the
     * session stops and a dialog appears: an INVALIDFACE status picks the face message, and any
     * other status picks the no-products message. The response's first event is sent in both
     * cases, after returnResult.
     */
    private fun handleResponse(photoUrlAndResponse: Pair<String, RecommendProductsResponse>) {
        val photoUrl = photoUrlAndResponse.first
        val response = photoUrlAndResponse.second
        Log.debug(TAG, "photoUrl: $photoUrl")
        Log.debug(TAG, "response: $response")
        Log.debug(TAG, "response errorCode: " + response.errorCode)
        Log.debug(TAG, "response errorType: " + response.errorType)
        Log.debug(TAG, "response sessionId: " + response.sessionId)
        if (hasProducts(response)) {
            // The single photo URL is wrapped in a one-element list, as ProductsInfo expects.
            val productsInfo = ProductsInfo(java.util.Arrays.asList(photoUrl), response.products, response.misc)
            Log.debug(TAG, "has products countlyEvent: " + response.countlyEvent)
            returnResult(RecommendResult(productsInfo, response.sessionId))
        } else {
            Log.debug(TAG, "no products countlyEvent: " + response.countlyEvent)
            ConsultationModeUnit.stopConsultationSession()

            showErrorDialogAt(if (isInvalidFace(response)) R.string.ai_recommend_face_incorrect_message else R.string.ai_recommend_no_products_message)
        }
        sendCountlyEvent(response.countlyEvent)
    }

    /**
     * A photo without a face also sends the no-face event. With the network up, every error shows
     * the face-incorrect message; without it, the network message.
     */
    private fun handleError(error: Throwable) {
        Log.debug(TAG, "error: ", error)
        ConsultationModeUnit.stopConsultationSession()
        if (error is PreProcessedImageException) {
            sendNoFaceEvent()
        }
        showErrorDialogAt(if (YMKNetworkAPI.isNetworkAvailable()) R.string.ai_recommend_face_incorrect_message else R.string.network_not_available)
    }

    private fun sendNoFaceEvent() {
        // These fields describe a failed analysis of a taken photo; analyzing_time is left blank.
        val params = mutableMapOf("event_name" to "YMK_AI_Transfer_Result", "operation" to "analyze_failed", "analyzing_time" to "",
                "fail_reason" to "no_face", "upload_option" to "take_photo", "ver" to "1")
        GenericEvent.Builder(params).send()
    }

    /**
     * A null response or an empty product list both count as no products.
     */
    private fun hasProducts(response: RecommendProductsResponse?): Boolean {
        return response != null && !CollectionUtils.isEmpty(response.products)
    }

    private fun isInvalidFace(response: RecommendProductsResponse?): Boolean {
        Log.debug(TAG, "isInvalidFaceError response status: " + response?.status)
        return response != null && response.status == YMKNetworkAPI.ResponseStatus.INVALIDFACE
    }

    /**
     * Only the first event in the list is sent; an empty list sends nothing.
     */
    private fun sendCountlyEvent(countlyEvent: RecommendProductsResponse.CountlyEvent) {
        val events = countlyEvent.events
        if (!CollectionUtils.isEmpty(events)) {
            val event = events[0]
            Log.debug(TAG, "sendEvent")
            GenericEvent.Builder(event).send()
        }
    }

    /**
     * Whether the dialog closes by OK or by any other dismissal, the busy flag is cleared, the
     * camera reopens and the shot UI is restored.
     */
    private fun showErrorDialogAt(messageResId: Int) {
        if (PermissionChecker.forActivity(activity).pass()) {
            val dialog = AlertDialog.Builder(activity).withoutTitle().setPositiveButton(R.string.dialog_Ok, null).setMessage(messageResId).create()
            dialog.setOnDismissListener {
                LiveMakeupCtrl.setBusy(false)
                ctrlHolder.reopenCamera()
                restoreUiAfterShot()
            }
            dialog.show()
        }
    }

    /**
     * The overlay blocks touches except on the back button, and a back press on it exits the
     * screen. The shot button is dimmed to half alpha and made unclickable until
     * restoreUiAfterShot.
     */
    private fun beginShotUi() {
        if (PermissionChecker.forActivity(activity).pass()) {
            busySession = baseSupport.showBusy(0L, 0) as WindowOverlay
            busySession?.setVisible(true)
            busySession?.setTouchThroughViews(ViewGroupUtils.findViews(activity, R.id.cameraBackButton))
            busySession?.setBackPressListener(object : OnBackPressedListener {
                override fun onBackPressed(): Boolean {
                    exitCamera(true)
                    return false
                }
            })
            shadowView.setVisibility(View.VISIBLE)
            showTransferring()
            shotButton.setClickable(false)
            shotButton.setAlpha(0.5f)
        }
    }

    /**
     * Reverses beginShotUi and hideShotButton. bindViews also calls it to set the starting state.
     */
    private fun restoreUiAfterShot() {
        shadowView.setVisibility(View.GONE)
        showSnapHint()
        backButton.setVisibility(View.VISIBLE)
        shotButton.setClickable(true)
        shotButton.setAlpha(1f)
        shotButton.setVisibility(View.VISIBLE)
        bottomBackground.setVisibility(View.VISIBLE)
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space, so the preview does not shift while the
     * upload runs.
     */
    private fun hideShotButton() {
        shotButton.setVisibility(View.INVISIBLE)
        bottomBackground.setVisibility(View.INVISIBLE)
    }

    /**
     * Swaps the hint for the fading-in transferring text; showSnapHint does the reverse.
     */
    private fun showTransferring() {
        val inAnimation = AnimationUtils.loadAnimation(activity, R.anim.bc_fade_in)
        transferingText.startAnimation(inAnimation)
        transferingText.setVisibility(View.VISIBLE)
        snapHintText.setVisibility(View.GONE)
    }

    private fun showSnapHint() {
        transferingText.setVisibility(View.GONE)
        val inAnimation = AnimationUtils.loadAnimation(activity, R.anim.bc_fade_in)
        snapHintText.startAnimation(inAnimation)
        snapHintText.setVisibility(View.VISIBLE)
    }

    /**
     * Alpha is used rather than visibility, so hiding the preview does not trigger the surface
     * callbacks.
     */
    private fun setPreviewAlpha(show: Boolean) {
        if (show) {
            cameraGLSurfaceView.setAlpha(1.0f)
        } else {
            cameraGLSurfaceView.setAlpha(0.0f)
        }
    }

    /**
     * Display rotation codes 1 and 3 become 90° and 270°; any other code becomes 0°. For example,
     * rotation 3 turns the button 270°. Margins are reset to zero on each call.
     */
    fun setShotRotation(rotation: Int) {
        val degrees = if (rotation == 1) 90f else if (rotation == 3) 270f else 0f
        val layoutParams = shotButton.getLayoutParams() as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(0, 0, 0, 0)
        shotButton.setLayoutParams(layoutParams)
        shotButton.setRotation(degrees)
    }

    fun setCameraFacing(facing: Int) {
        cameraId = DeviceFeatures.findCameraId(facing)
    }

    /**
     * Needs rootView to contain every id; findView casts whatever it finds to the field's type.
     */
    private fun bindViews() {
        cameraArea = findView(R.id.CameraArea)
        shotButton = findView(R.id.aiRecommendShotButton)
        backButton = findView(R.id.cameraBackButton)
        shadowView = findView(R.id.aiRecommendShadowView)
        transferingText = findView(R.id.aiRecommendTransferingText)
        snapHintText = findView(R.id.aiRecommendSnapHintText)
        defaultWatermark = findView(R.id.consultation_watermark)
        brandWatermark = findView(R.id.consultation_watermark_with_brand)
        bottomBackground = findView(R.id.cameraPanel)
        updateWatermark()
        restoreUiAfterShot()
    }

    /**
     * The cast is unchecked, so a view of the wrong type fails with ClassCastException where the
     * result is assigned.
     */
    @Suppress("UNCHECKED_CAST")
    fun <V : View> findView(resId: Int): V {
        return rootView.findViewById<View>(resId) as V
    }

    /**
     * Registering the holder callback here means surfaceCreated is not heard before setUp. A click
     * starts the shot UI and then waits for the capture future.
     */
    private fun setListeners() {
        cameraGLSurfaceView.setKeepScreenOn(true)
        cameraGLSurfaceView.getHolder().addCallback(this)
        shotButton.setOnClickListener(throttle.wrap(View.OnClickListener {
            beginShotUi()
            // The future may complete on a camera thread, so the preview dialog is built in a
            // runnable posted to the app's main context. A null result shows a null preview image.
            AsyncHelper.addCallback(requestShotFuture(), object : ResultCallback2<LiveMakeupCtrl.CaptureResult>() {
                override fun onSuccess(result: LiveMakeupCtrl.CaptureResult?) {
                    Log.debug(TAG, "shotButton onSuccess result: $result")
                    AppContext.post(Runnable {
                        val previewDialog = ImagePreviewDialog(activity)
                        previewDialog.setPreviewImage(result?.originalImage)
                        previewDialog.setCallback(object : ImagePreviewDialog.PreviewCallback {
                            override fun onConfirm() {
                                Log.debug(TAG, "AiRecommendPreviewDialog onOkClicked")
                                hideShotButton()
                                // The busy overlay stays up; processShotResult's doFinally closes
                                // it.
                                processShotResult(result)
                            }

                            // onPictureTaken already stopped the camera, so cancelling has to
                            // reopen it and clear the busy flag that requestShotFuture set.
                            override fun onCancel() {
                                Log.debug(TAG, "AiRecommendPreviewDialog onCancelClicked")
                                busySession?.close()
                                LiveMakeupCtrl.setBusy(false)
                                ctrlHolder.reopenCamera()
                                restoreUiAfterShot()
                            }
                        })
                        previewDialog.show()
                    })
                }

                // Failed futures from requestShotFuture, such as a busy or closed camera, end here
                // with a timeout dialog.
                override fun onFailure(t: Throwable) {
                    Log.error(TAG, "shotButton click", t)
                    busySession?.close()
                    showTimeout()
                }
            })
        }))
        // The busy flag is claimed first, so a back tap during a capture does nothing; the busy
        // overlay has its own back handler.
        backButton.setOnClickListener(throttle.wrap(View.OnClickListener {
            if (LiveMakeupCtrl.compareAndSetBusy(false, true)) {
                exitCamera(true)
            }
        }))
        val windowManager = activity.windowManager
        val display = windowManager.defaultDisplay
        val rotation = display.rotation
    }

    /**
     * Posted through the handler and guarded by the permission check, so the dialog only appears
     * while the activity passes that check. OK clears the busy flag, reopens the camera and
     * restores the UI.
     */
    private fun showTimeout() {
        handler.post(PermissionChecker.guard(PermissionChecker.forActivity(activity), Runnable {
            AlertDialog.Builder(activity).withoutTitle()
                    .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { _, _ ->
                        LiveMakeupCtrl.setBusy(false)
                        ctrlHolder.reopenCamera()
                        restoreUiAfterShot()
                    })
                    .setMessage(R.string.camera_take_picture_time_out).show()
        }))
    }

    /**
     * Screen off clears resumed, so queued opens are refused. Screen on sets resumed and
     * surfaceAvailable but opens nothing itself. The camera button starts a shot whose future is
     * not observed.
     */
    private fun registerScreenReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_CAMERA_BUTTON)
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_SCREEN_OFF) {
                    resumed.set(false)
                } else if (intent.action == Intent.ACTION_SCREEN_ON) {
                    resumed.set(true)
                    surfaceAvailable.set(true)
                } else if (intent.action == Intent.ACTION_CAMERA_BUTTON) {
                    requestShotFuture()
                }
                Log.error("isScreenOn", resumed.get().toString())
            }
        }
        activity.registerReceiver(screenReceiver, filter)
    }

    /**
     * When watermarks are enabled, a brand URI shows the brand image and an empty one shows the
     * default mark; when they are disabled, both are hidden.
     */
    private fun updateWatermark() {
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isWatermarkEnabled()) {
            val watermarkUri = QuickLaunchPreferenceHelper.QuickLaunchFlags.getBrandWatermarkUri()
            if (!TextUtils.isEmpty(watermarkUri)) {
                brandWatermark.setImageURI(Uri.parse(watermarkUri))
                brandWatermark.setVisibility(View.VISIBLE)
                defaultWatermark.setVisibility(View.GONE)
            } else {
                brandWatermark.setVisibility(View.GONE)
                defaultWatermark.setVisibility(View.VISIBLE)
            }
        } else {
            brandWatermark.setVisibility(View.GONE)
            defaultWatermark.setVisibility(View.GONE)
        }
    }

    /**
     * Hiding also makes the shot and back buttons unclickable. Showing does not make them
     * clickable again; restoreUiAfterShot does that for the shot button.
     */
    private fun setControlsVisible(canShow: Boolean) {
        val controls = ViewGroupUtils.of(*arrayOf(shotButton, backButton))
        if (!canShow) {
            controls.setClickable(false)
        }
        controls.setVisible(canShow)
    }

    /**
     * Runs on the camera executor, which the assert requires. The controls are hidden on the UI
     * thread, then the camera and the live controller stop before a fresh open.
     */
    private fun restartCamera() {
        ThreadAssert.assertNotMainThread()
        Log.error(TAG, "reopenCamera")
        activity.runOnUiThread { setControlsVisible(false) }
        stopCamera()
        val ctrl = makeupCamKernel.makeupCtrl
        ctrl?.stop()
        openCamera()
    }

    /**
     * Synchronized with stopCamera, so an open and a stop never interleave. The steps are: open
     * the front camera, pick and apply the preview size, set orientation, install the frame
     * callback, hand the camera to the makeup controller and notify the render thread. Only then
     * is the layout posted, and it starts the preview. If the camera is already open, or the
     * screen is not ready, only the controls may be shown.
     */
    @Synchronized
    private fun openCamera() {
        ThreadAssert.assertNotMainThread()
        if (!canOpenCamera) {
            return
        }
        val ready = surfaceAvailable.get() && resumed.get() && started.get()
        if (camera == null && ready) {
            try {
                setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)
                try {
                    camera = Camera.open(cameraId)
                } catch (e: Exception) {
                    if (camera != null) {
                        try {
                            camera?.release()
                        } catch (ignored: Exception) {

                        }
                    }

                    camera = null
                    val ANTIVIRUS_HUAWEI = "com.huawei.pmplus"
                    val ANTIVIRUS_MIUI = "com.lbe.security.miui"
                    // This method runs on the camera executor, so the toast and the exit are
                    // posted to the UI thread.
                    activity.runOnUiThread {
                        if (!PackageUtils.isInstalled(Globals.getInstance(), ANTIVIRUS_HUAWEI) && !PackageUtils.isInstalled(Globals.getInstance(), ANTIVIRUS_MIUI) && !"Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true) && !"HUAWEI".equals(Build.MANUFACTURER, ignoreCase = true)) {
                            ToastUtils.show(R.string.camera_permission_warning_message)
                        } else {
                            ToastUtils.show(R.string.camera_permission_warning_message)
                        }
                        exitCamera(true)
                    }
                    return
                }

                // Allows the next shot now that a fresh camera is open.
                shotInProgress = false
                chooseBestPreviewSize()
                // These parameters are read after chooseBestPreviewSize applied its own, so
                // writing them back keeps that size and focus mode.
                val parameters = camera?.getParameters()
                setDisplayOrientation()
                camera?.setParameters(parameters)

                // chooseBestPreviewSize has just set benchmarkResult, so these are the sizes it
                // applied.
                val previewWidth = benchmarkResult.previewSize.width
                val previewHeight = benchmarkResult.previewSize.height
                camera?.setPreviewCallback(PreviewFrameProcessor(previewWidth, previewHeight))
                makeupCamKernel.makeupCtrl.setCamera(camera, cameraId)
                startPreviewAsync()
                // Posts to the main thread; the actual startPreview happens from there through the
                // executor.
                setupCameraParameters(previewWidth, previewHeight)
            } catch (e: Exception) {
                if (camera != null) {
                    camera?.release()
                    camera = null
                }

                activity.runOnUiThread {
                    ToastUtils.Builder().withDefaults().setText(ResourceUtils.getString(R.string.launcherNoCameraAvailable)).show()
                    exitCamera(true)
                }
            }
            return
        }
        // Reached when the screen is not ready or the camera is already open; only the second case
        // shows the controls.
        if (camera != null) {
            activity.runOnUiThread { setControlsVisible(true) }
        }
    }

    /**
     * The camera is detached from the makeup controller before stopPreview, so no frame reaches a
     * stopped camera. Errors from stopping and releasing are only logged, and camera always ends
     * up null, so a later open starts fresh.
     */
    @Synchronized
    fun stopCamera() {
        if (camera == null) {
            return
        }
        Log.error(TAG, "stopCamera")
        cameraGLSurfaceView.setRenderFrameRateListener(null)
        makeupCamKernel.makeupCtrl.detachCamera()
        try {
            camera?.stopPreview()
        } catch (e: Exception) {
            Log.error(TAG, "stopCamera", e)
        }

        makeupCamKernel.makeupCtrl.onCameraStopped()
        try {
            camera?.release()
        } catch (e: Exception) {
            Log.error(TAG, "stopCamera", e)
        }

        camera = null
    }

    /**
     * The ratio defaults to 16:9. A stored benchmark size with both sides above zero sets the
     * ratio from its shape and selects the ratio-aware overload; for example, 1280x720 gives 16:9
     * and an area of 921600. Threshold 15 is passed in both cases. The picture size is set only if
     * a supported picture size equals the preview size. Auto focus is preferred to
     * continuous-picture, and the mode is left alone when neither is supported.
     */
    private fun chooseBestPreviewSize(): Camera.Size {
        val parameters = camera?.getParameters()
        val supportedSizes = parameters?.getSupportedPreviewSizes()
        var ratio = AspectRatio.RATIO_16_TO_9
        val deviceModel: Resolution = QuickLaunchPreferenceHelper.QuickLaunchHelper.getBenchmarkSize()
        var hasExpectedResolution = false
        if (deviceModel.width > 0 && deviceModel.height > 0) {
            ratio = if (AspectRatio.RATIO_16_TO_9.matches(deviceModel.width, deviceModel.height)) AspectRatio.RATIO_16_TO_9 else AspectRatio.RATIO_4_TO_3
            hasExpectedResolution = true
        }

        val benchmarkFps = QuickLaunchPreferenceHelper.QuickLaunchHelper.getGpuBenchmark()
        val benchmarkSize: Resolution = QuickLaunchPreferenceHelper.QuickLaunchHelper.getBenchmarkSize()
        val benchmarkArea = (benchmarkSize.width * benchmarkSize.height).toFloat()
        benchmarkResult = if (hasExpectedResolution) LiveMakeupBenchmark.GetOptimalPreviewSize(ratio, supportedSizes, benchmarkFps, benchmarkArea, benchmarkThreshold) else LiveMakeupBenchmark.GetOptimalPreviewSize(supportedSizes, benchmarkFps, benchmarkArea, benchmarkThreshold)
        val previewWidth = benchmarkResult.previewSize.width
        val previewHeight = benchmarkResult.previewSize.height
        // Camera.Size is an inner class, so it needs the open camera instance to be built.
        val size = camera!!.Size(previewWidth, previewHeight)
        if (parameters != null) {
            makeupCamKernel.makeupCtrl.liveFilter.setFrameSize(size.width, size.height)
            parameters.setPreviewSize(size.width, size.height)
            parameters.setPreviewFormat(ImageFormat.NV21)

            for (pictureSize in parameters.getSupportedPictureSizes()) {
                if (pictureSize.width == size.width && pictureSize.height == size.height) {
                    parameters.setPictureSize(size.width, size.height)
                }
            }

            val focusModes = parameters.supportedFocusModes
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            }

            camera?.setParameters(parameters)
        }

        makeupCamKernel.makeupCtrl.setPreviewSize(size)
        isDefaultSize = (benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480) || benchmarkResult.performanceLevel < 0
        return size
    }

    /**
     * The degrees come from the display rotation together with the current cameraId.
     */
    private fun setDisplayOrientation() {
        val displayRotation = display.rotation
        val orientationDegrees = DeviceFeatures.getDisplayOrientation(displayRotation, cameraId)
        camera?.setDisplayOrientation(orientationDegrees)
    }

    /**
     * Only notifies the makeup controller on the render thread; the camera itself starts later in
     * ctrlHolder.startPreview.
     */
    private fun startPreviewAsync() {
        makeupCamKernel.runOnRenderThread(Runnable { makeupCamKernel.makeupCtrl.onPreviewStarted() })
    }

    /**
     * Runs on the main thread because layout needs real view sizes. awaitLayout subscribes before
     * startPreview is queued; the PublishSubjects do not replay, so a first frame or layout signal
     * arriving earlier would be lost. markLaidOut leaves the preview transparent until awaitLayout
     * reveals it.
     */
    private fun setupCameraParameters(width: Int, height: Int) {
        handler.post(object : Runnable {
            override fun run() {
                try {
                    layoutPreview(width, height)
                    setControlsVisible(true)
                    this.awaitLayout()
                    this.markLaidOut()
                    ctrlHolder.startPreview()
                } catch (e: Exception) {
                    Log.error(TAG, "setupCameraParameters error: ", e)
                }
            }

            // Shows the preview once a frame has been rendered and the view was laid out (or the timeout passed).
            private fun awaitLayout() {
                // zip pairs the first frame time with the first layout-or-timeout signal, and
                // take(1) completes the stream, which fires doOnComplete. Errors are swallowed.
                // The subscription is kept so onPause can cancel it.
                pendingSubscription = Observable.zip(frameTimeSubject, layoutOrTimeout(), BiFunction<Long, Any, Any> { frameTime, _ -> frameTime })
                        .take(1L).observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(Action {
                            setPreviewAlpha(true)
                            sessionHolder.close()
                        })
                        .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer())
            }

            @Suppress("UNCHECKED_CAST")
            private fun layoutOrTimeout(): ObservableSource<Any> {
                // Whichever source emits first wins. If the layout signal never comes, the preview
                // is shown once a frame has arrived and 5 seconds have passed.
                return Observable.ambArray(*arrayOf(Observable.timer(5L, TimeUnit.SECONDS) as ObservableSource<Any>, onCameraViewLaidOut as ObservableSource<Any>)) as ObservableSource<Any>
            }

            private fun markLaidOut() {
                setPreviewAlpha(true)
                setPreviewAlpha(false)
            }
        })
    }

    /**
     * The parent's size drives the padding. For example, a 1280x720 preview in a parent 1080 wide
     * gives scaledHeight = 1280*1080/720 = 1920; the integer division truncates after the
     * multiply. The layout listener removes itself, so each call emits onCameraViewLaidOut once,
     * and requestLayout makes sure a pass happens.
     */
    private fun layoutPreview(previewWidth: Int, previewHeight: Int) {
        val parent = cameraArea.parent as ViewGroup
        val parentWidth = parent.width
        val parentHeight = parent.height
        viewHeight = parentHeight
        val longSide: Int
        val shortSide: Int
        if (previewWidth > previewHeight) {
            longSide = previewWidth
            shortSide = previewHeight
        } else {
            longSide = previewHeight
            shortSide = previewWidth
        }

        // Height of the preview when its short side fills the parent's width.
        val scaledHeight = longSide * parentWidth / shortSide
        val padding = BaseCameraCtrl.getPaddingRect(shortSide, longSide, parentWidth, parentHeight, scaledHeight, scaledHeight)
        applyPadding(cameraArea, padding)
        cameraGLSurfaceView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                onCameraViewLaidOut.onNext(this)
            }
        })
        cameraGLSurfaceView.requestLayout()
    }

    private fun applyPadding(view: View, rect: Rect) {
        val top = 0
        val left = 0
        val right = 0
        val bottom = 0
        view.setPadding(left, top, right, bottom)
    }

    /**
     * Both camera and external-storage write permission must be granted.
     */
    fun hasPermissions(): Boolean {
        return PermissionRequest.hasPermissions(activity, requiredPermissions)
    }

    /**
     * tipToShot=true ends the consultation session, which happens on back presses and camera
     * failures. false keeps the session, for a returned result. The listener is told in both
     * cases.
     */
    fun exitCamera(tipToShot: Boolean) {
        if (tipToShot) {
            ConsultationModeUnit.stopConsultationSession()
        }

        cameraCtrlListener.onExit()
    }

    /**
     * Without permissions nothing happens. If a benchmark is already stored, only the low-spec
     * flag is set up. Otherwise the cloud spec is turned into a benchmark: for example, 1280x720
     * gives an area of 921600, which feeds the front and back estimates. Size, scores and the done
     * flag are then stored. With no cloud result nothing is stored, so the next setUp tries again.
     */
    fun saveBenchmark() {
        if (!hasPermissions()) {
            return
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone()) {
            CameraFeatureFlags.initLowSpecFlag()
            return
        }
        val cloudResult = CloudBenchmark.getResult()
        if (cloudResult != null) {
            QuickLaunchPreferenceHelper.QuickLaunchHelper.setCloudBenchmark(cloudResult.source)
            val spec = cloudResult.model
            val size = Resolution(spec.res_width, spec.res_height)
            val area = (size.width * size.height).toFloat()
            val frontResult = DeviceFeatures.estimateBenchmark(1, spec.fps, area)
            val backResult = DeviceFeatures.estimateBenchmark(0, spec.fps, area)
            val result = GpuBenchmarkActivity.BenchmarkResult.Builder().setSize(size).setCpuFps(spec.cpu_fps).setGpuFps(spec.fps)
                    .setFrontCameraSetting(DeviceFeatures.getScore(frontResult)).setBackCameraSetting(DeviceFeatures.getScore(backResult)).build()
            Companion.saveBenchmark(result)
            QuickLaunchPreferenceHelper.QuickLaunchHelper.setBenchmarkSize(size)
            QuickLaunchPreferenceHelper.QuickLaunchHelper.setBenchmarkDone()
        }
    }

    /**
     * A closed camera fails at once with IllegalStateException. Claiming the global busy flag with
     * no shot in progress hides the controls and runs the capture on the camera executor, and
     * setFuture forwards takePicture's outcome. Otherwise the future fails with
     * CameraBusyException.
     */
    private fun requestShotFuture(): ListenableFuture<LiveMakeupCtrl.CaptureResult> {
        if (camera != null) {
            if (LiveMakeupCtrl.compareAndSetBusy(false, true) && !shotInProgress) {
                shotInProgress = true
                val future = SettableFuture.create<LiveMakeupCtrl.CaptureResult>()
                setControlsVisible(false)
                CameraController.CAMERA_EXECUTOR.execute { future.setFuture(takePicture()) }
                return future
            }
            return Futures.immediateFailedFuture(CameraBusyException())
        }
        return Futures.immediateFailedFuture(IllegalStateException("Camera is closed."))
    }

    /**
     * Runs on the camera executor. When the filter has no output size yet, the controls come back
     * and the future is cancelled. Otherwise the capture keeps the original image, and once the
     * picture is taken the camera is stopped, so the preview freezes until a dialog handler
     * reopens it.
     */
    private fun takePicture(): ListenableFuture<LiveMakeupCtrl.CaptureResult> {
        if (!cameraReady) {
            handler.post { setControlsVisible(true) }
            return Futures.immediateCancelledFuture()
        }
        val future = SettableFuture.create<LiveMakeupCtrl.CaptureResult>()
        val options = CaptureOptions.Builder().withOriginalImage(true).build()
        makeupCamKernel.makeupCtrl.capture(object : LiveMakeupCtrl.CaptureCallback {
            override fun onCaptured(captureResult: LiveMakeupCtrl.CaptureResult) {
                future.set(captureResult)
            }

            override fun onPictureTaken() {
                ctrlHolder.stopCamera()
            }
        }, options)
        return future
    }

    /**
     * One instance per camera open. busy starts true, so only the first frame is flagged
     * firstFrame, and the finally block clears it. retryPending allows one relayout per run of
     * rejected frames. ratioRange is an open interval of ±0.1 around width/height; for example,
     * 1280x720 gives about (1.678, 1.878).
     */
    private inner class PreviewFrameProcessor(val previewWidth: Int, val previewHeight: Int) : Camera.PreviewCallback {
        private var busy: Boolean = false
        private var retryPending: Boolean = false
        private val screenRatio: Float = computeScreenRatio()

        private val previewRatio: Float = previewWidth.toFloat() / previewHeight
        private val ratioRange: Range<Float>
        private var lastWidth = 0
        private var lastHeight = 0

        init {
            this.busy = true
            this.retryPending = true
            this.ratioRange = Range.open(previewRatio - 0.1f, previewRatio + 0.1f)
            this.lastWidth = previewWidth
            this.lastHeight = previewHeight
        }

        /**
         * Height divided by width of the display, from Display.getSize.
         */
        private fun computeScreenRatio(): Float {
            val point = Point()
            display.getSize(point)
            return point.y.toFloat() / point.x
        }

        /**
         * Null buffers are ignored. The start time measures how long processing takes until the
         * frame callback fires. The finally block clears busy even when processing throws.
         */
        override fun onPreviewFrame(bytes: ByteArray?, camera: Camera?) {
            val startTime = System.currentTimeMillis()
            if (bytes == null) {
                return
            }

            try {
                // The output frame size comes from the GPU image's current scale info, so it
                // follows the latest layout.
                val outputWidth = this@AiRecommendCameraCtrl.cameraGLSurfaceView.gpuImage.scaleInfo.frameWidth
                val outputHeight = this@AiRecommendCameraCtrl.cameraGLSurfaceView.gpuImage.scaleInfo.frameHeight
                if (!this@AiRecommendCameraCtrl.isFrameSizeValid(this.ratioRange, outputHeight, outputWidth)) {
                    this.retryLater()
                    return
                }

                // Re-armed after an accepted frame, so a later rejected frame can request one more
                // relayout.
                this.retryPending = true
                val frameData = this.processFrame(bytes, camera, outputWidth, outputHeight)
                // Each processed frame pushes its latency; the first one lets awaitLayout reveal
                // the preview.
                frameData.frameCallback = object : ImageProcessor.FrameCallback<ImageProcessor.Frame> {
                    override fun onProcessed(frame: ImageProcessor.Frame) {
                        val elapsed = System.currentTimeMillis() - startTime
                        frameTimeSubject.onNext(elapsed)
                    }

                    override fun onDiscarded(frame: ImageProcessor.Frame) {

                    }
                }
                this@AiRecommendCameraCtrl.makeupCamKernel.makeupCtrl.processFrame(frameData)
            } finally {
                this.busy = false
            }
        }

        /**
         * Posts at most one layoutPreview until an accepted frame re-arms retryPending.
         */
        private fun retryLater() {
            if (this.retryPending) {
                this.retryPending = false
                this@AiRecommendCameraCtrl.handler.post { this@AiRecommendCameraCtrl.layoutPreview(previewWidth, previewHeight) }
            }

        }

        /**
         * When cropping changes the frame's size, the new size is passed to both the makeup
         * controller and the live filter, and lastWidth and lastHeight prevent repeating this for
         * every frame of the same size.
         */
        private fun processFrame(bytes: ByteArray, camera: Camera?, outputWidth: Int, outputHeight: Int): LiveMakeupCtrl.Frame {
            val frameData = this.buildFrameData(bytes, this.previewWidth, this.previewHeight, outputWidth, outputHeight)
            if (frameData.width != this.lastWidth || frameData.height != this.lastHeight) {
                this.lastWidth = frameData.width
                this.lastHeight = frameData.height
                camera?.let {
                    this@AiRecommendCameraCtrl.makeupCamKernel.makeupCtrl.setPreviewSize(it.Size(this.lastWidth, this.lastHeight))
                }
                val ctrl = this@AiRecommendCameraCtrl.makeupCamKernel.makeupCtrl
                ctrl.liveFilter.setFrameSize(this.lastWidth, this.lastHeight)
            }

            return frameData
        }

        /**
         * rotation = (360 - (orientation + displayDegrees) % 360) % 360. For example, sensor
         * orientation 270 with display 0 gives 90, so the output sizes are used as they are.
         * Orientation 270 with display 90 gives 0, so width and height swap. If camera info cannot
         * be read, the frame goes out uncropped.
         */
        private fun buildFrameData(data: ByteArray, width: Int, height: Int, outputWidth: Int, outputHeight: Int): LiveMakeupCtrl.Frame {
            val frameData = LiveMakeupCtrl.Frame()
            frameData.data = data
            frameData.width = width
            frameData.height = height
            frameData.firstFrame = this.busy
            val info: Camera.CameraInfo
            try {
                info = DeviceFeatures.getCameraInfo(this@AiRecommendCameraCtrl.cameraId)
            } catch (e: Exception) {
                Log.error(TAG, "onApplyOnPreview", e)
                return frameData
            }

            val displayDegrees = this.toDegrees(this@AiRecommendCameraCtrl.display.rotation)
            val rotation = this.toRotation((360 - (info.orientation + displayDegrees) % 360) % 360)
            val targetWidth: Int
            val targetHeight: Int
            if (rotation != Rotation.ROTATION_270 && rotation != Rotation.ROTATION_90) {
                targetWidth = outputHeight
                targetHeight = outputWidth
            } else {
                targetWidth = outputWidth
                targetHeight = outputHeight
            }

            // Crop the NV21 frame when its aspect ratio differs from the rendered output.
            val previewAspect = height.toFloat() / width
            // Example: a 1280x720 preview has an aspect of 0.5625, which equals a 1080x1920
            // target, so nothing is cropped. A 1080x2160 target gives 0.5 and is cropped. The
            // floats are compared exactly, so any difference triggers a crop.
            val frameAspect = targetWidth.toFloat() / targetHeight
            if (previewAspect != frameAspect) {
                val rect = BaseCameraCtrl.getCroppingRect(width, height, previewAspect, frameAspect)
                // The crop works on the same buffer, and the frame's size becomes the crop
                // rectangle's size.
                DeviceFeatures.cropNV21(data, width, height, rect)
                frameData.data = data
                frameData.width = rect.width()
                frameData.height = rect.height()
            }

            return frameData
        }

        /**
         * Degrees other than 90, 180 and 270 map to NORMAL.
         */
        private fun toRotation(degrees: Int): Rotation {
            return when (degrees) {
                90 -> Rotation.ROTATION_90
                180 -> Rotation.ROTATION_180
                270 -> Rotation.ROTATION_270
                else -> Rotation.NORMAL
            }
        }

        /**
         * Display rotation codes 1, 2 and 3 become 90, 180 and 270 degrees; any other code becomes
         * 0.
         */
        private fun toDegrees(rotation: Int): Int {
            return when (rotation) {
                1 -> 90
                2 -> 180
                3 -> 270
                else -> 0
            }
        }
    }

    /**
     * Holds the controller weakly, so tasks still queued do not keep a finished screen alive; each
     * task ends quietly once the controller is gone. Every camera operation goes through
     * CameraController.CAMERA_EXECUTOR, the same executor requestShotFuture uses.
     */
    private class CameraCtrlHolder(cameraCtrl: AiRecommendCameraCtrl) {
        private val previewExecutor: Executor = CameraController.CAMERA_EXECUTOR
        private val cameraCtrlWeakRef: Reference<AiRecommendCameraCtrl> = WeakReference(cameraCtrl)

        /**
         * A startPreview failure releases the camera and nulls it, so the next openCamera starts
         * again from scratch.
         */
        fun startPreview() {
            previewExecutor.execute {
                val ctrl = cameraCtrlWeakRef.get()
                if (ctrl != null && ctrl.camera != null) {
                    try {
                        ctrl.camera?.startPreview()
                    } catch (e: Exception) {
                        try {
                            ctrl.camera?.release()
                        } catch (ignored: Exception) {

                        }

                        ctrl.camera = null
                    }

                    ctrl.makeupCamKernel.makeupCtrl.setPreviewState(1)
                }
            }
        }

        /**
         * The controls are hidden on the calling thread first; the open itself must run on the
         * executor because openCamera asserts it is off the main thread.
         */
        fun openCamera() {
            val ctrl = cameraCtrlWeakRef.get() ?: return
            ctrl.setControlsVisible(false)
            previewExecutor.execute { ctrl.openCamera() }
        }

        fun reopenCamera() {
            val ctrl = cameraCtrlWeakRef.get() ?: return
            previewExecutor.execute { ctrl.restartCamera() }
        }

        fun stopCamera() {
            val ctrl = cameraCtrlWeakRef.get() ?: return
            previewExecutor.execute { ctrl.stopCamera() }
        }
    }

    /**
     * @param enabled whether the timer keeps rescheduling itself
     */
    private inner class IdleTimer(private var enabled: Boolean = true) {
        /**
         * While true, schedule does nothing, so neither a new run nor a repeat is queued until
         * setPaused(false).
         */
        private var paused: Boolean = false
        /**
         * One minute, 60000 ms, between repeated fetches.
         */
        private val delay: Long
        /**
         * Starts as a no-op, so cancel before the first schedule removes nothing harmful.
         */
        private var task: Runnable = Runnables.doNothing()

        init {
            this.paused = false
            this.delay = TimeUnit.MINUTES.toMillis(1)
        }

        /**
         * Cancelling first keeps only one task pending. For example, schedule(0) fetches now and
         * then again at 60 s, 120 s and so on, for as long as enabled is true and no pause stops
         * the chain.
         */
        fun schedule(delayMillis: Long) {
            if (paused) {
                return
            }
            cancel()
            task = Runnable {
                if (enabled) {
                    fetchRemoteConfig()
                    schedule(delay)
                }
            }
            Globals.postDelayed(task, delayMillis)
        }

        fun cancel() {
            Globals.removeCallbacks(task)
        }

        fun setPaused(paused: Boolean) {
            this.paused = paused
        }

        /**
         * Pausing as well as cancelling means nothing reschedules until setPaused(false), which
         * the upload chain's doFinally calls.
         */
        fun stop() {
            cancel()
            paused = true
        }
    }

    /**
     * The fetched config is discarded here; errors go to MainScheduler.ERROR_CONSUMER, and the
     * disposable ends with baseSupport.
     */
    private fun fetchRemoteConfig() {
        baseSupport.addDisposable(Factory.RemoteConfig().build().subscribeOn(Schedulers.io()).subscribe(Functions.emptyConsumer(), MainScheduler.ERROR_CONSUMER))
    }

    /** What RecommendUpdateTask runs: the recommend settings are fetched again. */
    fun updateRecommendations() = fetchRemoteConfig()

    /** The face crop and the thumbnail that TakePhotoCallable makes of a capture. */
    object ResultImageHelper {
        // Gives a face crop whose longer side is 512 px, or null when there is no face.
        fun extractFace(helper: ResultImageHelper, result: LiveMakeupCtrl.CaptureResult): Bitmap? = getCroppedFace(result)

        // Gives an image whose longer side is at most 1024 px.
        fun makeThumbnail(helper: ResultImageHelper, result: LiveMakeupCtrl.CaptureResult): Bitmap? = scaleBitmap(result)
    }

    /**
     * Passed to both GetOptimalPreviewSize overloads in chooseBestPreviewSize.
     */
    private val benchmarkThreshold: Float
        get() = 15f

    private fun isFrameSizeValid(range: Range<Float>, width: Int, height: Int): Boolean {
        return true
    }

    /**
     * Returning false sends messages on to Handler's own handleMessage; posted runnables are not
     * affected.
     */
    private inner class MessageHandler : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            return false
        }
    }

    /**
     * An IOException subtype; handleError recognises it by type and sends the no-face event.
     */
    class PreProcessedImageException(errorMsg: String) : IOException(errorMsg)

    /**
     * Gson writes the private fields, so their names (photoURL, products, misc) become the JSON
     * keys. The defaults allow a no-argument instance.
     */
    @JsonModel
    class ProductsInfo(private val photoURL: List<String> = emptyList(), private val products: List<RecommendProductsResponse.ProductItem> = emptyList(), private val misc: RecommendProductsResponse.RecommendMisc = RecommendProductsResponse.RecommendMisc()) {
        fun toJson(): String {
            return GSON.toJson(this)
        }
    }

    /**
     * Serialized into the result extra with productsInfo nested and sessionId beside it.
     */
    @JsonModel
    class RecommendResult(val productsInfo: ProductsInfo = ProductsInfo(), private val sessionId: String = "") {

        fun toJson(): String {
            return GSON.toJson(this)
        }
    }

    /**
     * Used when a shot is requested while the busy flag or a shot in progress blocks it.
     */
    private class CameraBusyException : RuntimeException("Camera is busy.")

    companion object {
        private const val TAG = "AiRecommendCameraCtrl"
        val helper = ResultImageHelper

        /** Entry points of the posted tasks (ResetTask, RecommendPostLiveMakeupOffTask). */
        @JvmStatic
        fun reopenCamera(ctrl: AiRecommendCameraCtrl) = ctrl.ctrlHolder.reopenCamera()

        /**
         * Checks only resumed and surface; openCamera still requires started as well before it
         * opens.
         */
        @JvmStatic
        fun openCameraIfReady(ctrl: AiRecommendCameraCtrl) {
            if (ctrl.resumed.get() && ctrl.surfaceAvailable.get()) {
                ctrl.ctrlHolder.openCamera()
            }
        }

        @JvmStatic
        fun getHandler(ctrl: AiRecommendCameraCtrl): Handler = ctrl.handler
        /**
         * One shared Gson instance for both JSON models.
         */
        private val GSON = GsonBuilder().create()

        /**
         * A new list on every access, so callers may change it freely.
         */
        val requiredPermissions: Collection<String>
            get() {
                val requiredPermissions = ArrayList<String>()
                requiredPermissions.add(Manifest.permission.CAMERA)
                requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                return requiredPermissions
            }

        /**
         * Stores size, fps and both camera levels as floats, then sets up the low-spec flag from
         * them.
         */
        fun saveBenchmark(result: GpuBenchmarkActivity.BenchmarkResult) {
            QuickLaunchPreferenceHelper.QuickLaunchHelper.setBenchmark(result.size, result.cpuFps, result.gpuFps)
            QuickLaunchPreferenceHelper.QuickLaunchHelper.setFrontLevel(result.frontCameraSetting.toFloat())
            QuickLaunchPreferenceHelper.QuickLaunchHelper.setBackLevel(result.backCameraSetting.toFloat())
            CameraFeatureFlags.initLowSpecFlag()
        }

        /**
         * Only the first face is used. A face without a rect becomes an empty Rect, which makes
         * cropFace return null and so counts as no face.
         */
        private fun getCroppedFace(result: LiveMakeupCtrl.CaptureResult?): Bitmap? {
            if (result != null && result.hasFace) {
                val faceData = result.faces.get(0)
                val image = result.originalImage
                return cropFace(image, faceData.faceRect?.let { Rect(it.left, it.top, it.right, it.bottom) } ?: Rect())
            }

            return null
        }

        /**
         * The face rect grows by 15%, is drawn scaled so its longer side is 512 px with bilinear
         * filtering, and is then recompressed as JPEG.
         */
        private fun cropFace(bitmap: Bitmap, rect: Rect?): Bitmap? {
            if (rect != null && !rect.isEmpty()) {
                val sourceRect = expandRect(bitmap.width, bitmap.height, rect)
                val targetRect = scaleToLimit(sourceRect)
                val bmp = Bitmap.createBitmap(targetRect.width(), targetRect.height(), bitmap.config)
                Canvas(bmp).drawBitmap(bitmap, sourceRect, targetRect, Paint(Paint.FILTER_BITMAP_FLAG))
                return recompressJpeg(bmp)
            }

            return null
        }

        /**
         * The longer side becomes 512 and the other side is rounded up. For example, 300x400 gives
         * 384x512. Small faces are scaled up as well.
         */
        private fun scaleToLimit(rect: Rect): Rect {
            val width = rect.width()
            val height = rect.height()
            val maxSize = 512
            val outWidth: Int
            val outHeight: Int
            if (width > height) {
                outWidth = maxSize
                outHeight = ceil(maxSize.toDouble() / width * height).toInt()
            } else {
                outHeight = maxSize
                outWidth = ceil(maxSize.toDouble() / height * width).toInt()
            }

            return Rect(0, 0, outWidth, outHeight)
        }

        /**
         * Width and height grow by 15%, capped at the bitmap's size, and the growth is split
         * evenly between the two sides, then clamped to the edges. For example, a 200x200 rect at
         * (100,100) in a 1000x1000 image becomes (85,85)-(315,315).
         */
        private fun expandRect(bitmapWidth: Int, bitmapHeight: Int, rect: Rect): Rect {
            val width = rect.width()
            val height = rect.height()
            val overRange = 0.15f
            val extendW = width + (width * overRange).toInt()
            val extendH = height + (height * overRange).toInt()
            val expandW = if (extendW > bitmapWidth) bitmapWidth else extendW
            val expandH = if (extendH > bitmapHeight) bitmapHeight else extendH
            val widthDiff = (expandW - width) * 0.5f
            val heightDiff = (expandH - height) * 0.5f
            val left = (rect.left - widthDiff).toInt()
            val left1 = if (left < 0) 0 else left
            val right = (rect.right + widthDiff).toInt()
            val right1 = if (right > bitmapWidth) bitmapWidth else right
            val top = (rect.top - heightDiff).toInt()
            val top1 = if (top < 0) 0 else top
            val bottom = (rect.bottom + heightDiff).toInt()
            val bottom1 = if (bottom > bitmapHeight) bitmapHeight else bottom
            return Rect(left1, top1, right1, bottom1)
        }

        /**
         * The input bitmap is recycled; the decoded quality-85 JPEG is returned in its place.
         */
        private fun recompressJpeg(bitmap: Bitmap): Bitmap {
            val output = ByteArrayOutputStream()
            val format = Bitmap.CompressFormat.JPEG
            val quality = 85
            bitmap.compress(format, quality, output)
            bitmap.recycle()
            val bytes = output.toByteArray()
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }

        /**
         * Images up to 1024 on both sides are passed to createBitmap as they are. Larger ones are
         * scaled so the longer side is 1024; for example, 4000x3000 becomes 1024x768.
         */
        private fun scaleBitmap(result: LiveMakeupCtrl.CaptureResult): Bitmap {
            val src = result.originalImage
            val maxSize = 1024
            if (src.width <= maxSize && src.height <= maxSize) {
                return Bitmap.createBitmap(src)
            }
            val width: Int
            val height: Int
            if (src.width >= src.height) {
                width = maxSize
                height = (maxSize * (src.height.toFloat() / src.width)).roundToInt()
            } else {
                height = maxSize
                width = (maxSize * (src.width.toFloat() / src.height)).roundToInt()
            }

            return Bitmap.createScaledBitmap(src, width, height, true)
        }
    }
}
