// Stand-in for the maker's com.perfectcorp.model.Model: the base of the JSON data classes, read and
// written with Gson.
package com.perfectcorp.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class Model {

    private static final Gson GSON = new Gson();

    /** The object that the JSON text describes, or null when the text is empty or not valid. */
    public static <T> T parse(Class<T> type, String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** The object that the JSON object describes. */
    public static <T> T parse(Class<T> type, JSONObject json) {
        return json == null ? null : parse(type, json.toString());
    }

    /** The list that the JSON array describes. */
    public static <T> List<T> parseList(Class<T> type, JSONArray json) {
        return json == null ? null : parseList(type, json.toString());
    }

    /** The list that the JSON array text describes, or null when the text is empty or not valid. */
    public static <T> List<T> parseList(Class<T> type, String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** The JSON text of any object, a collection included. */
    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
