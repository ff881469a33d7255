/*
 * Adapts a Kotlin no-argument lambda into an RxJava Action whose run simply invokes it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import io.reactivex.functions.Action

internal class FunctionAction(private val function: () -> Unit) : Action {

    override fun run() {
        function()
    }
}
