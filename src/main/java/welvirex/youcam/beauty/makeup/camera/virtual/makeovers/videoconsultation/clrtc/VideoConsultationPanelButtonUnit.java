/*
 * Drives the video-consultation button strip on a live-makeup panel. create() returns the shared
 * do-nothing unit unless the panel type is not NONE and the feature is enabled; otherwise it
 * returns an ActiveButtonUnit built over the fragment's view. The caller binds a Type to choose
 * one button, then uses refresh(), show() or hide() and the update methods to toggle that button.
 * Teaching mode is a boolean extra on the hosting activity's Intent, so any unit of that activity
 * reads the same state. The switch asks for a change by sending a message on the MessageChannel,
 * and the state only flips when the acknowledgement arrives; release() removes the listener the
 * constructor registered.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Preconditions;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.MessageChannel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.MessageHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload.LookSyncMessage;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraBasePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

import widget.dialogs.AlertDialog;

public abstract class VideoConsultationPanelButtonUnit {
    /**
     * Shared stateless instance returned by create() when no button applies; each call does
     * nothing and each query reports false or null, so callers can use it like an active unit.
     */
    public static final VideoConsultationPanelButtonUnit NO_OP = new VideoConsultationPanelButtonUnit() {
        public void show() {
        }

        public void updateLookDetails(String a_LookId) {
        }

        public void bind(Type a_Type, View.OnClickListener a_ButtonClickListener) {
        }

        public void hide() {
        }

        public void updateAddToCart(String a_LookId) {
        }

        @Override
        public void updateTeachMode(String lookId) {
        }

        @Override
        public boolean isTeachingInMeeting() {
            return false;
        }

        public boolean isTeachingOutsideMeeting() {
            return false;
        }

        public boolean isTeachingMode() {
            return false;
        }

        @Override
        public void showIndicatorIfNeeded() {
        }

        @Override
        public boolean hasMeeting() {
            return false;
        }

        public void release() {
        }

        @Override
        public MeetingInfo getMeetingInfo() {
            return null;
        }
    };

    /**
     * A disabled feature or a NONE type always yields the shared NO_OP instance, so no views are
     * looked up in that case.
     */
    public static VideoConsultationPanelButtonUnit create(Type a_Type, boolean a_VideoConsultationFeatureEnabled, LiveBaseFragment a_Fragment, MessageChannel a_MessageChannel) {
        if (a_Type != Type.NONE && a_VideoConsultationFeatureEnabled) {
            return new ActiveButtonUnit(a_Fragment, a_MessageChannel);
        } else {
            return NO_OP;
        }
    }

    public abstract void updateLookDetails(String a_LookId);

    public abstract void bind(Type a_Type, View.OnClickListener a_ButtonClickListener);

    public abstract void show();

    public abstract void hide();

    public abstract void updateAddToCart(String a_LookId);

    public abstract void updateTeachMode(String lookId);

    public abstract boolean isTeachingInMeeting();

    public abstract boolean isTeachingOutsideMeeting();

    public abstract boolean isTeachingMode();

    public abstract void showIndicatorIfNeeded();

    public abstract boolean hasMeeting();

    public abstract void release();

    public abstract MeetingInfo getMeetingInfo();

    /** The tags of the deep links that asked for this button (a deep link may name the panel's button). */
    private final java.util.Set<String> deepLinkTags = new java.util.LinkedHashSet<>();

    /**
     * The set ignores a tag that is already present and keeps tags in insertion order.
     */
    public void addDeepLinkTag(String tag) {
        deepLinkTags.add(tag);
    }

    public void removeDeepLinkTag(String tag) {
        deepLinkTags.remove(tag);
    }

    /**
     * Replaces every earlier tag with this single one.
     */
    public void setDeepLinkTag(String tag) {
        deepLinkTags.clear();
        deepLinkTags.add(tag);
    }

    /** Whether the panel shows the button; NO_OP shows none. */
    public boolean isVisible() {
        return false;
    }

    /** Whether a button was chosen for the panel's type by bind(). */
    public boolean canShow() {
        return false;
    }

    /**
     * Base answer used by NO_OP; ActiveButtonUnit reports the bound button's state and false when
     * none is bound.
     */
    public boolean isEnabled() {
        return false;
    }

    public boolean isSelected() {
        return false;
    }

    /** Shows the panel when it has a button to show, else hides it. */
    public void refresh() {
        // canShow() stays false until bind() picks a button, so calling refresh() before bind()
        // hides the panel.
        if (canShow()) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Unit backed by real views under the fragment's root. selectedButton holds the one button
     * chosen by the last bind(), and every update and state query acts on it.
     */
    private static class ActiveButtonUnit extends VideoConsultationPanelButtonUnit {

        private final MeetingInfo meetingInfo;
        private final Activity activity;
        private final LiveBaseFragment fragment;
        private final MessageChannel messageChannel;

        private final View panel;
        private final View lookDetailsButton;
        private final View addToCartButton;

        private final View teachingModeArea;
        private final View teachingModeSwitch;
        private final View teachModeIndicator;
        /**
         * Assigned by startIndicatorAnimation and kept after the animation ends;
         * cancelIndicatorAnimation checks it for null first.
         */
        private ObjectAnimator indicatorAnimator;

        private final LifecycleUtils lifecycle;
        private final ActivityUtils.FeatureGate featureGate;
        private final ViewGroupUtils buttonGroup;
        private View selectedButton;

        /**
         * Requires an attached fragment whose view exists: Guava's checkNotNull throws
         * NullPointerException when getActivity() or getView() returns null.
         */
        private ActiveButtonUnit(LiveBaseFragment a_Fragment, MessageChannel a_MessageChannel) {
            fragment = a_Fragment;
            activity = Preconditions.checkNotNull(fragment.getActivity());
            // Uses the activity's busy controller when the host is a BaseFragmentActivity,
            // otherwise a new LifecycleUtils; every click listener set here is wrapped through it.
            lifecycle = activity instanceof BaseFragmentActivity ? ((BaseFragmentActivity) activity).busyController() : new LifecycleUtils();
            featureGate = PermissionChecker.forActivity(activity);
            messageChannel = a_MessageChannel;
            // lookSyncListener is declared further down, but Java runs all field initializers
            // before the constructor body, so it is already non-null here.
            messageChannel.addListener(LookSyncMessage.class, lookSyncListener);
            // A missing extra leaves meetingInfo null, which makes hasMeeting() and
            // isSpecialMode() both false.
            meetingInfo = activity.getIntent().getParcelableExtra("MEETING_INFO");

            panel = Preconditions.checkNotNull(a_Fragment.getView()).findViewById(R.id.unit_video_consultation_panel_button);

            lookDetailsButton = panel.findViewById(R.id.look_details_button);
            addToCartButton = panel.findViewById(R.id.add_to_cart_button);
            teachingModeArea = panel.findViewById(R.id.teaching_mode_area);
            teachingModeSwitch = panel.findViewById(R.id.teaching_mode_switch_button);
            teachModeIndicator = panel.findViewById(R.id.indicator_teach_mode);
            buttonGroup = ViewGroupUtils.of(lookDetailsButton, addToCartButton, teachingModeArea);
        }

        @Override
        public void showIndicatorIfNeeded() {
            // The indicator shows at most once per Intent, because the flag is removed before the
            // animation starts and later calls read false. It also needs a meeting and a panel
            // that is on screen; isShown() checks the visibility of the ancestors too.
            if (hasMeeting() && panel.isShown() && activity.getIntent().getBooleanExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", false)) {
                activity.getIntent().removeExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR");
                teachModeIndicator.setVisibility(View.VISIBLE);
                startIndicatorAnimation();
            }
        }

        @Override
        public void updateLookDetails(String a_LookId) {
            // Like the other two update methods, this sets the visibility of whichever button
            // bind() chose, not a fixed button; for example, a look with no products makes the
            // selected button GONE.
            setSelectedVisible(VideoConsultationUtility.getInstance().getLookProducts(a_LookId) != null);
        }

        @Override
        public void updateAddToCart(String a_LookId) {
            setSelectedVisible(VideoConsultationUtility.getInstance().getAddToCartInfo(a_LookId) != null);
        }

        @Override
        public void updateTeachMode(String lookId) {
            // Non-null teach-mode info shows the selected button; null removes it from layout.
            setSelectedVisible(VideoConsultationUtility.getInstance().getTeachModeInfo(lookId) != null);
        }

        private void setSelectedVisible(boolean a_Visible) {
            // Does nothing before bind() or when bind() chose no button.
            if (selectedButton != null) {
                selectedButton.setVisibility(a_Visible ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void bind(Type a_Type, View.OnClickListener a_ButtonClickListener) {
            // Clearing the earlier choice first means a type with no case below (NO_BUTTON, NONE)
            // ends with no selected button and canShow() false.
            buttonGroup.reset();
            selectedButton = null;
            switch (a_Type) {
                case LOOK_DETAILS:
                    selectedButton = lookDetailsButton;
                    break;
                case ADD_TO_CART:
                    // in a meeting, the add-to-cart button is only used in special mode
                    if (!hasMeeting() || isSpecialMode()) {
                        selectedButton = addToCartButton;
                    }
                    break;
            }

            // For example, in a meeting whose type is not 2, the teaching area is shown, its
            // switch gets a click handler, and its activated state mirrors the Intent flag;
            // outside a meeting or in special mode, this block is skipped.
            if (hasMeeting() && !isSpecialMode()) {
                teachingModeArea.setVisibility(View.VISIBLE);
                teachingModeSwitch.setOnClickListener(lifecycle.wrap(new TeachModeClickListener()));
                setTeachingActivated(isTeachingMode());
            }

            // A null listener leaves the selected button without a click handler, but the button
            // still counts for canShow().
            if (selectedButton != null && a_ButtonClickListener != null) {
                selectedButton.setOnClickListener(lifecycle.wrap(a_ButtonClickListener));
            }
        }

        @Override
        public void show() {
            panel.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean isVisible() {
            return panel.getVisibility() == View.VISIBLE;
        }

        @Override
        public boolean canShow() {
            return selectedButton != null;
        }

        @Override
        public boolean isEnabled() {
            return selectedButton != null && selectedButton.isEnabled();
        }

        @Override
        public boolean isSelected() {
            return selectedButton != null && selectedButton.isSelected();
        }

        @Override
        public void hide() {
            // INVISIBLE keeps the panel's layout space, unlike GONE. The teaching area inside the
            // panel is hidden as well, so in a meeting with no selected button, refresh() also
            // hides the switch.
            panel.setVisibility(View.INVISIBLE);
        }

        /**
         * True only when meeting info exists and its inMeeting flag is set; info with inMeeting
         * false counts as no meeting.
         */
        public boolean hasMeeting() {
            MeetingInfo meetingInfo = getMeetingInfo();
            return meetingInfo != null && meetingInfo.inMeeting;
        }

        @Override
        public void release() {
            // Needed when the unit is discarded, since otherwise the channel keeps a listener
            // whose code refers to this unit and its views.
            messageChannel.removeListener(LookSyncMessage.class, lookSyncListener);
        }

        @Override
        public MeetingInfo getMeetingInfo() {
            return meetingInfo;
        }

        public boolean isSpecialMode() {
            MeetingInfo a_MeetingInfo = meetingInfo;
            // Special mode depends only on the meeting type being 2, whether or not inMeeting is
            // set.
            return a_MeetingInfo != null && a_MeetingInfo.type == 2;
        }

        @Override
        public boolean isTeachingInMeeting() {
            // When the flag is set, exactly one of isTeachingInMeeting and
            // isTeachingOutsideMeeting is true, depending on hasMeeting().
            return isTeachingMode() && hasMeeting();
        }

        @Override
        public boolean isTeachingOutsideMeeting() {
            return isTeachingMode() && !hasMeeting();
        }

        @Override
        public boolean isTeachingMode() {
            // The flag lives on the activity's Intent, so every unit built for that activity sees
            // it; it reads false when absent.
            return activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
        }

        private void setTeachingActivated(boolean a_Activated) {
            // Only the area's activated state is changed here; TeachModeClickListener reads
            // activated on the clicked view to choose between enter and leave.
            teachingModeArea.setActivated(a_Activated);
        }

        private void enableTeachingMode() {
            activity.getIntent().putExtra("BUNDLE_KEY_IS_TEACHING_MODE", true);
            setTeachingActivated(true);
        }

        private void disableTeachingMode() {
            // Removing the extra gives the same reading as storing false, because getBooleanExtra
            // defaults to false.
            activity.getIntent().removeExtra("BUNDLE_KEY_IS_TEACHING_MODE");
            setTeachingActivated(false);
        }

        private void cancelIndicatorAnimation() {
            // Does nothing when no animation was ever started.
            if (indicatorAnimator != null) {
                indicatorAnimator.cancel();
                indicatorAnimator.removeAllListeners();
            }
        }

        private void startIndicatorAnimation() {
            // Timing: a repeat count of 6 in REVERSE mode plays 7 passes of 500 ms each. The
            // indicator therefore bobs by delta for 3.5 s, and the last pass ends at original +
            // delta, just before the view is hidden.
            float original = teachModeIndicator.getTranslationY();
            float delta = ResourceUtils.getDimension(R.dimen.t2dp);
            indicatorAnimator = ObjectAnimator.ofFloat(teachModeIndicator, View.TRANSLATION_Y, original, original + delta);
            indicatorAnimator.setRepeatCount(6);
            indicatorAnimator.setRepeatMode(ValueAnimator.REVERSE);
            indicatorAnimator.setDuration(500);
            indicatorAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the animation finishes, the indicator is removed from layout and the
                    // animator's listeners are dropped.
                    teachModeIndicator.setVisibility(View.GONE);
                    cancelIndicatorAnimation();
                }
            });
            indicatorAnimator.start();
        }

        private class TeachModeClickListener implements View.OnClickListener {

            @Override
            public void onClick(final View v) {
                // A dialog opens only when the feature gate passes and the RTC call has not
                // finished. The clicked view's activated state picks the direction: for example, a
                // switch that is not activated offers Enter, which sends ENTER when confirmed.
                if (featureGate.pass() && !isSessionFinished()) {
                    final boolean enterAction = !v.isActivated();
                    final TeachModeClickListener self = this;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setDefaultStyle();
                    if (enterAction) {
                        builder.setNegativeButton(R.string.common_Cancel, self::dismissEnterDialog)
                                .setPositiveButton(R.string.teaching_mode_enter, onEnterConfirmed(v))
                                .setMessage(R.string.teaching_mode_dialog_enter);
                    } else {
                        builder.setNegativeButton(R.string.common_Cancel, self::dismissLeaveDialog)
                                .setPositiveButton(R.string.leave_app_hint, onLeaveConfirmed(v))
                                .setMessage(R.string.teaching_mode_dialog_exit);
                    }
                    builder.create().show();
                }
            }

            private void dismissEnterDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private DialogInterface.OnClickListener onEnterConfirmed(View v) {
                return (dialog, which) -> sendTeachingAction(MessageHelper.Action.ENTER);
            }

            private void dismissLeaveDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private DialogInterface.OnClickListener onLeaveConfirmed(View v) {
                return (dialog, which) -> sendTeachingAction(MessageHelper.Action.LEAVE);
            }

            private boolean isSessionFinished() {
                // With no session, the call does not count as finished, so the dialog can still
                // open.
                VideoConsultBaseUI rtcSession = messageChannel.getRtcSession();
                return rtcSession != null && rtcSession.isCallFinished();
            }

            private void sendTeachingAction(MessageHelper.Action action) {
                // The switch stays disabled until a send failure re-enables it below or
                // lookSyncListener.onAck does; success alone leaves it disabled, so a second
                // request cannot start while one is pending.
                teachingModeSwitch.setEnabled(false);

                String panelTag = fragment.getPanelTag();
                // Fragments that are not a CameraBasePanel send an empty panel info string.
                String panelInfo = fragment instanceof CameraBasePanel ? ((CameraBasePanel) fragment).getPanelInfo() : "";
                AsyncHelper.addCallback(messageChannel.sendMessage(MessageHelper.createTeachModeMessage(action, panelTag, panelInfo)), new ResultCallback2<Void>() {
                    @Override
                    public void onSuccess(Void v1) {
                    }

                    @Override
                    public void onFailure(Throwable a_Throwable) {
                        teachingModeSwitch.setEnabled(true);
                    }
                });
            }
        }

        /**
         * onReceive does nothing; only acknowledgements change state. An ENTER ack sets the Intent
         * flag and activates the area, a LEAVE ack clears both, and any ack, even one matching
         * neither action, re-enables the switch.
         */
        private final MessageHelper.MessageListener<LookSyncMessage> lookSyncListener = new MessageHelper.MessageListener<LookSyncMessage>() {
            @Override
            public void onReceive(LookSyncMessage m_Message) {

            }

            @Override
            public void onAck(LookSyncMessage m_Message) {
                LookSyncMessage request = m_Message;
                if (MessageHelper.Action.ENTER.ack.equals(request.action)) {
                    enableTeachingMode();
                } else if (MessageHelper.Action.LEAVE.ack.equals(request.action)) {
                    disableTeachingMode();
                }
                teachingModeSwitch.setEnabled(true);
            }
        };
    }

    /**
     * NO_BUTTON still makes create() build an active unit, but bind() selects no button for it;
     * NONE makes create() return NO_OP.
     */
    public enum Type {LOOK_DETAILS, ADD_TO_CART, NO_BUTTON, NONE}
}
