// Stand-in for the maker's com.cyberlink.beautycircle.model.SdkConfig: the settings the community
// library starts with.
package com.cyberlink.beautycircle.model;

public final class SdkConfig {

    public final String downloadPath;
    public final String serverUrl;
    public final String communityServer;
    public final String sdkVersion;
    public final String appVersion;
    public final String apiVersion;

    private SdkConfig(Builder builder) {
        downloadPath = builder.downloadPath;
        serverUrl = builder.serverUrl;
        communityServer = builder.communityServer;
        sdkVersion = builder.sdkVersion;
        appVersion = builder.appVersion;
        apiVersion = builder.apiVersion;
    }

    public static final class Builder {
        private String downloadPath;
        private String serverUrl;
        private String communityServer;
        private String sdkVersion;
        private String appVersion;
        private String apiVersion;

        public Builder setDownloadPath(String value) {
            downloadPath = value;
            return this;
        }

        public Builder setServerUrl(String value) {
            serverUrl = value;
            return this;
        }

        public Builder setCommunityServer(String value) {
            communityServer = value;
            return this;
        }

        public Builder setSdkVersion(String value) {
            sdkVersion = value;
            return this;
        }

        public Builder setAppVersion(String value) {
            appVersion = value;
            return this;
        }

        public Builder setApiVersion(String value) {
            apiVersion = value;
            return this;
        }

        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
