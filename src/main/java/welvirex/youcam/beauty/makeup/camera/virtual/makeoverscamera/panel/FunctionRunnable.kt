/*
 * Adapts a Kotlin lambda to RxJava's Action so it can be passed where an Action is required.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel

import io.reactivex.functions.Action

internal class FunctionRunnable(private val function: () -> Unit) : Action {
    @Throws(Exception::class)
    override fun run() {
        function.invoke()
    }
}
