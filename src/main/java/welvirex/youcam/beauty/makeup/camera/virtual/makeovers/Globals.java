package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.cyberlink.beautycircle.BeautyCircleManager;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.uma.UMA;
import com.pf.common.AppContext;
import com.pf.common.push.PushHelper;
import com.pf.common.utility.Log;
import com.pf.heartbeat.PfWorkManager;
import com.pf.ymk.engine.EngineItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.RetryLimits;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.CLFlurryAgentHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FlurryEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat.CnNotificationProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat.FlushHeartbeatProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat.LiveHeartbeatTask;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat.NotificationHeartbeatProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat.OneOnOneRemindTask;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat.YMKTorterraProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push.PushListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SessionMonitor;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about.AppVersion;

/**
 * The application: every caller uses it as the app's Context, and it runs work on the main thread.
 */
public class Globals extends Application {

    /** The screens that the app looks up by kind. */
    public enum ActivityType {
        EditView, BeautyTipCategory, BeautyTipFilm, BeautyTipOneFilm, SINGLE_TOP_WEB_VIEWER
    }

    private static Globals instance;
    /** Readies the community library before its first page (the launcher starts it). */
    public static final CommunityPreloader bcPreloader = new CommunityPreloader();
    private static final LeakWatcher leakWatcher = new LeakWatcher();
    /** The faces the camera found in the photo it captured, the image they belong to and the chosen one (-2: none). */
    public volatile long cameraSessionId = Long.MIN_VALUE;
    public final List<EngineItem> cameraFaces = new ArrayList<>();
    public volatile int cameraSelectedIndex = -2;
    /** The init reply's feature switch ("on"). */
    public static boolean featureSwitchOn;
    /** Feature bits; rule-server badge updates need bits 1 and 4. */
    public static int featureFlags;
    private volatile String pausedPage;
    private volatile long sharedMediaId;
    private volatile Long lastSavedPhotoId;
    private volatile String selectedPath;
    private volatile String pendingAction;
    private volatile String launchSource;
    private volatile MakeupItemMetadata makeupItemMetadata = MakeupItemMetadata.EMPTY;
    private volatile String lastExport;
    private Exporter exporter;
    private ThreadPoolExecutor threadPoolExecutor;
    private static NetworkFeedback.FeedbackConfig feedbackConfig;
    private static final List<Activity> activities = new ArrayList<>();
    private static final Set<Runnable> finishTasks = new CopyOnWriteArraySet<>();

