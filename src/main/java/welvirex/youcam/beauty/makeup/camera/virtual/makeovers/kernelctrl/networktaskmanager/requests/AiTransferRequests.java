/*
 * Builds the multipart upload request for the AI look-transfer endpoint, and the converter that
 * turns its reply into a SkuPatternInfo. aiTransferRequest only captures its arguments. The URL
 * and form fields are assembled in buildAiTransferUrl each time the provider's get() runs, so the
 * AI domain comes from whatever init response YMKNetworkAPI's init handler holds at that moment,
 * not when the provider was created. aiTransferResponseParser is the matching half that parses the
 * response body.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlParams;

import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.InitResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuPatternInfo;

final class AiTransferRequests {
    static UrlParamsProvider aiTransferRequest(final String skuGuid,
                                               final String sinfo,
                                               final String sclass,
                                               final NetworkFile.UploadFile file) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                return buildAiTransferUrl(skuGuid, sinfo, sclass, file);
            }
        };
    }

    /**
     * The endpoint starts empty and is filled only when an init response with a non-null AI domain
     * exists. Any Throwable thrown while reading it is logged, and the request is still built with
     * the empty endpoint rather than failing here.
     */
    private static UrlParams buildAiTransferUrl(String skuGuid, String sinfo, String sclass, NetworkFile.UploadFile file) {
        String tryPoint = "";
        try {
            final InitResponse response = YMKInitDomainHandler.getInitResponse();
            if (response != null && response.getAiDomain() != null) {
                tryPoint = YMKInitDomainHandler.getInitResponse().getAiDomain() + "/api/look-transfer";
            }
        } catch (Throwable t) {
            Log.debug("AiTransferRequest", "", t);
        }

        final UrlParams p = new UrlParams(tryPoint);
        // The content type is set before any fields are added, so the image part below is sent as
        // multipart form data together with the text fields.
        p.setContentType("multipart/form-data");

        // Each optional text field is added only when non-empty, so a null or "" argument leaves
        // that key out of the request entirely.
        if (!TextUtils.isEmpty(skuGuid)) {
            p.put("c_id", skuGuid);
        }

        if (!TextUtils.isEmpty(sinfo)) {
            p.put("rev", sinfo);
        }

        if (!TextUtils.isEmpty(sclass)) {
            p.put("classRev", sclass);
        }

        // The image part is added unconditionally, and file.file, contentType and fileName are
        // read directly, so file must not be null.
        p.putFile("image", NetworkFile.toFileBody(file.file), file.contentType, file.fileName);

        return p;
    }

    static ResponseConverter<SkuPatternInfo> aiTransferResponseParser() {
        return new ResponseConverter<SkuPatternInfo>() {
            @Override
            public SkuPatternInfo convert(String data) {
                return parseAiTransferResponse(data);
            }
        };
    }

    /**
     * Every parsing failure, checked or not, is rethrown through ThrowableUtils.asUnchecked.
     * Objects.requireNonNull makes sure a NullPointerException is thrown if that call returns
     * null, so convert never returns normally on a bad body.
     */
    private static SkuPatternInfo parseAiTransferResponse(String data) {
        try {
            return new SkuPatternInfo(data);
        } catch (Throwable t) {
            throw Objects.requireNonNull(ThrowableUtils.asUnchecked(t));
        }
    }
}
