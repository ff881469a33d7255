/*
 * Collects the fields of a brand email through a builder that fixes three required values. The
 * resulting EmailParams are turned into parameters for the send-email endpoint, and optional
 * fields are added only when they carry content. The reply is returned as the raw string without
 * parsing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import java.util.Objects;

import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;

public final class SendEmailRequest {

    /**
     * Holds a snapshot of a builder's state and is created only through build(), because the
     * constructor is private. Fields are copied by reference, so the skus JSONArray is the same
     * object that was passed to the builder.
     */
    public static final class EmailParams {
        public final String email;
        public final String brandId;
        public final String photoUrl;
        public final String userName;
        public final String type;
        public final boolean receiveFlag;
        /**
         * Package-private, unlike the other fields, so only code in this package reads the sku
         * list.
         */
        final JSONArray skus;
        public final String smtpServer;

        private EmailParams(final EmailParamsBuilder builder) {
            this.email = builder.email;
            this.brandId = builder.brandId;
            this.photoUrl = builder.photoUrl;
            this.userName = builder.userName;
            this.type = builder.type;
            this.receiveFlag = builder.receiveFlag;
            this.skus = builder.skus;
            this.smtpServer = builder.smtpServer;
        }
    }

    public static final class EmailParamsBuilder {

        private final String email;
        private final String brandId;
        private final String photoUrl;
        private String userName;
        private String type;
        /**
         * Stays false unless setReceiveFlag is called. It is sent in either case.
         */
        private boolean receiveFlag;
        private JSONArray skus;
        private String smtpServer;

        /**
         * email, brandId and photoUrl are required; a null in any of them throws
         * NullPointerException here, before build() can be reached.
         */
        public EmailParamsBuilder(final String email, final String brandId, final String photoUrl) {
            this.email = Objects.requireNonNull(email);
            this.brandId = Objects.requireNonNull(brandId);
            this.photoUrl = Objects.requireNonNull(photoUrl);
        }

        public EmailParamsBuilder setReceiveFlag(final boolean receiveFlag) {
            this.receiveFlag = receiveFlag;
            return this;
        }

        public EmailParamsBuilder setSkus(final JSONArray skus) {
            this.skus = skus;
            return this;
        }

        public EmailParamsBuilder setSmtpServer(final String smtpServer) {
            this.smtpServer = smtpServer;
            return this;
        }

        /**
         * Each call creates a new EmailParams from the current builder state, so later setter
         * calls do not change instances already built.
         */
        public EmailParams build() {
            return new EmailParams(this);
        }
    }

    static UrlParamsProvider sendEmailRequest(final EmailParams emailParams) {
        return new UrlParamsProvider() {
            @Override
            public UrlParams get() {
                final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getSendEmailUrl());
                YMKNetworkAPI.addCommonParams(urlParams);
                urlParams.put("brandId", emailParams.brandId);
                urlParams.put("email", emailParams.email);
                urlParams.put("photoURL", emailParams.photoUrl);
                // userName and type are sent only when non-empty, so a null or "" value leaves the
                // key out.
                if (!TextUtils.isEmpty(emailParams.userName)) {
                    urlParams.put("userName", emailParams.userName);
                }
                // receiveFlag is always sent, boxed as a Boolean.
                urlParams.put("receiveFlag", Boolean.valueOf(emailParams.receiveFlag));
                if (!TextUtils.isEmpty(emailParams.type)) {
                    urlParams.put("type", emailParams.type);
                }
                // A null or empty sku array is left out, and a non-empty one is put as the
                // JSONArray object itself.
                if (emailParams.skus != null && emailParams.skus.length() > 0) {
                    urlParams.put("skus", emailParams.skus);
                }
                if (!TextUtils.isEmpty(emailParams.smtpServer)) {
                    String smtpServer = emailParams.smtpServer;
                    urlParams.put("smtpServer", smtpServer);
                }
                return urlParams;
            }
        };
    }

    static ResponseConverter< String > stringConverter() {
        // The body comes back as a plain string with no status check.
        return new ResponseConverter.StringConverter();
    }
}
