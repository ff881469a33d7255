// Stand-in for the maker's com.cyberlink.beautycircle.BeautyCirclePreferences: the community
// library's preferences file.
package com.cyberlink.beautycircle;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class BeautyCirclePreferences {

    private BeautyCirclePreferences() {
    }

    public static SharedPreferences get() {
        return AppContext.getContext().getSharedPreferences("BeautyCircle", Context.MODE_PRIVATE);
    }
}
