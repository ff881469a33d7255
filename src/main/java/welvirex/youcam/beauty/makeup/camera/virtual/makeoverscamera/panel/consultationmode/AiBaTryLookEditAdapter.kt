/*
 * Applies a chosen consultation look to the photo in the edit screen. applyLook3 maps the look id
 * through AiBaCache and queries that look on an io thread while a busy indicator shows. It then
 * chains three steps: download any missing components, run PrepareLookSettingFunction, and send a
 * Stylist style request. The result reaches EditViewActivity.applyTaskInfo only if the same look
 * is still selected when the style step starts. The applied id is then written back to AiBaCache,
 * and AiBaTryLookFragment reads it to restore the selection after an offline failure.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.app.Activity
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.pf.common.concurrent.FutureChain
import com.pf.common.rx.MainScheduler
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LookApplyHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity

internal class AiBaTryLookEditAdapter(activity: Activity, items: List<AiBaTryLookAdapter.LookItem>) : AiBaTryLookAdapter(activity, items) {

    /**
     * This getter casts, so reading it throws ClassCastException when the adapter's activity is
     * not an EditViewActivity.
     */
    val editActivity: EditViewActivity
        get() = activity as EditViewActivity

    fun applyLook3(activity: Activity, lookId: String) {
        // The cache lookup gives the id used for the local query, while the original lookId is
        // what the staleness check, the task info and the cache write use.
        val downloadedLookId = AiBaCache.instance.getLookId(lookId)

        Log.debug(TAG, "apply look with downloadedLookId: $downloadedLookId")

        // The busy indicator and disposable tracking come from BaseFragmentActivity, so any other
        // activity gets no apply at all.
        if (activity !is BaseFragmentActivity) {
            return
        }

        val defaultProgress = activity.showDefaultBusy()
        activity.addDisposable(
            Single.fromFuture(PanelDataCenter.queryLook(downloadedLookId).toFuture()).subscribeOn(Schedulers.io())
                .doFinally(object : Action {
                    @Throws(Exception::class)
                    override fun run() {
                        // With subscribeOn(io) and no observeOn, the stream ends on an io thread,
                        // so closing the indicator is posted to the UI thread; doFinally closes it
                        // on success, error and disposal alike.
                        activity.runOnUiThread { defaultProgress.close() }
                    }
                }).subscribe(object : Consumer<YMKPrimitiveData.Look> {
                    @Throws(Exception::class)
                    override fun accept(primitive: YMKPrimitiveData.Look?) {
                        // This consumer also runs on the io thread, and the chain it starts runs
                        // download, then edit-data preparation, then styling.
                        FutureChain.of(DownloadTaskFactory.checkLookAndDownloadMissingComponent(primitive!!))
                            .thenAsync(PrepareLookSettingFunction())
                            .thenAsync(object : AsyncFunction<DataEditCenter, BeautifierTaskInfo> {
                                @Throws(Exception::class)
                                override fun apply(input: DataEditCenter): ListenableFuture<BeautifierTaskInfo> {
                                    // Only apply when the selection has not changed in the meantime
                                    return if (selectedItem.lookId == lookId) {
                                        val beautyData = LookApplyHelper.applyDefaultIntensity(input)
                                        val taskInfo = BeautifierTaskInfo.builder().apply()
                                            .lookGuid(lookId).look().build()

                                        val request = Stylist.StyleRequest.Builder(beautyData, taskInfo).build()
                                        Stylist.getInstance().applyStyle(request)
                                    } else {
                                        // Returning a cancelled future stops the chain here, so
                                        // the success callback never applies the stale look.
                                        Futures.immediateCancelledFuture()
                                    }

                                }
                            })
                            .addCallback(object : FutureCallback<BeautifierTaskInfo> {
                                override fun onSuccess(info: BeautifierTaskInfo) {
                                    if (info != null) {
                                        // Recording the catalog id marks this look as last
                                        // applied, and the fragment falls back to it when a later
                                        // download fails offline.
                                        AiBaCache.instance.setLookId(lookId)
                                        editActivity.applyTaskInfo(info)
                                    }
                                }

                                override fun onFailure(t: Throwable) {
                                    Log.error(TAG, "apply look failed", t)
                                }
                            })
                    }
                }, MainScheduler.ERROR_CONSUMER)
        )
    }

    companion object {
        private const val TAG = "AiBaTryLookEditAdapter"
    }
}
