/*
 * Flattens the palettes loaded for a feature into a single list of PaletteShadeData through
 * ShadeFinderUtils. This is the first computation-thread step of the activity's query chain.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import com.pf.ymk.model.YMKPrimitiveData.ColorSample
import io.reactivex.functions.Function
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.PaletteShadeData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShadeFinderUtils

internal object ShadeListMapper : Function<List<ColorSample>, List<PaletteShadeData>> {
    override fun apply(colors: List<ColorSample>): List<PaletteShadeData> =
            ShadeFinderUtils.flattenPalettes(palettes = colors)
}
