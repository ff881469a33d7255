// Stand-in for the maker's com.cyberlink.uma.UMAUniqueID: an id made once for this install and kept
// in the app's preferences.
package com.cyberlink.uma;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class UMAUniqueID {

    private static final String PREFERENCES = "uma_unique_id";
    private static final String KEY = "id";

    private UMAUniqueID() {
    }

    public static synchronized String getId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
