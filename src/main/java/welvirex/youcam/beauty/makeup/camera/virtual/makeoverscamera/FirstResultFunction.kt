/*
 * BiFunction that returns its first argument and ignores the second one.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import io.reactivex.functions.BiFunction

class FirstResultFunction internal constructor() : BiFunction<Any, Any, Any> {
    override fun apply(o1: Any, o2: Any): Any {
        return o1
    }
}
