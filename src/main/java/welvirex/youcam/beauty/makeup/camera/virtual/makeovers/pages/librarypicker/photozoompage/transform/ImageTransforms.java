package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photozoompage.transform;

import android.graphics.Bitmap;

/**
 * Changes made to an image before it is shown.
 */
public final class ImageTransforms {

    private ImageTransforms() {
    }

    /** Turns one bitmap into the one to show. */
    public interface Transform {
        Bitmap transform(Bitmap source);
    }

    /** Cuts the given number of pixels off each edge; an image too small for that is kept whole. */
    public static final class CropTransform implements Transform {
        private final int inset;

        public CropTransform(int inset) {
            this.inset = inset;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            if (source.getWidth() <= 2 * inset || source.getHeight() <= 2 * inset) {
                return source;
            }
            return Bitmap.createBitmap(source, inset, inset, source.getWidth() - 2 * inset, source.getHeight() - 2 * inset);
        }
    }
}
