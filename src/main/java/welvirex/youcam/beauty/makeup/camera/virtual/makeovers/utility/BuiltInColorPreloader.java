/*
 * Fetches the country configuration through the network cache and stores its color code in
 * BuiltInColors on the main thread. On failure an empty string is stored instead, so BuiltInColors
 * is set once the request ends either way.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.pf.ymk.model.BuiltInColors;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BuiltInColorResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public class BuiltInColorPreloader {
    public BuiltInColorPreloader() {
    }

    /**
     * The observer is not returned or kept, so callers cannot dispose the request once it has
     * started.
     */
    public static void preload() {
        io.reactivex.observers.DisposableSingleObserver<BuiltInColorResponse> builtInColorObserver = new io.reactivex.observers.DisposableSingleObserver<BuiltInColorResponse>() {
            public void onSuccess(BuiltInColorResponse requestResult) {
                this.handleBuiltInColorResponse(requestResult);
            }

            public void handleBuiltInColorResponse(BuiltInColorResponse response) {
                BuiltInColors.setColors(response.getColorCode());
            }

            public void onError(Throwable throwable) {
                BuiltInColors.setColors("");
            }
        };
        (new NetworkCacheRequests.CountryConfigRequest()).request().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(builtInColorObserver);
    }
}
