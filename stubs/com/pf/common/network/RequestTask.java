// Stand-in for the maker's com.pf.common.network.RequestTask: one HTTP request (HttpURLConnection) built
// from a UrlParamsProvider, whose body a ResponseConverter turns into the result. GET sends the
// parameters in the query; POST sends them as a form, or as multipart/form-data with file parts.
package com.pf.common.network;

import com.pf.common.io.IO;
import com.pf.common.utility.UrlParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import io.reactivex.Scheduler;
import io.reactivex.Single;

public final class RequestTask<T> {
    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 30000;

    public enum RequestMethod { GET, POST }

    /** Sees each response body with the URL it came from, before conversion. */
    public interface ResponseCallback {
        void onResponse(String url, String response);
    }

    /** Adjusts the connection (headers, timeouts) before the request is sent. */
    public interface RequestOption {
        void apply(HttpURLConnection connection);
    }

    private final Builder<T> builder;

    private RequestTask(Builder<T> builder) {
        this.builder = builder;
    }

    NetworkTaskManager.TaskPriority getPriority() {
        return builder.priority;
    }

    /** Sends the request on this thread and converts the body; an HTTP error status throws IOException. */
    T execute() throws IOException {
        UrlParams params = builder.provider.get();
        boolean get = builder.method == RequestMethod.GET;
        String url = params.build();
        HttpURLConnection connection = (HttpURLConnection) new URL(get ? url : params.getBaseUrl()).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(builder.method.name());
            if (builder.option != null) {
                builder.option.apply(connection);
            }
            if (!get) {
                connection.setDoOutput(true);
                writeBody(connection, params);
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                IO.copy(in, body);
                in.close();
            }
            String response = body.toString("UTF-8");
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            if (builder.callback != null) {
                builder.callback.onResponse(url, response);
            }
            return builder.converter.convert(response);
        } finally {
            connection.disconnect();
        }
    }

    private static void writeBody(HttpURLConnection connection, UrlParams params) throws IOException {
        if (params.getFiles().isEmpty() && !"multipart/form-data".equals(params.getContentType())) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getQuery().getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        String boundary = UUID.randomUUID().toString();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            for (Map.Entry<String, String> param : params.getParams()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n");
            }
            for (UrlParams.FilePart file : params.getFiles()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name
                        + "\"; filename=\"" + file.fileName + "\"\r\nContent-Type: " + file.contentType + "\r\n\r\n");
                out.write(file.content);
                write(out, "\r\n");
            }
            write(out, "--" + boundary + "--\r\n");
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public static final class Builder<T> {
        private final UrlParamsProvider provider;
        private final ResponseConverter<T> converter;
        private RequestMethod method = RequestMethod.POST;
        private ResponseCallback callback;
        private RequestOption option;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private java.lang.ref.WeakReference<android.app.Activity> activity;

        public Builder(UrlParamsProvider provider, ResponseConverter<T> converter) {
            this.provider = provider;
            this.converter = converter;
        }

        public UrlParamsProvider getUrlProvider() {
            return provider;
        }

        public Builder<T> setRequestMethod(RequestMethod method) {
            this.method = method;
            return this;
        }

        public Builder<T> setResponseCallback(ResponseCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder<T> setRequestOption(RequestOption option) {
            this.option = option;
            return this;
        }

        public Builder<T> setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public RequestTask<T> build() {
            return new RequestTask<>(this);
        }

        /** Ties the request to an activity: once that activity is gone or finishing, the request is not sent. */
        public Builder<T> withActivity(android.app.Activity activity) {
            this.activity = new java.lang.ref.WeakReference<>(activity);
            return this;
        }

        /** As buildSingle, but fails with a CancellationException when the activity it is tied to is gone. */
        public Single<T> build(NetworkTaskManager manager, Scheduler scheduler) {
            return Single.defer(() -> {
                final android.app.Activity owner = activity == null ? null : activity.get();
                if (activity != null && (owner == null || owner.isFinishing())) {
                    return Single.<T>error(new java.util.concurrent.CancellationException("activity gone"));
                }
                return buildSingle(manager, scheduler);
            });
        }

        /** Runs the request on the manager once the server domain is known; the result arrives on the scheduler. */
        public Single<T> buildSingle(NetworkTaskManager manager, Scheduler scheduler) {
            return manager.request(build()).observeOn(scheduler);
        }
    }
}
