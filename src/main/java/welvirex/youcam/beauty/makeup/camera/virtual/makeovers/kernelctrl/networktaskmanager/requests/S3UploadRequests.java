/*
 * Builds a signed multipart upload of a local file and parses the JSON reply into UploadResponse.
 * s3UploadRequest reads the photo retention days and brand title from the current consultation
 * item right away. The file bytes, nonce and signature are produced later, when the provider's get
 * runs, so each build gets a fresh nonce. The signature is a lowercase hex MD5 over the file name,
 * nonce, brand, ttl text and a fixed secret.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlParams;

import java.io.File;
import java.security.MessageDigest;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.UploadResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;

public final class S3UploadRequests {
    public static UrlParamsProvider s3UploadRequest(File file, boolean useRandom, String env, String platform) {
        // ttl and brand are captured when this method is called, not when the request is later
        // built.
        int ttl = ConsultationModeUnit.getConsultationItem().getPhotoOnSrvDays();
        String brandId = ConsultationModeUnit.getConsultationItem().getBrandTitle();
        return s3UploadRequestWithTtl(file, ttl, brandId, useRandom, env, platform);
    }

    private static UrlParamsProvider s3UploadRequestWithTtl(
            final File file,
            final Integer ttl,
            final String brandId,
            final boolean useRandom,
            final String env,
            final String platform) {
        // Deferred so that reading the file and generating the nonce happen at each build.
        return () -> buildS3UploadParams(file, useRandom, ttl, brandId, env, platform);
    }

    private static UrlParams buildS3UploadParams(
            File file,
            boolean useRandom,
            Integer ttl,
            String brandId,
            String env,
            String platform) {
        UrlParams params = new UrlParams(YMKNetworkAPI.getUploadFileUrl());
        // Multipart so the file bytes can travel as a form part alongside the text fields.
        params.setContentType("multipart/form-data");
        // A new 10-letter nonce per build; the same value is hashed into the signature and sent in
        // the nonce field.
        String nonce = randomNonce();
        try {
            // The whole file is read into memory. A read failure lands in the catch below and is
            // rethrown as unchecked.
            params.putFile("file",
                    FileUtils.readFileToByteArray(file),
                    "application/octet-stream",
                    file.getName());
            // With useRandom, ttl is left out of the parameters, and the signature uses an empty
            // string in its place.
            if (!useRandom)
                params.put("ttl", ttl);

            if (!TextUtils.isEmpty(brandId))
                params.put("region", brandId);

            // Signature inputs in order are file name, nonce, brandId, then ttl text. For example,
            // name a.jpg, ttl 7 and useRandom false hash a.jpg + nonce + brand + "7" + secret.
            String key = file.getName();
            params.put("signature", md5Signature(key, nonce, brandId, useRandom ? "" : String.valueOf(ttl)));
            params.put("nonce", nonce);
            if (!TextUtils.isEmpty(env))
                params.put("type", env);

            if (!TextUtils.isEmpty(platform))
                params.put("project", platform);

        } catch (Throwable e) {
            throw Objects.requireNonNull(ThrowableUtils.asUnchecked(e));
        }
        // Logs the final URL after every field has been set.
        Log.debug("UploadFileToS3", "upload to S3 url=" + params.build());
        return params;
    }

    public static ResponseConverter<UploadResponse> s3UploadResponseParser() {
        // Deserializes with GsonBaseResponse.GSON; the TypeToken subclass supplies UploadResponse
        // as the target type.
        return new ResponseConverter.GsonConverter<>(
                GsonBaseResponse.GSON,
                new TypeToken<UploadResponse>() {
                });
    }

    static String randomNonce() {
        // Ten random ASCII letters, upper or lower case.
        return RandomStringUtils.randomAlphabetic(10);
    }

    // Lowercase hex MD5 of the fields followed by the shared secret.
    static String md5Signature(
            String filename,
            String nonce,
            String region,
            String ttl) {
        String pass = "YOUR_SIGNING_SECRET";
        String sign = "";
        // The fields are joined with no separators before hashing, so the order of the arguments
        // changes the result.
        String before = filename + nonce + region + ttl + pass;

        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            // getBytes() without a charset uses the platform default encoding to turn the text
            // into bytes.
            algorithm.update(before.getBytes());
            byte messageDigest[] = algorithm.digest();
            for (int i = 0; i < messageDigest.length; i++) {
                // Adding 0x100 moves each byte into 256..511, which always has three hex digits;
                // dropping the first keeps two digits with any leading zero. For example, 0x0a
                // becomes 0x10a, then "10a", then "0a". Sixteen MD5 bytes give 32 characters.
                sign += Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1);
            }

        } catch (Exception e) {
            // On failure the error is logged and the empty sign is returned, so the request then
            // carries an empty signature.
            Log.error("UploadFileToS3", "There is a error when MD5 encryption executes");
        }

        return sign;
    }
}
