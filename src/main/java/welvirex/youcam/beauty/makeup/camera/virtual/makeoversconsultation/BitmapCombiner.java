/*
 * Builds one bitmap from a required photo, an optional look image and an optional logo. The
 * Builder collects the inputs and the output size, build() hands them to the combiner, and
 * combine() wraps draw() in a Single so the drawing runs only at subscription. draw() places the
 * look beside or below the photo at the photo's height or width. It sizes the output to the print
 * size or to the content, then scales the content uniformly to fit, centres it and draws the logo
 * over it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import io.reactivex.Single;

/**
 * Puts a consultation photo together for sharing or printing: the photo, the look's detail image
 * beside it (to the right in landscape, below in portrait) and the brand logo in the top right
 * corner, on a background colour; for a print size the whole is fitted into that page.
 */
public final class BitmapCombiner {

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    private final Builder builder;

    private BitmapCombiner(Builder builder) {
        this.builder = builder;
    }

    /** Draws the combined bitmap off the caller's thread when subscribed. */
    public Single<Bitmap> combine() {
        return Single.fromCallable(this::draw);
    }

    private Bitmap draw() {
        final Bitmap photo = builder.image;
        // A missing photo makes the Single fail with this error instead of emitting a bitmap.
        if (photo == null) {
            throw new IllegalArgumentException("no image to combine");
        }
        final Bitmap look = builder.lookImage;
        final boolean landscape = builder.orientation == Orientation.LANDSCAPE;
        int contentWidth = photo.getWidth();
        int contentHeight = photo.getHeight();
        RectF lookRect = null;
        if (look != null) {
            if (landscape) {
                // The look keeps its aspect at the photo's height; e.g. a 1000x800 photo with a
                // 500x400 look gives width 1000, rect (1000,0)-(2000,800) and content 2000x800.
                final float width = look.getWidth() * (float) photo.getHeight() / look.getHeight();
                lookRect = new RectF(contentWidth, 0, contentWidth + width, contentHeight);
                contentWidth += Math.round(width);
            } else {
                final float height = look.getHeight() * (float) photo.getWidth() / look.getWidth();
                lookRect = new RectF(0, contentHeight, contentWidth, contentHeight + height);
                contentHeight += Math.round(height);
            }
        }
        // A zero or negative Builder size means the content's own size, so that axis fits at scale
        // 1.
        final int width = builder.width > 0 ? builder.width : contentWidth;
        final int height = builder.height > 0 ? builder.height : contentHeight;
        final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        canvas.drawColor(builder.backgroundColor);
        // The content is fitted uniformly: 2000x800 into 1200x1800 gives scale min(0.6, 2.25) =
        // 0.6, and the 1200x480 result is shifted down by (1800-480)/2 = 660 to centre it.
        final float scale = Math.min((float) width / contentWidth, (float) height / contentHeight);
        canvas.translate((width - contentWidth * scale) / 2, (height - contentHeight * scale) / 2);
        canvas.scale(scale, scale);
        // Filtering smooths the bitmaps as the canvas scales them.
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(photo, 0, 0, paint);
        if (look != null) {
            canvas.drawBitmap(look, new Rect(0, 0, look.getWidth(), look.getHeight()), lookRect, paint);
        }
        final Bitmap logo = builder.logo;
        if (logo != null) {
            // The logo is measured in content coordinates: a fifth of the content width, its
            // height from its aspect, and inset a tenth of its width from the top and right;
            // content width 2000 gives a 400-wide logo with a 40 margin.
            final float logoWidth = contentWidth / 5f;
            final float logoHeight = logo.getHeight() * logoWidth / logo.getWidth();
            final float margin = logoWidth / 10;
            canvas.drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()),
                    new RectF(contentWidth - margin - logoWidth, margin, contentWidth - margin, margin + logoHeight), paint);
        }
        return output;
    }

    public static final class Builder {
        private final Bitmap image;
        /**
         * The one-argument constructor passes 0 for both sizes, which draw() treats as the
         * content's size.
         */
        private final int width;
        private final int height;
        private Orientation orientation = Orientation.PORTRAIT;
        private int backgroundColor = Color.WHITE;
        private Bitmap logo;
        private Bitmap lookImage;

        public Builder(Bitmap image) {
            this(image, 0, 0);
        }

        /** A print of the given size in pixels. */
        public Builder(Bitmap image, int width, int height) {
            this.image = image;
            this.width = width;
            this.height = height;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setLogo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        public Builder setLookImage(Bitmap lookImage) {
            this.lookImage = lookImage;
            return this;
        }

        public BitmapCombiner build() {
            return new BitmapCombiner(this);
        }
    }
}
