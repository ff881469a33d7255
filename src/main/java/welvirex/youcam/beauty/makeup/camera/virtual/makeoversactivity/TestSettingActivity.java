/*
 * Builds a developer settings screen whose rows show build, server and device info, run
 * maintenance actions, and edit the options held by the TestConfigHelper singleton. onCreate fills
 * the info, clean, action and IAP lists in populateMainList and the editable option list in
 * populateFileList, then binds the close, apply and delete buttons; onResume refreshes status from
 * disk. Editing a row changes the row's shown value, some handlers also write straight to
 * TestConfigHelper, and markChanged enables the apply button. Apply clears caches, copies every
 * row into TestConfigHelper on an IO thread, saves, rebuilds the list and offers to end the
 * process so the next launch uses the new file; delete removes the file through the same
 * reload-and-relaunch path. The apply button's enabled state doubles as the "unsaved edits" flag
 * that refreshStatus and handleBackPress read.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import com.pf.common.rx.MainScheduler;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.BcNetworkHistory;
import com.cyberlink.youcammakeup.jniproxy.CommonJNI;
import com.facebook.device.yearclass.YearClass;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.AppContext;
import com.pf.common.android.SharedPreferencesFiles;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.CrashMaker;
import com.pf.common.concurrent.FutureChain;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.io.IO;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.permission.PermissionRequest;
import com.google.common.base.Preconditions;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkHistoryEntry;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.DeviceFeatures;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.PfCameraFactory;

import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat.WorkManagerTestHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BaseConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.DownloadItemUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.MakeupCategoryDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuTestUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CleanHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.Md5Utils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.PurchaseHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about.AppVersion;

import widget.PreferenceView;
import widget.dialogs.AlertDialog;

public class TestSettingActivity extends BaseFragmentActivity {
    //========================================================================================================
    // Constant Variable
    //========================================================================================================
    private static final String TAG = "TestSettingActivity";

    /**
     * Names the per-export folder in exportFeedbackListener: year, month and day, an underscore,
     * then hour, minute and second, all joined by dashes so the name has no colons and is valid as
     * a folder name. Locale.US keeps the digits ASCII whatever the device locale is.
     * SimpleDateFormat is not thread-safe; in the shown code it is only used from a click handler
     * on the UI thread.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

    //========================================================================================================
    // Widget Variable
    //========================================================================================================
    private PreferenceView enableMemoryToastPreference;
    /**
     * These switch fields, like every row field set in populateFileList, are reassigned each time
     * that method rebuilds the list. They therefore point at the rows currently on screen, and
     * saveSettings reads their checked state when apply runs.
     */
    private PreferenceView enableRetrieveSkinRecord;
    private PreferenceView enableSkinCareScoreInputDialog;
    private PreferenceView forceEnableOpeningTutorial;
    private PreferenceView showSkuDownloadToast;
    private PreferenceView showSkuDebugInfoToast;
    private PreferenceView enableGcButton;
    private PreferenceView isVideoConsultationFreeButton;
    private PreferenceView enableVideoConsultFrameDumper;
    private PreferenceView enableVideoConsultFrameDumperDecode;
    private PreferenceView enableAdaptiveCameraFpsByQvi;
    private PreferenceView webContentDebug;
    private PreferenceView enableMakeupCamSaveOriginalPhoto;
    private PreferenceView acneSaveOriginalPhoto;
    private PreferenceView videoConsultRequestHd;
    private PreferenceView videoConsultProvideHd;
    private PreferenceView videoConsultForceCbr;
    private PreferenceView downloadMoreMakeup;
    private PreferenceView filterLayout;
    private PreferenceView forceGpuBenchmark;
    private PreferenceView printNetworkRequest;
    private PreferenceView enableLiveEyeContactIntensity;

    //========================================================================================================
    // Other Variable
    //========================================================================================================
    private boolean countryOverridden, ipCountryOverridden;

    /**
     * Static wrapper over clearAllCaches. It drops the banner caches at two points: in the apply
     * chain before saving, and right away when a new banner ad unit item id is confirmed.
     */
    private static void clearCaches() {
        clearAllCaches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.debug("TEST_SETTING", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);

        // populateMainList builds the rows and ends by calling populateFileList. bindButtons must
        // finish before onResume, because refreshStatus, called there, reads applyButton and
        // deleteFileButton.
        populateMainList();
        bindButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the paused page marker while this screen is in front; onPause sets it back to the
        // testSettingPage key.
        Globals.getInstance().setPausedPage((String) null);

        Log.debug("TEST_SETTING", "onResume");
        // refreshStatus reloads the config from disk only when no edits are pending, and
        // refreshBcServer picks up a server chosen in the BC picker while this screen was covered.
        refreshStatus();
        refreshBcServer();
    }

    @Override
    protected void onPause(){
        Globals.getInstance().setPausedPage("testSettingPage");
        super.onPause();
    }

    @Override
    public void handleBackPress() {
        // An enabled apply button means rows were edited and not saved. Leaving now drops the row
        // values, so the user is warned with a toast before the activity finishes.
        if (applyButton.isEnabled()) {
            ToastUtils.show((CharSequence) "Did not write file, change discard !!!");
        }

        finish();
        super.handleBackPress();
    }

    /**
     * Switch handler that, besides marking the row changed, clears the stored IAP account and the
     * account-hold info when the switch is turned off. Turning it on clears nothing.
     */
    private void onSwitchToggled(CompoundButton compoundButton, boolean checked) {
        markChanged(PreferenceView.fromSwitch(compoundButton));
        if (!checked) {
            IAPInfo.getInstance().setAccount(null, null);
            IAPPreferences.setAccountHoldInfo(null);
        }
    }

    //========================================================================================================
    // UI Widget Variable
    //========================================================================================================
    private PreferenceView advertisingIdPreference;

    /**
     * Shared by every switch row built in populateFileList. A toggle only marks the row changed;
     * the new state is read from the row later, when saveSettings runs.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markChanged(PreferenceView.fromSwitch(buttonView));
            }
    };

    private final CompoundButton.OnCheckedChangeListener checkedListener = this::onSwitchToggled;

    /**
     * Sends the close button through the activity's back handling instead of calling finish
     * directly.
     */
    private final OnClickListener closeListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Apply runs in two stages. buildApplyTask first waits for the country cache cleanup when
     * needed, then clears the banner caches. Only when that chain succeeds does onApplied save the
     * rows; this listener handles success only, so on failure the apply button stays enabled and
     * nothing here saves.
     */
    private final OnClickListener applyListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            buildApplyTask().addCallback(new ResultCallback2<Object>() {
                @Override
                public void onSuccess(Object result) {
                    onApplied();
                }
            });
        }

        // The first future is CountryPickerActivity.cleanCaches() only when countryOverridden or
        // ipCountryOverridden is set, for example after the hard-coded country dialog was
        // confirmed; otherwise it is an already completed future, so the chain moves straight to
        // clearing caches.
        private FutureChain<?> buildApplyTask() {
            return FutureChain.of(
                    countryOverridden || ipCountryOverridden ?
                            CountryPickerActivity.cleanCaches() : Futures.<Object>immediateFuture(null)
            )
                    .thenApply((Function<Object, Object>) this::clearCachesOnApply);
        }

        // applyChanges only subscribes to the save. The button is disabled right after, before the
        // main-thread completion can run, so refreshStatus inside reloadAfterApply sees no pending
        // edits and reloads the file that was just saved.
        private void onApplied() {
            applyChanges();
            applyButton.setEnabled(false);
        }

        // Runs as the thenApply step; its argument is the country cleanup result and is ignored.
        // It returns null because the chain only needs to signal completion.
        private Object clearCachesOnApply(Object ignored)  {
            clearCaches();
            BannerUtils.clearBanners();

            //noinspection ReturnOfNull
            return null;
        }
    };

    /**
     * Asks for confirmation first; deleteFiles only runs from the dialog's OK button.
     */
    private final OnClickListener deleteFileListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            confirmDeleteFile();
        }
    };

    /**
     * Clears the MD5 cache and then the app's user data, both directly on the UI thread and
     * without a confirmation dialog.
     */
    private final OnClickListener clearDataListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Md5Utils.clearCache();
            CleanHelper.clearAppUserData();
        }
    };

    private final OnClickListener dumpLauncherBannerListener = this::showCacheDump;

    /**
     * Collects the same feedback data a user report would build, with attachments, and copies each
     * attachment that still exists into a new folder under TestConfigHelper.EXPORT_FOLDER named
     * with DATE_FORMAT. A null feedback or an empty attachment list shows the error toast and
     * creates no folder. Null entries, blank paths and missing files are skipped. Any exception
     * ends the export with the error toast, and files copied before it stay in the folder.
     */
    private final OnClickListener exportFeedbackListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
                NetworkFeedback.FeedbackData feedback = PreviewFeedbackActivity.buildFeedback(new PreviewFeedbackActivity.Options.Builder().includeAttachments(true).build(), config);
                if (feedback != null && !CollectionUtils.isEmpty((Collection) feedback.attachments)) {
                    String dirName = DATE_FORMAT.format(new Date());
                    File dstDir = new File(TestConfigHelper.EXPORT_FOLDER, dirName);
                    if (!dstDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        dstDir.mkdirs();
                    }
                    for (NetworkFile.FileInfo file : feedback.attachments) {
                        if (file != null && !TextUtils.isEmpty(file.filePath)) {
                            File srcFile = new File(file.filePath);
                            if (srcFile.exists()) {
                                FileUtils.copy(srcFile, new File(dstDir, srcFile.getName()));
                            }
                        }
                    }

                    ToastUtils.showLong("Export successful, " + dstDir);
                } else {
                    ToastUtils.showLong("Export error!");
                }
            } catch (Throwable throwable) {
                ToastUtils.showLong("Export error!");
            }
        }
    };

    private final OnClickListener exportDatabaseListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Flushes the database through YmkDatabaseHelper and then confirms with a toast.
            YmkDatabaseHelper.flushDatabase();
            ToastUtils.show((CharSequence) "Database exported!");
        }
    };

    private final OnClickListener javaCrashListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Triggers CrashMaker's Java-level crash; cCrashListener below triggers the native
            // one.
            CrashMaker.JAVA.crash();
        }
    };

    private final OnClickListener cCrashListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            CrashMaker.C.crash();
        }
    };

    /**
     * Attached through PermissionChecker.guard in populateMainList. Clearing runs on the IO
     * scheduler while a busy overlay is shown. On completion, back on the main thread, the overlay
     * is closed and a dialog asks for an app restart. Errors go to an empty consumer, so on
     * failure no dialog is shown.
     */
    private final OnClickListener clearInternalDataListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final BusySession busySession = showDefaultBusy();
            addDisposable(CleanHelper.clearAllCachesAsync().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new io.reactivex.functions.Action() {
                @Override
                public void run() throws Exception {
                    busySession.close();
                    new AlertDialog.Builder(TestSettingActivity.this)
                            .setMessage(R.string.test_setting_restart_app)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .show();
                }
            }, io.reactivex.internal.functions.Functions.emptyConsumer()));
        }
    };

    private final OnClickListener deleteIapListener = TestSettingActivity::deleteComplete;

    private final OnClickListener consumeProListener = TestSettingActivity::consumeProPurchase;

    /**
     * Attached to the two IAP rows in populateMainList; each opens the matching SubscriptionHelper
     * payment dialog for this activity.
     */
    private final OnClickListener paymentFailedListener = this::showPaymentFailed;

    private final OnClickListener paymentSucceededListener = this::showPaymentSucceeded;

    //========================================================================================================
    // Camera Setting UI Widget Variable
    //========================================================================================================
    private final List<String> orientationValues = ImmutableList.of("0", "90", "180", "270", "Auto");

    /**
     * Index layout matters: positions 0 to 3 are front at 0, 90, 180 and 270 degrees, 4 to 7 are
     * rear with the same angles, and the last entry, index 8, means no override.
     * onCameraConfigSelected and orientationToIndex both compute with this layout, so reordering
     * or inserting entries breaks both.
     */
    private final List<String> cameraConfigValues = ImmutableList.of(
            "Front, 0°", "Front, 90°", "Front, 180°", "Front, 270°",
            "Rear, 0°", "Rear, 90°", "Rear, 180°", "Rear, 270°",
            "Use CameraInfo"
    );

    /**
     * Indexed by the stored mirror value: setCameraMirror stores the chosen position and
     * populateFileList uses getCameraMirror() as the index, so the order here must match the
     * stored meaning.
     */
    private final List<String> mirrorValues = ImmutableList.of(
            "Use Brand Setting",
            "No flip",
            "Flip portrait",
            "Flip landscape"
    );

    /**
     * Passed to BcLib.showServerPicker; when run, it refreshes the BC server row with the now
     * selected server name.
     */
    public Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBcServer();
        }
    };

    /**
     * Option rows set in populateFileList on every rebuild and read by saveSettings or by the
     * dialog listeners below to preselect the current value.
     */
    private PreferenceView orientationPreference;
    private PreferenceView cameraConfigPreference;
    private PreferenceView cameraMirrorPreference;
    private PreferenceView isTestServerPreference;
    private PreferenceView countryPreference;
    private PreferenceView forceIpCountryPreference;
    private PreferenceView skuBypassDateCheckPreference;
    private PreferenceView testUpgradeFailedPreference;
    private PreferenceView dbIntegrityPreference;
    private PreferenceView debugLiveFpsPreference;

    private final OnClickListener countryListener = this::hardCodeCountry;
    private final OnClickListener forceIpCountryListener = this::forceIpCountry;
    /**
     * Unlike the other input dialogs, confirming here clears the banner caches right away, before
     * apply. The new id is kept only in the row until saveSettings copies it into the helper. The
     * alert mark is set only when the clicked view is a PreferenceView.
     */
    private final OnClickListener bannerAdUnitListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(TestSettingActivity.this)
                    .enableInput()
                    .withoutTitle()
                    .setMessage((CharSequence) "Input Test Banner AD Unit Item ID:")
                    .setInputText(TestConfigHelper.getInstance().getBannerAdUnitItemId())
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String text) {
                            applyButton.setEnabled(true);

                            clearCaches();

                            bannerAdUnitItemIdPreference.setValue(text);

                            if (view instanceof PreferenceView) {
                                final PreferenceView pref = (PreferenceView) view;
                                pref.setAlert(true);
                            }
                        }
                    })
                    .show();
        }
    };

    /**
     * Edits the device status checking interval as free text. No number check is made here; the
     * string goes to setDeviceStatusCheckingInterval as typed when saving. The clicked view is
     * cast to PreferenceView without a check, so this listener must only be attached to such rows.
     */
    private final OnClickListener checkingIntervalListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(TestSettingActivity.this)
                    .enableInput()
                    .withoutTitle()
                    .setMessage(R.string.test_setting_set_device_status_checking_interval)
                    .setInputText(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval())
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String text) {
                            applyButton.setEnabled(true);
                            checkingIntervalPreference.setValue(text);

                            final PreferenceView pref = (PreferenceView) (view);
                            pref.setAlert(true);
                        }
                    })
                    .show();
        }
    };

    /**
     * Same flow as the checking interval dialog, for the idle time value, and with the same
     * unchecked cast of the clicked view.
     */
    private final OnClickListener idleTimeListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(TestSettingActivity.this)
                    .enableInput()
                    .withoutTitle()
                    .setMessage(R.string.test_setting_set_device_status_changing_dialog_idle_time)
                    .setInputText(TestConfigHelper.getInstance().getDeviceStatusIdleTime())
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String text) {
                            applyButton.setEnabled(true);
                            idleTimePreference.setValue(text);

                            final PreferenceView pref = (PreferenceView) view;
                            pref.setAlert(true);
                        }
                    })
                    .show();
        }
    };

    private final OnClickListener deviceInfoListener = this::onDeviceYearClass;

    private final OnClickListener bcExpertListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Intents.openBcExpert((Context) TestSettingActivity.this);
        }
    };

    /**
     * isTestServer() gives the current server state. The dialog title and message are chosen from
     * it, and confirming passes its negation, so each confirm flips between the test and the
     * production server. Confirming clears the banners and then ends the process through
     * onWindowFocusChangedSupport, without going through the apply button.
     */
    private final OnClickListener serverUrlListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final boolean isProduction = YMKNetworkAPI.isTestServer();
            AlertDialog.Builder builder = new AlertDialog.Builder(TestSettingActivity.this)
                    .setTitle(isProduction ? R.string.test_setting_switch_to_production_title : R.string.test_setting_switch_to_testing_title)
                    .setMessage(isProduction ? R.string.test_setting_switch_to_production : R.string.test_setting_switch_to_testing)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BannerUtils.clearBanners();

                            onWindowFocusChangedSupport(!isProduction);
                        }
                    })
                    .setNegativeButton(R.string.dialog_Cancel, null);
            builder.show();
        }
    };

    /**
     * Stays null until populateMainList runs; refreshBcServer checks for that.
     */
    private PreferenceView bcServerPreference;
    private final OnClickListener bcServerListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            BcLib.showServerPicker(TestSettingActivity.this, restartRunnable);
        }
    };

    /**
     * Opens the preference reader on the three shared preference files named here; the names must
     * match the files the app writes.
     */
    private final OnClickListener preferenceReaderListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final ArrayList<String> list = new ArrayList<>();
            list.add("YOUCAMMAKEUP_ANDROID_SETTING");
            list.add("YOUCAMMAKEUP_ANDROID_QUICK_LAUNCH_SETTING");
            list.add("BeautyCircle");
            Intents.openPreferenceReader(TestSettingActivity.this, list);
        }
    };

    /**
     * Uses a raw list because it mixes NetTask request history with BC network entries. The BC
     * entries are added only when that list is non-empty.
     */
    private final OnClickListener networkHistoryListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ArrayList items = new ArrayList<>();
            items.addAll(NetTask.getRequestHistory().values());

            ArrayList<NetworkHistoryEntry> bcItems = BcNetworkHistory.getEntries();
            if (!CollectionUtils.isEmpty((Collection) bcItems)) {
                items.addAll(bcItems);
            }

            Intents.openNetworkHistory(TestSettingActivity.this, items);
        }
    };

    /**
     * Preselects the row's current value; indexOf gives -1 when that value is not one of these
     * four entries. A choice only updates the row and marks it changed; saveSettings stores the
     * string through setForceAdSource.
     */
    private final OnClickListener forceAdSourceListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final List<String> items = new ArrayList<>();
            items.add("Auto");
            items.add("Native Ad");
            items.add("Banner Ad");
            items.add("None");

            final int selIndex = items.indexOf(forceAdSourcePreference.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(items, selIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setForceAdSource(items.get(which));
                            markChanged(view);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_force_ad_source)
                    .show();
        }
    };

    /**
     * Same picker flow for the AdMob mediation source; the chosen label is stored as-is by
     * saveSettings.
     */
    private final OnClickListener admobSourceListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final List<String> items = new ArrayList<>();
            items.add("Auto");
            items.add("Google");
            items.add("InMobi");
            items.add("Adx");

            final int selIndex = items.indexOf(forceAdmobSourcePreference.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(items, selIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setAdmobSource(items.get(which));
                            markChanged(view);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_force_admob_mediation_source)
                    .show();
        }
    };


    /**
     * Text and choice rows whose values are plain strings; saveSettings copies each with
     * toString() into the helper.
     */
    private PreferenceView bannerAdUnitItemIdPreference;
    private PreferenceView checkingIntervalPreference;
    private PreferenceView idleTimePreference;
    private PreferenceView forceAdSourcePreference;
    private PreferenceView forceAdmobSourcePreference;
    private PreferenceView forceBannerSourcePreference;


    /**
     * Same picker flow for the banner mediation source, with three entries.
     */
    private final OnClickListener bannerMediationListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final List<String> items = new ArrayList<>();
            items.add("Auto");
            items.add("Google");
            items.add("Adx");

            final int selIndex = items.indexOf(forceBannerSourcePreference.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(items, selIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setBannerSource(items.get(which));
                            markChanged(view);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_force_banner_mediation_source)
                    .show();
        }
    };

    private final OnClickListener clearLauncherBannerListener = TestSettingActivity::clearLauncherBanner;

    /**
     * Mirrors every shared preference file into a shared_prefs folder under
     * BaseConfigHelper.ROOT_FOLDER. The folder is deleted and recreated first so files from an
     * earlier dump do not remain. When getAll returns null nothing is touched. A copy failure is
     * logged and the loop continues with the next file.
     */
    private final OnClickListener dumpPreferencesListener = new OnClickListener() {
        private final File sharedPrefsDir = new File(IO.withTrailingSeparator(BaseConfigHelper.ROOT_FOLDER) + "shared_prefs");

        @Override
        public void onClick(View view) {
            File[] files = SharedPreferencesFiles.getAll();
            if (files != null) {
                FileUtils.deleteRecursively(sharedPrefsDir);
                //noinspection ResultOfMethodCallIgnored
                sharedPrefsDir.mkdirs();
                for (File file : files) {
                    File dstFile = new File(sharedPrefsDir, file.getName());
                    try {
                        Files.copy(file, dstFile);
                    } catch (Throwable e) {
                        Log.error(TAG, "onDumpPreferencesButtonClick", e);
                    }
                }
            }
        }
    };

    private final OnClickListener skuTestingListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            (new SkuTestUnit.SkuTestDialog(TestSettingActivity.this)).show();
        }
    };

    /**
     * Opens the WorkManager test helper UI for this activity.
     */
    private final OnClickListener pfWorkmanagerListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            WorkManagerTestHelper.show2(TestSettingActivity.this);
        }
    };

    /**
     * Builds its list on every click. Only front-camera preview sizes that also equal the width
     * and height of some LiveMakeupBenchmark.EncodingProfile are offered, after a leading Disabled
     * entry that stores 0x0.
     */
    private final OnClickListener previewSizeListener = new OnClickListener() {
        // Labels of the form WIDTHxHEIGHT, such as 640x480, with Disabled at index 0; the dialog
        // callback parses the chosen label back into numbers.
        private List<String> previewSizes;
        private int selectedPreviewIndex = -1;

        // The stored size is matched while the labels are built; because Disabled is inserted at
        // position 0 afterwards, the match index is shifted up by one. With no match the index
        // goes from -1 to 0, so Disabled is preselected. Example: a stored 640x480 equal to the
        // second filtered size (i = 1) gives selectedPreviewIndex 2.
        private void loadPreviewSizes() {
            selectedPreviewIndex = -1;
            previewSizes = new ArrayList<>();
            List<Point> points = filterSupportedSizes(readSupportedPreviewSizes());
            for (int i = 0; i < points.size(); i++) {
                Point size = points.get(i);
                previewSizes.add(String.format(Locale.US, "%dx%d", size.x, size.y));
                if (size.x == TestConfigHelper.getInstance().getPreviewWidth() && size.y == TestConfigHelper.getInstance().getPreviewHeight()) {
                    selectedPreviewIndex = i;
                }
            }
            // Index 0 is the "Disabled" entry inserted below.
            ++selectedPreviewIndex;
            previewSizes.add(0, "Disabled");
        }

        // Opens the front camera just long enough to read its supported sizes, and always releases
        // it in finally so later code can open it again. Any failure, such as the camera being in
        // use or a missing permission, yields an empty list, and the dialog then offers only
        // Disabled.
        private Iterable<Camera.Size> readSupportedPreviewSizes() {
            Iterable<Camera.Size> iterable;
            final int cameraId = DeviceFeatures.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);

            Camera cameraInstance = null;
            try {
                cameraInstance = Camera.open(cameraId);
                iterable = cameraInstance.getParameters().getSupportedPreviewSizes();
            } catch (Throwable thr) {
                Log.error(TAG, "onCameraPreviewSizeClick", thr);
                iterable = Collections.emptyList();
            } finally {
                if (cameraInstance != null) {
                    try {
                        cameraInstance.release();
                    } catch (Exception e) {
                        Log.error(TAG, "onCameraPreviewSizeClick::release", e);
                    }
                }
            }
            return iterable;
        }

        // Converts each size to a Point and keeps those present in profilePoints(). Point compares
        // by x and y, so a 1280x720 camera size matches a profile with the same width and height.
        // The camera's own order is kept.
        private List<Point> filterSupportedSizes(Iterable<Camera.Size> iterable) {
            return FluentIterable.from(iterable)
                    .transform(new Function<Camera.Size, Point>(){
                        @Override
                        public Point apply(Camera.Size input) {
                            return toPoint(input);
                        }
                    })
                    .filter(Predicates.in(profilePoints()))
                    .toList();
        }

        private Point toPoint(Camera.Size size) {
            Preconditions.checkNotNull(size);
            return new Point(size.width, size.height);
        }

        // Width and height pairs of all encoding profiles; profiles with the same size collapse
        // into one entry of the set.
        private Collection<Point> profilePoints() {
            return FluentIterable.from(LiveMakeupBenchmark.EncodingProfile.values())
                    .transform(new Function<LiveMakeupBenchmark.EncodingProfile, Point>() {
                        @Override
                        public Point apply(LiveMakeupBenchmark.EncodingProfile input) {
                            return profileToPoint(input);
                        }
                    })
                    .toSet();
        }

        private Point profileToPoint(LiveMakeupBenchmark.EncodingProfile profile) {
            Preconditions.checkNotNull(profile);
            return new Point(profile.width, profile.height);
        }

        // The chosen size goes to the helper at once, not through saveSettings. Position 0 stores
        // 0x0; a positive position parses its label, so 640x480 becomes setPreviewSize(640, 480).
        // A negative position keeps the previous index.
        @Override
        public void onClick(final View view) {
            loadPreviewSizes();

            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(previewSizes, selectedPreviewIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            markChanged(view);
                            applyButton.setEnabled(true);
                            if (which == 0) {
                                TestConfigHelper.getInstance().setPreviewSize(0, 0);
                            } else if (which > 0) {
                                String strSize[] = previewSizes.get(which).split("x");
                                TestConfigHelper.getInstance().setPreviewSize(Integer.parseInt(strSize[0]), Integer.parseInt(strSize[1]));
                            }
                            selectedPreviewIndex = which < 0 ? selectedPreviewIndex : which;
                            ToastUtils.show(R.string.test_setting_camera_preview_size_hint);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_camera_preview_size)
                    .show();
        }
    };

    private final OnClickListener photoOutputSizeListener = this::openPhotoOutputInfo;

    private final OnClickListener advertisementInfoListener = this::openAdvertisementInfo;

    private final OnClickListener contentVersionListener = this::openContentVersionInfo;

    private final OnClickListener allCameraInfoListener = this::openAllCameraInfo;

    private final OnClickListener downloadMoreMakeupListener = this::pickDownloadCategory;

    private static String dbIntegrityName(TestConfigHelper.DBIntegrity dbIntegrity) {
        return dbIntegrity.displayName;
    }

    /**
     * Display names of every DBIntegrity constant, in declaration order. The row holds one of
     * these names, and fromDisplayName turns it back into the constant.
     */
    private final List<String> dbIntegrityValues = FluentIterable
            .from(TestConfigHelper.DBIntegrity.values())
            .transform(new Function<TestConfigHelper.DBIntegrity, String>() {
                @Override
                public String apply(TestConfigHelper.DBIntegrity input) {
                    return dbIntegrityName(input);
                }
            }).toList();

    private PreferenceView consultationFastPassPreference;
    private PreferenceView forceConsultationCountlyPreference;
    private final OnClickListener dbIntegrityListener = this::pickDbIntegrity;

    /**
     * Lists the back camera's zoom ratios for viewing only: picking an entry just closes the
     * dialog, and nothing is stored.
     */
    private class ZoomLevelListener implements OnClickListener {
        private List<String> zoomLevels;

        /**
         * Reads the ratios once and caches them. A non-null list means they were already read,
         * even when empty, so the camera is opened at most once per listener instance. Ratios are
         * integers in hundredths, as the Camera API reports them, so 100 means 1x and 250 means
         * 2.5x.
         */
        boolean hasZoomLevels() {
            if (this.zoomLevels != null) {
                return !this.zoomLevels.isEmpty();
            }
            this.zoomLevels = new ArrayList<>();

            int cameraId = DeviceFeatures.findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            Camera cameraInstance = null;
            try {
                cameraInstance = Camera.open(cameraId);
                Camera.Parameters param = cameraInstance.getParameters();
                if (param.isZoomSupported()) {
                    for (int zoom : param.getZoomRatios()) {
                        this.zoomLevels.add(String.format(Locale.US, "%d", zoom));
                    }
                }
            } catch (Exception camEx) {
                // A failure leaves the list empty, so hasZoomLevels returns false and the zoom row
                // is not added.
                Log.error("Camera", "getCameraZoomLevel", camEx);
            } finally {
                if (cameraInstance != null) {
                    try {
                        cameraInstance.release();
                    } catch (Exception relEx) {
                        Log.error(TAG, "isZoomSupported", relEx);
                    }
                }
            }
            return !this.zoomLevels.isEmpty();
        }

        @Override
        public void onClick(View view) {
            // Uses the cached result from the call made while building the screen, so clicking
            // does not reopen the camera.
            if (!hasZoomLevels()) {
                return;
            }

            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(zoomLevels, -1, clickListener)
                    .setTitle(R.string.test_setting_camera_zoom_level)
                    .show();
        }
    }

    //========================================================================================================
    // UI View Function
    //========================================================================================================

    private void populateMainList() {
        Log.debug("TEST_SETTING", "updateUiStatus");
        // Loads the config from disk before any row reads it; populateFileList, called at the end,
        // reloads again before building its rows.
        TestConfigHelper.getInstance().reload();

        findViewById(R.id.clearDataBtn).setOnClickListener(clearDataListener);
        findViewById(R.id.exportDatabaseBtn).setOnClickListener(exportDatabaseListener);
        findViewById(R.id.deviceInfoBtn).setOnClickListener(deviceInfoListener);
        findViewById(R.id.networkHistoryBtn).setOnClickListener(networkHistoryListener);

        LinearLayout list_ll;
        list_ll = (LinearLayout) findViewById(R.id.info_list);
        // Info rows read their values once here. The exceptions are the BC server row, refreshed
        // in onResume and by restartRunnable, and the advertising id row, which starts empty and
        // is filled by refreshStatus.
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_build_version).value(AppVersion.getVersionName() + " (" + AppVersion.getVersionCode() +")").build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_server_url).onClick(serverUrlListener).selectable(true).value(YMKNetworkAPI.getServerUrl()).build());
        list_ll.addView(this.bcServerPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_bc_server).onClick(bcServerListener).value(BcLib.getServerName()).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_bc_expert).onClick(bcExpertListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_preference_reader).onClick(preferenceReaderListener).build());
        list_ll.addView(this.advertisingIdPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_advertising_id).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_title_skincare_intro).value(PreferenceHelper.getSkinCareIntro().getValue()).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_title_photo_output_size).onClick(photoOutputSizeListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_advertisement_info).onClick(advertisementInfoListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_content_version_info).onClick(contentVersionListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_show_all_camera_info).onClick(allCameraInfoListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_native_pointer_size).value(Integer.toString(CommonJNI.RuntimeHelper_GetNativePointerSizeInBits())).build());
        // The shade group finder handler is already permission-guarded in its field and is wrapped
        // again by busyController() here.
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_shade_group_finder).onClick(busyController().wrap(shadeGroupListener)).build());

        list_ll = (LinearLayout) findViewById(R.id.clean_list);
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_clear_data).onClick(clearDataListener).build());
        // Clearing internal data is wrapped in a PermissionChecker guard for this activity before
        // being attached.
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_clear_internal_data).onClick(PermissionChecker.guard(PermissionChecker.forActivity(this), clearInternalDataListener)).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_clear_launcher_banner_cache).onClick(clearLauncherBannerListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_export_db).onClick(exportDatabaseListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_dump_preferences).onClick(dumpPreferencesListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_export_feedback).onClick(exportFeedbackListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_dump_launcher_banner).onClick(dumpLauncherBannerListener).build());

        list_ll = (LinearLayout) findViewById(R.id.hot_list);
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_make_java_crash).onClick(javaCrashListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_make_c_crash).onClick(cCrashListener).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_sku_testing).onClick(skuTestingListener).build());
        // Opens the back camera during onCreate to decide whether the zoom row is shown; the same
        // listener keeps the ratios for later clicks.
        final ZoomLevelListener zoomLevelListener = new ZoomLevelListener();
        if (zoomLevelListener.hasZoomLevels()) {
            list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_camera_zoom_level).onClick(zoomLevelListener).build());
        }
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_pfworkmanager_test).onClick(pfWorkmanagerListener).build());
        // The stored category string must be the name of a CategoryType constant, since the enum's
        // valueOf throws IllegalArgumentException for any other string.
        list_ll.addView(this.downloadMoreMakeup = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_download_more_makeup).onClick(downloadMoreMakeupListener).value(CategoryType.valueOf(TestConfigHelper.getInstance().getDownloadMoreMakeupCategory()).toString()).build());

        list_ll = (LinearLayout) findViewById(R.id.iap_list);
        // IAP rows use PreferenceView.Builder directly; PreferenceItem builds the same kind of
        // row.
        list_ll.addView(new PreferenceView.Builder(TestSettingActivity.this).title(R.string.test_setting_payment_unsuccessful_dialog).onClick(paymentFailedListener).build());
        list_ll.addView(new PreferenceView.Builder(TestSettingActivity.this).title(R.string.test_setting_payment_successful_dialog).onClick(paymentSucceededListener).build());

        populateFileList();
    }

    private void populateFileList() {
        // Called from onCreate and again after apply or delete. reload() runs first so rows are
        // built from the file on disk, and removeAllViews keeps the second and later calls from
        // duplicating rows.
        TestConfigHelper.getInstance().reload();
        LinearLayout list_ll = (LinearLayout) findViewById(R.id.setting_file_list);
        list_ll.removeAllViews();

        final int cameraLibraryIndex = TestConfigHelper.getInstance().getCameraLibrary();
        // The stored library value is used directly as an index into cameraLibraryValues, so only
        // 0 and 1 are valid here.
        list_ll.addView(this.cameraLibraryPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_camera_library).onClick(new CameraLibraryListener()).value(cameraLibraryValues.get(cameraLibraryIndex)).build());

        int prefValue = TestConfigHelper.getInstance().getFaceDetectionOrientation();
        // A negative stored orientation means automatic and maps to index 4, Auto; otherwise the
        // degrees are divided by 90, so 270 gives index 3, shown as "270".
        final int orientationIndex = prefValue < 0 ? 4 : prefValue / 90;
        list_ll.addView(orientationPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_face_detection_orientation).onClick(new OrientationListener()).value(String.valueOf(orientationValues.get(orientationIndex))).build());

        // orientationToIndex turns the stored camera config into a position in cameraConfigValues;
        // when no config is stored, the last entry, Use CameraInfo, is shown.
        final int cameraConfigIndex = orientationToIndex(TestConfigHelper.getInstance().getCameraConfig());
        list_ll.addView(cameraConfigPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_camera_config).onClick(new CameraConfigListener()).value(String.valueOf(cameraConfigValues.get(cameraConfigIndex))).build());

        list_ll.addView(cameraMirrorPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_camera_mirror).onClick(new CameraMirrorListener()).value(mirrorValues.get(TestConfigHelper.getInstance().getCameraMirror())).build());
        list_ll.addView(forceAdSourcePreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_force_ad_source).onClick(forceAdSourceListener).value(TestConfigHelper.getInstance().getForceAdSource()).build());
        list_ll.addView(forceAdmobSourcePreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_force_admob_mediation_source).onClick(admobSourceListener).value(TestConfigHelper.getInstance().getForceAdmobMediationSource()).build());
        list_ll.addView(forceBannerSourcePreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_force_banner_mediation_source).onClick(bannerMediationListener).value(TestConfigHelper.getInstance().getForceBannerMediationSource()).build());
        list_ll.addView(new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_camera_preview_size).onClick(previewSizeListener).build());
        list_ll.addView(countryPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_country).onClick(countryListener).value(TestConfigHelper.getInstance().getCountry()).build());
        list_ll.addView(forceIpCountryPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_force_ip_country).onClick(forceIpCountryListener).value(TestConfigHelper.getInstance().getForceIpCountry()).build());
        list_ll.addView(this.bannerAdUnitItemIdPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_banner_ad_unit_item_id).onClick(bannerAdUnitListener).value(TestConfigHelper.getInstance().getBannerAdUnitItemId()).build());
        list_ll.addView(this.checkingIntervalPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_set_device_status_checking_interval).onClick(checkingIntervalListener).value(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval()).build());
        list_ll.addView(this.idleTimePreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_set_device_status_changing_dialog_idle_time).onClick(idleTimeListener).value(TestConfigHelper.getInstance().getDeviceStatusIdleTime()).build());
        // Each switch row below takes its initial state from the helper, except this row, which
        // reads YMKNetworkAPI, and the print network request row, which reads NetworkTaskManager.
        // All of them use the shared switchListener.
        list_ll.addView(isTestServerPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_is_test_server).onCheckedChange(switchListener).checked(YMKNetworkAPI.isTestServer()).build());
        list_ll.addView(skuBypassDateCheckPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_sku_bypass_date_check).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isSkuExpiryIgnored()).build());
        list_ll.addView(testUpgradeFailedPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_test_upgrade_failed).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isTestUpgradeFailed()).build());
        list_ll.addView(dbIntegrityPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_test_db_integrity).onClick(dbIntegrityListener).value(TestConfigHelper.getInstance().getDBIntegrity().displayName).build());
        list_ll.addView(debugLiveFpsPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_debug_live_fps).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isDebugLiveFps()).build());
        list_ll.addView(consultationFastPassPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_consultation_fast_pass).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isConsultationFastPass()).build());
        list_ll.addView(forceConsultationCountlyPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_force_send_consultation_countly_event).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isForceSendConsultationCountlyEvent()).build());
        list_ll.addView(enableMemoryToastPreference = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_enable_memory_toast).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isMemoryToastEnabled()).build());
        list_ll.addView(enableRetrieveSkinRecord = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_enable_retrieve_skin_record).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isRetrieveSkinRecordEnabled()).build());
        list_ll.addView(enableSkinCareScoreInputDialog = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_enable_skin_care_score_input_dialog).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isSkinCareScoreInputDialogEnabled()).build());
        list_ll.addView(forceEnableOpeningTutorial = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_force_enable_opening_tutorial).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isOpeningTutorialForced()).build());
        list_ll.addView(showSkuDownloadToast = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_show_sku_download_toast).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isSkuDownloadToastEnabled()).build());
        list_ll.addView(showSkuDebugInfoToast = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_show_sku_debug_info_toast).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isShowSkuDebugInfoToast()).build());
        list_ll.addView(enableGcButton = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_enable_gc_button).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isGcButtonEnabled()).build());
        list_ll.addView(isVideoConsultationFreeButton = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_is_video_consultation_free_button).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isVideoConsultationFree()).build());
        list_ll.addView(enableVideoConsultFrameDumper = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_enable_video_consult_frame_dumper).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isVideoConsultFrameDumperEnabled()).build());
        list_ll.addView(enableVideoConsultFrameDumperDecode = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_enable_video_consult_frame_dumper_decode).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isVideoConsultFrameDumperDecodeEnabled()).build());
        list_ll.addView(enableAdaptiveCameraFpsByQvi = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_enable_adaptive_camera_fps_by_qvi).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isAdaptiveCameraFpsByQviEnabled()).build());
        list_ll.addView(webContentDebug = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_web_content_debug).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isWebContentDebug()).build());
        list_ll.addView(enableMakeupCamSaveOriginalPhoto = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_enable_makeup_cam_save_original_photo).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isMakeupCamSaveOriginalPhoto()).build());
        list_ll.addView(acneSaveOriginalPhoto = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_acne_save_original_photo).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isAcneSaveOriginalPhoto()).build());
        list_ll.addView(videoConsultProvideHd = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_video_consult_provide_hd).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isVideoConsultProvideHd()).build());
        list_ll.addView(videoConsultRequestHd = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_video_consult_request_hd).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isVideoConsultRequestHd()).build());
        list_ll.addView(videoConsultForceCbr = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_video_consult_force_cbr).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isVideoConsultForceCbr()).build());
        list_ll.addView(filterLayout = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_filter_layout).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isFilterLayout()).build());
        list_ll.addView(forceGpuBenchmark = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_force_gpu_benchmark).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isForceGpuBenchmark()).build());
        list_ll.addView(printNetworkRequest = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_print_network_request).onCheckedChange(switchListener).checked(NetworkTaskManager.isPrintRequestEnabled()).build());
        list_ll.addView(enableLiveEyeContactIntensity = new PreferenceItem(TestSettingActivity.this).title(R.string.test_setting_enable_live_eye_contact_intensity).onCheckedChange(switchListener).checked(TestConfigHelper.getInstance().isLiveEyeContactIntensityEnabled()).build());
    }

    //========================================================================================================
    // UI Widget Configuration Variable
    //========================================================================================================
    View applyButton;
    private View deleteFileButton;

    private void bindButtons() {
        findViewById(R.id.closeTestSettingBtn).setOnClickListener(closeListener);

        applyButton = findViewById(R.id.testSettingApplyBtn);
        applyButton.setOnClickListener(applyListener);
        // Starts disabled because everywhere in this class an enabled apply button means there are
        // pending edits.
        applyButton.setEnabled(false);

        deleteFileButton = findViewById(R.id.deleteFileBtn);
        deleteFileButton.setOnClickListener(deleteFileListener);
    }

    /**
     * reload() runs before the values are read so they reflect the file on disk, unless unsaved
     * edits are pending. The delete button is enabled only while a config file exists.
     */
    private void refreshStatus() {
        if (!applyButton.isEnabled()) {
            TestConfigHelper.getInstance().reload();
        }

        // The advertising id row is refreshed on every resume; saveSettings later writes whatever
        // this row holds back through setAdvertisingId.
        advertisingIdPreference.setValue(QuickLaunchPreferenceHelper.getAdvertisingId());

        boolean deleteButtonEnabled = TestConfigHelper.getInstance().hasConfigFile();
        deleteFileButton.setEnabled(deleteButtonEnabled);
    }

    //========================================================================================================
    // UI Widget Handler Function
    //========================================================================================================
    private static final StringBuilder appendBannerGroup(BannerGroup bannerGroup, StringBuilder builder) {
        // Writes the ad unit fields, then each banner item under its position, indenting nested
        // levels with dashes, and returns the same builder it was given. bannerGroup, its ad unit
        // and its item list must be non-null.
        builder.append("--AdUnit\n");
        BannerGroup.AdUnitInfo adUnitInfo = bannerGroup.getAdUnit();
        builder.append("----adUnitID=" + adUnitInfo.getAdUnitId() + "\n");
        builder.append("----rotationPeriod=" + adUnitInfo.getRotationPeriod() + "\n");
        builder.append("----adUnitVersion=" + adUnitInfo.getAdUnitVersion() + "\n");
        builder.append("----maxDisplayCount=" + adUnitInfo.getMaxDisplayCount() + "\n");

        builder.append("--Banners\n");
        List<BannerGroup.BannerItem> bannerItems = bannerGroup.getItems();
        for (int i = 0; i < bannerItems.size(); ++i) {
            BannerGroup.BannerItem bannerItem = bannerItems.get(i);
            builder.append("----[" + i + "]\n");
            builder.append("------adUnitItemID=" + bannerItem.getId() + "\n");
            builder.append("------endDate=" + bannerItem.getEndTime() + "\n");
            builder.append("------rotationMS=" + bannerItem.getRotationPeriod() + "\n");
            builder.append("------adImageURL=" + bannerItem.getImageUrl() + "\n");
            builder.append("------lastModified=" + bannerItem.getVersion() + "\n");
            builder.append("------type=" + bannerItem.getType() + "\n");
            builder.append("------actionURL=" + bannerItem.getActionUrl() + "\n");
            builder.append("------maxAppVersion=" + bannerItem.getMaxVersion() + "\n");
            builder.append("------minAppVersion=" + bannerItem.getMinVersion() + "\n");
        }

        return builder;
    }

    /**
     * Shows the launcher banner state: two preference values, then the current and next banner
     * caches, each parsed with Gson and summarised from the first group of its result. An empty
     * cache string skips its section. The Copy Raw button copies the unparsed JSON of both caches
     * instead of the summary.
     */
    private void showCacheDump(View view) {
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
        final StringBuilder stringBuilder = new StringBuilder();

        //==========//
        // Preference
        //==========//
        stringBuilder.append("LauncherBannerLastSeenId=" + PreferenceHelper.getLauncherBannerLastSeenId() + "\n");
        stringBuilder.append("isRacingMode=" + PreferenceHelper.isLauncherBannerRacingMode() + "\n");
        stringBuilder.append("\n");


        //==========//
        // Current
        //==========//
        final String currentCacheJson = (QuickLaunchPreferenceHelper.QuickLaunchFlags.useAlternateBannerCache() ? AppPreferences.ALT_CURRENT_BANNER_CACHE : AppPreferences.CURRENT_BANNER_CACHE).get();
        if (!TextUtils.isEmpty(currentCacheJson)) {
            BannerResponse bannerResponse = gson.fromJson(currentCacheJson, BannerResponse.class);
            // Only the first group of the result is summarised, so the parsed result must hold at
            // least one group.
            BannerGroup bannerGroup = bannerResponse.getResult().get(0);

            stringBuilder.append("Current Cache\n");
            appendBannerGroup(bannerGroup, stringBuilder);
            stringBuilder.append("\n");
        }

        //==========//
        // Next
        //==========//
        final String nextCacheJson = AppPreferences.NEXT_BANNER_CACHE.get();
        if (!TextUtils.isEmpty(nextCacheJson)) {
            BannerResponse bannerResponse = gson.fromJson(nextCacheJson, BannerResponse.class);
            BannerGroup bannerGroup = bannerResponse.getResult().get(0);

            stringBuilder.append("Next Cache\n");
            appendBannerGroup(bannerGroup, stringBuilder);
            stringBuilder.append("\n");
        }

        // Built from the raw strings, so the copied text matches the stored JSON even when a
        // section was skipped above.
        final String rawCache = "Current Cache\n" + currentCacheJson + "\n" + "Next Cache\n" + nextCacheJson + "\n";
        new AlertDialog.Builder(this)
                .setMessage((CharSequence) stringBuilder.toString())
                .setNeutralButton("Copy Raw", (dialog, which) -> copyToClipboard(rawCache, dialog, which))
                .setLayout(R.layout.pf_alert_dialog_android_style_no_title_scrollable)
                .show();
    }

    private void copyToClipboard(String text, DialogInterface dialog, int which) {
        // Copies the text as plain text with a null label, then echoes the same text in a toast.
        final ClipboardManager clipboard = Preconditions.checkNotNull((ClipboardManager) getSystemService(CLIPBOARD_SERVICE));
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        ToastUtils.show((CharSequence)text);
    }

    /**
     * Switches the server and ends the process at once: the flag is saved, settings and caches are
     * cleared, a done toast is shown, and after prepareForExit and finish the process kills
     * itself. The sleep keeps this thread from running further code while the process is being
     * torn down.
     */
    private void onWindowFocusChangedSupport(boolean isProduction) {
        TestConfigHelper helper = TestConfigHelper.getInstance();
        helper.setTestServer(isProduction);
        helper.save();


        CleanHelper.clearSettingsAndCaches();
        new ToastUtils.Builder().withDefaults().setText(AppContext.getContext().getResources().getText(R.string.common_done)).show();

        Globals.getInstance();
        Globals.prepareForExit();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        try {
            Thread.sleep(30000);
        } catch (InterruptedException ignored) {
        }
    }

    //========================================================================================================
    // Camera Setting UI Widget Handler Function
    //========================================================================================================
    private class OrientationListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            final int selIndex = orientationValues.indexOf(orientationPreference.getValue());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(orientationValues, selIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markChanged(view);
                            // Position 4, Auto, stores -1; any other position stores degrees, so
                            // position 2 stores 180. The helper is updated at once; saveSettings
                            // does not read this row.
                            TestConfigHelper.getInstance().setFaceDetectionOrientation(which != 4 ? which * 90 : -1);
                            orientationPreference.setValue(orientationValues.get(which));
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_face_detection_orientation)
                    .show();
        }
    }

    private class CameraConfigListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // The row's current label is looked up in cameraConfigValues to preselect it; a label
            // outside the list gives -1.
            final int selIndex = cameraConfigValues.indexOf(cameraConfigPreference.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(cameraConfigValues, selIndex, (dialog, which) -> onCameraConfigSelected(view, dialog, which))
                    .setLayout(R.layout.set_camera_config_dialog)
                    .setTitle(R.string.test_setting_camera_config)
                    .setNeutralButton(R.string.dialog_Delete, (dialog, which) -> onCameraConfigReset(dialog, which))
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .create()
                    .show();
        }

        /**
         * Positions 0 to 7 set a config: which / 4 is 0 for front and 1 for rear, and which % 4
         * times 90 is the angle, so position 6 is rear at 180 degrees. The last position clears
         * the override. The helper is written at once.
         */
        private void onCameraConfigSelected(View view, final DialogInterface dialog, final int which) {
            markChanged(view);
            cameraConfigPreference.setValue(cameraConfigValues.get(which));
            if (which < cameraConfigValues.size() - 1) {
                final boolean isFront = (which / 4 == 0);
                TestConfigHelper.getInstance().setCameraConfig(isFront, (which % 4) * 90);
            } else {
                TestConfigHelper.getInstance().clearCameraConfig();
            }
            dialog.dismiss();
        }

        /**
         * The Delete button clears the override and shows the last entry, without marking the row
         * changed or enabling apply.
         */
        private void onCameraConfigReset(DialogInterface dialog, int which) {
            TestConfigHelper.getInstance().clearCameraConfig();
            cameraConfigPreference.setValue(String.valueOf(cameraConfigValues.get(cameraConfigValues.size() - 1)));
        }
    }

    private class CameraMirrorListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            final int selIndex = mirrorValues.indexOf(cameraMirrorPreference.getValue());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(mirrorValues, selIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markChanged(view);
                            // The chosen position is the stored mirror mode, so position 0 stores
                            // the value shown as Use Brand Setting.
                            TestConfigHelper.getInstance().setCameraMirror(which);
                            cameraMirrorPreference.setValue(mirrorValues.get(which));
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_camera_mirror)
                    .show();
        }
    }

    private final List<String> cameraLibraryValues = ImmutableList.of("Camera1", "Camera2");
    private PreferenceView cameraLibraryPreference;
    private class CameraLibraryListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // Preselects the row's current label; the helper itself receives an ordinal, not the
            // label.
            final int selIndex = cameraLibraryValues.indexOf(cameraLibraryPreference.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(cameraLibraryValues, selIndex, (dialog, which) -> onCameraLibrarySelected(view, dialog, which))
                    .setLayout(R.layout.set_camera_config_dialog)
                    .setTitle(R.string.test_setting_camera_library)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .create()
                    .show();
        }

        /**
         * The row shows the label, while the helper gets the CameraLibrary ordinal produced by
         * libraryIndexToId, at once and not through saveSettings.
         */
        private void onCameraLibrarySelected(View view, final DialogInterface dialog, final int which) {
            markChanged(view);
            final String cameraLibrary = cameraLibraryValues.get(which);
            cameraLibraryPreference.setValue(cameraLibrary);
            TestConfigHelper.getInstance().setCameraLibrary(libraryIndexToId(which));
            dialog.dismiss();
        }

        /**
         * Maps a dialog position to a CameraLibrary ordinal: 0 to CAMERA_1, 1 to CAMERA_2, and any
         * other position falls back to CAMERA_1.
         */
        private int libraryIndexToId(final int index) {
            switch (index) {
                case 0:
                    return PfCameraFactory.CameraLibrary.CAMERA_1.ordinal();
                case 1:
                    return PfCameraFactory.CameraLibrary.CAMERA_2.ordinal();
                default:
                    return PfCameraFactory.CameraLibrary.CAMERA_1.ordinal();
            }
        }
    }

    //========================================================================================================
    // Function
    //========================================================================================================
    private int orientationToIndex(TestConfigHelper.CameraConfig orientation) {
        // Inverse of onCameraConfigSelected: front adds 0, rear adds 4, plus angle / 90, so rear
        // at 90 degrees gives 5. A null config gives the last index. The angle must be 0, 90, 180
        // or 270 to land on a valid entry.
        return orientation != null ? (orientation.isFront ? 0 : 4) + (orientation.orientation / 90) : cameraConfigValues.size() - 1;
    }

    /**
     * Wraps saveSettings so it runs on the IO scheduler; callers choose where completion is
     * observed.
     */
    private io.reactivex.Completable buildSaveCompletable() {
        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                saveSettings();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Copies the listed rows into the helper, saves, then clears settings and caches. Options
     * whose dialogs write the helper directly, such as face detection orientation, camera config,
     * mirror, camera library and preview size, are not read here; the DB integrity option is
     * written both by its dialog and here.
     */
    private void saveSettings() {
        final TestConfigHelper helper = TestConfigHelper.getInstance();
        helper.setTestServer(isTestServerPreference.isChecked());
        helper.setCountry(countryPreference.getValue().toString());
        helper.setForceIpCountry(forceIpCountryPreference.getValue().toString());
        helper.setSkuBypassDateCheck(skuBypassDateCheckPreference.isChecked());
        helper.setForceAdSource(forceAdSourcePreference.getValue().toString());
        helper.setForceAdmobMediationSource(forceAdmobSourcePreference.getValue().toString());
        helper.setForceBannerMediationSource(forceBannerSourcePreference.getValue().toString());
        helper.setTestUpgradeFailed(testUpgradeFailedPreference.isChecked());
        // The row must hold one of dbIntegrityValues so that fromDisplayName can turn it back into
        // a constant.
        helper.setDbIntegrity(TestConfigHelper.DBIntegrity.fromDisplayName(dbIntegrityPreference.getValue().toString()));
        helper.setAdvertisingId(advertisingIdPreference.getValue().toString());
        helper.setDebugLiveFps(debugLiveFpsPreference.isChecked());
        helper.setConsultationFastPass(consultationFastPassPreference.isChecked());
        helper.setForceSendConsultationCountlyEvent(forceConsultationCountlyPreference.isChecked());
        helper.setMemoryToastEnabled(enableMemoryToastPreference.isChecked());
        helper.setRetrieveSkinRecordEnabled(enableRetrieveSkinRecord.isChecked());
        helper.setSkinCareScoreInputDialogEnabled(enableSkinCareScoreInputDialog.isChecked());
        helper.setBannerAdUnitItemId(bannerAdUnitItemIdPreference.getValue().toString());
        helper.setOpeningTutorialForced(forceEnableOpeningTutorial.isChecked());
        helper.setShowSkuDownloadToast(showSkuDownloadToast.isChecked());
        helper.setShowSkuDebugInfoToast(showSkuDebugInfoToast.isChecked());
        helper.setGcButtonEnabled(enableGcButton.isChecked());
        helper.setVideoConsultationFree(isVideoConsultationFreeButton.isChecked());
        helper.setVideoConsultFrameDumperEnabled(this.enableVideoConsultFrameDumper.isChecked());
        helper.setVideoConsultFrameDumperDecodeEnabled(this.enableVideoConsultFrameDumperDecode.isChecked());
        helper.setAdaptiveCameraFpsByQviEnabled(this.enableAdaptiveCameraFpsByQvi.isChecked());
        helper.setWebContentDebug(this.webContentDebug.isChecked());
        helper.setMakeupCamSaveOriginalPhoto(this.enableMakeupCamSaveOriginalPhoto.isChecked());
        helper.setAcneSaveOriginalPhoto(this.acneSaveOriginalPhoto.isChecked());
        helper.setVideoConsultProvideHd(this.videoConsultProvideHd.isChecked());
        helper.setVideoConsultRequestHd(this.videoConsultRequestHd.isChecked());
        helper.setVideoConsultForceCbr(this.videoConsultForceCbr.isChecked());

        helper.setDeviceStatusCheckingInterval(checkingIntervalPreference.getValue().toString());
        helper.setDeviceStatusIdleTime(idleTimePreference.getValue().toString());
        helper.setFilterLayout(filterLayout.isChecked());
        helper.setForceGpuBenchmark(forceGpuBenchmark.isChecked());
        helper.setPrintNetworkRequest(printNetworkRequest.isChecked());
        helper.setLiveEyeContactIntensityEnabled(enableLiveEyeContactIntensity.isChecked());
        helper.save();

        CleanHelper.clearSettingsAndCaches();
    }

    private void applyChanges() {
        // The subscription is tracked by addDisposable; completion switches to the main thread and
        // runs reloadAfterApply.
        addDisposable(buildSaveCompletable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> reloadAfterApply()));
    }

    /**
     * Rebuilds the rows from the saved file, refreshes status, shows a done toast and then offers
     * a relaunch.
     */
    private void reloadAfterApply() throws Exception {
        populateFileList();
        refreshStatus();
        new ToastUtils.Builder().withDefaults().setText(AppContext.getContext().getResources().getText(R.string.common_done)).show();
        confirmRelaunch();
    }

    //========================================================================================================
    // Delete file Function
    //========================================================================================================
    private void deleteFiles() {
        // Disabled first so that refreshStatus, run after deletion, reloads from disk and the
        // screen no longer counts any edits as pending.
        applyButton.setEnabled(false);

        final BusySession busySession = showDefaultBusy();
        // Deletion and cache clearing run on the IO scheduler. doFinally closes the busy overlay
        // after success or error, and errors go to MainScheduler.ERROR_CONSUMER.
        addDisposable(io.reactivex.Completable.fromRunnable((Runnable) () -> clearTestData())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> busySession.close())
        .subscribe(() -> reloadAndRelaunch(), MainScheduler.ERROR_CONSUMER));
    }

    /**
     * Removes the config file first, then clears settings and caches.
     */
    private static void clearTestData() {
        TestConfigHelper.getInstance().deleteConfigFile();
        CleanHelper.clearSettingsAndCaches();
    }

    private void reloadAndRelaunch() throws Exception {
        populateFileList();

        refreshStatus();
        new ToastUtils.Builder().withDefaults().setText(AppContext.getContext().getResources().getText(R.string.common_done)).show();
        confirmRelaunch();
    }

    private void confirmDeleteFile() {
        new AlertDialog.Builder(this)
                .setConfirmStyle()
                .setMessage(R.string.test_setting_delete_file_warning)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFiles();
                    }
                }).setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    //========================================================================================================
    // Relaunch
    //========================================================================================================
    public void confirmRelaunch() {
        // Offers to end the process so the next launch starts with the saved config; Cancel only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setConfirmStyle()
                .setMessage(R.string.test_setting_relaunch_request)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Globals.getInstance();
                        Globals.prepareForExit();
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        try {
                            // Gives killProcess time to take effect. If the thread wakes after the
                            // sleep, the AssertionError below marks that state as one that must
                            // not be reached.
                            Thread.sleep(30000);
                        } catch (InterruptedException ignored) {
                        }

                        throw new AssertionError("Must not be here because the above should kill this process!");
                    }
                }).setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    //========================================================================================================
    // IAP View Function
    //========================================================================================================
    private static void deleteComplete(final View ignored) {
        // Deletes all billing config through IabConfig and confirms with a toast. It uses no
        // activity state, so it is static and used as a method reference.
        IabConfig.deleteAll();

        ToastUtils.show((CharSequence) "Delete complete!");
    }

    private static void consumeProPurchase(final View ignored) {
        // Consumes the pro purchase through a new PurchaseHandler, then confirms with a toast.
        new PurchaseHandler().consumeProPurchase();

        ToastUtils.show((CharSequence) "Consume pro purchase complete!");
    }

    private void showPaymentFailed(final View ignored) {
        // The null and true arguments are passed straight to SubscriptionHelper; only this
        // activity is supplied as context.
        BaseFragmentActivity.SubscriptionHelper.showPaymentFailedDialog(this, null, true);
    }

    private void showPaymentSucceeded(final View ignored) {
        BaseFragmentActivity.SubscriptionHelper.showPaymentSuccessDialog(this, true);

    }

    //========================================================================================================
    // Other Function
    //========================================================================================================
    private void hardCodeCountry(final View view) {

        // The code is capped at 5 characters. Confirming sets countryOverridden, which makes the
        // apply chain run CountryPickerActivity.cleanCaches() first; nothing in this class resets
        // the flag afterwards.
        new AlertDialog.Builder(this)
                .enableInput()
                .withoutTitle()
                .setMessage((CharSequence) "Hard Code Country Code")
                .setInputText(countryPreference.getValue().toString())
                .setMaxLength(5)
                .setCancelable(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                    @Override
                    public void onInput(final DialogInterface dialog, final int which, final String text) {
                        applyButton.setEnabled(true);
                        countryPreference.setValue(text);
                        countryOverridden = true;

                        final PreferenceView pref = (PreferenceView) view;
                        pref.setAlert(true);
                    }
                })
                .show();
    }

    /**
     * Same flow as hardCodeCountry, for the forced IP country; confirming sets
     * ipCountryOverridden, which adds the same cleanup to the apply chain.
     */
    private void forceIpCountry(final View view) {
        new AlertDialog.Builder(this)
                .enableInput()
                .withoutTitle()
                .setMessage(R.string.test_setting_force_ip_country)
                .setInputText(forceIpCountryPreference.getValue().toString())
                .setMaxLength(5)
                .setCancelable(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                    @Override
                    public void onInput(final DialogInterface dialog, final int which, final String text) {
                        applyButton.setEnabled(true);
                        forceIpCountryPreference.setValue(text);
                        ipCountryOverridden = true;

                        final PreferenceView pref = (PreferenceView) view;
                        pref.setAlert(true);
                    }
                })
                .show();
    }

    /**
     * YearClass.get runs on the IO scheduler. The device info screen then opens on the main thread
     * with the quick launch id and the year class; errors are only logged.
     */
    private void onDeviceYearClass(final View view) {
        addDisposable(Single.fromCallable((Callable<Integer>) this::getYearClass)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::logYearClass, TestSettingActivity::logYearClassError));
    }

    private Integer getYearClass() throws Exception {
        return YearClass.get(getApplicationContext());
    }

    private void logYearClass(Integer yearClass) throws Exception {
        Log.debug("TestSettingActivity", "get device year class: " + yearClass);
        Intents.openDeviceInfo(this, QuickLaunchPreferenceHelper.getQuickLaunchId(this), yearClass.intValue());
    }

    private static void logYearClassError(Throwable error) throws Exception {
        Log.error("TestSettingActivity", "get device year class error: ", error);
    }

    /**
     * Checks for null so restartRunnable or onResume can call it at any time.
     */
    private void refreshBcServer() {
        if (this.bcServerPreference != null) {
            this.bcServerPreference.setValue(BcLib.getServerName());
        }
    }

    /**
     * Single place that records an edit: enabling apply is what refreshStatus and handleBackPress
     * read as pending changes, and the alert mark highlights the row. Views that are not
     * PreferenceView only enable apply.
     */
    private void markChanged(final View view) {
        applyButton.setEnabled(true);

        if (view instanceof PreferenceView) {
            ((PreferenceView) view).setAlert(true);
        }
    }

    /**
     * The null check covers calls made before populateFileList has built the row.
     */
    private void setForceAdSource(String source) {
        if (forceAdSourcePreference != null) {
            forceAdSourcePreference.setValue(source);
        }
    }

    private void setAdmobSource(String source) {
        if (forceAdmobSourcePreference != null) {
            forceAdmobSourcePreference.setValue(source);
        }
    }

    private void setBannerSource(String source) {
        if (forceBannerSourcePreference != null) {
            forceBannerSourcePreference.setValue(source);
        }
    }

    private static void clearLauncherBanner(final View ignored) {
        clearAllCaches();
        ToastUtils.show((CharSequence)"Clear YMK_LAUNCHER_BANNER cache!");
    }

    /**
     * Clears the current, next and secondary banner caches and resets the launcher banner state.
     */
    private static void clearAllCaches() {
        AppPreferences.CURRENT_BANNER_CACHE.clear();
        AppPreferences.NEXT_BANNER_CACHE.clear();
        AppPreferences.SECONDARY_BANNER_CACHE.clear();
        PreferenceHelper.resetLauncherBannerState();
    }

    private void openPhotoOutputInfo(View view) {
        startActivity(new Intent(this, PhotoOutputSizeInfoActivity.class));
    }

    private void openAdvertisementInfo(View view) {
        startActivity(new Intent(this, AdvertisementActivity.class));
    }

    private void openContentVersionInfo(View view) {
        startActivity(new Intent(this, ContentVersionInfoActivity.class));
    }

    private void openAllCameraInfo(View view) {
        // Runs only while the activity is alive. The camera permissions are requested first; when
        // granted the camera info screen opens, and when denied a short toast is shown.
        if (ActivityUtils.isAlive(this)) {
            Log.debug(TAG, "createCameraPermissions");
            PermissionRequest permissionRequest = buildPermissionRequest(this);
            Log.debug(TAG, "RuntimePermissions#requestPermissions");

            addDisposable(permissionRequest.request().subscribe(new PermissionRequest.FlowCallback(permissionRequest) {
                @Override
                public void onDenied() {
                    Toast.makeText(TestSettingActivity.this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onGranted() {
                    Intent intent = new Intent(TestSettingActivity.this, ShowAllCameraInfoActivity.class);
                    TestSettingActivity.this.startActivity(intent);
                }
            }, MainScheduler.ERROR_CONSUMER));
        }
    }

    private PermissionRequest buildPermissionRequest(Activity activity) {
        Preconditions.checkNotNull(activity);

        // Uses the permission list from CameraCtrl, so this screen asks for the same permissions
        // the camera code requires.
        return PermissionHelper.builder(activity, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions()).build();
    }

    /**
     * Selecting an entry writes the category to the helper and the row at once and keeps the
     * dialog open; the Download button then starts the download for the row's current category.
     */
    private void pickDownloadCategory(final View ignored) {
        // The row value must be a CategoryType constant name, since valueOf throws otherwise; its
        // position in values() preselects the entry.
        final int selIndex = Lists.newArrayList(CategoryType.values()).indexOf(CategoryType.valueOf(downloadMoreMakeup.getValue().toString()));
        final List<String> items = new ArrayList<>();
        for (CategoryType category : CategoryType.values()) {
            items.add(category.toString());
        }
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(items, selIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TestConfigHelper.getInstance().setDownloadMoreMakeupCategory(items.get(which));
                        downloadMoreMakeup.setValue(items.get(which));
                    }
                })
                .setPositiveButton(R.string.common_download, (dialog, which) -> downloadCategory(dialog, which))
                .setTitle(R.string.test_setting_download_more_makeup)
                .show();
    }

    /**
     * LOOKS and EFFECTS are refused with a toast. Any other category starts a
     * MakeupCategoryDownloader whose callback only logs completion and errors. The dialog closes
     * in both cases.
     */
    private void downloadCategory(DialogInterface dialog, int which) {
        CategoryType category = CategoryType.valueOf(downloadMoreMakeup.getValue().toString());
        switch (category) {
            case LOOKS:
            case EFFECTS:
                ToastUtils.show((CharSequence) ("Please select another item to download!"));
                break;
            default:
                new MakeupCategoryDownloader(this, category, new DownloadItemUtility.Callback() {
                    @Override
                    public void onProgress(MakeupItemMetadata metadata, double percentage) {

                    }

                    @Override
                    public void onComplete(MakeupItemMetadata metadata) {
                        Log.debug(TAG, "downloadMoreMakeup completes " + metadata.getGuid());
                    }

                    @Override
                    public void onError(MakeupItemMetadata metadata, Throwable e) {
                        Log.debug(TAG, "downloadMoreMakeup error " + metadata.getGuid(), e);
                    }
                }).start();
                break;
        }

        dialog.dismiss();
    }

    private void pickDbIntegrity(View view) {
        // Preselects the shown name; a name outside dbIntegrityValues gives -1.
        final int selected = dbIntegrityValues.indexOf(dbIntegrityPreference.getValue().toString());
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(dbIntegrityValues, selected, (dialog, which) -> applyDbIntegrity(view, dialog, which))
                .setTitle(R.string.test_setting_test_db_integrity)
                .create()
                .show();
    }

    /**
     * The choice goes to the helper at once, and saveSettings writes it again from the row when
     * apply runs.
     */
    private void applyDbIntegrity(View view, DialogInterface dialog, int which) {
        markChanged(view);
        final String value = dbIntegrityValues.get(which);
        dbIntegrityPreference.setValue(value);
        TestConfigHelper.getInstance().setDbIntegrity(TestConfigHelper.DBIntegrity.fromDisplayName(value));
        dialog.dismiss();
    }

    private void openShadeGroupFinder(View view) {
        startActivity(new Intent(this, ShadeGroupFinderActivity.class));
    }
    /**
     * Set during construction, like every field initializer, so it is ready before onCreate passes
     * it to busyController().wrap in populateMainList. Opening the finder is wrapped in a
     * PermissionChecker guard for this activity.
     */
    private final OnClickListener shadeGroupListener = PermissionChecker.guard(PermissionChecker.forActivity(this), (OnClickListener) view -> openShadeGroupFinder(view));

    /**
     * Adds nothing to PreferenceView.Builder, so rows built with either name are the same kind of
     * row.
     */
    public static class PreferenceItem extends PreferenceView.Builder {
        public PreferenceItem(Context context) {
            super(context);
        }
    }
}
