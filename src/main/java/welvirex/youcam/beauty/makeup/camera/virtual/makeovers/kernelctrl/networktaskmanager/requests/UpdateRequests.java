/*
 * Wraps two update actions as RxJava Singles. The first checks the version in the account info
 * response: when it differs from the stored one, it clears the cached quick-launch data and stores
 * the new version. The second downloads collage template files using the stored template version.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.io.File;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ProductInfoResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuStyle;

/**
 * Static functions to execute simple, high level update actions.
 *
 */
public class UpdateRequests {

    /**
     * @return true, if new version detected.
     */
    public static io.reactivex.Single<Boolean> checkUpdate() {
        // The account info task runs on the io scheduler, and the map step runs on whichever
        // thread delivers that result.
        return RequestBuilderHelper.getAccountInfo().buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                .map(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return handleUpdate((ProductInfoResponse) o);
                    }

                    public Boolean handleUpdate(final ProductInfoResponse accountInfo) throws Exception {
                        // For example, stored "1" and server "2" differ, so the cache is cleared,
                        // both version values are saved and true is emitted. Equal versions emit
                        // false and change nothing.
                        if (!PreferenceHelper.getVersion().equals(accountInfo.getVersion())) {
                            QuickLaunchPreferenceHelper.Cache.clear();
                            PreferenceHelper.setVersion(accountInfo.getVersion());
                            PreferenceHelper.setVersionInfo(accountInfo.getVersionInfo());
                            return true;
                        }
                        return false;
                    }
                });
    }

    public static io.reactivex.Single< List< File>> getTemplateFiles() {
        // Requests templates for the default style order with two empty strings, a null argument
        // and the stored collage template version.
        return CollageTemplateRequest.downloadTemplates(SkuStyle.DEFAULT.getOrder(), "", "", null, PreferenceHelper.getCollageTemplateVersion());
    }

}
