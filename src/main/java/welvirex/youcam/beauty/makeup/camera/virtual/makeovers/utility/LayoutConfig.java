/*
 * Collects the visibility of five editor bars (top, bottom, scrollbar, left, right) through a
 * chained Builder, then freezes them into an immutable config. The builder holds mutable ints, and
 * build copies them into the config's final fields.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.view.View;

/** Which bars of the photo editor show (View.VISIBLE, INVISIBLE or GONE each), as a panel asks. */
public final class LayoutConfig {
    public final int topVisibility;
    public final int bottomVisibility;
    public final int scrollbarVisibility;
    public final int leftVisibility;
    public final int rightVisibility;

    /**
     * Only Builder.build reaches this constructor, and it reads the builder's values at that
     * moment, so setting the builder again afterwards leaves an earlier config unchanged.
     */
    private LayoutConfig(Builder builder) {
        topVisibility = builder.top;
        bottomVisibility = builder.bottom;
        scrollbarVisibility = builder.scrollbar;
        leftVisibility = builder.left;
        rightVisibility = builder.right;
    }

    /** Every bar shows unless set otherwise. */
    public static final class Builder {
        private int top = View.VISIBLE;
        private int bottom = View.VISIBLE;
        private int scrollbar = View.VISIBLE;
        private int left = View.VISIBLE;
        private int right = View.VISIBLE;

        /**
         * Takes any int without checking it, and returns the same builder for chaining; when a bar
         * is set twice, the later call wins.
         */
        public Builder topVisibility(int visibility) {
            top = visibility;
            return this;
        }

        public Builder bottomVisibility(int visibility) {
            bottom = visibility;
            return this;
        }

        public Builder scrollbarVisibility(int visibility) {
            scrollbar = visibility;
            return this;
        }

        public Builder leftVisibility(int visibility) {
            left = visibility;
            return this;
        }

        public Builder rightVisibility(int visibility) {
            right = visibility;
            return this;
        }

        /**
         * Each call makes a new config, so one builder can produce several, each a snapshot of its
         * values at the time.
         */
        public LayoutConfig build() {
            return new LayoutConfig(this);
        }
    }
}
