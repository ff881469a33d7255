// Stand-in for the maker's com.pf.common.utility.ViewAnimationUtils: the small view animations the panels use
// (slides for a category flipper, fades to show or hide a view).
package com.pf.common.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

public final class ViewAnimationUtils {
    private static final long DURATION_MILLIS = 300L;

    private ViewAnimationUtils() {
    }

    /** Slides the incoming view in from the right. */
    public static Animation createInAnimation() {
        return slide(1f, 0f);
    }

    /** Slides the outgoing view out to the left. */
    public static Animation createOutAnimation() {
        return slide(0f, -1f);
    }

    public static Animation getShowAnimation() {
        return fade(0f, 1f, DURATION_MILLIS);
    }

    public static Animation getHideAnimation() {
        return fade(1f, 0f, DURATION_MILLIS);
    }

    public static Animation fadeIn(long durationMillis) {
        return fade(0f, 1f, durationMillis);
    }

    public static Animation fadeOut(long durationMillis) {
        return fade(1f, 0f, durationMillis);
    }

    /** Makes the view visible and fades it in. */
    public static void fadeIn(View view) {
        showView(view);
        view.startAnimation(getShowAnimation());
    }

    public static void showView(View view) {
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }

    public static void startAnimation(View view, int animationResId) {
        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animationResId));
        }
    }

    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
                Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(DURATION_MILLIS);
        return animation;
    }

    private static Animation fade(float from, float to, long durationMillis) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(durationMillis);
        animation.setFillAfter(true);
        return animation;
    }

    /** An AnimationListener whose hooks do nothing unless overridden. */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
