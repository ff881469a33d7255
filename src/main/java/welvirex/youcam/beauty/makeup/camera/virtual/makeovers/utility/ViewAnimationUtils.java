package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

/** The app's view animations: fades, the flippers' slides, and animations from resources. */
public final class ViewAnimationUtils {

    private static final long DURATION = 300L;

    private ViewAnimationUtils() {
    }

    public static void startAnimation(View view, int animationRes) {
        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animationRes));
        }
    }

    /** A flipper's next child slides in from the right... */
    public static Animation createInAnimation() {
        return slide(1f, 0f);
    }

    /** ...while the current one slides out to the left. */
    public static Animation createOutAnimation() {
        return slide(0f, -1f);
    }

    public static Animation getShowAnimation() {
        return fadeIn(DURATION);
    }

    public static Animation getHideAnimation() {
        return fadeOut(DURATION);
    }

    public static Animation fadeIn(long duration) {
        return fade(0f, 1f, duration);
    }

    public static Animation fadeOut(long duration) {
        return fade(1f, 0f, duration);
    }

    /** Shows the view fully opaque and fades it in. */
    public static void fadeIn(View view) {
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(getShowAnimation());
    }

    private static Animation fade(float from, float to, long duration) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        return animation;
    }

    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(DURATION);
        return animation;
    }

    /** An animation listener whose callbacks do nothing until overridden. */
    public abstract static class AnimationListenerAdapter implements Animation.AnimationListener {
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
