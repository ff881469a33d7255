/*
 * Builds an exported look: the look image, optional product and look detail images, an optional
 * sample image and a saved template, all recorded on one LookResult. loadLookWithDetails chains
 * futures: a purchase-status check, copying purchase info onto the result, rendering the look
 * through Stylist, ExportFunction for the image files, and finally saving the template on
 * AsyncTask's thread pool unless the look is a default one. The static helpers inflate a details
 * layout, fill it with DetailAdapter rows of chosen view types with action buttons hidden, and
 * draw it offscreen to a bitmap scaled to 1080 pixels wide.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import com.pf.common.utility.BitmapUtils;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.google.common.util.concurrent.FluentFuture;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.DetailAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.ContestShareHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.Md5Utils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.PurchaseHandler;

public class LookImageExporter {

    /**
     * Returns a future of the filled LookResult; an exception in any step fails it. The sessionId
     * links the sample-image request to the engine item lookup in ExportFunction.
     */
    public static ListenableFuture<LookResult> loadLookWithDetails(final String templateId, final PanelDataCenter.LookType lookType, final Activity activity, final DataEditCenter dataEditCenter) {
        final LookImageExporter.LookResult result = new LookImageExporter.LookResult();
        final String sessionId = Md5Utils.generateId();

        // When IAPInfo reports no purchase, the status lookup is skipped and NOT_PURCHASED is used
        // directly.
        return
                FluentFuture.from(
                        !IAPInfo.getInstance().isPurchased()
                                ?
                                Futures.immediateFuture(PurchaseHandler.NOT_PURCHASED)
                                :
                                PurchaseHandler.getPurchaseStatus(dataEditCenter)
                )
                        .transform(purchaseResult -> applyPurchaseInfo(result, purchaseResult), CallingThread.ANY)
                        .transformAsync(purchaseResult -> refreshStylist(activity, purchaseResult), CallingThread.ANY)
                        .transformAsync(new ExportFunction(activity, result, templateId, lookType, sessionId), CallingThread.ANY)
                        .transformAsync(new AsyncFunction<String, LookResult>() {
                            @Override
                            public ListenableFuture<LookResult> apply(final String samplePath) throws Exception {
                                // For default look, we shouldn't add it to local template storage
                                if (ContestShareHelper.isDefaultLook(templateId)) {
                                    // The future still resolves with the result, whose templateId
                                    // stays null.
                                    return Futures.immediateFuture(result);
                                }

                                // Save the template on a worker thread.
                                final ListenableFutureTask<LookResult> task = ListenableFutureTask.create(
                                        new Callable<LookResult>() {
                                            @Override
                                            public LookResult call() throws Exception {
                                                // Only USERMADE looks are saved with
                                                // SupportMode.EDIT, others with null; samplePath is
                                                // null for every look that ExportFunction resolved
                                                // without a sample.
                                                result.templateId = TemplateUtils.saveTemplate(BeautifierHolder.currentEditSnapshot(), lookType == PanelDataCenter.LookType.USERMADE ? PanelDataCenter.SupportMode.EDIT : null, samplePath);
                                                return result;
                                            }
                                        }
                                );
                                // Returning the task itself makes the chain wait until the save
                                // has run on the pool.
                                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
                                return task;
                            }
                        }, CallingThread.ANY);
    }

    private static PurchaseHandler.IapCheckResult applyPurchaseInfo(LookResult result, PurchaseHandler.IapCheckResult purchaseResult) {
        // requireNonNull turns a null purchase result into a NullPointerException that fails the
        // chain; purchasable mirrors the purchased flag.
        result.purchasable = Objects.requireNonNull(purchaseResult).purchased;
        result.productId = purchaseResult.collectionGuid;
        return purchaseResult;
    }

    /**
     * The purchase result is not used; this step renders the look image, and the value of the
     * returned future becomes ExportFunction's input bitmap.
     */
    private static ListenableFuture refreshStylist(Activity activity, final PurchaseHandler.IapCheckResult ignored) throws Exception {
        return Stylist.getInstance().renderLookImage(PermissionChecker.forActivity(activity), false);
    }

    /**
     * Captures only rows whose type is SECTION_DETAIL or one of FEATURE_ORDER, stacked in one
     * layout and drawn to a single bitmap.
     */
    static Bitmap captureDetailBitmap(Activity activity, DetailAdapter adapter) {
        final ViewGroup placeHolder = inflateDetailsLayout(activity);
        addDetailItems(adapter, placeHolder);
        return viewToBitmap(activity, placeHolder);
    }

    public static Bitmap captureProductBitmap(Activity activity, DetailAdapter adapter) {
        final ViewGroup placeHolder = inflateDetailsLayout(activity);
        addProductItems(adapter, placeHolder);
        return viewToBitmap(activity, placeHolder);
    }

    private static ViewGroup inflateDetailsLayout(Activity activity) {
        // Inflated without a parent or attachment, so viewToBitmap has to measure and lay it out
        // itself.
        return (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.unit_look_details, null, false);
    }

    private static Bitmap viewToBitmap(Activity activity, View view) {
        // Width is forced to the screen width in pixels while height is unconstrained, so the view
        // takes its full content height.
        final int specWidth = View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
        final int specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(specWidth, specHeight);
        // Layout must follow measure; a view that was never laid out reports zero width and height
        // below.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = BitmapUtils.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        // Scale to a width of 1080 pixels before returning
        float scale = 1080.f / view.getWidth();
        // E.g. a 720-pixel-wide screen gives scale 1.5, so a 720x2000 capture becomes 1080x3000.
        return Bitmap.createScaledBitmap(bitmap, (int) (view.getWidth() * scale), (int) (view.getHeight() * scale), true);
    }

    private static void hideActionButtons(DetailAdapter.DetailViewHolder viewHolder) {
        // Disables the row and hides its purchase and more-info views so the captured image shows
        // no action buttons.
        viewHolder.itemView.setEnabled(false);
        ViewGroupUtils.findViews(viewHolder.itemView, R.id.details_purchase, R.id.details_more_info).setVisibility(View.GONE);
    }

    private static void addItemsOfTypes(DetailAdapter adapter, ViewGroup placeHolder, Collection<DetailAdapter.ViewType> types) {
        // Rows keep adapter order, not the order of types; each matching row gets a fresh holder
        // bound at its position. Membership is tested on the item's viewType, while the holder is
        // created from getItemViewType(i).
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            final DetailAdapter.DetailItem item = adapter.getItem(i);
            if (types.contains(item.viewType)) {
                int viewType = adapter.getItemViewType(i);
                final DetailAdapter.DetailViewHolder holder = adapter.createViewHolder(placeHolder, viewType);
                adapter.bindViewHolder(holder, i);
                hideActionButtons(holder);
                placeHolder.addView(holder.itemView);
            }
        }
    }

    private static void addProductItems(DetailAdapter adapters, ViewGroup placeHolder) {
        addItemsOfTypes(adapters, placeHolder, Arrays.asList(DetailAdapter.ViewType.SECTION_PRODUCT, DetailAdapter.ViewType.PRODUCT, DetailAdapter.ViewType.PRODUCTS));
    }

    private static void addDetailItems(DetailAdapter adapters, ViewGroup placeHolder) {
        addItemsOfTypes(adapters, placeHolder, CollectionUtils.concat(Collections.singletonList(DetailAdapter.ViewType.SECTION_DETAIL), DetailAdapter.FEATURE_ORDER));
    }

    public static void addAllItems(DetailAdapter adapters, ViewGroup placeHolder) {
        // Each call scans the adapter separately, so all product rows come before all detail rows.
        addProductItems(adapters, placeHolder);
        addDetailItems(adapters, placeHolder);
    }

    /**
     * For template id abc these give abc_product_details.jpg, abc_look_details.jpg and abc.jpg in
     * the template directory.
     */
    static String productDetailsPath(String baseName) {
        return new File(TemplateFiles.getDirectory(), baseName + "_product_details.jpg").getPath();
    }

    static String lookDetailsPath(String baseName) {
        return new File(TemplateFiles.getDirectory(), baseName + "_look_details.jpg").getPath();
    }

    static String imagePath(String baseName) {
        return new File(TemplateFiles.getDirectory(), baseName + ".jpg").getPath();
    }

    /**
     * Filled in stages by the export chain: purchase fields first, then the image paths by
     * ExportFunction, then templateId when the template is saved.
     */
    public static class LookResult {
        public String templateId;
        public String imagePath;
        public String lookDetailsPath;
        public String productDetailsPath;
        public boolean purchasable;
        public String productId;

        // Whether this look can be purchased
        public boolean isPurchasable() {
            // False when purchasable is unset or productId is null or empty.
            return purchasable && !TextUtils.isEmpty(productId);
        }

    }

}
