/*
 * Action run once the panel may appear. It loads the panel_slide_fade_in_top animator with the
 * fragment's activity, targets the panel view, attaches a PanelAnimationListener and starts it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.view.View;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

class ShowPanelAction implements io.reactivex.functions.Action {
   final View view;
   final LayoutChangeListener listener;

   ShowPanelAction(LayoutChangeListener listener, View view) {
      this.listener = listener;
      this.view = view;
   }

   @Override
   public void run() throws Exception {
      Animator ani = AnimatorInflater.loadAnimator(this.listener.fragment.getActivity(), R.animator.panel_slide_fade_in_top);
      ani.setTarget(this.view);
      ani.addListener(new PanelAnimationListener(this));
      ani.start();
      // Making the view visible undoes the INVISIBLE set by LayoutChangeListener, so the animated
      // panel can be seen.
      this.view.setVisibility(View.VISIBLE);
   }
}
