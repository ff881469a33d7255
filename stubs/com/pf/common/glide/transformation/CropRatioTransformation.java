// Stand-in for the maker's com.pf.common.glide.transformation.CropRatioTransformation: crops the centre
// of the image to the given width:height ratio.
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class CropRatioTransformation extends BitmapTransformation {
    private final double ratio;

    public CropRatioTransformation(double ratio) {
        this.ratio = ratio;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int width = source.getWidth();
        int height = (int) Math.round(width / ratio);
        if (height > source.getHeight()) {
            height = source.getHeight();
            width = (int) Math.round(height * ratio);
        }
        return Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
                Math.max(1, width), Math.max(1, height));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CropRatioTransformation && ((CropRatioTransformation) other).ratio == ratio;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(ratio);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        digest.update(("CropRatioTransformation" + ratio).getBytes(Charset.forName("UTF-8")));
    }
}
