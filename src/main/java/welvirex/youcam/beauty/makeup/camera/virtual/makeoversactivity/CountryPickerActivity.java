/*
 * Lets the user pick the app's country from a searchable CountryListFragment and applies the
 * choice after a confirm dialog. With no signed-in user, or a choice equal to the account region,
 * only the local locale changes; otherwise the account region is updated remotely first. Both
 * paths end in setCountry, which clears SKU country state, saves the country, clears caches on a
 * background thread and then, on the main thread, runs reloadTask to restart the app.
 * syncAccountCountry applies the same setCountry path to bring the stored country in line with the
 * account region. TraceLogger sections time each step.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cyberlink.beautycircle.controller.fragment.CountryListFragment;
import com.cyberlink.beautycircle.model.Country;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PointSystemUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.util.Locale;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRequester;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SessionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CleanHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.RestartHelper;

import widget.dialogs.AlertDialog;

public class CountryPickerActivity extends BaseFragmentActivity {

    private static final String TAG = "CountryPickerActivity";

    /**
     * Built once with the activity and wrapped in PermissionChecker.guard; it is the follow-up
     * passed to setCountry from the picker, and it restarts the app and closes this screen.
     */
    private final Runnable reloadTask = PermissionChecker.guard(PermissionChecker.forActivity(this), new Runnable() {
        @Override
        public void run() {
            reloadAndFinish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_picker);

        setupCountryFragment();

        setupBackButton();
    }

    private void setupCountryFragment() {
        Bundle bundle = new Bundle();
        // Pre-activates the currently stored country code in the list; the other two flags show
        // the current country and a search bar.
        bundle.putString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE", CountryPrefs
                .getCountryCode());
        bundle.putBoolean("BUNDLE_KEY_SHOW_CURRENT_COUNTRY", true);
        bundle.putBoolean("BUNDLE_KEY_SHOW_SEARCH_BAR", true);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Created through an overridable factory so a subclass can supply its own list fragment;
        // one click listener opens the confirm dialog for any row.
        final CountryListFragment fragment = createCountryFragment();
        fragment.setArguments(bundle);
        fragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showConfirmDialog(fragment);
            }
        });
        tx.replace(R.id.country_picker_scroll_content, fragment);
        tx.commit();
    }

    protected CountryListFragment createCountryFragment() {
        return new CountryListFragment();
    }

    private void showConfirmDialog(final CountryListFragment countryPicker) {

        new AlertDialog.Builder(this)
                .withoutTitle()
                .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling puts the fragment's selection back, so the list does not keep
                        // showing an unconfirmed choice.
                        countryPicker.resetSelection();
                    }
                })
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        final TraceLogger.TraceSection onClick =TraceLogger.begin( TAG,"showConfirmDialog::onClick");
                        final TraceLogger.TraceSection section = TraceLogger.begin(TAG,"countryPicker.getActivatedCountry");
                        final Country country = countryPicker.getSelectedCountry();
                        section.close();
                        final TraceLogger.TraceSection section2 =  TraceLogger.begin(TAG,"AccountManager.getAccountInfo");
                        UserInfo accountInfo = AccountManager.getUserInfo();
                        section2.close();

                        // The busy indicator opens before branching. The failure and exception
                        // paths below close it themselves; on success the restart from reloadTask
                        // follows instead.
                        final BusySession session = showBusy(0L, 0);

                        // No user info, or a selection whose code equals the account region
                        // ignoring case, needs no server call; for example, choosing "us" with
                        // account region "US" takes this branch.
                        if(accountInfo == null || country.getCode().equalsIgnoreCase(AccountManager.getAccountRegion())) {
                            final TraceLogger.TraceSection section4 = TraceLogger.begin(TAG,"AccountManager.setLocale");
                            AccountManager.setLocale(country.getCode());
                            section4.close();
                            final TraceLogger.TraceSection section5 = TraceLogger.begin(TAG, "AccountManager.dispatchAccountInfo");
                            AccountManager.dispatchAccountInfo();
                            section5.close();

                            setCountry(country, session, reloadTask);
                        }
                        else {
                            final TraceLogger.TraceSection section4 = TraceLogger.begin(TAG,"country.getCode");
                            // The region is written into the cached UserInfo before it is sent
                            // with the account token.
                            accountInfo.region = country.getCode();
                            section4.close();

                            try {
                                final TraceLogger.TraceSection section5 = TraceLogger.begin(TAG,"AccountManager.getAccountToken");
                                String token = AccountManager.getAccountToken();
                                section5.close();
                                final TraceLogger.TraceSection section6 = TraceLogger.begin(TAG,"AccountManager.setAccountInfo");
                                AccountManager.setAccountInfo(
                                        token,
                                        accountInfo,
                                        new AccountManager.AccountCallback() {
                                            @Override
                                            public void onSuccess() {
                                                setCountry(country, session, reloadTask);
                                            }

                                            @Override
                                            public void onFail(int errCode) {
                                                // On a failed account update the busy indicator
                                                // closes, the selection resets and the no-internet
                                                // dialog is shown; the country is not changed.
                                                session.close();
                                                countryPicker.resetSelection();
                                                showNoInternetDialog();
                                            }
                                        },
                                        false
                                ).execute();
                                section6.close();
                            } catch (Throwable e) {
                                Log.error(TAG, "", e);
                                session.close();
                                countryPicker.resetSelection();
                            }
                        }

                        onClick.close();

                    }
                })
                .setMessage(String.format(
                        Globals.getInstance().getResources().getString(R.string.confirm_select_country_description),
                        (PointSystemUtils.isPointSystemEnabled() ? Globals.getInstance().getResources().getString(R.string.confirm_select_country_point_system) : "")))
                .show();
    }

    protected void reloadAndFinish() {
        // The restart is requested before closeActivity so the new country takes effect in a fresh
        // start.
        RestartHelper.restart();
        closeActivity();
    }

    public static void syncAccountCountry(final Activity activity, final SessionProvider sessionProvider) {
        String accountRegion = AccountManager.getAccountRegion();
        // Nothing happens when the account has no region or it already matches the stored code,
        // ignoring case.
        if (TextUtils.isEmpty(accountRegion) || CountryPrefs.getCountryCode().equalsIgnoreCase(accountRegion)) {
            return ;
        }
        String[] locales = CountryPrefs.parseLocale(accountRegion);
        // A region that parseLocale cannot split is ignored; otherwise element 0 is the language
        // and element 1 the country.
        if (locales == null) {
            return;
        }
        final Locale locale = new Locale(locales[0], locales[1]);
        // The work is posted through Globals.post; the follow-up closes the busy indicator itself
        // and requests SKU status for the given activity.
        Globals.post(new Runnable() {
            @Override
            public void run() {
                final BusySession session = sessionProvider.showBusy(0L, 0);
                setCountry(new Country(locale, DateUtils2.getLocale()), session, new Runnable() {
                    @Override
                    public void run() {
                        session.close();
                        SkuRequester.requestSkuStatus(activity);
                    }
                });
            }
        });
    }

    /**
     * Saves the country, clears per-country SKU state and caches, then runs the given task on the
     * main thread. The task may be null. The session is closed here only on cancellation or
     * failure, so a follow-up task or a restart has to end it otherwise.
     */
    public static void setCountry(final Country country,
                                  final BusySession session,
                                  Runnable syncTaskAfterSetCountry) {

        final TraceLogger.TraceSection setCountry = TraceLogger.begin(TAG,"setCountry");

        final TraceLogger.TraceSection section = TraceLogger.begin(TAG,"AccountManager.setAppLocale");
        // The locale is set here as well, so callers get it even if they did not call
        // AccountManager.setLocale beforehand.
        AccountManager.setLocale(country.getCode());
        section.close();

        final TraceLogger.TraceSection section2 = TraceLogger.begin(TAG,"SettingHelper.setCountry");
        // SKU country state is cleared before saving the new country; if the cleanup is cancelled
        // or fails it is restored.
        SkuManager2.getInstance().clearCountryState();
        CountryPrefs.saveCountry(country);
        section2.close();

        final Runnable finalSyncTaskAfterSetCountry = syncTaskAfterSetCountry;

        // Callbacks are delivered on the main thread via CallingThread.MAIN, so the follow-up task
        // may touch views.
        AsyncHelper.addCallback(cleanCaches(), new ResultCallback2<Void>() {
            @Override
            public void onSuccess(Void result) {
                final TraceLogger.TraceSection section4 = TraceLogger.begin(TAG,"setCountry::onSuccess");
                onCountrySet();
                section4.close();
            }

            private void onCountrySet() {
                // The banner reload flag is set before the follow-up runs, including a follow-up
                // that restarts the app.
                LauncherBannerRequest.forceReload = true;

                if (finalSyncTaskAfterSetCountry != null) {
                    finalSyncTaskAfterSetCountry.run();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.error(TAG, "", e);
                // On failure or cancellation the cleared SKU country state is restored, even
                // though the new country has already been saved.
                SkuManager2.getInstance().restoreCountryState();
                session.close();
            }

            @Override
            public void onCancel() {
                SkuManager2.getInstance().restoreCountryState();
                session.close();
            }
        }, CallingThread.MAIN);
        setCountry.close();
    }

    public static ListenableFuture<Void> cleanCaches() {
        // The Callable returns null because the Void future carries no value; an exception from
        // clearAllCaches fails the future and reaches onFailure in setCountry.
        ListenableFutureTask<Void> future = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                final TraceLogger.TraceSection section3 = TraceLogger.begin(TAG,"CleanHelper.cleanSkuAndAllCaches");
                CleanHelper.clearAllCaches();
                section3.close();
                return null;
            }
        });

        // The task runs on the shared AsyncTask pool, and the returned future completes once cache
        // clearing finishes.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }

    private void showNoInternetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_select_country_no_internet_dialog_title)
                .setMessage(R.string.confirm_select_country_no_internet_dialog_message)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show();
    }

    private void setupBackButton() {
        findViewById(R.id.countryPickerBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The paused-page marker is cleared on resume and set to "countryPicker" in onPause.
        Globals.getInstance().setPausedPage((String) null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("countryPicker");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is tracked and consumed, so the decision to close is made on key
        // up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes this screen only when the press was tracked and not cancelled and no
        // fragment is on the back stack; any other case goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager().getBackStackEntryCount() == 0
                && event.isTracking() && !event.isCanceled()) {
            closeActivity();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean openSettings() {
        // Opening settings always starts SettingActivity and reports the request as handled.
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
        return true;
    }
}
