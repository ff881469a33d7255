/*
 * Lets web content log analytics events. trackFromJson takes a JSON array whose first item is the
 * event name and whose second is a JSON object string of string parameters, parses both, and sends
 * a WebPageEvent under that name. Parse failures at either level are logged and nothing is sent.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.common.utility.ExceptionUtils;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pf.common.gson.GsonHelper;
import com.pf.common.utility.Log;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class WebPageEvent extends FlurryEvent
{
    private WebPageEvent(String name, Map<String, String> params)
    {
        super(name);
        addCommonParams(params);
    }

    /**
     * Gson returns null for empty input. addCommonParams then returns early, so a missing second
     * element produces an event with no params at all.
     */
    private static Map<String, String> parseParams(String json)
    {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        try
        {
            return GsonHelper.GSON.fromJson(json, type);
        }
        catch (Throwable e)
        {
            // Gson failures are rethrown unchecked, and the JsonParseException catch below logs them.
            throw ExceptionUtils.propagate(e);
        }
    }

    // Expects a JSON array of [eventName, paramsJson]
    public static void trackFromJson(String json)
    {
        // A new Throwable is logged with the message so the log shows the caller's stack.
        if (TextUtils.isEmpty(json))
        {
            Log.error("YMKWebPageEvent", "event params is null!", new Throwable());
            return;
        }
        try
        {
            JSONArray eventArray = new JSONArray(json);
            // getString throws JSONException when index 0 is missing, while optString(1) falls
            // back to an empty string.
            String eventName = eventArray.getString(0);
            Map params = parseParams(eventArray.optString(1));
            new WebPageEvent(eventName, params).send();
        }
        catch (JSONException e)
        {
            Log.error("YMKWebPageEvent", "parse event failed!", e);
        }
        catch (JsonParseException e)
        {
            Log.error("YMKWebPageEvent", "parse event failed!", e);
        }
    }
}
