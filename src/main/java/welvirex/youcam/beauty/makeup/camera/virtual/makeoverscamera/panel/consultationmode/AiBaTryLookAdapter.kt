/*
 * Shows a list of suggested looks, each with a thumbnail and a percentage, and downloads and
 * applies the chosen look on the live camera. downloadLookIfNeeded checks the stored look for a
 * row and downloads its zip only when needed. Download progress goes through
 * DownloadProgressConsumer to a DownloadProgressListener such as RecyclerProgressListener, which
 * updates that row's LookViewHolder, and CompletionRunnable hides the bar when the stream ends.
 * LookIdResolver records in AiBaCache which stored look id the downloaded zip maps to, and
 * applyLook reads that mapping to find the look to decode and apply. The adapter's selected item
 * is shared state: applyLook checks it again just before applying, so a look that is no longer
 * selected is not applied.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.FluentFuture
import com.google.common.util.concurrent.MoreExecutors
import com.pf.common.concurrent.CallingThread
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.MainScheduler
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraCtrl2
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LookEffectPanel
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter

/**
 * Passes every ViewType value to the base adapter, and init sets the initial items, so getItem and
 * indexOfLook work right after construction.
 */
open class AiBaTryLookAdapter(activity: Activity, items: List<AiBaTryLookAdapter.LookItem>) : ItemListAdapter<AiBaTryLookAdapter.LookItem, AiBaTryLookAdapter.LookViewHolder>(activity, listOf(*AiBaTryLookAdapter.ViewType.values())){

    init {
        setItems(items)
    }

    /**
     * lookId is the id the row was created with; AiBaCache may map it to a different stored look
     * id once the zip has been parsed. percent is shown as-is, followed by a % sign.
     */
    class LookItem(
            val lookId: String = "",
            val imageUrl: String = "",
            val percent: Int = 0,
            val zipUrl: String = "") : ItemListAdapter.ListItem

    companion object

    /**
     * Looks up the stored look for lookId and downloads the zip only when that look is incomplete
     * or outdated; otherwise it emits the caller's lookId. Results arrive on the main thread, and
     * doFinally calls the listener's onFinished on success, error or disposal.
     */
    fun downloadLookIfNeeded(activity: Activity, lookId: String, zipUrl: String, downloadProgressListener: DownloadProgressListener): Single<String> {
        // Fails the Single instead of throwing when the activity is not a BaseFragmentActivity.
        val baseActivity = activity as? BaseFragmentActivity ?: return Single.error(Throwable("activity isn't BaseFragmentActivity"))
        // The row id is first translated through AiBaCache, so a look already downloaded is found
        // by the id that LookIdResolver stored for it.
        return PanelDataCenter.queryLook(AiBaCache.instance.getLookId(lookId))
                .flatMap {
                    // Either check triggers a fresh download of the whole zip.
                    if (PanelDataCenter.isLookIncomplete(it.guid) || PanelDataCenter.isLookOutdated(it)) {
                        downloadLook(baseActivity, lookId, zipUrl, downloadProgressListener)
                    } else {
                        Single.just(lookId)
                    }
                }.hide()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(CompletionRunnable(downloadProgressListener))

    }

    /**
     * Builds a high-priority download task for the zip. Progress events are forwarded to the
     * listener on the UI thread, and once the template is parsed, LookIdResolver records the
     * mapping from this row id to the stored id.
     */
    fun downloadLook(activity: Activity, lookId: String, zipUrl: String, downloadProgressListener: DownloadProgressListener): Single<String> {
        return DownloadTaskFactory
                .Builder
                .create(zipUrl, lookId)
                .setProgressConsumer(DownloadProgressConsumer(activity, downloadProgressListener))
                .setParsingListener(LookIdResolver(lookId))
                .setPriority(NetworkTaskManager.TaskPriority.HIGH).build().download(true)
    }

    /**
     * Works in four stages: query the stored look on an IO thread under a busy indicator, fetch
     * any missing components, decode the look into an effect task, then apply that task unless the
     * selection has changed. Only a successful apply records the look in AiBaCache and sets the
     * name shown on the camera.
     */
    fun applyLook(activity:Activity, aiBaTryLookCameraCtrl:LiveCameraCtrl2, lookId: String) {
        val downloadedLookId = AiBaCache.instance.getLookId(lookId)
        Log.debug("AiBaTryLookAdapter", "apply look with downloadedLookId: $downloadedLookId")
        val baseActivity = activity as? BaseFragmentActivity ?: return
        // The busy indicator covers only the look query. doFinally closes it on the UI thread
        // after the query result has been handed to the subscriber, so it does not wait for the
        // component download or the apply.
        val busySession = baseActivity.showDefaultBusy()
        // Registering with the activity lets it dispose the subscription; errors from the query go
        // to MainScheduler.ERROR_CONSUMER.
        baseActivity.addDisposable(
                Single.fromFuture(PanelDataCenter.queryLook(downloadedLookId).toFuture())
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .doFinally { baseActivity.runOnUiThread { busySession.close() } }
                        .subscribe(Consumer<YMKPrimitiveData.Look> { look ->
                            val future = FluentFuture.from(DownloadTaskFactory.checkLookAndDownloadMissingComponent(look))
                                    .transformAsync(AsyncFunction<YMKPrimitiveData.Look, ApplyEffectCtrl.EffectTask> {
                                        LookEffectPanel.decodeLook(aiBaTryLookCameraCtrl.getCameraController().getApplyEffectCtrl(), look)
                                    }, MoreExecutors.directExecutor())
                                    .transformAsync(AsyncFunction<ApplyEffectCtrl.EffectTask, ApplyEffectCtrl.EffectTask> {
                                        // skip applying when another look has been selected meanwhile
                                        if (getSelectedItem().lookId != lookId) {
                                            // A cancelled future skips the apply and reaches
                                            // onFailure, which only logs it.
                                            Futures.immediateCancelledFuture()
                                        } else {
                                            val cameraController = aiBaTryLookCameraCtrl.getCameraController()
                                            val applyFuture = cameraController.getApplyEffectCtrl().apply(it!!)
                                            FluentFuture.from(applyFuture)
                                        }
                                    }, MoreExecutors.directExecutor())
                            future.addCallback(object : FutureCallback<ApplyEffectCtrl.EffectTask> {
                                override fun onSuccess(result: ApplyEffectCtrl.EffectTask) {
                                    if (result != null) {
                                        AiBaCache.instance.setLookId(lookId)
                                        aiBaTryLookCameraCtrl.setLookName(PanelDataCenter.getLookName(result.getLookGuid()))
                                    }
                                }

                                override fun onFailure(t: Throwable) {
                                    Log.error("AiBaTryLookAdapter", "apply look failed", t)
                                }
                            }, CallingThread.MAIN) // the look name is shown on the camera: on the main thread
                        }, MainScheduler.ERROR_CONSUMER))
    }

