/*
 * Keeps the ordered list of beauty-tip categories for a category screen, filled first from the
 * local database and then replaced by a network response. The constructor starts a cached
 * Completable that seeds the database with built-in categories, and both the database load and the
 * network fetch are chained after it, so neither runs before seeding ends. refresh() starts both;
 * results are applied on the main thread to categoryMap, categoryInfoMap and categoryIds, and then
 * listeners are notified. getCategoryItem builds one view per index, using a bundled drawable when
 * the cover URI matches a known banner and downloading it otherwise. Film summaries from the
 * network are kept for getSummary.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import com.pf.common.rx.RxObservers;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.Glide;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilmSummary;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.CategoryMetadataDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryManager {
    public static float defaultScale = 1.0f;
    /**
     * Set once a network list is applied; after that, database results are dropped so they cannot
     * overwrite the newer data.
     */
    private boolean categoriesLoaded;
    private final Activity activity;
    /**
     * Every load chain starts from this task, so each waits for seeding, and cache() keeps the
     * seed to a single run per instance.
     */
    private final Completable initCompletable;
    /**
     * Both handles start already disposed, so clear() can dispose them before any load has begun.
     */
    private Disposable loadDisposable = Disposables.disposed();
    private Disposable networkDisposable = Disposables.disposed();
    private final View.OnClickListener clickListener;
    /**
     * Display order of categories; getCategoryItem casts this to ArrayList and indexes into it, so
     * it must stay an ArrayList.
     */
    private final Collection<Long> categoryIds = new ArrayList();
    private final Map<Long, BeautyTipCategory> categoryMap = new HashMap();
    /**
     * Covers found here are shown from bundled drawables with no download.
     */
    private final Map<URI, Integer> bannerResourceIds = new HashMap();
    private final Map<Long, CategoryInfo> categoryInfoMap = new HashMap();
    /**
     * Null until the first network response; afterwards a ConcurrentHashMap keyed by summary id,
     * written on a background thread and read by getSummary.
     */
    private Map<Long, BeautyTipFilmSummary> summaryMap = null;
    private int summaryCount = 0;
    private final Collection<UpdateListener> listeners = new ArrayList();

    @FunctionalInterface
    public interface UpdateListener {
        void onCategoriesUpdated();
    }

    public CategoryManager(Activity activity, View.OnClickListener listener) {
        this.activity = activity;
        this.clickListener = listener;
        this.bannerResourceIds.put(URI.create("https://assets.example/img/banner_hot.jpg"), R.drawable.banner_hot);
        this.bannerResourceIds.put(URI.create("https://assets.example/img/banner_new.jpg"), R.drawable.banner_new);
        this.bannerResourceIds.put(URI.create("https://assets.example/img/banner_summer.jpg"), R.drawable.banner_summer);
        this.bannerResourceIds.put(URI.create("https://assets.example/img/banner_celebrity.jpg"), R.drawable.banner_celebrity);
        this.bannerResourceIds.put(URI.create("https://assets.example/img/banner_work.jpg"), R.drawable.banner_work);
        this.bannerResourceIds.put(URI.create("https://assets.example/img/banner_date.jpg"), R.drawable.banner_date);
        this.bannerResourceIds.put(URI.create("https://assets.example/img/banner_party.jpg"), R.drawable.banner_party);
        this.initCompletable = createInitCompletable();
        // Subscribing here starts seeding at once on the query scheduler; later subscribers reuse
        // the cached completion instead of seeding again.
        this.initCompletable.subscribe(RxObservers.empty());
    }

    private Completable createInitCompletable() {
        return Completable.fromAction(() -> seedDefaultCategories()).subscribeOn(YmkDatabaseHelper.queryScheduler).cache();
    }

    // Writes the built-in categories to the database once per app version.
    private void seedDefaultCategories() throws Exception {
        // The stored value is compared with the installed versionCode; when they differ the
        // preference is written first and the seven bundled categories are saved, so an unchanged
        // version skips all database work.
        int versionCode = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionCode;
        if (PreferenceHelper.getLastCategoryVersion(0) != versionCode) {
            PreferenceHelper.setLastCategoryVersion(versionCode);
            String json = "{\"status\":\"OK\",\"categoryList\":[{\"categoryId\":20003,\"name\":\"Hot Makeups\",\"longName\":\"Hot Makeups\",\"coverImgURL\":\"https://assets.example/img/banner_hot.jpg\",\"x\":37,\"y\":37,\"w\":1006,\"h\":540,\"textX\":62,\"textY\":62,\"textW\":955,\"textH\":93},{\"categoryId\":20004,\"name\":\"New\",\"longName\":\"New Makeups\",\"coverImgURL\":\"https://assets.example/img/banner_new.jpg\",\"x\":37,\"y\":603,\"w\":488,\"h\":360,\"textX\":62,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20005,\"name\":\"Summer\",\"longName\":\"Summer Makeups\",\"coverImgURL\":\"https://assets.example/img/banner_summer.jpg\",\"x\":555,\"y\":603,\"w\":488,\"h\":360,\"textX\":580,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20006,\"name\":\"Celebrity\",\"longName\":\"Celebrity Makeups\",\"coverImgURL\":\"https://assets.example/img/banner_celebrity.jpg\",\"x\":37,\"y\":998,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20007,\"name\":\"Work\",\"longName\":\"Makeups for Work\",\"coverImgURL\":\"https://assets.example/img/banner_work.jpg\",\"x\":555,\"y\":998,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20008,\"name\":\"Dating\",\"longName\":\"Makeups for Dating\",\"coverImgURL\":\"https://assets.example/img/banner_date.jpg\",\"x\":37,\"y\":1391,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1416,\"textW\":437,\"textH\":76},{\"categoryId\":20009,\"name\":\"Party\",\"longName\":\"Makeups for Party\",\"coverImgURL\":\"https://assets.example/img/banner_party.jpg\",\"x\":555,\"y\":1391,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1416,\"textW\":437,\"textH\":76}],\"totalCount\":7}";
            JSONArray categories = new JSONObject(json).getJSONArray("categoryList");
            int count = categories.length();
            for (int i = 0; i < count; i++) {
                JSONObject json2 = (JSONObject) categories.get(i);
                BeautyTipCategory category = new BeautyTipCategory(json2);
                // Positions follow JSON order starting at 1, so Hot Makeups is saved at 1 and
                // Party at 7.
                CategoryMetadataDAO.save(YmkDatabaseHelper.getWritableDatabase2(), i + 1, category);
            }
        }
    }

    /**
     * Listeners and summaryMap are kept; only the category collections are emptied and both
     * pending loads are cancelled.
     */
    public void clear() {
        this.categoryMap.clear();
        this.categoryIds.clear();
        this.categoryInfoMap.clear();
        this.loadDisposable.dispose();
        this.networkDisposable.dispose();
    }

    public void refresh() {
        // The database load shows stored categories quickly; the network fetch, when it succeeds,
        // replaces them.
        loadCategoriesFromDb();
        fetchNetworkCategories();
    }

    private void loadCategoriesFromDb() {
        // Seeds, queries on the query scheduler, then delivers on the main thread; errors go to
        // the shared MainScheduler consumer.
        this.loadDisposable = this.initCompletable.observeOn(YmkDatabaseHelper.queryScheduler)
                .andThen(Single.fromCallable(() -> loadCategoriesFromDatabase()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(categories -> onCategoriesLoaded(categories), MainScheduler.ERROR_CONSUMER);
    }

    private static Collection loadCategoriesFromDatabase() throws Exception {
        return CategoryMetadataDAO.queryAll(YmkDatabaseHelper.getReadableDatabase2());
    }

    private void onCategoriesLoaded(Collection<BeautyTipCategory> categories) throws Exception {
        // If the network list arrived first it wins and this slower database result is discarded.
        if (this.categoriesLoaded) {
            return;
        }
        // Entries are merged into the current maps without clearing them first; nulls are skipped
        // and the contains check keeps an id from being listed twice.
        for (BeautyTipCategory categoryItem : categories) {
            if (categoryItem != null) {
                this.categoryMap.put(categoryItem.getId(), categoryItem);
                CategoryInfo categoryInfo = toCategoryInfo(categoryItem);
                this.categoryInfoMap.put(categoryItem.getId(), categoryInfo);
                if (!this.categoryIds.contains(categoryItem.getId())) {
                    this.categoryIds.add(categoryItem.getId());
                }
            }
        }
        notifyListeners();
    }

    private void fetchNetworkCategories() {
        // Without a network only the database result is shown, and no waiting cursor appears.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return;
        }
        setWaitingVisible(true);
        // Waits for seeding, fetches the category list, caches its film summaries, fetches the
        // films for that list, and applies the result on the main thread; doFinally hides the
        // waiting cursor on success, error or dispose.
        this.networkDisposable = this.initCompletable.andThen(new NetworkCacheRequests.CategoryListRequest().build(this.activity).toSingle())
                .map(categoryList -> cacheSummaries(categoryList))
                .flatMap(categoryList -> fetchCategoryFilms(categoryList))
                .compose(RxHangUpSingle.create(PermissionChecker.forActivity(this.activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> onNetworkRequestFinished())
                .subscribe(categoryList -> onCategoryListLoaded(categoryList), throwable -> onNetworkError(throwable));
    }

    private CategoryResponse cacheSummaries(CategoryResponse categoryList) throws Exception {
        Collection<BeautyTipFilmSummary> summaries = categoryList.getFilmSummaries();
        int size = CollectionUtils.isEmpty(summaries) ? 0 : summaries.size();
        // An absent or empty summary list throws, which ends the chain in onNetworkError and shows
        // an error dialog instead of an empty list.
        if (size <= 0) {
            throw new IllegalArgumentException();
        }
        // Each response replaces the whole map; summaryCount is read by fetchCategoryFilms, so
        // this step must precede it in the chain.
        this.summaryMap = new ConcurrentHashMap(size);
        for (BeautyTipFilmSummary summary : summaries) {
            this.summaryMap.put(summary.getId(), summary);
        }
        this.summaryCount = size;
        return categoryList;
    }

    private static void onNetworkRequestFinished() throws Exception {
        setWaitingVisible(false);
    }

    private void onCategoryListLoaded(CategoryListResponse categoryList) throws Exception {
        // Set even when the list is empty, so a later database result still cannot fill the
        // screen.
        this.categoriesLoaded = true;
        // Clearing before refilling lets the network list fully replace database entries and fixes
        // the display order to the response order.
        this.categoryMap.clear();
        this.categoryInfoMap.clear();
        this.categoryIds.clear();
        for (BeautyTipCategory categoryItem : categoryList.getCategories()) {
            Long categoryId = categoryItem.getId();
            this.categoryMap.put(categoryId, categoryItem);
            CategoryInfo categoryInfo = toCategoryInfo(categoryItem);
            this.categoryInfoMap.put(categoryId, categoryInfo);
            if (!this.categoryIds.contains(categoryId)) {
                this.categoryIds.add(categoryId);
            }
        }
        // For an empty list the maps end up cleared but listeners are not told.
        if (!this.categoryMap.isEmpty()) {
            notifyListeners();
        }
    }

    private void onNetworkError(Throwable throwable) throws Exception {
        showError(YMKNetworkAPI.getErrorMessage(throwable));
    }

    private SingleSource<CategoryListResponse> fetchCategoryFilms(CategoryResponse categoryList) {
        // Passes 1 and the summary count cached for this response, for example 12 summaries give a
        // request with 12.
        return new NetworkCacheRequests.CategoryFilmsRequest(categoryList, 1, this.summaryCount).build(this.activity).toSingle();
    }

    public int getCategoryCount() {
        return this.categoryMap.size();
    }

    public Map<Long, CategoryInfo> getCategoryInfoMap() {
        // Returns the live map, not a copy, so callers see later loads and clear().
        return this.categoryInfoMap;
    }

    public Collection<Long> getCategoryIds() {
        return this.categoryIds;
    }

    public BeautyCategoryItem getCategoryItem(int index) {
        // Callers must pass a non-negative index; one at or past the end returns null, as does an
        // id with no stored category.
        if (this.categoryIds.size() <= index) {
            return null;
        }
        Long key = (Long) ((ArrayList) this.categoryIds).get(index);
        if (!this.categoryMap.containsKey(key)) {
            return null;
        }
        // A fresh view is built on each call and given the category id before loadThumbnail, which
        // reads that id.
        BeautyCategoryItem item = new BeautyCategoryItem(this.activity);
        BeautyTipCategory category = this.categoryMap.get(key);
        resetItem(item);
        if (category != null) {
            long categoryId = category.getId();
            item.setCategoryItemId(categoryId);
            loadThumbnail(category, item);
        }
        return item;
    }

    private static void resetItem(BeautyCategoryItem item) {
        item.reset();
        item.setCategoryName("");
    }

    // Uses a bundled banner when one matches the cover URI, otherwise downloads it.
    private void loadThumbnail(final BeautyTipCategory category, final BeautyCategoryItem item) {
        // The id is captured so the Glide callback can tell whether the item has since been given
        // another category; if it has, the late bitmap is dropped.
        final long id = item.getCategoryItemId();
        URI imageUri = category.getCoverImageUri();
        Integer resId = this.bannerResourceIds.get(imageUri);
        if (resId != null && item.getCategoryItemId() == id) {
            item.setThumbnail(resId.intValue());
            item.setCategoryName(category.getName());
            item.setShadow(-1728053248, 1.0f, 2.0f, 5.0f);
            return;
        }
        Glide.with(this.activity).asBitmap().load(imageUri.toString()).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                // Nothing is drawn once the activity no longer passes PermissionChecker.
                if (!PermissionChecker.forActivity(CategoryManager.this.activity).pass()) {
                    return;
                }
                if (item.getCategoryItemId() == id) {
                    item.setThumbnail(bitmap);
                    item.setCategoryName(category.getName());
                    item.setShadow(-1728053248, 1.0f, 2.0f, 5.0f);
                }
            }
        });
    }

    private static void setWaitingVisible(boolean loading) {
        if (loading) {
            MoreviewDialogHelper.showWaitingCursor(Globals.ActivityType.BeautyTipCategory, R.id.beautyCategoryWaitingCursor);
        } else if (!Boolean.valueOf(MoreviewDialogHelper.isWaitingCursorHidden(Globals.ActivityType.BeautyTipCategory))) {
            MoreviewDialogHelper.hideWaitingCursor(Globals.ActivityType.BeautyTipCategory);
        }
    }

    private void showError(String errorMessage) {
        MoreviewDialogHelper.showErrorDialog(Globals.ActivityType.BeautyTipCategory, this.clickListener, errorMessage);
    }

    public BeautyTipFilmSummary getSummary(long categoryId) {
        Map<Long, BeautyTipFilmSummary> map = this.summaryMap;
        // Returns null before any network response or for an id with no summary.
        if (map == null || !map.containsKey(Long.valueOf(categoryId))) {
            return null;
        }
        return this.summaryMap.get(Long.valueOf(categoryId));
    }

    private static CategoryInfo toCategoryInfo(BeautyTipCategory category) {
        // Pairs the long name with the cover rectangle and the short name with the text rectangle.
        return new CategoryInfo(category.getLongName(), category.getCoverRect(), category.getName(), category.getTextRect());
    }

    public void addListener(UpdateListener updateListener) {
        this.listeners.add(updateListener);
    }

    public void removeListener(UpdateListener updateListener) {
        if (this.listeners.contains(updateListener)) {
            this.listeners.remove(updateListener);
        }
    }

    public void notifyListeners() {
        // Listeners run on the caller's thread; every call from within this class comes from the
        // main thread.
        for (UpdateListener listener : this.listeners) {
            listener.onCategoriesUpdated();
        }
    }
}
