/*
 * Holds the queried color and passes each flattened shade list to ShadeFinderUtils.findShadesNear.
 * The activity then splits the result into single shades and filters them by distance.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import io.reactivex.functions.Function
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.PaletteShadeData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShadeFinderUtils

internal class ShadeMatchMapper(
        private val colorCode: Int
) : Function<List<PaletteShadeData>, List<PaletteShadeData>> {
    override fun apply(shades: List<PaletteShadeData>): List<PaletteShadeData> =
            ShadeFinderUtils.findShadesNear(colorCode, shadeList = shades)
}
