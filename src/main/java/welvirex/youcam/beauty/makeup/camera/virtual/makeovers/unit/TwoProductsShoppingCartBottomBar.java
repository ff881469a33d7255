/*
 * Shows up to two colour balls in a shopping-cart bar and opens the cart for the tapped product.
 * show makes the bar visible and runs refresh. refresh pairs the first two bitmaps from the data
 * source with the first two palettes of the selected SKU set's primary pattern, drops pairs
 * without a cart link and passes the rest to showBitmaps on the main thread. An empty result, an
 * error or a missing pattern hides the bar again. When the bar view is absent from the given
 * layout, show and hide do nothing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import java.net.URI;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuAction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuActionHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

public final class TwoProductsShoppingCartBottomBar {

    private final Activity activity;
    private final View bottomBar;
    private View firstSubProduct;
    private View secondSubProduct;
    private ImageView firstColorBall;
    private ImageView secondColorBall;
    /**
     * This starts out already disposed, so the first refresh can call dispose() without a null
     * check; each refresh replaces it.
     */
    private io.reactivex.disposables.Disposable disposable = io.reactivex.disposables.Disposables.disposed();

    private final SkuSetUnit skuManager;
    private final BitmapDataSource dataSource;
    private final BeautyMode beautyMode;

    private TwoProductsShoppingCartBottomBar(Builder builder) {
        activity = builder.activity;
        bottomBar = builder.view.findViewById(R.id.twoProductsShoppingCartBottomBar);
        skuManager = builder.skuManager;
        dataSource = builder.dataSource;
        beautyMode = builder.beautyMode;

        // Without the bar view the sub-product fields stay null; show and hide check bottomBar
        // first, so refresh and showBitmaps are never reached.
        if (bottomBar == null) {
            return;
        }

        firstSubProduct =  bottomBar.findViewById(R.id.firstSubProduct);
        secondSubProduct = bottomBar.findViewById(R.id.secondSubProduct);
        firstColorBall = (ImageView) bottomBar.findViewById(R.id.firstSubProductColorBall);
        secondColorBall = (ImageView) bottomBar.findViewById(R.id.secondSubProductColorBall);
    }

    public static final class Builder {
        private final Activity activity;
        private final View view;
        private final SkuSetUnit skuManager;
        private final BeautyMode beautyMode;
        /**
         * The default source emits nothing, so after show the bar ends hidden once the empty
         * result arrives.
         */
        private BitmapDataSource dataSource = BitmapDataSource.DEFAULT_SOURCE;

        public Builder(Activity activity, View editView,
                       SkuSetUnit skuManager, BeautyMode beautyMode) {
            this.activity = activity;
            this.view = editView;
            this.skuManager = skuManager;
            this.beautyMode = beautyMode;
        }

        public Builder setDataSource(BitmapDataSource dataSource) {
            // Null falls back to the default source, so dataSource is never null.
            if (dataSource == null) {
                this.dataSource = BitmapDataSource.DEFAULT_SOURCE;
            } else {
                this.dataSource = dataSource;
            }
            return this;
        }

        public TwoProductsShoppingCartBottomBar build() {
            return new TwoProductsShoppingCartBottomBar(this);
        }
    }

    @FunctionalInterface
    public interface BitmapDataSource {
        /**
         * Observable used for the bitmaps of the colour balls; the default is built from a method
         * reference on io.reactivex.Observable.
         */
        BitmapDataSource DEFAULT_SOURCE = io.reactivex.Observable::empty;

        io.reactivex.Observable<List<Bitmap>> updateData();
    }

    public void show() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            refresh();
        }
    }

    public void hide() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    private static boolean isValidUri(URI link) {
        // A null link, or one whose text is empty, counts as no cart link.
        return link != null && !link.toString().isEmpty();
    }

    private void refresh() {
        // This cancels any earlier load so its result cannot overwrite this one.
        disposable.dispose();

        final SkuSetSupportedPattern skuSetPattern = skuManager.getSelectedSkuSet().getPrimaryPattern();
        // No pattern means there are no palettes to pair, so the bar is hidden without loading
        // anything.
        if (skuSetPattern == null) {
            hide();
            return;
        }

        final TwoProductsShoppingCartBottomBar self = this;

        // Each emitted list must hold at least two bitmaps, or else the stream errors and
        // onUpdateError hides the bar. Only the first two bitmaps are paired, in order, with the
        // first two palettes, and zip stops at the shorter side. Example: bitmaps [b1, b2, b3] and
        // palettes [p1, p2], where p1 has an empty cart link, give [(b2, p2)], which is one ball
        // showing b2 that opens p2.
        disposable = dataSource.updateData()
                .flatMapIterable((io.reactivex.functions.Function<List<Bitmap>, Iterable<Bitmap>>) list -> checkBitmaps(list))
                .take(2L)
                // Load product's metadata.
                .zipWith(
                        createPaletteObservable(skuSetPattern),
                        (bitmap, paletteItem) -> new ColorBallEntry(bitmap, paletteItem)
                )
                .filter((io.reactivex.functions.Predicate<ColorBallEntry>) ColorBallEntry -> isValidEntry(ColorBallEntry))
                .toList()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        (io.reactivex.functions.Consumer<List>) list -> self.showBitmaps(list),
                        (io.reactivex.functions.Consumer<Throwable>) e -> self.onUpdateError(e)
                );
    }

    /**
     * Rejecting short lists makes the whole refresh fail instead of showing a single ball from a
     * one-bitmap list.
     */
    private static Iterable checkBitmaps(List list) throws Exception {
        if (list.size() < 2) {
            throw new IllegalArgumentException("The size of bitmaps is less than 2");
        }
        return list;
    }

    private static boolean isValidEntry(ColorBallEntry entry) throws Exception {
        return isValidUri(entry.paletteItem.getShoppingCartUri());
    }

    private void showBitmaps(List list) throws Exception {
        SkuAction skuHandler = new SkuActionHandler();

        // Zero entries hide the bar, one entry fills only the first slot, and two entries fill
        // both slots in list order.
        if (CollectionUtils.isEmpty(list)) {
            hide();
        } else if (list.size() == 1) {
            firstSubProduct.setVisibility(View.VISIBLE);
            secondSubProduct.setVisibility(View.GONE);
            firstColorBall.setImageBitmap(((ColorBallEntry)list.get(0)).bitmap);

            final TwoProductsShoppingCartBottomBar self = this;

            // The tapped view is not used; this slot always opens entry 0.
            firstSubProduct.setOnClickListener(view -> 
                    self.openFirstProductAt(skuHandler, list, view)
            );
        } else {
            firstSubProduct.setVisibility(View.VISIBLE);
            secondSubProduct.setVisibility(View.VISIBLE);
            firstColorBall.setImageBitmap(((ColorBallEntry)list.get(0)).bitmap);
            secondColorBall.setImageBitmap(((ColorBallEntry)list.get(1)).bitmap);

            final TwoProductsShoppingCartBottomBar self = this;

            firstSubProduct.setOnClickListener(view ->
                    self.openFirstProduct(skuHandler, list, view)
            );
            // Entry 1 backs the second slot, matching the bitmap set on secondColorBall.
            secondSubProduct.setOnClickListener(view ->
                    self.openSecondProduct(skuHandler, list, view)
            );
        }
    }
    
    private void openFirstProductAt(SkuAction skuHandler, List list, View view) {
        skuHandler.openCart(
                activity,
                ((ColorBallEntry) list.get(0)).paletteItem
        );
    }

    private void openFirstProduct(SkuAction skuHandler, List list, View view) {
        skuHandler.openCart(
                activity,
                ((ColorBallEntry) list.get(0)).paletteItem
        );
    }

    private void openSecondProduct(SkuAction skuHandler, List list, View view) {
        skuHandler.openCart(
                activity,
                ((ColorBallEntry) list.get(1)).paletteItem
        );
    }

    /**
     * Errors from either size check, from metadata loading or from the source itself end here and
     * hide the bar.
     */
    private void onUpdateError(Throwable e) throws Exception {
        Log.error("TwoProductsShoppingCartBottomBar",
                "Something wrong when TwoProductsShoppingCartBottomBar update data.", e);
        hide();
    }

    /**
     * Pairs one colour-ball bitmap with the palette whose cart link it opens.
     */
    private static final class ColorBallEntry {
        Bitmap bitmap;
        SkuUnit2.Palette paletteItem;
        ColorBallEntry(Bitmap bitmap, SkuUnit2.Palette paletteItem) {
            this.bitmap = bitmap;
            this.paletteItem = paletteItem;
        }
    }

    private io.reactivex.Observable<SkuUnit2.Palette> createPaletteObservable(SkuSetSupportedPattern skuSetPattern) {
        final TwoProductsShoppingCartBottomBar self = this;
        
        // Reads the pattern's palette GUIDs, requires at least two of them, and loads metadata for
        // the first two only, one lookup per GUID as each is requested.
        return io.reactivex.Single.just(skuSetPattern)
                .map((io.reactivex.functions.Function<SkuSetSupportedPattern, List<String>>) SkuSetUnit.SkuSetHolder::getPaletteGuids)
                .flattenAsObservable((io.reactivex.functions.Function<List<String>, Iterable<String>>) list -> checkPaletteIds(list))
                .take(2L)
                .map(paletteId -> self.loadPaletteMetadata(paletteId));
    }

    private static Iterable checkPaletteIds(List list) throws Exception {
        if (list.size() < 2) {
            throw new IllegalArgumentException("The size of paletteIDs is less than 2");
        }
        return list;
    }

    private SkuUnit2.Palette loadPaletteMetadata(String paletteId) throws Exception {
        // Metadata is looked up by the feature type of the builder's beauty mode, the palette GUID
        // and the SKU white list, and is then wrapped with the GUID into a Palette.
        final SkuMetadata skuMetadata = SkuManager2.getInstance().getSkuMetadata(
                beautyMode.getFeatureType().toString(),
                paletteId,
                SkuUnit2.getSkuWhiteList()
        );

        return new SkuUnit2.Palette(skuMetadata, paletteId);
    }
}
