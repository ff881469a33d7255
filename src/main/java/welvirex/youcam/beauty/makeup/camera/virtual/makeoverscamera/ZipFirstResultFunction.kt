/*
 * Zip combiner that returns the camera frame and discards the layout trigger's value.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import io.reactivex.functions.BiFunction

class ZipFirstResultFunction internal constructor() : BiFunction<Any, Any, Any> {
    override fun apply(o1: Any, o2: Any): Any {
        return o1
    }
}
