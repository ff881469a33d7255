/*
 * Wraps a BusySession in a no-argument function that closes it, so the activity's doFinally step
 * can end the busy state.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession

internal class BusySessionCloser(
        private val session: BusySession
) : () -> Unit {
    override fun invoke() {
        session.close()
    }
}
