/*
 * Deletes the file and, only if deletion succeeds, removes its absolute path from Exporter; any
 * Throwable is swallowed so the action never fails.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import io.reactivex.functions.Action
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter
import java.io.File

internal class DeleteFileAction(private val file: File) : Action {
    override fun run() {
        try {
            val path = file.absolutePath
            if (file.delete()) {
                Exporter.removeFile(path)
            }
        } catch (th: Throwable) {
        }
    }
}
