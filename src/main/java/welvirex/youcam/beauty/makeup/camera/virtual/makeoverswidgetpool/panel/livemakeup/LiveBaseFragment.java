/*
 * Abstract base for the live-makeup camera panels. It reads mode flags from the launching intent,
 * binds to the camera through setCamera, and owns a CompositeDisposable that exists only between
 * onCreate and onDestroy. onActivityCreated attaches a LayoutChangeListener to the root view so
 * the panel slides in after its first layout, then creates the panel button and applies camera
 * options. If setCamera has not run before that, updateCameraOptions does nothing and the button
 * unit is built with the NOP message channel. Static helpers fill default intensities into palette
 * colours and keep tryout logging flags.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.base.Preconditions;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.Random;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.DisposableHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKTryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ProductItemInfoUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.WindowOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.MessageChannel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraModeCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.GestureStateListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;

public abstract class LiveBaseFragment extends Fragment implements DisposableHost, GestureStateListener {
   protected ApplyEffectCtrl applyEffectCtrl;
   protected BaseFragmentActivity.Support support;
   /**
    * Null before onCreate and after onDestroy. In those windows addDisposable and removeDisposable
    * log an error instead of throwing.
    */
   private CompositeDisposable disposables;

   /**
    * Completes at once by default. LayoutChangeListener waits on it before animating, so assigning
    * a still-pending Completable here delays the slide-in until it completes.
    */
   protected Completable observable = Completable.complete();

   @Override
   public void addDisposable(Disposable disposable) {
      if (this.disposables == null) {
         // The new Throwable records the caller's stack. The disposable is not tracked, so
         // onDestroy will not dispose it.
         Log.error("LiveBaseFragment", "call addDisposable before fragment create!", new Throwable());
      } else {
         this.disposables.add(disposable);
      }
   }

   @Override
   public void removeDisposable(Disposable disposable) {
      if (this.disposables == null) {
         Log.error("LiveBaseFragment", "call removeDisposable before fragment create!", new Throwable());
      } else {
         this.disposables.remove(disposable);
      }
   }

   /**
    * One-shot bundle: takePendingArguments hands it out and clears it, so onResume acts on a given
    * bundle at most once.
    */
   private Bundle pendingArguments;
   /**
    * Static, so every instance shares it. showExitDialog closes any session it still holds before
    * storing a new overlay.
    */
   protected static final BusySession.BusySessionHolder sNoOpCallback = new BusySession.BusySessionHolder();

   protected ProductItemInfoUnit productInfoUnit;
   public CameraModeCtrl camera;
   protected LiveCategoryView cameraHost;
   protected boolean isConsultation;
   protected boolean isVideoMode;
   protected boolean hasMeetingInfo;

   protected boolean isHairCategory;
   /**
    * Set from the consultation item's default mode when the instance is constructed.
    */
   private int currentMode = ConsultationModeUnit.getConsultationItem().getDefaultMode();

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.disposables = new CompositeDisposable();
   }

   @Override
   public void onDestroy() {
      // Puts back the NO_OP placeholder after releasing the unit, so a later bindClickListener
      // creates a fresh unit instead of rebinding the released one.
      this.panelButton.buttonUnit.release();
      this.panelButton.buttonUnit = VideoConsultationPanelButtonUnit.NO_OP;
      // Disposing cancels pending subscriptions such as the slide-in wait. Nulling the field makes
      // later add or remove calls log instead of touching a disposed container.
      this.disposables.dispose();
      this.disposables = null;
      super.onDestroy();
   }

   /**
    * Returns the stored bundle, or null if none was set or it was already taken.
    */
   public Bundle takePendingArguments() {
      final Bundle bundle = this.pendingArguments;
      this.pendingArguments = null;
      return bundle;
   }

   public void setPendingArguments(final Bundle bundle) {
      this.pendingArguments = bundle;
   }

   @Override
   public void onActivityCreated(final Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Throws NullPointerException when the fragment has no activity.
      final Activity activity = Preconditions.checkNotNull(this.getActivity());
      if (activity instanceof BaseFragmentActivity) {
         this.support = ((BaseFragmentActivity) activity).getSupport();
      } else {
         // Other activities get their own Support wrapper, so getBusySession and showExitDialog
         // work either way.
         this.support = new BaseFragmentActivity.Support(activity);
      }

      // These flags are read once, here, from the activity's intent.
      this.isConsultation = CameraCtrl.isConsultation(activity.getIntent());
      this.isVideoMode = CameraCtrl.isVideoCam(activity.getIntent());
      // Only the presence of the MEETING_INFO extra is checked here. The button unit receives this
      // flag when it is created.
      this.hasMeetingInfo = activity.getIntent().hasExtra("MEETING_INFO");
      this.isHairCategory = CameraCtrl.isHairCam(activity.getIntent());
      Log.debug(TAG, "isHairCategory assign to " + isHairCategory);

      // getProductInfoView picks the shop or the generic info block from the same intent.
      this.productInfoUnit = new ProductItemInfoUnit(this.getBeautyMode(), this.getProductInfoView());

      // getRootView may return null. In that case no slide-in listener is attached and the panel
      // keeps whatever visibility it has.
      final View view = this.getRootView();
      if (view != null) {
         view.addOnLayoutChangeListener(new LayoutChangeListener(this));
      }

      // The button unit is created here with the current messageType, so the channel set by
      // setCamera is used only if setCamera ran first.
      this.initPanelButton();
      this.updateCameraOptions();
   }

   protected View getProductInfoView() {
      final View baseView = getView();
      // Without a view or a live activity, the whole view is returned and neither block's
      // visibility changes.
      if (baseView == null || !ActivityUtils.isAlive(getActivity())) {
         return baseView;
      }

      final View genericProductInfo = baseView.findViewById(R.id.generic_product_info);
      final View shopProductInfo = baseView.findViewById(R.id.shop_product_info);
      // A layout missing either block also falls back to the whole view.
      if (genericProductInfo == null ||
          shopProductInfo == null) {
         return baseView;
      }

      // Exactly one block is shown. For example, a shop intent shows shop_product_info, hides
      // generic_product_info and returns the shop view.
      if (CameraCtrl.isShopCam(getActivity().getIntent())) {
         shopProductInfo.setVisibility(View.VISIBLE);
         genericProductInfo.setVisibility(View.GONE);
         return shopProductInfo;
      } else {
         shopProductInfo.setVisibility(View.GONE);
         genericProductInfo.setVisibility(View.VISIBLE);
         return genericProductInfo;
      }
   }

   /**
    * The base binds no listener. The first bind also creates the button unit from
    * getPanelButtonType.
    */
   protected void initPanelButton() {
      this.panelButton.bindClickListener(null);
   }

   /**
    * NONE here. It is read on every bind, both to create the unit and to bind it.
    */
   protected VideoConsultationPanelButtonUnit.Type getPanelButtonType() {
      return VideoConsultationPanelButtonUnit.Type.NONE;
   }

   /**
    * Only refreshes the unit. PanelAnimationListener calls this after the slide-in animation ends,
    * if its gate passes.
    */
   protected void hidePanelButton() {
      this.panelButton.refreshButton();
   }

   protected void updateCameraOptions() {
      // A camera that is not a CameraCtrl is left untouched, and so is a null camera before
      // setCamera.
      if (!(this.camera instanceof CameraCtrl)) return;

      // Video capture needs quick launch off, no exclusive mode, and support from either the
      // camera or the data for this beauty mode. For example, with quick launch on it is
      // disallowed whatever the support.
      final boolean shouldAllowCaptureVideo = !QuickLaunchPreferenceHelper.isQuickLaunchEnabled()
              && !ExclusiveModeUnit.isActive()
              && (((CameraCtrl) this.camera).isVideoCaptureSupported() || DataEditCenter.isVideoSupported(getBeautyMode()));
      final DataEditCenter dataEditCenter = LiveMakeupDataProvider.getCurrentMakeupData();
      // The look option has the same two preconditions, and also needs the current makeup data to
      // have a look type and looks enabled in LiveLookManager.
      final boolean shouldAllowLookOption = !QuickLaunchPreferenceHelper.isQuickLaunchEnabled()
              && !ExclusiveModeUnit.isActive()
              && dataEditCenter.hasLookType()
              && LiveLookManager.getInstance().isLookEnabled();
      ((CameraCtrl) this.camera).setAllowCaptureVideo(shouldAllowCaptureVideo);
      ((CameraCtrl) this.camera).setAllowLookOption(shouldAllowLookOption);
   }

   /**
    * camera must be non-null, since getApplyEffectCtrl is called on it. The same object is stored
    * as both camera and cameraHost. messageType falls back to NOP when the camera is not a
    * MessageChannel, so this method never leaves it null.
    */
   public final void setCamera(final CameraModeCtrl camera) {
      this.camera = camera;
      this.cameraHost = camera;
      this.applyEffectCtrl = camera.getApplyEffectCtrl();
      this.messageType = camera instanceof MessageChannel
              ? (MessageChannel) camera
              : MessageChannel.NOP;
   }

   public SkuPanel.SkuPanelListener getSkuPanelType() {
      return SkuPanel.SkuPanelListener.DEFAULT;
   }

   public CameraModeCtrl getCamera() {
      return this.camera;
   }

   public abstract BeautyMode getBeautyMode();

   /**
    * May return null. onActivityCreated and show then skip the slide-in and the visibility change.
    */
   public abstract View getRootView();

   public abstract String getPanelTag();

   /** Whether the panel can be used now; panels whose content may be missing override this. */
   public boolean isAvailable() {
      return true;
   }

   /** The view that holds the panel's content (the zoom slider checks whether it shows). */
   public View getMainContentView() {
      return getRootView();
   }

   /** The hint the camera shows for the panel; none by default. */
   public String getHintText() {
      return null;
   }

   /**
    * Shows the panel again after a screen covered it (or hides it); animated, it slides in as on
    * its first layout.
    */
   public void show(final boolean visible, final boolean animated) {
      final View view = getRootView();
      if (view == null) {
         return;
      }
      if (visible && animated) {
         // Re-arms a one-shot LayoutChangeListener and forces a layout so that it fires. That
         // listener hides the view and then animates it in.
         view.addOnLayoutChangeListener(new LayoutChangeListener(this));
         view.requestLayout();
      } else {
         // Hiding uses GONE, so the panel frees its space. Only the animated path goes through
         // INVISIBLE.
         view.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
   }

   public void onPanelReady() {
   }

   public void onPanelHidden() {
   }

   /** A new intent cancels what the panel was doing; panels with pending work override this. */
   @Override
   public void onCancel() {
   }

   /** A fling over the preview steps through the panel's items; a panel without a list to step ignores it. */
   @Override
   public void onFling(final FlingGestureListener.Direction direction) {
   }

   /** The panel takes gestures while it is resumed. */
   @Override
   public boolean isEnabled() {
      return isResumed();
   }


   @Override
   public void onResume() {
      super.onResume();
      // Taking the bundle clears it, and the key is removed as well, so one new-intent flag causes
      // at most one onCancel.
      final Bundle bundle = this.takePendingArguments();
      if (bundle != null && bundle.getBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", false)) {
         bundle.remove("BUNDLE_KEY_CALL_ON_NEW_INTENT");
         this.onCancel();
      }

      // With a visible button and a live activity, a MEETING_INFO extra whose closeButtonVisible
      // is false hides the close button container.
      if (panelButton.isVisible() && ActivityUtils.isAlive(getActivity())) {
         final MeetingInfo meetingInfo = getActivity().getIntent().getParcelableExtra("MEETING_INFO");
         if (meetingInfo != null && !meetingInfo.closeButtonVisible) {
            hideCloseButton();
         }
      }
   }

   private void hideCloseButton() {
      if (!ActivityUtils.isAlive(getActivity())) {
         return;
      }

      // Looked up through the activity's views. If the activity has no such view, nothing changes.
      final View closeButton = getActivity().findViewById(R.id.livePanelCloseBtnContainer);
      if (closeButton != null) {
         closeButton.setVisibility(View.GONE);
      }
   }

   /**
    * NOP until setCamera assigns the camera's channel. Its value at the first bind is passed to
    * the button unit.
    */
   public MessageChannel messageType = MessageChannel.NOP;

   /**
    * Created along with the fragment. Its unit starts as the NO_OP placeholder until the first
    * bind.
    */
   public final PanelButtonController panelButton = new PanelButtonController();

   /**
    * An inner class, so the first bind can read the fragment's panel type, meeting flag and
    * message channel. The other methods forward to the current unit.
    */
   public class PanelButtonController {
      VideoConsultationPanelButtonUnit buttonUnit = VideoConsultationPanelButtonUnit.NO_OP;
      /** The look guid the panel's button applies (blanked before an empty-look apply). */
      private String value = "";

      public String getValue() {
         return this.value;
      }

      public void setValue(final String value) {
         this.value = value;
      }

      public void bindClickListener(final View.OnClickListener clickListener) {
         // A new unit is created only while the field holds the NO_OP placeholder. Later binds
         // reuse that unit but still pass the type and listener again.
         if (this.buttonUnit == VideoConsultationPanelButtonUnit.NO_OP) {
            this.buttonUnit = VideoConsultationPanelButtonUnit.create(getPanelButtonType(),
                    hasMeetingInfo, LiveBaseFragment.this, messageType);
         }
         this.buttonUnit.bind(getPanelButtonType(), clickListener);
      }

      public boolean isVisible() {
         return this.buttonUnit.isVisible();
      }

      public boolean canShow() {
         // Returns false if the public messageType field has been set to null, without asking the
         // unit.
         return messageType != null && this.buttonUnit.canShow();
      }

      public boolean isEnabled() {
         return this.buttonUnit.isEnabled();
      }

      void refreshButton() {
         this.buttonUnit.refresh();
      }

      public void showButton() {
         this.buttonUnit.show();
      }

      public void hideButton() {
         this.buttonUnit.hide();
      }

      public void addDeepLinkTag(final String s) {
         this.buttonUnit.addDeepLinkTag(s);
      }

      public void removeDeepLinkTag(final String s) {
         this.buttonUnit.removeDeepLinkTag(s);
      }

      public void setDeepLinkTag(final String s) {
         this.buttonUnit.setDeepLinkTag(s);
      }

      public boolean isSelected() {
         return this.buttonUnit.isSelected();
      }

      /** The unit shows and hides the button at once (no animation), so it is never between the two. */
      public boolean isAnimating() {
         return false;
      }

      public boolean isShownUnselected() {
         // True only when the unit reports visible and not selected.
         return this.isVisible() && !this.isSelected();
      }

      public MeetingInfo getMeetingInfo() {
         return this.buttonUnit.getMeetingInfo();
      }
   }


   /**
    * The selected item must be a PaletteItem, or the cast throws. The result is a copy, so the
    * palette's own colour is not changed.
    */
   public static YMKPrimitiveData.Color getDefaultColorItem(final SkuUnit2 skuUnit,
                                                            final BeautyMode beautyMode,
                                                            final ColorListAdapter<?, ?> colorAdapter) {
      // A palette with no colours yields null.
      if (CollectionUtils.isEmpty(((ColorListAdapter.PaletteItem) colorAdapter.getSelectedItem()).getColors())) {
         return null;
      }
      YMKPrimitiveData.Color color = ((ColorListAdapter.PaletteItem) colorAdapter.getSelectedItem())
              .getColors().get(0);
      // If LiveLookManager's colour for this mode equals the first palette colour, that instance
      // is copied instead.
      final YMKPrimitiveData.Color originalColor = LiveLookManager.getInstance().getColor(beautyMode);
      if (originalColor != null && originalColor.equals(color)) {
         color = originalColor;
      }

      final YMKPrimitiveData.Color colorCopy = new YMKPrimitiveData.Color(color);
      // An intensity of -1 is replaced with the default intensity of the pattern at the mode's
      // pattern index. For example, a colour at -1 with a pattern default of 50 returns a copy at
      // 50.
      if (color.getIntensity() == -1) {
         colorCopy.setIntensity(skuUnit.getPattern(new SkuUnit2.PatternIndices.Builder()
                 .setIndex(LiveLookManager.getPatternIndex(beautyMode)).build()).getDefaultIntensity());
      }

      return colorCopy;
   }

   /**
    * Unlike getDefaultColorItem, this writes intensities into the colours of the list it returns
    * rather than into a copy.
    */
   public static List<YMKPrimitiveData.Color> getColorListWithDefaults(final SkuUnit2 skuUnit,
                                                                       final BeautyMode beautyMode,
                                                                       final ColorListAdapter<?, ?> colorAdapter) {
      List<YMKPrimitiveData.Color> colors = ((ColorListAdapter.PaletteItem) colorAdapter.getSelectedItem()).getColors();
      final List<YMKPrimitiveData.Color> originalColors = LiveLookManager.getInstance().getColors(beautyMode);
      // LiveLookManager's list is used only if it is non-empty, equal to the adapter's colours,
      // and for the same palette guid. Otherwise the adapter's colours are kept.
      if (!CollectionUtils.isEmpty(originalColors)
              && originalColors.equals(colors)
              && ((ColorListAdapter.PaletteItem) colorAdapter.getSelectedItem()).getPalette().getGuid()
                      .equals(LiveLookManager.getInstance().getPaletteGuid(beautyMode))) {
         colors = originalColors;
      }

      // Computed once, before the loop, with the same pattern lookup as getDefaultColorItem.
      final int defaultPigmentDepth = skuUnit.getPattern(new SkuUnit2.PatternIndices.Builder()
              .setIndex(LiveLookManager.getPatternIndex(beautyMode)).build()).getDefaultIntensity();
      // Only colours at -1 change. Colours that already have an intensity keep it.
      for (final YMKPrimitiveData.Color color : colors) {
         if (color.getIntensity() == -1) {
            color.setIntensity(defaultPigmentDepth);
         }
      }

      return colors;
   }


   /**
    * Same -1 filling as getColorListWithDefaults, but on the list from the adapter's selected
    * item, with no comparison against LiveLookManager.
    */
   public static List<YMKPrimitiveData.Color> fillDefaultColors(final SkuUnit2 skuUnit,
                                                             final BeautyMode beautyMode,
                                                             final ColorListAdapter<?, ?> colorAdapter) {
      final List<YMKPrimitiveData.Color> colors = ((ColorListAdapter.PaletteItem) colorAdapter.getSelectedItem()).getColors();

      final int defaultPigmentDepth = skuUnit.getPattern(new SkuUnit2.PatternIndices.Builder()
              .setIndex(LiveLookManager.getPatternIndex(beautyMode)).build()).getDefaultIntensity();
      for (final YMKPrimitiveData.Color color : colors) {
         if (color.getIntensity() == -1) {
            color.setIntensity(defaultPigmentDepth);
         }
      }
      return colors;
   }

   /** Whether a tryout was shown, and whether it was finished, as last logged. */
   private static boolean tryoutStarted;
   private static boolean tryoutApplied;

   /**
    * Sets the event flags and the static copies together. Showing a tryout resets applied to
    * false.
    */
   public static void logTryoutShown() {
      YMKTryoutEvent.setFlags(true, false);
      tryoutStarted = true;
      tryoutApplied = false;
   }

   /**
    * Finished implies started, so both flags become true.
    */
   public static void logTryoutFinished() {
      YMKTryoutEvent.setFlags(true, true);
      tryoutStarted = true;
      tryoutApplied = true;
   }

   public static boolean isTryoutStarted() {
      return tryoutStarted;
   }

   public static boolean isTryoutApplied() {
      return tryoutApplied;
   }

   public final int getMode() {
      return this.currentMode;
   }

   /**
    * Passing the current mode does nothing, so onModeChanged fires only on an actual change.
    */
   public final void setMode(final int val) {
      if (val != this.getMode()) {
         this.currentMode = val;
         this.onModeChanged(val);
      }
   }

   protected void onModeChanged(final int val) {
   }

   public BusySession getBusySession() {
      // Needs support, which onActivityCreated sets.
      return this.support.showDefaultBusy();
   }

   private static final String TAG = "LiveBaseFragment";

   /**
    * Shows a cancelable busy overlay anchored to the camera back button. A back press closes it
    * and passes the back press on to a live activity.
    */
   public void showExitDialog() {
      Log.debug(TAG, "", new NotAnError());
      // The holder is static, so this may close an overlay left by another instance.
      if (sNoOpCallback.hasSession()) {
         sNoOpCallback.close();
      }
      // The cast requires showDefaultBusy to return a WindowOverlay.
      final WindowOverlay overlay = (WindowOverlay) this.support.showDefaultBusy();
      sNoOpCallback.set(overlay);
      overlay.setAnchorView(ViewGroupUtils.findView(this.getActivity(), R.id.cameraBackButton));
      overlay.setCancelable(true);
      // The overlay is closed before the activity handles back.
      overlay.setBackPressListener(() -> {
         overlay.close();
         final Activity activity = this.getActivity();
         if (ActivityUtils.isAlive(activity)) {
            activity.onBackPressed();
         }
         return false;
      });
   }

   public interface OnValueChangedListener {
      void onValueChanged(final int value);
   }

   /**
    * return [1, n)
    */
   public int randomIndex(final int n, final int prevIndex) {
      // Any n below 2 yields 0. For n of 2 or more the result is drawn from [1, n) and, when n is
      // above 2, retried until it differs from prevIndex.
      if (n < 2) {
         return 0;
      }
      final Random random = new Random();
      // nextInt needs a positive bound, so n must be at least 2 here. With n = 2 the only result
      // is 1, so it is returned even when it equals prevIndex.
      final int res = random.nextInt(n - 1) + 1;
      if (res == prevIndex && n > 2) {
         return this.randomIndex(n, prevIndex);
      } else {
         return res;
      }
   }

   /**
    * The deep-link type comes from the beauty mode. The whitelist and blacklist checks both
    * compare against it.
    */
   protected String getDeepLinkType2() {
      return this.getBeautyMode().getDeepLinkType();
   }

   protected boolean isWhitelistedDeepLink() {
      final List<?> whitelist = ConsultationModeUnit.getConsultationItem().getDeepLinkWhitelist();
      // A null or empty whitelist means nothing is whitelisted.
      if (CollectionUtils.isEmpty(whitelist)) return false;

      return whitelist.contains(getDeepLinkType2());
   }

   protected boolean isBlacklistedDeepLink() {
      final List<?> blacklist = ConsultationModeUnit.getConsultationItem().getDeepLinkBlacklist();
      // A null or empty blacklist means nothing is blacklisted.
      if (CollectionUtils.isEmpty(blacklist)) return false;

      return blacklist.contains(getDeepLinkType2());
   }

   /**
    * Capture is enabled only when the type is blacklisted and video is true. For example, video
    * false always disables it. Cameras that are not LiveCameraOverlay are left untouched.
    */
   protected void applyBlacklistFlag(final boolean video) {
      if (camera instanceof LiveCameraOverlay) {
         ((LiveCameraOverlay) camera).setCaptureEnabled(isBlacklistedDeepLink() && video);
      }
   }
}
