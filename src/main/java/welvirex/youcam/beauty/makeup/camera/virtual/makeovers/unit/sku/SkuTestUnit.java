/*
 * Provides a test dialog for SKU features. A switch saves whether SKU information is shown, and
 * two buttons back up or restore the live database and the downloaded SKU folder using a fixed
 * backup directory. Each button shows a busy indicator and runs its file work as a
 * ListenableFutureTask on AsyncTask's thread pool. A callback then shows a toast and closes the
 * indicator, whether the task succeeds or fails. Backup and restore share backupDir, so a restore
 * reads whatever the last backup wrote there.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.PreferenceStore;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.DatabaseOpenHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BaseConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import widget.dialogs.BaseDialog;

public class SkuTestUnit {

    /**
     * Holds the switch state under KEY_ENABLE_SKU_INFO.
     */
    private static final PreferenceStore logger = new PreferenceStore("SkuTestUnit");

    /**
     * The exported database file and a "sku" subfolder sit directly in this directory, and restore
     * looks for them under the same names.
     */
    private final static String backupDir = BaseConfigHelper.ROOT_FOLDER + "sku_backup/";

    static String getBackupDir() {
        return backupDir;
    }

    public static class SkuTestDialog extends BaseDialog {

        public SkuTestDialog(final Activity activity) {
            super(activity, R.layout.dialog_test_sku_features);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Views can be looked up only after super.onCreate has applied the dialog layout.
            setUpViews();
        }

        @SuppressLint("SetTextI18n")
        private void setUpViews() {

            findViewById(R.id.close_sku_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            {
                final View view = findViewById(R.id.show_sku_information);
                ((TextView) view.findViewById(R.id.bc_selector_left_text)).setText("Show Sku Information");
                // Nothing here sets the switch from the stored value, so it starts in its layout
                // default and only later toggles are written.
                CompoundButton skuInfoSwitch = view.findViewById(R.id.item_switch);
                skuInfoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        logger.put("KEY_ENABLE_SKU_INFO", isChecked);
                    }
                });
            }

            {
                findViewById(R.id.backup_data_to_sd).setOnClickListener(backupListener);
                final View view = findViewById(R.id.backup_data_to_sd);
                ((TextView) view.findViewById(R.id.bc_goto_left_text)).setText("Backup Sku Data To SD card");
            }

            {
                findViewById(R.id.restore_data_from_sd).setOnClickListener(restoreListener);
                final View view = findViewById(R.id.restore_data_from_sd);
                ((TextView) view.findViewById(R.id.bc_goto_left_text)).setText("Restore Sku Data From SD card");
            }

        }

        private final View.OnClickListener backupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The busy session is closed in the callback once the task succeeds or fails.
                final BusySession session = ((BaseFragmentActivity) getActivity()).showDefaultBusy();

                // Deleting the old backup first means files from an earlier backup cannot linger.
                // mkdirs then recreates the empty directory before the export writes into it.
                ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        File backupParentDir = new File(SkuTestUnit.getBackupDir());

                        FileUtils.deleteRecursively(backupParentDir);
                        backupParentDir.mkdirs();

                        DatabaseOpenHelper helper = DatabaseOpenHelper.UnionDatabaseHelper.instance.getLiveHelper();
                        // Restore later expects this export to be a file named after
                        // helper.getDatabaseName() inside the backup directory.
                        helper.exportTo(backupParentDir);

                        File skuDir = new File(DownloadFolderHelper.getDownloadFolder(), "sku");
                        File backupSkuDir = new File(backupParentDir, "sku");
                        // Copies the downloaded sku folder into backupDir/sku, which is the path
                        // restore copies back from.
                        FileUtils.copy(skuDir, backupSkuDir);

                        return null;
                    }
                });

                // Both outcomes close the session, so the busy indicator does not stay up after a
                // failure. An exception from any step reaches onFailure and is included in the
                // toast.
                AsyncHelper.addCallback(task, new ResultCallback2<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ToastUtils.show("back sku data to sd card");
                        session.close();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ToastUtils.show("back sku data to sd card failed: " + t);
                        session.close();
                    }
                });

                // Runs the file work on the shared AsyncTask pool instead of the click handler's
                // thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);

            }
        };

        private final View.OnClickListener restoreListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in backup, the busy indicator is closed when the task succeeds or fails.
                final BusySession session = ((BaseFragmentActivity) getActivity()).showDefaultBusy();

                ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        File backupParentDir = new File(SkuTestUnit.getBackupDir());

                        // Copy database
                        {
                            // The helper is closed and forceRecreate is called before the copy
                            // overwrites the database file at the app's database path. The
                            // database is therefore not in use while it is replaced.
                            DatabaseOpenHelper helper = DatabaseOpenHelper.UnionDatabaseHelper.instance.getLiveHelper();

                            helper.close();
                            helper.forceRecreate();

                            FileUtils.copy(new File(backupParentDir, helper.getDatabaseName()), Globals.getInstance().getDatabasePath(helper.getDatabaseName()));
                            // Blocks this worker thread until the database is open again. An error
                            // there makes get throw, which fails the task and leads to onFailure.
                            helper.getDatabaseAsync().get();
                        }

                        // Copy sku
                        {
                            File skuDir = new File(DownloadFolderHelper.getDownloadFolder(), "sku");
                            // Removing the current sku folder first makes the restored folder hold
                            // only what the backup contains.
                            FileUtils.deleteRecursively(skuDir);
                            File backupSkuDir = new File(backupParentDir, "sku");
                            FileUtils.copy(backupSkuDir, skuDir);
                        }

                        return null;
                    }
                });

                AsyncHelper.addCallback(task, new ResultCallback2<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ToastUtils.show("restore sku data from sd card");
                        session.close();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ToastUtils.show("restore sku data from sd card failed: " + t);
                        session.close();
                    }
                });

                // The restore runs on the same shared pool as backup, so the two can overlap if
                // both buttons are pressed.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);

            }
        };
    }



}
