// Stand-in for the maker's com.pf.common.glide.module.GlideRequest: Glide's RequestBuilder, typed so that
// load and signature keep the GlideRequest type.
package com.pf.common.glide.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;

public final class GlideRequest<T> extends RequestBuilder<T> {
    GlideRequest(Glide glide, RequestManager manager, Class<T> type, Context context) {
        super(glide, manager, type, context);
    }

    @Override
    public GlideRequest<T> load(Object model) {
        return (GlideRequest<T>) super.load(model);
    }

    @Override
    public GlideRequest<T> signature(Key signature) {
        return (GlideRequest<T>) super.signature(signature);
    }
}
