/*
 * When the slide-in animation ends, this asks the fragment to refresh its panel button, but only
 * if the listener's feature gate passes at that moment.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class PanelAnimationListener extends AnimatorListenerAdapter {
   final ShowPanelAction action;

   PanelAnimationListener(final ShowPanelAction action) {
      super();
      this.action = action;
   }

   @Override
   public void onAnimationEnd(Animator animation) {
      if (this.action.listener.featureGate.pass()) {
         action.listener.fragment.hidePanelButton();
      }

   }
}
