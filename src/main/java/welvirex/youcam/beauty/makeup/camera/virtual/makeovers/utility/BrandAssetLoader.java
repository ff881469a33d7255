/*
 * Downloads brand watermark and logo images for consultation and emits the local file path. Both
 * public methods build a DownloadRequest from the current time and their own fixed name. They then
 * share one download pipeline that maps the downloaded File to its path.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.google.common.net.UrlEscapers;

import java.io.File;
import java.net.URI;

import io.reactivex.Single;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadUtils;

public final class BrandAssetLoader {

    public static Single<String> fetchWatermarkUrl(String url) {
        // The URL goes through Guava's fragment escaper before URI.create, so characters such as
        // spaces become percent escapes instead of making URI.create throw; for example, "a b.png"
        // becomes "a%20b.png".
        final YMKNetworkAPI.DownloadRequest request = new YMKNetworkAPI.DownloadRequest(
                System.currentTimeMillis(),
                "consultation_brand_watermark",
                URI.create(UrlEscapers.urlFragmentEscaper().escape(url))
        );
        return downloadAsset(request);
    }

    public static Single<String> fetchLogoUrl(String url) {
        final YMKNetworkAPI.DownloadRequest request = new YMKNetworkAPI.DownloadRequest(
                System.currentTimeMillis(),
                "consultation_brand_logo",
                URI.create(UrlEscapers.urlFragmentEscaper().escape(url))
        );
        return downloadAsset(request);
    }

    private static Single<String> downloadAsset(YMKNetworkAPI.DownloadRequest request) {
        return (new DownloadUtils.Downloader(request))
                .download()
                .map(new io.reactivex.functions.Function<File, String>() {
                    @Override
                    public String apply(File file) throws Exception {
                        return file.getPath();
                    }
                });
    }

}
