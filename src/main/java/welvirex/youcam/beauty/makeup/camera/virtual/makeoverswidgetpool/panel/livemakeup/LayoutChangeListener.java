/*
 * Runs once, on a panel's next layout. It detaches itself, hides the view, and waits for the
 * fragment's observable to complete on the main thread, through a hang-up gate built for the
 * fragment. It then hands the view to ShowPanelAction to slide it in.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.view.View;

import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.PermissionChecker;

class LayoutChangeListener implements View.OnLayoutChangeListener {
   final LiveBaseFragment fragment;
   ActivityUtils.FeatureGate featureGate;

   LayoutChangeListener(LiveBaseFragment fragment) {
      this.fragment = fragment;
      this.featureGate = PermissionChecker.forFragment(this.fragment);
   }

   @Override
   public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // Removing itself first stops later layouts from starting the hide-and-animate cycle again.
      // The subscription is kept with the fragment's disposables, and errors go to an empty
      // consumer.
      view.removeOnLayoutChangeListener(this);
      view.setVisibility(View.INVISIBLE);
      this.fragment.addDisposable(this.fragment.observable.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).compose(RxHangUpCompletable.create(this.featureGate)).subscribe(new ShowPanelAction(this, view), io.reactivex.internal.functions.Functions.emptyConsumer()));
   }
}
