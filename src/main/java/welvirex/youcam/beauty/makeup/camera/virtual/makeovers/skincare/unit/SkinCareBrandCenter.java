/*
 * Loads skin-care brands and their products from the network once, caches them, and answers filter
 * queries on the main thread. The first observe() call moves the state from INIT to LOADING and
 * starts the pipeline. The pipeline requests the skin-care list, then the brand catalog, then
 * pairs each catalog brand with one shared explicit ordering. For each brand it fetches the
 * detail, the products in batches of 30, and the icon, and drops brands whose download failed.
 * Each surviving bundle is stored in BrandCache and then pushed to subscribers, and the state
 * becomes LOADED on completion or error. The query methods read only that cache, selecting
 * products by age and by per-type scores from 0 to 100.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import android.util.Pair;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PartitionIterator;

import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandCatalogResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.ProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.SkinCareListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

/**
 * NOT thread safe, user should call from UI thread.
 */
public final class SkinCareBrandCenter {

    /**
     * Registry keyed by tag. Weak references let a registered center be garbage-collected, after
     * which find reports it absent.
     */
    private static final Map<String, WeakReference<SkinCareBrandCenter>> instances = new HashMap<>();
    private final BrandCache cache = new BrandCache();
    private SkinCareBrandCenter.State state = SkinCareBrandCenter.State.INIT;

    /**
     * A second register with the same tag replaces the earlier center. A null tag or center throws
     * NullPointerException.
     */
    public static void register(String tag, SkinCareBrandCenter center) {
        ThreadAssert.assertMainThread();
        instances.put(Objects.requireNonNull(tag), new WeakReference<>(Objects.requireNonNull(center)));
    }

    /**
     * Returns absent both for a tag that was never registered and for a center that has already
     * been collected.
     */
    public static Optional<SkinCareBrandCenter> find(String tag) {
        ThreadAssert.assertMainThread();
        WeakReference<SkinCareBrandCenter> ref = instances.get(Objects.requireNonNull(tag));
        SkinCareBrandCenter center = ref != null ? ref.get() : null;
        return center != null ? Optional.of(center) : Optional.absent();
    }

    /**
     * Holds the loaded data. It is mutated only from handleBrand, which runs on the main thread,
     * so the main-thread query methods see a consistent state.
     */
    private static final class BrandCache {
        /**
         * Cached brands, sorted by the brand ordering.
         */
        private List<SkinCareBrand> brands = Collections.emptyList();
        /**
         * Product lists keyed by brand id. Only products with at least one score rule are kept, so
         * a brand can map to an empty list.
         */
        private final Map<String, ImmutableList<Product>> productsByBrand = new HashMap<>();

        /**
         * Each call re-sorts the whole brand list with the bundle's explicit catalog ordering.
         * Brands therefore end up in catalog order whatever order they arrive in. Storing the same
         * brand id again adds a second list entry but replaces its products.
         */
        void store(BrandBundle bundle) {
            final SkinCareBrand brand = SkinCareBrand.fromResponse(bundle.detail, bundle.brand);
            // Insert brand under ordering
            brands = bundle.sorter.immutableSortedCopy(CollectionUtils.concat(brands, Collections.singletonList(brand)));

            ImmutableList<Product> products = FluentIterable.from(bundle.products)
                    .transform(entry -> Product.fromEntry(entry, brand.getId()))
                    .filter(product -> !Objects.requireNonNull(product).getScoreRules().isEmpty())
                    .toList();
            productsByBrand.put(brand.getId(), products);
        }

        List<SkinCareBrand> getBrands() {
            return brands;
        }

        /**
         * Returns null for a brand id that was never stored.
         */
        List<Product> getProductsOf(String brandId) {
            return productsByBrand.get(brandId);
        }

    }

    /**
     * Serialized so that emissions from any thread are delivered one at a time.
     */
    private final io.reactivex.subjects.Subject<Object> loadSubject = PublishSubject.create().toSerialized();
    /**
     * Starts as an already-disposed placeholder until the first observe() call replaces it with
     * the real load subscription.
     */
    private io.reactivex.disposables.Disposable loadDisposable = io.reactivex.disposables.Disposables.disposed();

