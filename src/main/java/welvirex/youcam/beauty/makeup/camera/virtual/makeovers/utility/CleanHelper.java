/*
 * Wipes app state at several depths. clearSettingsAndCaches clears preferences and SKU and makeup
 * data synchronously, then hands the saved-look and cache-provider clears to AsyncHelper.
 * clearAllCaches holds the SkuManager2 instance's lock and runs cancelAndClearAllCaches under that
 * same lock. It then empties the periodic caches, the helper maps, the per-category preferences
 * and the film metadata, wrapping each step in a TraceLogger section. clearAllCachesAsync stops
 * the network task manager and then deletes the shared_prefs directory, the download folder,
 * Glide's disk cache and the app's working folders, while clearAppUserData asks the system to
 * erase everything.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyFilmMetadataDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.CategoryMetadataDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.NetworkCache;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.SavedLookPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.CacheProviders;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupItemTreeManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.TutorialHelper;

/**
 * Helper class to clean YMK data and settings.
 */
public final class CleanHelper
{
    /**
     * Both preference stores are cleared first, then SKU data, the download folder and the
     * database. The two asynchronous clears are only passed to AsyncHelper.addCallback and are not
     * awaited here.
     */
    public static void clearSettingsAndCaches()
    {
        PreferenceHelper.clearPreferences();
        QuickLaunchPreferenceHelper.clearPreferences();
        clearSkuAndMakeupData();
        AsyncHelper.addCallback(SavedLookPreference.clearSavedLooks());
        AsyncHelper.addCallback(CacheProviders.clearAllAsync());
    }

    public static void clearSkuAndMakeupData()
    {
        // getInstance is called only for its effect; the returned object is discarded before the
        // static evictAllCaches runs.
        SkuManager2.getInstance();
        SkuManager2.evictAllCaches();
        deleteDownloadFolder();
        // The database is closed last, after the caches are evicted and the downloaded files
        // removed.
        YmkDatabaseHelper.closeDatabase();
    }

    /**
     * Shared by clearSkuAndMakeupData and the asynchronous clear task. Nothing is deleted when the
     * path is missing or names a plain file rather than a directory.
     */
    private static void deleteDownloadFolder()
    {
        File downloadFolder = new File(DownloadFolderHelper.getDownloadFolder());
        if (downloadFolder.exists() && downloadFolder.isDirectory())
            FileUtils.deleteRecursively(downloadFolder);
    }

