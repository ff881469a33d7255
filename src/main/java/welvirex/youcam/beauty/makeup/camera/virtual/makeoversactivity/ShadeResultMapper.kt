/*
 * Copies a shade's palette ID, color value and distance into a ShadeAdapter.ShadeResult. The
 * activity collects these results into the list that ShadeAdapter displays.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import io.reactivex.functions.Function
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.PaletteShadeData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.ShadeAdapter

internal object ShadeResultMapper : Function<PaletteShadeData, ShadeAdapter.ShadeResult> {
    override fun apply(shade: PaletteShadeData): ShadeAdapter.ShadeResult =
            ShadeAdapter.ShadeResult(shade.paletteId, shade.colorValue, shade.distance)
}
