/*
 * An item animator for a RecyclerView built on FlexibleItemAnimator. Removed items shrink to zero
 * scale and added items grow from zero to full scale, each staggered by adapter position and using
 * the interpolator given to the constructor. When a RotationSource is set, each added or removed
 * item's view is first turned to its current rotation. With no RotationSource, rotation is left as
 * it is.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility

import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.animation.Interpolator
import com.pf.common.utility.RotationSource
import eu.davidea.flexibleadapter.common.FlexibleItemAnimator

class RotatingScaleAnimator(interpolator: Interpolator) : FlexibleItemAnimator() {

    private var rotationSource: RotationSource? = null

    init {
        mInterpolator = interpolator
    }

    /**
     * Relies on ItemAnimator.isRunning(listener), which calls the listener once the current
     * animations end, or right away when none are running. The listener is not kept for later
     * runs.
     */
    fun addAnimatorListener(listener: RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) {
        isRunning(listener)
    }

    override fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder?): Boolean {
        if (rotationSource != null) {
            holder!!.itemView.rotation = rotationSource!!.rotation()
        }

        return true
    }

    override fun onRemoveStarting(holder: RecyclerView.ViewHolder?) {
        if (rotationSource != null) {
            holder!!.itemView.rotation = rotationSource!!.rotation()
        }
    }

    /**
     * Each position adds 10 ms of start delay; for example, the item at position 3 starts 30 ms
     * late.
     */
    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder?, position: Int) {
        ViewCompat.animate(holder!!.itemView)
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(getRemoveDuration())
                .setInterpolator(mInterpolator)
                .setStartDelay(position * 10L)
                .setListener(DefaultRemoveVpaListener(holder))
                .start()
    }

    override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder?): Boolean {
        // Scale is zeroed before the add animation so new items start invisible and grow from
        // nothing.
        holder!!.itemView.scaleX = 0f
        holder.itemView.scaleY = 0f
        if (rotationSource != null) {
            holder.itemView.rotation = rotationSource!!.rotation()
        }

        return true
    }

    /**
     * Adds are staggered by 50 ms per position, five times the remove step; for example, position
     * 3 waits 150 ms.
     */
    override fun animateAddImpl(holder: RecyclerView.ViewHolder?, position: Int) {
        ViewCompat.animate(holder!!.itemView)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(getAddDuration())
                .setInterpolator(mInterpolator)
                .setStartDelay(position * 50L)
                .setListener(DefaultAddVpaListener(holder))
                .start()
    }

    override fun onAddStarting(holder: RecyclerView.ViewHolder?) {
        if (rotationSource != null) {
            holder!!.itemView.rotation = rotationSource!!.rotation()
        }
    }
}