    /**
     * Package-private step, also called from clearAllCaches while it holds the same SkuManager2
     * instance lock; Java monitors are reentrant, so the nested acquire does not block. Order:
     * network tasks are cancelled, makeup item rows deleted, SKU downloads cancelled and SKU state
     * cleared, then video consultation products and the network cache. If any step throws, the
     * later steps are skipped, its trace section stays open and the exception leaves the method.
     */
    static void cancelAndClearAllCaches()
    {
        synchronized (SkuManager2.getInstance())
        {
            TraceLogger.TraceSection traceSection = TraceLogger.begin("CleanHelper", "NetworkManager.getInstance().cancelAllTask");
            NetworkTaskManagerProvider.getNetworkTaskManager().cancelAllTasks();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "MakeupItemDAO.deleteAll");
            MakeupItemDAO.deleteAll(YmkDatabaseHelper.getWritableDatabase2());
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "SkuManager.getInstance().cancelAllDownloads");
            SkuManager2.getInstance().cancelAllDownloads();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "SkuManager.getInstance().clearAll");
            SkuManager2.getInstance().clearAll();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "clearVideoConsultationProducts");
            VideoConsultationUtility.clearVideoConsultationProducts();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "NetworkCache.clearAll");
            NetworkCache.clearAll();
            traceSection.close();
        }
    }


    /**
     * Clears all of the app's user data.
     * Only supported from API {@link android.os.Build.VERSION_CODES#KITKAT}
     */
    public static void clearAppUserData()
    {
        // Below KITKAT the method does nothing and returns normally, so callers get no signal that
        // the data was kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Context context = Globals.getInstance();
            // requireNonNull turns a missing activity service into an immediate
            // NullPointerException.
            ActivityManager am = (ActivityManager) Objects.requireNonNull(context.getSystemService(Context.ACTIVITY_SERVICE));
            // The boolean result of clearApplicationUserData is ignored.
            am.clearApplicationUserData();
        }
    }

    /**
     * Clears all caches, stored category metadata and related preferences.
     */
    public static void clearAllCaches()
    {
        // The whole clear is one critical section on the SkuManager2 instance, so other code
        // synchronizing on that instance cannot interleave with it.
        synchronized (SkuManager2.getInstance())
        {
            // The outer section spans the whole clear, including the nested sections opened by
            // cancelAndClearAllCaches.
            TraceLogger.TraceSection outerSection = TraceLogger.begin("CleanHelper", "cleanSkuAndAllCaches");

            cancelAndClearAllCaches();

            TraceLogger.TraceSection traceSection = TraceLogger.begin("CleanHelper", "MakeupItemTreeManager.INSTANCE.cleanCache");
            MakeupItemTreeManager.INSTANCE.cleanCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.AD_UNIT_LIST.clearCache");
            PeriodicCacheUtils.AD_UNIT_LIST.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.AD_UNIT_CONTENT.clearCache");
            PeriodicCacheUtils.AD_UNIT_CONTENT.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.NATIVE_AD.clearCache");
            PeriodicCacheUtils.NATIVE_AD.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.YCS_TILE.clearCache");
            PeriodicCacheUtils.YCS_TILE.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.YMK_LAUNCHER_LIVE_BANNER");
            PeriodicCacheUtils.YMK_LAUNCHER_LIVE_BANNER.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE");
            PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION");
            PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_METADATA");
            PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_METADATA.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION");
            PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION_METADATA");
            PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION_METADATA.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "CollageTemplateRequest.deleteDownloadContent");
            CollageTemplateRequest.deleteDownloadContent();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.BC_POST.clearCache");
            PeriodicCacheUtils.BC_POST.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "TutorialHelper.clearMap");
            TutorialHelper.clearCache();
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "MakeupStoreShoppingHelper.clearMap");
            MakeupStoreShoppingHelper.clearMap();
            traceSection.close();

            // Categories are read before anything category-related is deleted, because the loop
            // needs each id and CategoryMetadataDAO.deleteAll runs only after the loop. Reversing
            // these steps would give an empty collection and leave the per-category preferences
            // and film rows in place.
            traceSection = TraceLogger.begin("CleanHelper", "CategoryMetadataDAO.getAll");
            Collection<BeautyTipCategory> beautyTipCategories = CategoryMetadataDAO.queryAll(
                    YmkDatabaseHelper.getReadableDatabase2());
            traceSection.close();

            for (BeautyTipCategory beautyTipCategory: beautyTipCategories)
            {
                // Calling begin and then close at once records an empty section whose only content
                // is the category's debug string.
                TraceLogger.begin("CleanHelper", "CategoryMetadata=" + beautyTipCategory.toDebugString(-1L)).close();

                traceSection = TraceLogger.begin("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
                // The last-modified key takes the id as a String, while the film count takes it as
                // it is; for id 7 the first call receives "7".
                PreferenceHelper.removeBeautyCategoryLastModified(String.valueOf(beautyTipCategory.getId()));
                traceSection.close();

                traceSection = TraceLogger.begin("CleanHelper", "PreferenceHelper.removeBeautyFilmTotalCount");
                PreferenceHelper.removeBeautyFilmTotalCount(beautyTipCategory.getId());
                traceSection.close();

                traceSection = TraceLogger.begin("CleanHelper", "BeautyFilmMetadataDAO.deleteAll");
                // Film metadata is deleted per category id, so rows whose ids the query did not
                // return are not touched here.
                BeautyFilmMetadataDAO.deleteAll(YmkDatabaseHelper.getWritableDatabase2(), beautyTipCategory.getId());
                traceSection.close();
            }

            traceSection = TraceLogger.begin("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
            // Removes the aggregate last-modified entry stored under a fixed key, in addition to
            // the per-category entries removed in the loop.
            PreferenceHelper.removeBeautyCategoryLastModified("KEY_BEAUTY_CATEGORY_ALL");
            traceSection.close();

            traceSection = TraceLogger.begin("CleanHelper", "CategoryMetadataDAO.deleteAll");
            CategoryMetadataDAO.deleteAll(YmkDatabaseHelper.getWritableDatabase2());
            traceSection.close();

            CacheProviders.clearAllAsync();

            traceSection = TraceLogger.begin("CleanHelper", "PreferenceHelper.removeIbonHtmlPackUrl");
            PreferenceHelper.removeIbonHtmlPackUrl();
            traceSection.close();

            outerSection.close();
        }
    }

    /**
     * Runs the network task manager's completable, followed by deleting shared preferences,
     * downloads and cache folders.
     */
    public static Completable clearAllCachesAsync()
    {
        // andThen subscribes to the clear task only after stopAsync completes. If stopAsync
        // signals an error, the clear task never runs and the error reaches the subscriber.
        return NetworkTaskManagerProvider.getNetworkTaskManager().stopAsync().andThen(
                createClearTask()
        );
    }

    /**
     * @return A task that deletes shared preferences, downloads and cache folders.
     */
    private static CompletableSource createClearTask()
    {
        // fromRunnable defers all work until subscription and turns an exception thrown by the
        // runnable into an onError signal.
        return Completable.fromRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                // Shared preferences are removed by deleting their directory on disk, not through
                // a preferences editor.
                deleteSharedPrefsDir();

                // The database is closed before the download folder is deleted.
                YmkDatabaseHelper.closeDatabase();
                deleteDownloadFolder();

                // Glide requires clearDiskCache to run off the main thread, so the returned
                // Completable must be subscribed on a background scheduler.
                Glide.get(Globals.getInstance()).clearDiskCache();

                // These four folders are deleted without the existence check that guards the
                // download folder.
                FileUtils.deleteRecursively(new File(Globals.getTempFolderPath()));
                FileUtils.deleteRecursively(new File(Globals.getCacheFolderPath()));
                FileUtils.deleteRecursively(new File(Globals.getThumbnailFolderPath()));
                FileUtils.deleteRecursively(new File(Globals.getWorkFolderPath()));
            }
        });
    }

    private static void deleteSharedPrefsDir()
    {
        // A null directory means the package lookup failed, and deletion is then skipped.
        File sharedPrefsDir = getSharedPrefsDir(Globals.getInstance());
        if (sharedPrefsDir != null && sharedPrefsDir.exists())
        {
            FileUtils.deleteRecursively(sharedPrefsDir);
        }
    }

    private static File getSharedPrefsDir(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            // Builds the path as the application's dataDir followed by /shared_prefs; the flag
            // value 0 asks for no extra package details.
            String dataDir = packageManager
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
            return new File(dataDir + "/shared_prefs");
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // The lookup failure is logged and turned into null rather than thrown.
            Log.error(ex);
            return null;
        }
    }
}
