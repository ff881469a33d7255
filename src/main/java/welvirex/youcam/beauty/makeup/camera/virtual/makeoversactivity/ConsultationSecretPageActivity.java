/*
 * Shows the consultation-mode secret settings page. It displays the expiry time, brand id, store
 * id and device id, and binds rows for changing the store or brand, sending feedback and flushing
 * pending analytics events. Changing the store runs a location update off the main thread, then
 * clears the pending brand and relaunches consultation. The flush row reads Countly's queue each
 * time it is set up, and it is set up again after a successful flush, so its status text and click
 * handler follow the queue state.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyberlink.uma.countly.Countly;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.PermissionChecker;

import java.text.SimpleDateFormat;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewBinders;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.FlushEventsProgressDialog;

import widget.dialogs.AlertDialog;

/**
 * Consultation Secret Page
 */
public final class ConsultationSecretPageActivity extends FeedbackLaunchActivity {
    @Override
    protected void initViews() {
        // Each setup step looks up its own view in the layout from getLayoutId, so the steps do
        // not depend on one another's order.
        setupBackButton();
        setupChangeStoreButton();
        setupFeedbackButton();
        showExpiredDate();
        showBrandId();
        setupChangeBrandButton();
        showStoreId();
        showDeviceId();
        setupFlushEventsButton();
    }

    private void setupBackButton() {
        final ImageView backBtn = (ImageView) findViewById(R.id.btn_setting_back);
        backBtn.setImageResource(R.drawable.image_selector_camera_back_btn);
        // The back image only delegates to onBackPressed, so it behaves the same as the system
        // back key.
        backBtn.setOnClickListener(this::onBackClicked2);
    }

    private void onBackClicked2(final View v) {
        onBackPressed();
    }

    private void setupChangeStoreButton() {
        // The row's click handler is the result of PermissionChecker.guard for this activity
        // wrapped around onChangeStoreClicked, not the method itself.
        ViewBinders.bindGotoRow(this.findViewById(R.id.changeStoreButton), R.string.consultation_change_store,
                PermissionChecker.guard(PermissionChecker.forActivity(this), this::onChangeStoreClicked));
    }

    private void onChangeStoreClicked(final View v) {
        changeStore();
    }

    private void changeStore() {
        // The busy indicator is opened before subscribing, and doFinally closes it whether the
        // update completes, errors or is disposed.
        BusySession session = showDefaultBusy();
        // The update runs on the io scheduler and reports back on the main thread, where
        // completion calls exitConsultation and any error shows the connection dialog; the
        // subscription is registered through addDisposable.
        addDisposable(
            ConsultationModeUnit.requestLocationUpdate()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe(this::exitConsultation, throwable -> showConnectionError()));
    }

    /**
     * Runs only after the location update completes: the pending brand is cleared first, then
     * consultation is launched from this activity.
     */
    private void exitConsultation() throws Exception {
        ConsultationModeUnit.clearBrandPending();
        ConsultationModeUnit.launchConsultation(this);
    }

    private void setupFeedbackButton() {
        ViewBinders.bindGotoRow(this.findViewById(R.id.sendFeedbackButton), R.string.consultation_feedback, this.feedbackClickListener);
    }

    private void showExpiredDate() {
        final TextView textView = (TextView) this.findViewById(R.id.consultationExpiredDate);
        final long expiredTime = QuickLaunchPreferenceHelper.QuickLaunchFlags.getExpiryTime();
        // The stored value is used as epoch milliseconds, because DateFormat.format accepts a
        // Number that way; zero or a negative value leaves the text view as the layout set it.
        if (expiredTime > 0) {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", DateUtils2.getLocale());
            textView.setText(simpleDateFormat.format(expiredTime));
        }
    }

    private void showBrandId() {
        ((TextView) findViewById(R.id.consultationBrandID)).setText(ConsultationModeUnit.getBrandId());
    }

    private void setupChangeBrandButton() {
        ViewBinders.bindGotoRow(this.findViewById(R.id.changeBrandIdButton), R.string.consultation_change_id,
                PermissionChecker.guard(PermissionChecker.forActivity(this), this::onBackClicked));
    }

    /**
     * Despite the name, this opens the brand id input through ConsultationModeUnit using this
     * activity's support object.
     */
    private void onBackClicked(View v) {
        ConsultationModeUnit.showBrandIdInput(this, this.support);
    }

    /**
     * The store row shows the brand setting's store id and the device row this device's id, the one
     * a store binds (StatusMonitor).
     */
    private void showStoreId() {
        ((TextView) findViewById(R.id.consultationStoreID)).setText(ConsultationModeUnit.getStoreId());
    }

    /**
     * Shows the id returned by UMAUniqueID.getId for this context.
     */
    private void showDeviceId() {
        ((TextView) findViewById(R.id.consultationDeviceID)).setText(com.cyberlink.uma.UMAUniqueID.getId(this));
    }

    private void setupFlushEventsButton() {
        final RelativeLayout button = (RelativeLayout) this.findViewById(R.id.flushAllEventsBtn);
        TextView statusView = (TextView) this.findViewById(R.id.eventsQueueStatus);
        // With events queued the row shows "pending" and becomes clickable; otherwise it shows
        // "all sent" and its listener is cleared, so tapping does nothing.
        if (Countly.hasPendingEvents()) {
            statusView.setText(R.string.pending);
            button.setOnClickListener(PermissionChecker.guard(PermissionChecker.forActivity(this), (View ignore) -> this.onFeedbackClicked(ignore)));
        } else {
            statusView.setText(R.string.all_sent);
            button.setOnClickListener(null);
        }
    }

    private void onFeedbackClicked(View v) {
        // Connectivity is checked before confirming, so an offline tap goes straight to the
        // connection error instead of a flush attempt.
        if (YMKNetworkAPI.isNetworkAvailable()) {
            // setupFlushEventsButton is passed as the success callback so the row re-reads the
            // queue after the flush.
            confirmFlushEvents(this::setupFlushEventsButton);
        } else {
            showConnectionError();
        }
    }

    private void confirmFlushEvents(final Runnable successCallback) {
        // Only the positive button starts a flush; cancel has no listener.
        new AlertDialog.Builder(this)
                .withoutTitle()
                .setMessage(R.string.flush_events_prompt)
                .setPositiveButton(R.string.btn_yes, PermissionChecker.guard(PermissionChecker.forActivity(this), (DialogInterface dialog, int which) -> this.onFlushConfirmed(successCallback, dialog, which)))
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    private void onFlushConfirmed(Runnable successCallback, DialogInterface dialog, int which) {
        // The dialog and button index are not used; the progress dialog receives the callback that
        // refreshes the flush row.
        final FlushEventsProgressDialog progressDialog = new FlushEventsProgressDialog(this, successCallback);
        progressDialog.show();
    }

    private void showConnectionError() {
        // The retry button has no listener attached, so it does not repeat the failed action.
        new AlertDialog.Builder(this)
                .withoutTitle()
                .setMessage(R.string.check_connection_prompt)
                .setPositiveButton(R.string.more_retry, null)
                .show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_consultation_secret_page;
    }

    @Override
    protected String getPageName() {
        return "consultationSecretPageActivity";
    }
}
