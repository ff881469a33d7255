// Stand-in for the maker's com.pf.common.utility.DatabaseSharedPreferences: the named preference file that keeps a cache's state.
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class DatabaseSharedPreferences {
    private DatabaseSharedPreferences() {
    }

    public static SharedPreferences get(String name) {
        return AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
