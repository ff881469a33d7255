// Stand-in for the maker's com.pf.common.glide.transformation.Vignette: darkens the image towards its
// corners, from the given fraction of the half-diagonal outwards.
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class Vignette extends BitmapTransformation {
    private final double start;

    public Vignette(double start) {
        this.start = start;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        float cx = result.getWidth() / 2f;
        float cy = result.getHeight() / 2f;
        float radius = Math.max(1f, (float) Math.hypot(cx, cy));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new RadialGradient(cx, cy, radius, new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.BLACK},
                new float[]{0f, (float) start, 1f}, Shader.TileMode.CLAMP));
        new Canvas(result).drawRect(0, 0, result.getWidth(), result.getHeight(), paint);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vignette && ((Vignette) other).start == start;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(start);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        digest.update(("Vignette" + start).getBytes(Charset.forName("UTF-8")));
    }
}