    /**
     * Only the first call starts loading, because the state never goes back to INIT. Later callers
     * get the same PublishSubject view. Late subscribers miss bundles emitted earlier, but still
     * receive the completion or error once it has happened. hide() stops callers from pushing
     * events into the subject.
     */
    public Observable<Object> observe() {
        ThreadAssert.assertMainThread();

        if (state == SkinCareBrandCenter.State.INIT) {
            state = SkinCareBrandCenter.State.LOADING;
            final SkinCareBrandCenter center = this;

            // observeOn moves the handlers to the main thread, so the cache and the subject are
            // only touched there, which is the thread this class requires.
            loadDisposable = loadBrands().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((BrandBundle brand) -> center.handleBrand(brand), (Throwable error) -> center.handleError(error), () -> center.handleComplete());
        }
        return loadSubject.hide();
    }

    /**
     * The bundle is stored before onNext, so a subscriber that queries the center inside onNext
     * already sees the new brand.
     */
    private void handleBrand(BrandBundle bundle) throws Exception {
        cache.store(bundle);
        loadSubject.onNext(bundle);
    }

    /**
     * An error also ends loading as LOADED. No retry happens, because observe() only starts a load
     * from INIT.
     */
    private void handleError(Throwable error) throws Exception {
        state = SkinCareBrandCenter.State.LOADED;
        Log.error("SkinCareBrandCenter", "load", error);
        loadSubject.onError(error);
    }

    private void handleComplete() throws Exception {
        state = SkinCareBrandCenter.State.LOADED;
        loadSubject.onComplete();
    }

    /**
     * concatMap handles one brand at a time in pair order, so bundles are emitted in that order.
     * Per-brand failures come back as EMPTY and the filter removes them. Only a failure of the
     * list or catalog request reaches handleError.
     */
    private static Observable<BrandBundle> loadBrands() {

        return new NetworkCacheRequests.SkinCareListRequest().request()
                // step 1: after the skin care list, load the brand catalog
                .flatMap((SkinCareListResponse list) -> fetchCache(list))

                // step 2: pair each brand of the catalog with the brand ordering.
                .flattenAsObservable((BrandCatalogResponse response) -> buildBrandPairs(response))

                // step 3: download products of each brand
                .concatMap((Pair<Ordering<SkinCareBrand>, BrandCatalogResponse.BrandCatalog> brand) -> loadProductsForBrand(brand))

                // step 4: because download failure leads to an empty bundle, we drop empty bundles here.
                .filter((Predicate<BrandBundle>) brandSet -> isValidBrand(brandSet));
    }

    /**
     * The list response is not used. Chaining on it only makes the catalog request wait until the
     * list request has succeeded.
     */
    private static SingleSource<BrandCatalogResponse> fetchCache(SkinCareListResponse list) throws Exception {

        return new NetworkCacheRequests.BrandCatalogRequest().request();
    }

    /**
     * Detail and products are zipped, so both must succeed. Any failure in the detail, a product
     * batch or the icon becomes BrandBundle.EMPTY instead of ending the whole stream.
     */
    private static ObservableSource<BrandBundle> loadProductsForBrand(final Pair pair) throws Exception {
        final BrandCatalogResponse.BrandCatalog brand = (BrandCatalogResponse.BrandCatalog) pair.second;

        return new NetworkCacheRequests.BrandsRequest(Collections.singleton(brand))

                // step 3.1: fetch brand detail
                .request()
                // step 3.2: fetch products of this brand
                .zipWith(loadProductEntries(brand), (response, products) -> toBundle(pair, brand, response, products))

                // step 3.3: download the brand icon
                .flatMap((BrandBundle brandAndProducts) -> downloadIcon(brandAndProducts))

                // step 3.4: if downloading failed, return the empty bundle
                .onErrorReturn(error -> fallbackBrand(error))

                .toObservable();
    }

    /**
     * Only the first detail entry is read, because the detail request was made for exactly one
     * brand. An empty response would throw here and fall through to fallbackBrand.
     */
    private static BrandBundle toBundle(Pair pair, BrandCatalogResponse.BrandCatalog brand, BrandsResponse responses, List products) throws Exception {
        BrandsResponse.BrandEntry entry = responses.getBrandIds().get(0);
        return new BrandBundle((Ordering<SkinCareBrand>) pair.first, brand, entry, products);
    }

