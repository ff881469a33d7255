/*
 * Keeps one process-wide, insertion-ordered set of AccountHoldCallback listeners. Add and remove
 * lock on the set itself, and adding the same callback twice keeps a single entry.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap

import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

object AccountHoldManager {
    private val callbacks = LinkedHashSet<AccountHoldCallback>()
    private var checking = AtomicBoolean()


    fun addCallback(callback: AccountHoldCallback) {
        synchronized(callbacks) { callbacks.add(callback) }
    }

    fun removeCallback(callback: AccountHoldCallback) {
        synchronized(callbacks) { callbacks.remove(callback) }
    }


    interface AccountHoldCallback
}
