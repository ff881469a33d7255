/*
 * Drives the look picker in the edit screen. showLooks installs an AiBaTryLookEditAdapter whose
 * tap listener calls selectLook for a new position. selectLook marks the item selected, scrolls to
 * it and downloads the look if needed, with progress shown in the list. On a non-empty id it loads
 * the large preview and hands the id to applyLook3. Selecting before the download matters, because
 * applyLook3 drops results whose id no longer matches the selected item. If the download fails
 * while offline, the selection reverts to the look last recorded in AiBaCache and a dialog reports
 * the missing network.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.text.TextUtils
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.pf.common.glide.module.GlideImageLoader
import com.pf.common.utility.Log
import io.reactivex.functions.Consumer
import java.lang.ref.WeakReference
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter
import widget.dialogs.AlertDialog

class AiBaTryLookFragment : AiBaTryLookFragment2() {

    override fun showLooks(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        // A detached fragment skips building the adapter entirely.
        if (activity != null) {
            aiBaTryLookAdapter = AiBaTryLookEditAdapter(activity!!, similarLooks)
            aiBaTryLookAdapter.setOnTriggerListener(object :ItemEventAdapter.OnTriggerListener{
                override fun onTrigger(sender: ItemEventAdapter.BaseViewHolder): Boolean {
                    val currentIndex = aiBaTryLookAdapter.selectedPosition
                    if(currentIndex != sender.position) {
                        this@AiBaTryLookFragment.selectLook(sender.position)
                    }
                    // Returning true consumes the tap even when the tapped look is already
                    // selected, so reselecting it does nothing.
                    return true
                }
            })
            aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
        }
    }

    override fun selectLook(i: Int) {
        aiBaTryLookAdapter.setSelectedPosition(i)
        val item = aiBaTryLookAdapter.selectedItem
        RecyclerViewScrollUtils.scrollToPosition(aiBaTryLookRecyclerView, i)
        showDebugLookId(item.lookId)
        // The subscription is registered through baseSupport.addDisposable, so its lifetime
        // follows that owner rather than this call.
        baseSupport.addDisposable(
            (aiBaTryLookAdapter as AiBaTryLookEditAdapter).downloadLookIfNeeded(
                activity!!,
                item.lookId,
                item.zipUrl,
                aiBaTryLookAdapter.RecyclerProgressListener(WeakReference(aiBaTryLookRecyclerView), item.lookId)
            ).subscribe(object : Consumer<String> {
                @Throws(Exception::class)
                override fun accept(lookId: String?) {
                    // An empty emitted id applies nothing and leaves the preview image as it was.
                    if (!TextUtils.isEmpty(lookId)) {
                        GlideImageLoader.with(activity!!)
                            .load(item.imageUrl).transition(DrawableTransitionOptions().crossFade()).into(largeLookImage)
                        Log.debug("AiBaTryLookFragment", "use look with lookId: $lookId")
                        (aiBaTryLookAdapter as AiBaTryLookEditAdapter).applyLook3(activity!!, lookId!!)
                    }
                }
            }, object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(throwable: Throwable?) {
                    Log.error("AiBaTryLookFragment", "use look error: ", throwable)
                    // Errors while online are only logged, and the failed item stays selected.
                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        // Fall back to the previously applied look
                        val index = aiBaTryLookAdapter.indexOfLook(AiBaCache.instance.lookIdValue)
                        aiBaTryLookAdapter.setSelectedPosition(index)
                        AlertDialog.Builder(activity!!)
                            .setDefaultStyle()
                            .setMessage(R.string.network_not_available)
                            .setPositiveButton(R.string.dialog_Ok, DismissClickListener)
                            .show()
                    }
                }
            })
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
