// Stand-in for the maker's object-to-map helper in com.pf.common.utility (MascaraPanel in the first commit): JSON is the shared
// Gson; toMap turns an object's non-null fields into name -> text pairs (request parameters).
package com.pf.common.utility;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonMaps {
    public static final Gson JSON = new Gson();

    private JsonMaps() {
    }

    public static Map<String, String> toMap(Object object) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : JSON.toJsonTree(object).getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }
}
