/*
 * Implements Callable so that every call returns false.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel

import java.util.concurrent.Callable

class FalseCallable : Callable<Boolean?> {
    override fun call(): Boolean {
        return false;
    }
}
