package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.pf.common.utility.BitmapUtils
import android.graphics.Bitmap
import com.pf.makeupcam.camera.LiveMakeupCtrl
import java.io.File
import java.util.concurrent.Callable
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter

/**
 *
 * @property frame the image frame
 */
internal class ExportPhotoCallable
/**
 *
 * @param frame the image frame
 */
(private val frame: LiveMakeupCtrl.Frame) : Callable<File> {

    override fun call(): File {
        return exportBitmapToFile()
    }

    /**
     * Export the [frame] as a JPEG image file
     * @return File location
     */
    fun exportBitmapToFile(): File {
        // The frame's raw data is decoded with its own width and height; a mismatch between them
        // and the data length would break bitmap creation.
        val bitmap = BitmapUtils.createBitmap(frame.data, frame.width, frame.height)
        // Each export asks for a fresh path, so repeated captures do not overwrite earlier files.
        val filePath = Exporter.getNewFilePath()
        BitmapUtils.saveToFile(bitmap, Bitmap.CompressFormat.JPEG, filePath)
        return File(filePath)
    }
}
