// Stand-in for the maker's com.pf.common.utility.UrlParams: a URL and its parameters. The constructor
// reads the query the URL already carries; build() gives the full URL string; getBaseUrl(), getQuery(),
// getParams() and getFiles() give the parts that a POST form or multipart body is made of.
package com.pf.common.utility;

import android.net.Uri;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UrlParams {
    private final String baseUrl;
    private final String fragment;
    private final List<Map.Entry<String, String>> params = new ArrayList<>();
    private final List<FilePart> files = new ArrayList<>();
    private String contentType;

    public UrlParams(String url) {
        String rest = url == null ? "" : url;
        int hash = rest.indexOf('#');
        fragment = hash < 0 ? null : rest.substring(hash + 1);
        rest = hash < 0 ? rest : rest.substring(0, hash);
        int question = rest.indexOf('?');
        baseUrl = question < 0 ? rest : rest.substring(0, question);
        if (question >= 0) {
            for (String pair : rest.substring(question + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                params.add(new AbstractMap.SimpleEntry<>(Uri.decode(eq < 0 ? pair : pair.substring(0, eq)),
                        eq < 0 ? "" : Uri.decode(pair.substring(eq + 1))));
            }
        }
    }

    /** Sets the parameter, replacing any value it had; a null value leaves it out. */
    public UrlParams put(String key, Object value) {
        remove(key);
        return add(key, value);
    }

    /** Adds one more entry under the key (a key may repeat); a null value is left out. */
    public UrlParams add(String key, Object value) {
        if (value != null) {
            params.add(new AbstractMap.SimpleEntry<>(key, String.valueOf(value)));
        }
        return this;
    }

    private void remove(String key) {
        for (Iterator<Map.Entry<String, String>> it = params.iterator(); it.hasNext(); ) {
            if (it.next().getKey().equals(key)) {
                it.remove();
            }
        }
    }

    /** The first value of the parameter, or null. */
    public String get(String key) {
        for (Map.Entry<String, String> entry : params) {
            if (entry.getKey().equals(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public String getCartId() {
        return get("cartId");
    }

    public String getLink() {
        return get("link");
    }

    /** Adds a file part; the request is then sent as multipart/form-data. */
    public UrlParams putFile(String name, byte[] content, String contentType, String fileName) {
        files.add(new FilePart(name, content, contentType, fileName));
        return this;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public List<Map.Entry<String, String>> getParams() {
        return Collections.unmodifiableList(params);
    }

    public List<FilePart> getFiles() {
        return Collections.unmodifiableList(files);
    }

    /** The parameters URL-encoded as k=v&k2=v2: the query of a GET and the body of a POST form. */
    public String getQuery() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return query.toString();
    }

    /** The full URL: the base, the parameters as its query, and the fragment it had. */
    public String build() {
        String query = getQuery();
        return baseUrl + (query.isEmpty() ? "" : "?" + query) + (fragment == null ? "" : "#" + fragment);
    }

    public static final class FilePart {
        public final String name;
        public final byte[] content;
        public final String contentType;
        public final String fileName;

        FilePart(String name, byte[] content, String contentType, String fileName) {
            this.name = name;
            this.content = content;
            this.contentType = contentType;
            this.fileName = fileName;
        }
    }
}
