/*
 * Builds the send-mail request from a sender, a collection of receivers, a subject and a text. The
 * receivers are joined into one parameter, and the reply is parsed with the common Gson into a
 * plain Object, so callers get no typed fields back.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.google.gson.reflect.TypeToken;
import com.pf.common.gson.GsonHelper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CollectionJoiner;

public final class MailRequest {

    public static UrlParamsProvider mailRequest(String sender, Collection< String > receivers, String subject, String text) {
        return () -> buildMail(sender, receivers, subject, text);
    }

    private static UrlParams buildMail(String sender, Collection receivers, String subject, String text) {
        final UrlParams urlParams = new UrlParams(YMKNetworkAPI.getSendMailUrl());
        urlParams.put("sender", sender);
        // CollectionJoiner flattens the whole receiver collection into this single value.
        urlParams.put("receviers", CollectionJoiner.join(receivers));
        urlParams.put("subject", subject);
        urlParams.put("text", text);
        return urlParams;
    }

    public static ResponseConverter< Object > mailConverter() {
        // With an Object target, Gson produces generic maps, lists or primitives for whatever JSON
        // comes back.
        return new ResponseConverter.GsonConverter<>(GsonHelper.GSON, new TypeToken<Object>() {});
    }
}
