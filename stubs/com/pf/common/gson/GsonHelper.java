// Stand-in for the maker's com.pf.common.gson.GsonHelper (one home; callers of com.pf.common.json
// point here): the app's shared Gson.
package com.pf.common.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class GsonHelper {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private GsonHelper() {
    }
}
