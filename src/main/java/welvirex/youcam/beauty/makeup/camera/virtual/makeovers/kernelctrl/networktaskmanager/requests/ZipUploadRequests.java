/*
 * Uploads a local zip as multipart form data together with a secret id, a name and a device guid,
 * and parses the reply into ApiResponse. The file is read fully into memory each time the
 * provider's get runs. Any failure there, or in parsing the reply, is rethrown as an unchecked
 * exception.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.io.File;
import java.util.Objects;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ApiResponse;

import org.apache.commons.io.FileUtils;

public final class ZipUploadRequests {
    public static UrlParamsProvider zipUploadRequest(final String secretId, final File localFile, final String platform, final String deviceId) {
        return () -> buildZipUploadParams(secretId, localFile, platform, deviceId);
    }

    private static UrlParams buildZipUploadParams(String secretId, File localFile, String platform, String deviceId) {
        UrlParams params = new UrlParams(YMKNetworkAPI.getUploadZipUrl());
        try {
            params.setContentType("multipart/form-data");
            params.put("secretId", secretId);
            // The file goes under the part name zip with its own file name; a missing or
            // unreadable file throws here and is rethrown unchecked from get.
            params.putFile("zip",
                    FileUtils.readFileToByteArray(localFile),
                    "application/octet-stream",
                    localFile.getName());
            // The platform argument is sent under name, and deviceId under guid.
            params.put("name", platform);
            params.put("guid", deviceId);
            return params;
        } catch (Throwable e) {
            throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
        }
    }

    public static ResponseConverter<ApiResponse> zipUploadResponseParser() {
        // ApiResponse is built from the body; failures are rethrown unchecked, with requireNonNull
        // making sure an exception is thrown.
        return (response) -> parseZipUploadResponse(response);
    }

    private static ApiResponse parseZipUploadResponse(String body) {
        try {
            return new ApiResponse(body);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
        }
    }
}
