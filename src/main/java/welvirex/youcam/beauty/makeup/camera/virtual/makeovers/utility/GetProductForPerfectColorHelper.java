/*
 * Holds one process-wide list of product strings loaded from the network cache. fetchProducts
 * starts the request; on success, delivered on the main thread, the list is replaced, and on
 * failure the error is only logged and the old list stays. getProducts returns the stored list
 * itself, which is empty until a fetch succeeds.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PerfectColorProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public class GetProductForPerfectColorHelper {
    /**
     * Collections.emptyList is immutable, so callers must not add to it before a fetch replaces
     * it.
     */
    private List<String> products = Collections.emptyList();

    private GetProductForPerfectColorHelper() {
    }

    public static GetProductForPerfectColorHelper getInstance() {
        return GetProductForPerfectColorHelper.Holder.INSTANCE;
    }

    public void fetchProducts() {
        io.reactivex.observers.DisposableSingleObserver<PerfectColorProductsResponse> perfectColorProductsObserver = new io.reactivex.observers.DisposableSingleObserver<PerfectColorProductsResponse>() {
            public void onSuccess(PerfectColorProductsResponse requestResult) {
                this.handlePerfectColorProductsResponse(requestResult);
            }

            public void handlePerfectColorProductsResponse(PerfectColorProductsResponse response) {
                // The response's list is stored as the same reference, not copied.
                GetProductForPerfectColorHelper.this.setProducts(response.getProducts());
            }

            public void onError(Throwable throwable) {
                Log.error("GetProductForPerfectColorHelper", "GetProductForPerfectColorHelper " + throwable);
            }
        };
        (new NetworkCacheRequests.PerfectColorProductsRequest()).request().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(perfectColorProductsObserver);
    }

    private void setProducts(List<String> products) {
        this.products = products;
    }

    public List<String> getProducts() {
        return this.products;
    }

    /**
     * The instance is created when getInstance first loads Holder, and JVM class initialization
     * makes that single creation thread-safe.
     */
    private static class Holder {
        private static final GetProductForPerfectColorHelper INSTANCE = new GetProductForPerfectColorHelper();

        private Holder() {
        }
    }
}