    /**
     * The bundle is emitted only after Glide's download future completes. The file itself is
     * ignored, and a failed download is caught by onErrorReturn.
     */
    private static SingleSource<BrandBundle> downloadIcon(BrandBundle bundle) throws Exception {

        return Single.fromFuture(Glide.with(Globals.getInstance()).download(bundle.detail.getPayload().getBrandImage()).submit())
                .map(file -> keepBrand(bundle, file));
    }

    private static BrandBundle fallbackBrand(Throwable error) throws Exception {
        Log.error("SkinCareBrandCenter", "Download brand or products failed.", error);
        return BrandBundle.EMPTY;
    }

    /**
     * Compares by identity with the EMPTY sentinel.
     */
    private static boolean isValidBrand(BrandBundle bundle) throws Exception {
        return bundle != BrandBundle.EMPTY;
    }

    private static final class BrandBundle {
        /**
         * An all-null sentinel. It is filtered out in loadBrands and never reaches the cache.
         */
        static final BrandBundle EMPTY = new BrandBundle(null, null, null, null);
        final Ordering<SkinCareBrand> sorter;
        final BrandCatalogResponse.BrandCatalog brand;
        final BrandsResponse.BrandEntry detail;
        final List<ProductsResponse.ProductEntry> products;

        private BrandBundle(Ordering<SkinCareBrand> sorter, BrandCatalogResponse.BrandCatalog brand, BrandsResponse.BrandEntry detail, List<ProductsResponse.ProductEntry> products) {
            this.sorter = sorter;
            this.brand = brand;
            this.detail = detail;
            this.products = products;
        }
    }


    /**
     * Default brands come first and the rest follow, each group in catalog order. Every pair
     * shares one ordering. Example: catalog [A, B*, C, D*] with * marking defaults yields B, D, A,
     * C, so defaults download first. BrandCache still sorts the brands as A, B, C, D.
     */
    private static Iterable<Pair<Ordering<SkinCareBrand>, BrandCatalogResponse.BrandCatalog>> buildBrandPairs(BrandCatalogResponse response) {
        final List<BrandCatalogResponse.BrandCatalog> catalogs = response.getBrands();
        final Ordering<SkinCareBrand> ordering = brandOrdering(catalogs);
        // A copy, so removing defaults does not change the response's own list.
        final Iterable<BrandCatalogResponse.BrandCatalog> defaults = new ArrayList<>(catalogs);
        final Collection<Pair<Ordering<SkinCareBrand>, BrandCatalogResponse.BrandCatalog>> pairs = new ArrayList<>();

        // Retain the default ones and put them onto the final set.
        for (Iterator<BrandCatalogResponse.BrandCatalog> iterator = defaults.iterator(); iterator.hasNext(); ) {
            BrandCatalogResponse.BrandCatalog catalog = iterator.next();
            if (catalog.isDefault()) {
                pairs.add(new Pair<>(ordering, catalog));
                // Removed so the second loop does not add the same default brand twice.
                iterator.remove();
            }
        }

        // Put all the others into the final set
        for (BrandCatalogResponse.BrandCatalog catalog : defaults) {
            pairs.add(new Pair<>(ordering, catalog));
        }

        return pairs;
    }

    /**
     * Ranks brands by the position of their id in the catalog. Guava's explicit ordering throws if
     * the catalog repeats an id, and throws when it compares a brand whose id is not in the
     * catalog.
     */
    private static Ordering<SkinCareBrand> brandOrdering(Iterable<BrandCatalogResponse.BrandCatalog> catalogs) {
        return Ordering.explicit(FluentIterable.from(catalogs).transform(c -> catalogId(c)).toList())
                .onResultOf(brand -> skinCareBrandId(brand));
    }

    private static String catalogId(BrandCatalogResponse.BrandCatalog catalog) {
        return Objects.requireNonNull(catalog).getBrandId();
    }

    private static String skinCareBrandId(SkinCareBrand brand) {
        return Objects.requireNonNull(brand).getId();
    }

