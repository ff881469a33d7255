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

/**
 * Event name and params both come from a caller-supplied JSON string.
 */
public final class WebPageEvent extends FlurryEvent
{
    private WebPageEvent(String paramString, Map<String, String> paramMap)
    {
        super(paramString);
        addCommonParams(paramMap);
    }

    private static Map<String, String> parseParams(String paramString)
    {
        // Anonymous subclass keeps the generic Map type so Gson yields string values.
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        try
        {
            Map localMap = (Map)GsonHelper.GSON.fromJson(paramString, type);
            return localMap;
        }
        catch (Throwable localThrowable)
        {
            // Gson failures are rethrown unchecked, and the JsonParseException catch below logs them.
            throw ExceptionUtils.propagate(localThrowable);
        }
    }

    // Expects a JSON array of [eventName, paramsJson]
    public static void trackFromJson(String paramString)
    {
        if (TextUtils.isEmpty(paramString))
        {
            Log.error("YMKWebPageEvent", "event params is null!", new Throwable());
            return;
        }
        try
        {
            JSONArray localJSONArray = new JSONArray(paramString);
            // A missing first element throws JSONException and is only logged; a missing second
            // gives an empty string to parse.
            String str = localJSONArray.getString(0);
            // An empty second element may parse to null, in which case addCommonParams leaves
            // params unset.
            Map localMap = parseParams(localJSONArray.optString(1));
            new WebPageEvent(str, localMap).send();
        }
        catch (JSONException localJSONException)
        {
            Log.error("YMKWebPageEvent", "parse event failed!", localJSONException);
        }
        catch (JsonParseException localJsonParseException)
        {
            Log.error("YMKWebPageEvent", "parse event failed!", localJsonParseException);
        }
    }
}
