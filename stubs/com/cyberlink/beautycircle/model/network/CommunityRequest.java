// Stand-in for the maker's community server client: one request to the community server, whose
// address is the one the app's init answer names (SdkInitializer, set from the app's server
// settings), answered as JSON. It is a PromisedTask already running when made; get() waits for its
// answer and toSingle() hands it to Rx.
package com.cyberlink.beautycircle.model.network;

import android.net.Uri;

import com.cyberlink.beautycircle.model.SdkConfig;
import com.cyberlink.beautycircle.utility.SdkInitializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.pf.common.utility.PromisedTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import io.reactivex.Single;

public class CommunityRequest<T> extends PromisedTask<Void, Void, T> {

    /** Reads the server's answers; a link the models keep as a Uri is read from its text. */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, (JsonDeserializer<Uri>) (json, type, context) -> Uri.parse(json.getAsString()))
            .create();
    private static final int TIMEOUT_MILLIS = 15000;

    /** A file part of a multipart request. */
    static final class FilePart {
        final String name;
        final java.io.File content;
        final String contentType;
        final String fileName;

        FilePart(String name, java.io.File content, String contentType, String fileName) {
            this.name = name;
            this.content = content;
            this.contentType = contentType;
            this.fileName = fileName;
        }
    }

    private final String method;
    private final String path;
    private final Type type;
    private final Object[] params;
    private final FilePart file;
    /** A list the answer is read for (its JSON text), or null for the whole answer. */
    private String listName;
    private final CompletableFuture<T> answer = new CompletableFuture<>();

    private CommunityRequest(String method, String path, Type type, FilePart file, Object[] params) {
        this.method = method;
        this.path = path;
        this.type = type;
        this.file = file;
        this.params = params;
    }

    /** GET path?key=value...; null values are left out. */
    public static <T> CommunityRequest<T> query(String path, Type type, Object... keysAndValues) {
        return start(new CommunityRequest<>("GET", path, type, null, keysAndValues));
    }

    /** POST of a form of key=value pairs; null values are left out. */
    public static <T> CommunityRequest<T> send(String path, Type type, Object... keysAndValues) {
        return start(new CommunityRequest<>("POST", path, type, null, keysAndValues));
    }

    /** POST of a multipart form: the pairs and the file. */
    static <T> CommunityRequest<T> upload(String path, Type type, FilePart file, Object... keysAndValues) {
        return start(new CommunityRequest<>("POST", path, type, file, keysAndValues));
    }

    /** GET path?key=value...; the answer is the JSON text of the reply's list of the name (null without one). */
    public static CommunityRequest<String> queryList(String path, String listName, Object... keysAndValues) {
        CommunityRequest<String> request = new CommunityRequest<>("GET", path, String.class, null, keysAndValues);
        request.listName = listName;
        return start(request);
    }

    private static <T> CommunityRequest<T> start(CommunityRequest<T> request) {
        request.execute(null);
        return request;
    }

    /** Waits for the answer. */
    public T get() throws InterruptedException, ExecutionException {
        return answer.get();
    }

    /** The answer for Rx, without waiting; an empty answer is an error. */
    public Single<T> toSingle() {
        return Single.create(emitter -> answer.whenComplete((value, error) -> {
            if (error != null) {
                emitter.onError(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
            } else if (value == null) {
                emitter.onError(new NoSuchElementException("empty answer from " + path));
            } else {
                emitter.onSuccess(value);
            }
        }));
    }

    @Override
    protected T run(Void param) throws TaskError {
        try {
            T result = request();
            answer.complete(result);
            return result;
        } catch (TaskError e) {
            answer.completeExceptionally(e);
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    private T request() throws TaskError {
        SdkConfig config = SdkInitializer.getConfig();
        if (config == null || config.communityServer == null || config.communityServer.isEmpty()) {
            throw new TaskError().setErrorCode(-1).setMessage("no community server");
        }
        Uri.Builder uri = Uri.parse(config.communityServer).buildUpon().appendEncodedPath(path);
        Uri.Builder form = new Uri.Builder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                (method.equals("GET") ? uri : form).appendQueryParameter((String) params[i], String.valueOf(params[i + 1]));
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            try {
                if (method.equals("POST")) {
                    writeBody(connection, form.build().getEncodedQuery());
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new TaskError().setErrorCode(code).setMessage("HTTP " + code + " for " + path);
                }
                String body;
                try (InputStream in = connection.getInputStream()) {
                    body = new String(readAll(in), StandardCharsets.UTF_8);
                }
                if (listName != null) {
                    com.google.gson.JsonElement list = com.google.gson.JsonParser.parseString(body).getAsJsonObject().get(listName);
                    return list == null ? null : (T) list.toString();
                }
                if (type == String.class) {
                    return (T) body;
                }
                if (type == Void.class) { // an answer that only tells it was done
                    return null;
                }
                return body.isEmpty() ? null : GSON.fromJson(body, type);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            throw new TaskError(e).setMessage(e.toString());
        }
    }

    private void writeBody(HttpURLConnection connection, String formQuery) throws IOException {
        connection.setDoOutput(true);
        byte[] body;
        if (file == null) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            body = (formQuery == null ? "" : formQuery).getBytes(StandardCharsets.UTF_8);
        } else {
            String boundary = UUID.randomUUID().toString();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Uri parsed = Uri.parse("?" + (formQuery == null ? "" : formQuery));
            for (String key : parsed.getQueryParameterNames()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                        + parsed.getQueryParameter(key) + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name
                    + "\"; filename=\"" + file.fileName + "\"\r\nContent-Type: " + file.contentType + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new java.io.FileInputStream(file.content)) {
                out.write(readAll(in));
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            body = out.toByteArray();
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
