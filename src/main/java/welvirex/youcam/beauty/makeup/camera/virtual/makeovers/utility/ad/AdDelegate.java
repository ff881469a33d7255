/*
 * Gives a fragment one object for its ad lifecycle, chosen by create. The no-op delegate is used
 * when ads are off, and the fragment delegate drives an AdController. The fragment delegate asks
 * for an ad in getResult and renders it into the layout's native container in attachView. It
 * starts, resets or pauses a shared refreshTimer as the fragment shows and hides. The timer and
 * its task are static, so the most recently constructed fragment delegate owns them until it is
 * destroyed.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.NoticeListResponse;
import com.pf.common.utility.PermissionChecker;
import com.pfAD.NativeAd;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public abstract class AdDelegate {
   public abstract Observable<Boolean> getResult();

   public abstract void attachView(View root);

   public abstract void onDestroy();

   public abstract void onShow();

   public abstract void onHide();

   /**
    * Picks the no-op delegate whenever isAdsEnabled is false, which as written is every call.
    */
   public static AdDelegate create(Fragment fragmentInner) {
      return !AdController.isAdsEnabled() ? new AdDelegate.NoOpAdDelegate() : new AdDelegate.FragmentAdDelegate(fragmentInner);
   }

   private static class NoOpAdDelegate extends AdDelegate {
      private NoOpAdDelegate() {
      }

      /**
       * Returns null rather than an Observable, so callers must check before subscribing.
       */
      public Observable<Boolean> getResult() {
         return null;
      }

      public void attachView(View root) {
      }

      public void onDestroy() {
      }

      public void onShow() {
      }

      public void onHide() {
      }
   }

   private static class FragmentAdDelegate extends AdDelegate {
      /**
       * Static, so all fragment delegates share this one object and the last constructor to run
       * sets its task.
       */
      private static final NoticeListResponse refreshTimer = new NoticeListResponse(30000L);
      /**
       * Records which delegate last set the shared task, so onDestroy clears the task only for
       * that delegate and a newer delegate keeps its own.
       */
      private static FragmentAdDelegate timerOwner;
      private final Fragment fragment;
      private AdController adController;
      /**
       * Set by getResult when the native ad is already loaded; attachView then shows the ad at
       * once.
       */
      private boolean adReady;
      /**
       * Together with resumed, gates tryLoadAd; onShow takes the tryLoadAd path only when this is
       * set.
       */
      private boolean loadRequested;
      private boolean resumed;
      /**
       * When set, the next onShow resets the shared object and runs the load task at once.
       */
      private boolean refreshPending;

      public FragmentAdDelegate(Fragment fragment) {
         this.adController = new AdController();
         this.fragment = fragment;
         // Field initializers such as loadAdTask run before this body, so the task handed over
         // here is not null. It replaces any earlier delegate's task.
         refreshTimer.setTask(this.loadAdTask);
         timerOwner = this;
      }
      /**
       * Keeps only the latest value and replays it to each new subscriber, so a false emitted
       * before anyone subscribes still reaches later observers.
       */
      private final ReplaySubject<Boolean> resultSubject = ReplaySubject.createWithSize(1);
      @Override
      public Observable<Boolean> getResult() {
            this.adController.loadAd(null, this.listener, AdParams.getBannerParams(), false);
            this.adController.requestAd(this.listener);
            NativeAd nativeAd = this.adController.getNativeAd();
            // A loaded native ad leaves the result pending for attachView to show. Otherwise false
            // is emitted only if interstitials are off; with a null native ad and interstitials
            // off, subscribers get false.
            if (nativeAd != null && nativeAd.isLoaded()) {
               this.adReady = true;
            } else if (!AdController.isInterstitialEnabled()) {
               this.resultSubject.onNext(false);
            }

            return this.resultSubject;
      }

      public void attachView(View root) {
         // Null if root lacks the container, and that null is passed on to renderNativeAd.
         ViewGroup viewGroup = (ViewGroup)root.findViewById(R.id.SimpleNativeAdContainer);
         // adController is null after onDestroy, which makes a late call skip rendering.
         if (AdController.isAdsEnabled() && this.adController != null) {
            this.adController.renderNativeAd( viewGroup, root, 0);

            if (this.adReady) {
               this.adController.showAd(this.listener);
            }
         }

      }

      private final Runnable loadAdTask = new Runnable() {
         public void run() {
            // Refreshes only while the delegate is not destroyed and the fragment's permission
            // check passes.
            if (adController != null && PermissionChecker.forFragment(fragment).pass()) {
               adController.refreshAd();
            }
         }
      };

      private final AdListener2 listener = new AdListener2() {

      };

      public void onShow() {
         logEvent("Launcher Show");
         this.resumed = true;
         if (this.adController == null) {
            return;
         }

         if (this.refreshPending) {
            this.refreshPending = false;
            refreshTimer.reset();
            this.loadAdTask.run();
         } else if (this.loadRequested) {
            this.tryLoadAd();
         } else {
            this.adController.showAd(this.listener);
         }

      }

      public void onHide() {
         this.resumed = false;
         logEvent("Launcher Hide");
         // There is one shared object, so pausing it here also pauses refreshes for any other
         // delegate.
         refreshTimer.pause();
      }

      public void onDestroy() {
         if (this.adController != null) {
            this.adController.destroy((Activity)null);
            // Nulling the controller makes every later method skip ad calls.
            this.adController = null;
         }

         // Clears the shared task, if it is still this delegate's, so the timer no longer holds it.
         if (timerOwner == this) {
            refreshTimer.setTask((Runnable)null);
            timerOwner = null;
         }
      }

      private void tryLoadAd() {
         // Both flags must hold; onHide clears resumed, so a hidden fragment does not start the
         // shared object.
         if (this.resumed && this.loadRequested) {
            refreshTimer.start();
         }

      }

      private static void logEvent(String event){
      }
   }
}
