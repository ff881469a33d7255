/*
 * Loads the palettes for one Feature when called. The activity runs it through Single.fromCallable
 * on the io scheduler, so the PanelDataCenter lookups stay off the main thread.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import com.pf.ymk.model.YMKPrimitiveData.ColorSample
import java.util.concurrent.Callable
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ShadeGroupFinderActivity.Feature
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter

internal class FeatureShadesCallable(
        private val feature: Feature
) : Callable<List<ColorSample>> {
    override fun call(): List<ColorSample> {
        val pages: List<String> = feature.getPages()
        // Yields one palette per page ID, in the order getPages returned them; an empty page list
        // gives an empty result.
        return pages.map { PanelDataCenter.getPalette(it) }
    }
}
