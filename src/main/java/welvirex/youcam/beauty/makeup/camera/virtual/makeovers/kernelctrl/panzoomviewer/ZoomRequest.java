/*
 * Holds one zoom for the pan-zoom viewer, fixed once built through the builder: mode, focus point,
 * start and target scale, whether to animate, the duration and whether to clamp the scale. The
 * viewer's startZoom reads the focus, the target scale and the bound flag.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer;

import android.graphics.PointF;

/** A zoom of the pan-zoom viewer: the focus point (image units 0..1), start and target scale. */
public final class ZoomRequest {
    public static final int DEFAULT_MODE = 0;

    final int mode;
    final PointF focus;
    final float startScale;
    final float targetScale;
    final boolean animate;
    /**
     * With this set, startZoom clamps the target to 1..maxScale, so a target of 6 with maxScale 4
     * gives 4, and 0.5 gives 1.
     */
    final boolean limitBounds;
    final long duration;

    /**
     * Package-private, so callers outside this package make requests only through the builder, and
     * later builder calls don't change a built request.
     */
    ZoomRequest(Builder builder) {
        mode = builder.mode;
        focus = builder.focus;
        startScale = builder.startScale;
        targetScale = builder.targetScale;
        animate = builder.animate;
        limitBounds = builder.limitBounds;
        duration = builder.duration;
    }

    public static final class Builder {
        private int mode = DEFAULT_MODE;
        /**
         * Defaults to the centre of the view, so a request without a focus zooms about the middle.
         */
        private PointF focus = new PointF(0.5f, 0.5f);
        private float startScale = -1.0f;
        private float targetScale = 1.0f;
        private boolean animate;
        private boolean limitBounds;
        /**
         * Zero unless set, and no range is checked here.
         */
        private long duration;

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setFocus(PointF focus) {
            this.focus = focus;
            return this;
        }

        /** A negative start scale starts from the viewer's current scale. */
        public Builder setStartScale(float startScale) {
            this.startScale = startScale;
            return this;
        }

        public Builder setTargetScale(float targetScale) {
            this.targetScale = targetScale;
            return this;
        }

        public Builder setAnimate(boolean animate) {
            this.animate = animate;
            return this;
        }

        public Builder setLimitBounds(boolean limitBounds) {
            this.limitBounds = limitBounds;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public ZoomRequest build() {
            return new ZoomRequest(this);
        }
    }
}
