/*
 * Stateless Rx mapper that pairs each bitmap with Exporter.Defaults.DEFAULT; apply only delegates
 * to pairWithExporter, so both return Pair(bitmap, DEFAULT) for any input.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import android.graphics.Bitmap
import android.util.Pair
import io.reactivex.functions.Function
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter

internal object BitmapToPairMapper : Function<Bitmap, Pair<Bitmap, Exporter.Defaults>> {
    override fun apply (bitmap: Bitmap): Pair<Bitmap, Exporter.Defaults> {
        return pairWithExporter(bitmap)
    }

    fun pairWithExporter(bitmap: Bitmap): Pair<Bitmap, Exporter.Defaults> {
        return Pair.create(
            bitmap,
            Exporter.Defaults.DEFAULT
        )
    }
}
