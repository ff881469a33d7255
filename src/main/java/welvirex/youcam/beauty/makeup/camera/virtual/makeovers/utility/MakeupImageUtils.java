/*
 * Loads makeup item images into views with Glide and fetches makeup catalogue data. Image loading
 * picks a URI from item metadata by image type, and does nothing when the view's activity fails
 * the permission check. On the fetch side, a category list request is chained into a brand items
 * request as an Rx Single. A look-info map is built either from an unexpired preference cache or
 * from a high-priority system-info request bridged into a Guava future.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.FluentFuture;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.functions.Consumer;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CancellationException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.LookInfoResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupItemTreeManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.MoreMakeupActivity;

public class MakeupImageUtils {

    /**
     * Returns without loading for a null view or metadata, or for the EMPTY sentinel, which is
     * compared by identity.
     */
    public static void loadMakeupImage(MakeupItemMetadata itemMetadata, ImageView imageView, PanelDataCenter.ImageType imageType, int width) {
        if (imageView == null || itemMetadata == null || itemMetadata == MakeupItemMetadata.EMPTY) {
            return;
        }

        final Context context = imageView.getContext();

        // Only an Activity context is checked; any other context type skips the permission check
        // and goes on to load.
        if (context instanceof Activity && !PermissionChecker.forActivity((Activity) context).pass()) {
            return;
        }

        URI imageUri;
        switch(imageType) {
            // INPLACE prefers the inplace URL when it is non-empty and falls back to the thumbnail
            // URI, so an item without an inplace image still shows a picture.
            case INPLACE:
                imageUri =
                        !TextUtils.isEmpty(itemMetadata.getInplaceUrl())
                                ? URI.create(itemMetadata.getInplaceUrl())
                                : itemMetadata.getThumbnailUri()
                        ;
                break;
            case THUMBNAIL:
                imageUri = itemMetadata.getThumbnailUri();
                break;
            // Every other image type uses the full image URI.
            default:
                imageUri = itemMetadata.getImageUri();
        }

        // Converts the java.net.URI to an android.net.Uri through its string form before handing
        // it to Glide.
        loadImage(Uri.parse(imageUri.toString()), imageView, width);
    }

    /**
     * Loads the image into the view with Glide. Callers pass a drawable resource as width, which
     * is shown as the placeholder when positive; a zero or negative value shows none.
     */
    public static void loadImage(Uri imageUri, ImageView imageView, int width) {
        if (imageView == null) {
            return;
        }

        final Context context = imageView.getContext();
        if (context instanceof Activity && !PermissionChecker.forActivity((Activity) context).pass()) {
            return;
        }

        RequestOptions glideOptions = new RequestOptions();

        if (width > 0) {
            glideOptions = glideOptions.placeholder(width);
        }

        // Glide.with(context) ties the request to that context's lifecycle, and into(imageView)
        // replaces any earlier request on the same view.
        Glide.with(context)
                .load(imageUri)
                .apply(glideOptions)
                .into(imageView);
    }

    /**
     * Emits the brand makeup item tree for displayType. The brand items request starts only after
     * the category list request succeeds, and it takes its arguments from the quick-launch brand
     * id, -1L and displayType, not from the category response. A failed category request goes
     * straight to the error handler.
     */
    public static Single<GetTreeResponse> fetchMakeupItems(final MakeupItemTreeManager.DisplayMakeupType displayType) {
        return (new NetworkCacheRequests.CategoryListRequest())
                .fetch()
                .flatMap(new io.reactivex.functions.Function<CategoryResponse, SingleSource<GetTreeResponse>>() {
                    @Override
                    public SingleSource<GetTreeResponse> apply(
                            CategoryResponse categoryResponse
                    ) throws Exception {
                        return new NetworkCacheRequests.BrandMakeupItemsRequest(
                                QuickLaunchPreferenceHelper.QuickLaunchFlags.getBrandId(),
                                -1L,
                                displayType
                        ).fetch();
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    // Cancellation is ignored. For any other error, the current badge states from
                    // MakeupItemTreeManager are pushed into NetworkManager2's badge state under
                    // MoreMakeupActivity's key. doOnError only observes, so the error still
                    // reaches the subscriber.
                    @Override
                    public void accept(Throwable t) throws Exception {
                        if (t instanceof CancellationException) {
                            return;
                        }

                        Map<Long, Long> badgeStates = MakeupItemTreeManager.INSTANCE.getBadgeStates();
                        NetworkManager2.getInstance()
                                .getBadgeState()
                                .update(MoreMakeupActivity.BADGE_KEY, badgeStates);
                    }
                });
    }

    /**
     * An unexpired, non-empty LOOK_INFO_CACHE gives an already completed future with no network
     * call. An expired cache, or one whose map is empty, falls through to fetchMakeupItemTree.
     */
    public static ListenableFuture<Map<String, LookInfoResponse.LookInfo>> fetchMakeupItemMap() {
        final ListenableFuture<Map<String, LookInfoResponse.LookInfo>> future;
        if (!AppPreferences.LOOK_INFO_CACHE.isExpired()) {
            final SettableFuture<Map<String, LookInfoResponse.LookInfo>> settableFuture = SettableFuture.create();
            final Map<String, LookInfoResponse.LookInfo> map = LookInfoResponse.toMap(AppPreferences.LOOK_INFO_CACHE.get());
            if (!map.isEmpty()) {
                settableFuture.set(map);
                future = settableFuture;
            } else {
                // An empty cached map counts as a miss, so an empty result is never served from
                // the cache.
                future = null;
            }
        } else {
            future = null;
        }
        // The transform runs on directExecutor, so toMap runs on whichever thread completes the
        // network future.
        return future != null ? future : FluentFuture.from(fetchMakeupItemTree())
                .transform(new Function<LookInfoResponse, Map<String, LookInfoResponse.LookInfo>>() {
                    @Override
                    public Map<String, LookInfoResponse.LookInfo> apply(LookInfoResponse makeupItems) {
                        return LookInfoResponse.toMap(makeupItems);
                    }
                }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    /**
     * Bridges the Rx system-info request into a SettableFuture: success sets the response and an
     * error sets the exception, so callers see failure through the future. The request is built
     * with HIGH priority on the app's network task manager and Schedulers.io(). The method returns
     * at once, and the future completes later.
     */
    private static ListenableFuture<LookInfoResponse> fetchMakeupItemTree() {
        final SettableFuture<LookInfoResponse> future = SettableFuture.create();
        RequestBuilderHelper
                .getSystemInfo()
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .build(
                        NetworkTaskManagerProvider.getNetworkTaskManager(),
                        io.reactivex.schedulers.Schedulers.io()
                )
                .subscribe(
                        new Consumer<LookInfoResponse>() {
                            @Override
                            public void accept(LookInfoResponse result) {
                                future.set(result);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                future.setException(throwable);
                            }
                        }
                );
        return future;
    }
}
