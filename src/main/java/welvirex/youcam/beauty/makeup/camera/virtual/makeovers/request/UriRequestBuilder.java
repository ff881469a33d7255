/*
 * create() is the only way to get an instance, since the constructor is private. newRequest
 * returns a new Request on every call.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.request;

import android.net.Uri;

public final class UriRequestBuilder {

    public static final class Request {
    }

    public Request newRequest(Uri uri, String firstValue, String secondValue) {
        return new Request();
    }

    public void connect() {
    }

    public void submit(Request request) {
    }

    public void cancel() {
    }

    public void retry(Request request) {
    }

    public void reset() {
    }

    public static UriRequestBuilder create() {
        return new UriRequestBuilder();
    }

    private UriRequestBuilder() {
    }
}
