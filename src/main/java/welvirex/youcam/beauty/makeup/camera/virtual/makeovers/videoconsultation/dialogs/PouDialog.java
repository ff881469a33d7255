/*
 * Shows one gift from a gift detail and claims it on the server when the user confirms. The
 * Builder copies the gift's amount, image URL, title, description and id, and the private
 * constructor copies them again; onCreate then fills the views and wires the confirm button.
 * Confirming closes the dialog first, then calls claimGift with the account token. On success it
 * may show a short prompt with the amount. The builder's dismiss runnable then runs on the UI
 * thread in every path except the prompt path when the activity check fails after the delay.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;

import widget.PfImageView;
import widget.dialogs.AlertDialog;
import widget.dialogs.BaseDialog;

/**
 * Gift dialog that shows a gift's amount, image, title and description and claims it on confirm;
 * it cannot be cancelled unless the builder allows it.
 */
public class PouDialog extends BaseDialog {
    /**
     * Log tag for the claim success and failure messages.
     */
    private final String tag = "POUDialog";
    private final String title;
    private final String description;
    private final long amount;
    private final String imageUrl;
    private final long giftId;
    private final Activity activity;
    /**
     * Holds the builder's onDismiss runnable, but it is only run from the claim callbacks, so
     * closing the dialog with Back never runs it.
     */
    private final Runnable onClaimed;
    /**
     * When true, a successful claim shows a prompt with the amount for two seconds before
     * onClaimed runs.
     */
    private final boolean showPrompt;
    /**
     * Set in initViews, so it is null until onCreate has run.
     */
    private TextView confirmButton;

    public static class Builder {
        private Runnable onDismiss;
        private final Activity activity;
        private final int layout;
        private final long amount;
        private final String imageUrl;
        private final String title;
        private final String description;
        private final long giftId;
        private boolean showPrompt;
        private boolean cancelable;

        /**
         * Every display value comes from giftDetail.getGift(), but the id comes from the gift
         * detail itself, and that id is what claimGift receives.
         */
        public Builder(Activity activity, DoNetworkUser.GiftDetail giftDetail) {
            this.activity = activity;
            layout = R.layout.dialog_one_to_one_pou;
            amount = giftDetail.getGift().getAmount();
            imageUrl = giftDetail.getGift().getImageUrl();
            title = giftDetail.getGift().getTitle();
            description = giftDetail.getGift().getDescription();
            giftId = giftDetail.getId();
        }

        public Builder setOnDismiss(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }

        /**
         * Off unless set; it chooses between the prompt and the immediate branch of a successful
         * claim.
         */
        public Builder setShowPrompt(boolean showPrompt) {
            this.showPrompt = showPrompt;
            return this;
        }

        /** Back closes the dialog (unclaimed); off unless set. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public PouDialog build() {
            return new PouDialog(this);
        }

        public PouDialog show() {
            PouDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

    private PouDialog(Builder builder) {
        super(builder.activity, builder.layout, 0);
        activity = builder.activity;
        amount = builder.amount;
        imageUrl = builder.imageUrl;
        title = builder.title;
        description = builder.description;
        giftId = builder.giftId;
        onClaimed = builder.onDismiss;
        showPrompt = builder.showPrompt;

        setCancelable(builder.cancelable);
        // Touches outside never close the dialog, even when Back is allowed to.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        TextView amountTextView = findViewById(R.id.amount);
        TextView descriptionTextView = findViewById(R.id.description);
        TextView titleTextView = findViewById(R.id.title);
        confirmButton = findViewById(R.id.btnWelcomeGiftConfirm);
        PfImageView iconImageView = findViewById(R.id.imgGift);

        // The long amount is shown as plain digits, e.g. 120 becomes "120".
        amountTextView.setText(String.valueOf(amount));
        iconImageView.setImageURI(Uri.parse(imageUrl));
        descriptionTextView.setText(description);
        titleTextView.setText(title);
        setupConfirmButton();
    }

    private void setupConfirmButton() {
        // Without signed-in user info the confirm button gets no listener, so tapping it does
        // nothing and the gift cannot be claimed from this dialog.
        if (AccountManager.getUserInfo() == null) {
            return;
        }
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    private void onConfirmClick(View view) {
        // The dialog is closed before the request starts, so the outcome is reported only through
        // the prompt or onClaimed.
        dismiss();
        DoNetworkUser.claimGift(AccountManager.getAccountToken(), giftId).then(new PromisedTask.TaskCallback<Void>() {
            @Override
            protected void onDone(Void result) {
                // On success without showPrompt, or when the activity check fails, onClaimed runs
                // at once.
                if (showPrompt && PermissionChecker.forActivity(activity).pass()) {
                    // The prompt text puts the amount into get_pou_prompt; an amount of 50 fills
                    // in "50".
                    final Dialog dialog = new AlertDialog.Builder(activity)
                            .setNegativeButton()
                            .setMessage(String.format(activity.getResources().getString(R.string.get_pou_prompt),
                                    String.valueOf(amount)))
                            .show();
                    // After 2 seconds (2000 ms) dismissAndFinish closes the prompt and runs
                    // onClaimed.
                    AppContext.postDelayed(() -> dismissAndFinish(dialog), TimeUnit.SECONDS.toMillis(2));
                } else {
                    // runOnUiThread runs the runnable at once if already on the UI thread,
                    // otherwise posts it there.
                    activity.runOnUiThread(onClaimed);
                }

                VideoConsultationUtility.VideoConsultLog.info(tag, "claimGift success");
            }

            private void dismissAndFinish(Dialog dialog) {
                // If the activity is gone, onClaimed is skipped.
                if (PermissionChecker.forActivity(activity).pass()) {
                    // The prompt may already be closed by then, so it is dismissed only while
                    // still showing.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    activity.runOnUiThread(onClaimed);
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                VideoConsultationUtility.VideoConsultLog.error(tag, "claimGift fail, task error: " + error);
                // A failed claim still runs onClaimed, so the runnable alone does not tell success
                // from failure.
                activity.runOnUiThread(onClaimed);
            }
        });
    }
}
