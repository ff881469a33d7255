/*
 * Rx consumer that stores each received guid and item-guid pair in a Ref.ObjectRef supplied by its
 * creator. That ref is shared state: each non-null pair overwrites it, so the last one received
 * wins.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref
import kotlin.Pair

internal class ShadeSkuPairConsumer(private val ref: Ref.ObjectRef<Pair<String, String>>) : Consumer<Pair<String, String>?> {

    override fun accept(pair: Pair<String, String>?) {
        onSkuPairReceived(pair)
    }

    /**
     * Set the sku info to current object reference
     * @param guidAndItemGuid the guid & sku pair
     */
    fun onSkuPairReceived(guidAndItemGuid: Pair<String, String>?) {
        Log.debug(TAG, "[getAllSkusShadeResult] - guidAndItemGuid pair is: $guidAndItemGuid")
        // A null pair is logged but leaves ref unchanged, so the earlier pair, or the ref's first
        // value, is kept.
        if (guidAndItemGuid != null) {
            ref.element = guidAndItemGuid
            Log.debug(TAG, "[getAllSkusShadeResult] - used sku guid: " +
                    ref.element.first + " with sku item guid: " + ref.element.second)
        }
    }

    private val TAG = "ShadeFinderCameraCtrl"
}