    /**
     * subList returns views of refs, not copies. Batches are fetched one after another and
     * flattened in order, so the entries follow the catalog's product order. One failed batch
     * fails the whole Single, and with it the brand.
     */
    private static SingleSource<List<ProductsResponse.ProductEntry>> loadProductEntries(BrandCatalogResponse.BrandCatalog brand) {
        List<BrandCatalogResponse.ProductRef> refs = brand.getProducts();
        // request the products in batches of 30
        Collection<List<BrandCatalogResponse.ProductRef>> batches = new ArrayList<>();
        for (Iterator<PartitionIterator.Range> iterator = new PartitionIterator(refs.size(), 30); iterator.hasNext(); ) {
            PartitionIterator.Range bound = iterator.next();
            batches.add(refs.subList(bound.start, bound.end));
        }

        return Observable.fromIterable(batches)
                .concatMap((List<BrandCatalogResponse.ProductRef> batch) -> fetchProductBatch(batch))
                .flatMapIterable(ProductsResponse::getProductIds)
                .toList();
    }

    private static ObservableSource<ProductsResponse> fetchProductBatch(List batch) throws Exception {
        return new NetworkCacheRequests.ProductsRequest(batch).request()
                .toObservable();
    }

    /**
     * Only reached after a successful download. The bundle passes through unchanged.
     */
    private static BrandBundle keepBrand(BrandBundle bundle, File iconZipData) throws Exception {

        // no need to process this file,
        // we just need to ensure that it have been downloaded

        return bundle;
    }

    public static enum State {
        INIT, LOADING, LOADED
    }

    /**
     * Keeps, in cache order, the brands for which getSortedProducts returns at least one product.
     * It throws IllegalArgumentException for a negative ageType or any score outside 0 to 100, but
     * only if at least one brand is cached.
     */
    public List<SkinCareBrand> filterBrands(final int ageType, final int spot, final int wrinkle, final int texture, final int darkCircle) {

        ThreadAssert.assertMainThread();

        final SkinCareBrandCenter center = this;

        return FluentIterable.from(cache.getBrands())
                .filter(brand -> center.hasMatchingProducts(ageType, spot, wrinkle, texture, darkCircle, brand))
                .toList();
    }

    private boolean hasMatchingProducts(int ageType, int spot, int wrinkle, int texture, int darkCircle, SkinCareBrand brand) {
        return !getSortedProducts(Objects.requireNonNull(brand).getId(), ageType, spot, wrinkle, texture, darkCircle).isEmpty();
    }

    /**
     * Pairs a product type with the user's score for it. The constructor rejects scores outside 0
     * to 100.
     */
    private static final class TypeScore {
        /**
         * use immutable list to make sure the order of different type scores.
         * if score is the same, use this order to sort the type.
         * spot, wrinkle, texture, darkCircle.
         */
        private static final List<Product.Type> typeOrder = ImmutableList.of(Product.Type.SPOT, Product.Type.WRINKLE, Product.Type.TEXTURE, Product.Type.DARK_CIRCLE);
        final Product.Type type;
        final int score;

        private TypeScore(Product.Type type, int score) {
            this.type = Objects.requireNonNull(type);
            this.score = checkScore(score, type);
        }

        // score low to high; equal scores follow typeOrder.
        static final Comparator<TypeScore> comparator = (c1, c2) -> compare(c1, c2);

        /**
         * Sorts by ascending score, with ties broken by typeOrder. Example: spot 40, wrinkle 20,
         * texture 40, darkCircle 80 sort as WRINKLE, SPOT, TEXTURE, DARK_CIRCLE. Subtraction
         * cannot overflow because scores are limited to 0 to 100.
         */
        private static int compare(TypeScore c1, TypeScore c2) {
            int score1 = c1.score;
            int score2 = c2.score;
            if (score1 == score2) {
                return (SkinCareBrandCenter.TypeScore.typeOrder.indexOf(c1.type)
                        - SkinCareBrandCenter.TypeScore.typeOrder.indexOf(c2.type));
            } else {
                return score1 - score2;
            }
        }
    }

    private static int checkAge(int age) {
        if (age < 0) {
            throw new IllegalArgumentException("age is less than zero. age=" + age);
        } else {
            return age;
        }
    }

    private static int checkScore(int score, Product.Type type) {
        if (score >= 0 && score <= 100) {
            return score;
        } else {
            throw new IllegalArgumentException(type.name() + " score is NOT in 0~100. score=" + score);
        }
    }

    /**
     * Returns the cached list as-is, or null for an unknown brand.
     */
    public List<Product> getProducts(String brandId) {
        ThreadAssert.assertMainThread();

        return cache.getProductsOf(Objects.requireNonNull(brandId, "brandId can't be null"));
    }

