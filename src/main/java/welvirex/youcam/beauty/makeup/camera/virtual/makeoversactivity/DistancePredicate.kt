/*
 * Keeps a shade only when its distance is at most the threshold. A shade exactly at the threshold
 * passes, and a Float.MAX_VALUE threshold lets every finite distance through.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import io.reactivex.functions.Predicate
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.PaletteShadeData

internal class DistancePredicate(
        private val threshold: Float
) : Predicate<PaletteShadeData> {
    override fun test(shade: PaletteShadeData): Boolean =
            shade.distance <= threshold
}