    public static Globals getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContext.init(this);
        UMA.init(this);
        CLFlurryAgentHelper.addSessionListener(FlurryEvent.SESSION_LISTENER);
        CLFlurryAgentHelper.addSessionListener(new SessionMonitor());
        registerHeartbeats();
        PushHelper.init(new PushListener());
    }

    /**
     * Starts the background heartbeats: the notification ping (the China build's own one there),
     * the analytics flush, the live ping, the location ping and the one-to-one call reminder.
     */
    private static void registerHeartbeats() {
        final PfWorkManager manager = PfWorkManager.getInstance();
        manager.register(StoreProvider.CURRENT.isChina() ? new CnNotificationProvider() : new NotificationHeartbeatProvider());
        manager.register(new FlushHeartbeatProvider());
        manager.register(new LiveHeartbeatTask());
        manager.register(new YMKTorterraProvider());
        manager.register(new OneOnOneRemindTask());
    }

    public static void post(Runnable runnable) {
        AppContext.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        AppContext.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        AppContext.removeCallbacks(runnable);
    }

    /** Runs at once on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        AppContext.runOnUiThread(runnable);
    }

    /** Screens are created only once the application has started. */
    public static void checkState() {
        if (instance == null) {
            throw new IllegalStateException("Globals not created");
        }
    }

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The open photo editor, or null. */
    public EditViewActivity getEditViewActivity() {
        synchronized (Globals.class) {
            for (Activity activity : activities) {
                if (activity instanceof EditViewActivity) {
                    return (EditViewActivity) activity;
                }
            }
            return null;
        }
    }

    /** The user went back to the home screen: what the left flow had set is cleared. */
    public static void onBackToLauncher() {
        resetState();
    }

    /** Clears what a flow of screens set here (picked photo, pending action, launch source, last export). */
    public static void resetState() {
        instance.setSelectedPath(null);
        instance.setPendingAction(null);
        instance.setLaunchSource(null);
        instance.setLastExport(null);
    }

    /** Closes every open screen. */
    public static synchronized void finishAllActivities() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    public static LeakWatcher getLeakWatcher() {
        return leakWatcher;
    }

    /** Runs the task off the main thread. */
    public static void execute(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    /** A task that closes one screen; prepareForExit runs them all. */
    public static void addFinishTask(Runnable task) {
        finishTasks.add(task);
    }

    public static void removeFinishTask(Runnable task) {
        finishTasks.remove(task);
    }

    /** Closes every open screen before the process ends. */
    public static void prepareForExit() {
        for (Runnable task : finishTasks) {
            task.run();
        }
    }

    public static boolean isLowMemory(Activity activity) {
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.lowMemory;
    }

    /** The device's memory in kB, or null when it can't be read. */
    public static Integer getRamSize() {
        final ActivityManager manager = (ActivityManager) getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.totalMem > 0 ? (int) (info.totalMem / 1024) : null;
    }

    /** The name of the page on screen (set when a page resumes, cleared when it pauses). */
    public void setPausedPage(String pageName) {
        pausedPage = pageName;
    }

    /** The media last shared from the share page. */
    public void setSharedMediaId(long mediaId) {
        sharedMediaId = mediaId;
    }

    /** The photo last saved from the collage share page. */
    public void setLastSavedPhotoId(Long photoId) {
        lastSavedPhotoId = photoId;
    }

    /** The photo picked in the photo picker; null clears it. */
    public void setSelectedPath(String path) {
        selectedPath = path;
    }

    /** What a screen should do when it is next shown; null clears it. */
    public void setPendingAction(String action) {
        pendingAction = action;
    }

    /** Where the current camera was opened from; null clears it. */
    public void setLaunchSource(String source) {
        launchSource = source;
    }

    /** The app's photo exporter. */
    public synchronized Exporter getExporter() {
        if (exporter == null) {
            exporter = new Exporter();
        }
        return exporter;
    }

    /** The pool that loads the photo pickers' thumbnails. */
    public synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            final int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
            threadPoolExecutor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        return threadPoolExecutor;
    }

    /** The path of the photo last exported. */
    public void setLastExport(String path) {
        lastExport = path;
    }

    public String getLastExport() {
        return lastExport;
    }

    /** The look that the unlock dialog shows. */
    public MakeupItemMetadata getMakeupItemMetadata() {
        return makeupItemMetadata;
    }

    /** The looks panel shows a selected look's info; nothing turns it off in this app. */
    public boolean isLookInfoDisabled() {
        return false;
    }

    /** What the feedback pages are told (this app's name); null before the app has started. */
    /** The base of the bounded retry count of server requests. */
    public static int getRetryBase() {
        return RetryLimits.getDefaultRetryCount();
    }

    public static synchronized NetworkFeedback.FeedbackConfig getFeedbackConfig() {
        if (feedbackConfig == null && instance != null) {
            feedbackConfig = new NetworkFeedback.FeedbackConfig();
            feedbackConfig.product = instance.getString(R.string.app_name);
        }
        return feedbackConfig;
    }

    /** The folder of the app's own working files (edit sessions, image buffers). */
    public static String getStoragePath() {
        return instance.getFilesDir().getPath();
    }

    /** Working folders under the storage path; the clean-up deletes them. */
    public static String getTempFolderPath() {
        return getStoragePath() + "/temp";
    }

    public static String getCacheFolderPath() {
        return getStoragePath() + "/cache";
    }

    public static String getThumbnailFolderPath() {
        return getStoragePath() + "/thumbnail";
    }

    public static String getWorkFolderPath() {
        return getStoragePath() + "/work";
    }

    /** The app's version name (kernelctrl Value's build number and app version). */
    public static String getAppVersion() {
        return AppVersion.getVersionName();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Starts the community library once; a forced start runs it again. */
    public static final class CommunityPreloader {
        private boolean force;
        private boolean started;

        public synchronized CommunityPreloader setForce(boolean force) {
            this.force = force;
            return this;
        }

        public synchronized void start() {
            if (started && !force) {
                return;
            }
            started = true;
            force = false;
            execute(BeautyCircleManager::initialize);
        }
    }

    /** Logs an object (a closed screen part) that is still held a while after it should be gone. */
    public static final class LeakWatcher {
        private static final long CHECK_DELAY_MILLIS = 5000;

        public void watch(Object object) {
            final WeakReference<Object> reference = new WeakReference<>(object);
            final String name = object.getClass().getName();
            postDelayed(() -> {
                Runtime.getRuntime().gc();
                if (reference.get() != null) {
                    Log.warn("LeakWatcher", name + " is still held");
                }
            }, CHECK_DELAY_MILLIS);
        }
    }
}
