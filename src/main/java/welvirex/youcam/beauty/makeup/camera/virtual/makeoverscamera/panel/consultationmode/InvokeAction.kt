/*
 * Adapts a Kotlin lambda to an RxJava Action that calls it on each run.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import io.reactivex.functions.Action

internal class InvokeAction(private val callback: () -> Unit) : Action {

    override fun run() {
        callback()
    }
}
