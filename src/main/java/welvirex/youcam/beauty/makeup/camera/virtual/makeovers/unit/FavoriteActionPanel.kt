/*
 * Plays a short confirmation animation for one of three favorite actions: add, remove or delete.
 * Each action has its own PageCache, which holds a container, a Lottie view and a text label found
 * once in rootView. A show method hands that cache a callback, and the cache then runs the whole
 * sequence. Only the add path reports that it has finished, through a PageSettings listener
 * wrapped by AnimationEndCallbackAdapter. Remove and delete pass a shared callback that does
 * nothing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R

class FavoriteActionPanel(private val rootView: View) {

    private val addFavorite: PageCache
    private val removeFavorite: PageCache
    private val deleteFavorite: PageCache

    /**
     * All nine views are looked up once here, so rootView must already contain every ID. A missing
     * one passes null into a non-null PageCache parameter and construction throws.
     */
    init {
        addFavorite = PageCache(
                rootView.findViewById(R.id.addFavoriteContainer),
                rootView.findViewById(R.id.addFavoriteAnimationView),
                rootView.findViewById(R.id.addFavoriteTextView))

        removeFavorite = PageCache(
                rootView.findViewById(R.id.removeFavoriteContainer),
                rootView.findViewById(R.id.removeFavoriteAnimationView),
                rootView.findViewById(R.id.removeFavoriteTextView))

        deleteFavorite = PageCache(
                rootView.findViewById(R.id.deleteFavoriteContainer),
                rootView.findViewById(R.id.deleteFavoriteAnimationView),
                rootView.findViewById(R.id.deleteFavoriteTextView))
    }

    /**
     * The caller's listener is adapted to PageCache's callback type, so onAddAnimationEnd runs
     * only after the add container has been set to GONE again.
     */
    fun showAddAnimation(callback: PageSettings) {
        addFavorite.playAnimation(AnimationEndCallbackAdapter(callback))
    }

    fun showRemoveAnimation() {
        removeFavorite.playAnimation(PageCache.noOpCallback())
    }

    fun showDeleteAnimation() {
        deleteFavorite.playAnimation(PageCache.noOpCallback())
    }

    /**
     * This listener is only for add animation.
     */
    interface PageSettings {
        fun onAddAnimationEnd()
    }

    private class AnimationEndCallbackAdapter(private val callback: PageSettings) : PageCache.AnimationEndCallback {
        override fun onAnimationEnd() {
            callback.onAddAnimationEnd()
        }
    }

    class PageCache(val container: View, val animationView: LottieAnimationView, private val textView: TextView) {

        /**
         * Builds a new AnimatorSet on each call, and the set only drives the label's alpha: 231 ms
         * fading in from 0.3 to 1.0, 759 ms held at full opacity, then 330 ms fading out to 0, for
         * 1320 ms in total. The Lottie view is started when the set starts but is not timed by it,
         * so the container is hidden at the 1320 ms mark however long the Lottie animation runs.
         */
        fun playAnimation(callback: AnimationEndCallback) {
            val animatorSet = AnimatorSet()
            animatorSet.playSequentially(
                    fadeAnimator(231, textView, 0.3f, 1.0f),
                    fadeAnimator(759, textView, 1.0f, 1.0f),
                    fadeAnimator(330, textView, 1.0f, 0.0f))
            // The container is visible only while the set runs. The callback fires after the
            // container is set to GONE, so listeners see the panel already hidden.
            animatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    container.visibility = View.VISIBLE
                    animationView.playAnimation()
                }

                override fun onAnimationEnd(animation: Animator) {
                    container.visibility = View.GONE
                    callback.onAnimationEnd()
                }
            })
            animatorSet.start()
        }

        interface AnimationEndCallback {
            fun onAnimationEnd()
        }

        companion object {
            /**
             * One shared instance serves every caller that needs no end notification, so no new
             * object is made per animation.
             */
            private val NO_OP = object : AnimationEndCallback {
                override fun onAnimationEnd() {}
            }

            fun noOpCallback(): AnimationEndCallback {
                return NO_OP
            }

            private fun fadeAnimator(duration: Long, view: View, fromAlpha: Float, toAlpha: Float): Animator {
                return ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha).setDuration(duration)
            }
        }
    }

    companion object {
        @JvmField
        val NO_OP_SETTINGS: PageSettings = object : PageSettings {
            override fun onAddAnimationEnd() {}
        }
    }
}
