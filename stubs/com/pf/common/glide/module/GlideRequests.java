// Stand-in for the maker's com.pf.common.glide.module.GlideRequests: the app's Glide RequestManager,
// whose loads come back as GlideRequest.
package com.pf.common.glide.module;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public final class GlideRequests {
    private final RequestManager manager;
    private final Context context;

    GlideRequests(RequestManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    /** Loads a URL, path, Uri, File or resource id as a Drawable. */
    public GlideRequest<Drawable> load(Object model) {
        return new GlideRequest<>(Glide.get(context), manager, Drawable.class, context).load(model);
    }
}