    /**
     * Keeps products that have a rule for the type and wraps each one in a new Product tagged with
     * that type.
     */
    public List<Product> getProductsByType(final String brandId, final Product.Type type) {
        ThreadAssert.assertMainThread();

        List<Product> products = getProducts(brandId);

        if (CollectionUtils.isEmpty((Collection) products)) {
            Log.debug("SkinCareBrandCenter", "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        } else {
            List<Product> list = FluentIterable.from(products)
                    .filter(p -> hasType(type, p))
                    .transform(product -> toTypedProduct(type, product))
                    .toList();

            return list;
        }
    }

    private static boolean hasType(Product.Type type, Product product) {
        return Objects.requireNonNull(product).getScoreRule(Objects.requireNonNull(type)).isPresent();
    }

    private static Product toTypedProduct(Product.Type type, Product product) {
        return new Product(Objects.requireNonNull(product), type);
    }

    /**
     * Visits the types from lowest to highest score and gives each product to the first type whose
     * rule matches that type's score. Example: product P matches both SPOT at 40 and WRINKLE at
     * 20, so it appears once, tagged WRINKLE. Output is grouped by type in that order, with cache
     * order inside each group. Products not for this age never appear.
     */
    public List<Product> getSortedProducts(String brandId, int age, int spot, int wrinkle, int texture, int darkCircle) {
        ThreadAssert.assertMainThread();
        checkAge(age);

        List<SkinCareBrandCenter.TypeScore> list = Ordering.from(SkinCareBrandCenter.TypeScore.comparator)
                .immutableSortedCopy(Arrays.asList(new SkinCareBrandCenter.TypeScore(Product.Type.SPOT, spot),
                        new SkinCareBrandCenter.TypeScore(Product.Type.WRINKLE, wrinkle),
                        new SkinCareBrandCenter.TypeScore(Product.Type.TEXTURE, texture),
                        new SkinCareBrandCenter.TypeScore(Product.Type.DARK_CIRCLE, darkCircle)));

        List<Product> productList = getProducts(brandId);

        ImmutableList.Builder<Product> builder = ImmutableList.builder();

        if (!CollectionUtils.isEmpty((Collection) productList)) {
            // make copy of productList, use Iterable and Iterator.remove() to avoid ConcurrentModificationException.
            Iterable<Product> productClone = new ArrayList<>(productList);

            for (SkinCareBrandCenter.TypeScore score : list) {
                Iterator<Product> iterator = productClone.iterator();
                while (iterator.hasNext()) {
                    Product product = iterator.next();

                    if (product.isForAge(age)) {
                        Optional<Product.ScoreRule> isTypeExist = product.getScoreRule(score.type);
                        if (isTypeExist.isPresent() && isTypeExist.get().matches(score.score)) {
                            // Removing the product stops a later, higher-scoring type from listing
                            // it again.
                            iterator.remove();

                            builder.add(new Product(product, score.type));
                        }
                    }
                }
            }
        } else {
            Log.debug("SkinCareBrandCenter", "product list is empty");
        }

        return builder.build();
    }

    /**
     * Validates age first. The score is checked after the lookup, so an invalid score still throws
     * even for an unknown brand. The products are already tagged with the type.
     */
    public List<Product> getFilteredProducts(final String brandId, final Product.Type type, final int age, final int score) {
        ThreadAssert.assertMainThread();
        checkAge(age);

        List<Product> products = getProductsByType(brandId, type);
        checkScore(score, type);


        if (CollectionUtils.isEmpty((Collection) products)) {
            Log.debug("SkinCareBrandCenter", "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        } else {
            return FluentIterable.from(products)
                    .filter(product -> matchesAge(age, product))
                    .filter(p -> hasScoreAtLeast(type, score, p))
                    .toList();
        }

    }

    private static boolean matchesAge(int age, Product product) {
        return Objects.requireNonNull(product).isForAge(age);
    }

    /**
     * True only when the product has a rule for the type and that rule's matches accepts the
     * score.
     */
    private static boolean hasScoreAtLeast(Product.Type type, int score, Product product) {
        Optional<Product.ScoreRule> result = Objects.requireNonNull(product).getScoreRule(type);
        return result.isPresent() && result.get().matches(score);
    }

}
