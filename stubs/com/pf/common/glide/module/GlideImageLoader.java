// Stand-in for the maker's com.pf.common.glide.module.GlideImageLoader (one home; GlideApp callers point
// here): starts Glide loads tied to the lifecycle of the given activity, fragment, view or context.
package com.pf.common.glide.module;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bumptech.glide.Glide;

public final class GlideImageLoader {
    private GlideImageLoader() {
    }

    public static GlideRequests with(Context context) {
        return new GlideRequests(Glide.with(context), context);
    }

    public static GlideRequests with(Activity activity) {
        return new GlideRequests(Glide.with(activity), activity);
    }

    public static GlideRequests with(Fragment fragment) {
        return new GlideRequests(Glide.with(fragment), fragment.getContext());
    }

    public static GlideRequests with(View view) {
        return new GlideRequests(Glide.with(view), view.getContext());
    }
}
