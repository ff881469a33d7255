/*
 * A live-makeup panel for favorite looks that plugs in FavoriteLookLoader, hides the close button
 * and always passes false to the base updatePanel. Each resume re-reads the favorite GUIDs and
 * counts custom looks against all others. On the main thread it then logs the counts and sends a
 * tab-page-show event. Failures are only logged. The subscription is registered through
 * addDisposable.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel

import android.os.Bundle
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView

class FavoriteLooksPanel : LiveMakeupPanel() {
    protected override fun hideCloseButton(): Boolean = true

    /**
     * The cast throws ClassCastException if camera is not a LiveCameraView.
     */
    override fun createLookLoader(): EffectAdapter<LookEffectItem.BaseLookItem> = FavoriteLookLoader(this, camera as LiveCameraView)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.initPanel()
    }

    override fun onResume() {
        super.onResume()
        // Counts are recomputed on every resume, so each showing of the panel sends the current
        // totals.
        this.loadFavoriteLookCounts()
    }

    override fun updatePanel(enabled: Boolean) {
        // The enabled argument is ignored, and the base is always told false.
        super.updatePanel(false)
    }

    private fun loadFavoriteLookCounts() {
        // The flatMap over Single.just acts as a plain map. Counting runs before observeOn, on
        // whatever thread emits the GUIDs.
        this.addDisposable(PanelDataCenter.getMakeupCamFavoriteLookGuids().flatMap { guids ->
            val favoriteTotal = guids.size
            var pfLookTotal = 0
            var myLookTotal = 0
            // Each GUID lands in exactly one bucket, so pfLookTotal plus myLookTotal equals
            // favoriteTotal. For example, 5 favorites with 2 CUSTOM yield 5, 3 and 2.
            for (guid in guids) {
                val pd = PanelDataCenter.getLook(guid)
                if (pd.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM) {
                    ++myLookTotal
                } else {
                    ++pfLookTotal
                }
            }

            io.reactivex.Single.just(LookCounts(favoriteTotal, pfLookTotal, myLookTotal))
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ counts ->
            Log.info("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids succeed with favoriteTotal: ${counts.getFavoriteTotal()}, pfLookTotal: ${counts.getPfLookTotal()}, myLookTotal: ${counts.getMyLookTotal()}")
            // Runs after the main-thread hand-off, where the camera is read.
            YMKLiveCamEvent(YMKLiveCamEvent.Operation.TAB_PAGE_SHOW, camera.eventMode, camera.eventFeature).setFavoriteLookCounts(counts.getFavoriteTotal(), counts.getPfLookTotal(), counts.getMyLookTotal()).send()
        }, FavoriteLooksPanel.LoadErrorHandler.Companion.instance))
    }

    /**
     * An immutable holder that carries the three totals across the hop to the main thread.
     */
    private class LookCounts(private val favoriteTotal: Int, private val pfLookTotal: Int, private val myLookTotal: Int) {
        fun getFavoriteTotal(): Int {
            return this.favoriteTotal
        }

        fun getPfLookTotal(): Int {
            return this.pfLookTotal
        }

        fun getMyLookTotal(): Int {
            return this.myLookTotal
        }
    }

    /**
     * A shared, stateless error consumer that logs under the same tag as the success path.
     */
    private class LoadErrorHandler : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            this.logLoadError(throwable)
        }

        private fun logLoadError(e: Throwable) {
            Log.error("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids error: ", e)
        }

        companion object {
            val instance: LoadErrorHandler = LoadErrorHandler()
        }
    }

    companion object
}
