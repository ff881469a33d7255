// Stand-in for FlexibleAdapter 5.0 (eu.davidea.flexibleadapter.helpers.AnimatorHelper; support-library flavour,
// not served): animators that holders add for their scroll-in animation.
package eu.davidea.flexibleadapter.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public final class AnimatorHelper {
    private AnimatorHelper() {
    }

    /** Slides the view in from the left by the given part of the list's width. */
    public static void slideInFromLeftAnimator(List<Animator> animators, View view, RecyclerView recyclerView, float percent) {
        view.setAlpha(0f);
        animators.add(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
        animators.add(ObjectAnimator.ofFloat(view, "translationX", -recyclerView.getWidth() * percent, 0f));
    }
}