    /**
     * The RecyclerView is held weakly so a pending download does not keep it alive. The row is
     * looked up again on each call because it may have been scrolled away or rebound since the
     * download started.
     */
    inner class RecyclerProgressListener(private val recyclerViewRef: WeakReference<RecyclerView>, private val lookId: String) : DownloadProgressListener{
        override fun onProgress(progress: Double) {
            // Progress is scaled by 100 and truncated, so 0.456 gives 45; setProgress ignores
            // results outside 0 to 100.
            val holder = findHolder() ?: return
            holder.setProgress((progress*100).toInt())
        }

        override fun onFinished() {
            val holder = findHolder() ?: return
            holder.setProgressVisible(false)
        }

        private fun findHolder(): LookViewHolder? {
            val recyclerView = recyclerViewRef.get() ?: return null
            // The holder is found by its current adapter position, so one is returned only while
            // that row is attached to a view.
            return recyclerView.findViewHolderForAdapterPosition(indexOfLook(lookId)) as LookViewHolder?
        }

    }



    /**
     * This is the only view type; getItemViewType always returns its ordinal.
     */
    enum class ViewType : ItemEventAdapter.ViewTypeFactory<LookViewHolder> {
        LOOK
        {
            override fun createViewHolder(inflater: LayoutInflater?, parent: ViewGroup?): LookViewHolder {
                return LookViewHolder(LayoutInflater.from(parent?.context)
                        .inflate(R.layout.item_ai_ba_try_look, parent, false))
            }
        }
    }

    class LookViewHolder(itemView: View) : ItemEventAdapter.BaseViewHolder(itemView){
        private val thumbnail: ImageView = itemView.findViewById(R.id.similarLookImage)
        private val percentText: TextView = itemView.findViewById(R.id.similarPercentText)
        private val progressContainer: View = itemView.findViewById(R.id.progressBarContainer)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        override fun bindClickListener(position: Int) {
            itemView.setOnClickListener {
                // A negative adapterPosition means the holder no longer stands for an item, so the
                // click is ignored.
                if (adapterPosition < 0) {
                    return@setOnClickListener
                }
                onItemClick()
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(item: LookItem) {
            // Holders are recycled, so progress left over from another row is cleared first. A
            // download still running for this look shows its bar again on its next progress event.
            resetProgress()
            Glide.with(thumbnail)
                    .load(item.imageUrl)
                    .apply(RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(thumbnail)
            percentText.text = item.percent.toString() + "%"
        }

        fun setProgressVisible(visible: Boolean){
            progressContainer.visibility = if (visible) View.VISIBLE else View.GONE
        }

        fun setProgress(progress: Int) {
            // Out-of-range values are dropped without changing the bar's visibility.
            if (progress < 0 || progress > 100) {
                return
            }
            if (progressContainer.visibility != View.VISIBLE) {
                setProgressVisible(true)
            }
            progressBar.progress = progress
        }
        private fun resetProgress(){
            setProgressVisible(false)
            progressBar.progress = 0
        }

    }

    override fun getItemViewType(position: Int): Int {
        return AiBaTryLookAdapter.ViewType.LOOK.ordinal
    }

    override fun onBindViewHolder(holder: LookViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Activated and selected both mirror the selected position, so the row's drawables can
        // react to either state.
        holder.itemView.isActivated = isSelectedPosition(position)
        holder.itemView.isSelected = isSelectedPosition(position)
        holder.bind(getItem(position))
    }

    /**
     * Searches the current items in order and returns the first matching index, or -1 when nothing
     * matches or the list is empty.
     */
    fun indexOfLook(lookId: String): Int {
        val totalCount = itemCount
        if (totalCount < 0) {
            return -1
        }
        (0 until totalCount).firstOrNull { index ->
            getItem(index).lookId == lookId
        }?.let { return it }
        return -1
    }

    /**
     * Callbacks used while a look zip downloads. onProgress gets each event's progress value on
     * the UI thread through DownloadProgressConsumer, and onFinished is called through
     * CompletionRunnable when downloadLookIfNeeded ends.
     */
    interface DownloadProgressListener{
        fun onProgress(progress:Double)
        fun onFinished()
    }

}
