/*
 * Immutable set of five int values built through a chained Builder. Any value not set stays at -1,
 * and DEFAULT, built with no setters, has all five at -1.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

public class IntConfig {
    public static IntConfig DEFAULT = new Builder().build();
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final int fifth;

    private IntConfig(IntConfig.Builder builder) {
        this.first = builder.first;
        this.second = builder.second;
        this.third = builder.third;
        this.fourth = builder.fourth;
        this.fifth = builder.fifth;
    }

    public static class Builder {
        private int first = -1;
        private int second = -1;
        private int third = -1;
        private int fourth = -1;
        private int fifth = -1;

        public Builder() {
        }

        /**
         * build copies the builder's current values, so setter calls made later on the same
         * builder do not change configs already built.
         */
        public IntConfig build() {
            return new IntConfig(this);
        }

        /**
         * Setters return the builder so calls can be chained before build().
         */
        public IntConfig.Builder setFirst(int value) {
            this.first = value;
            return this;
        }

        public IntConfig.Builder setSecond(int value) {
            this.second = value;
            return this;
        }

        public IntConfig.Builder setThird(int value) {
            this.third = value;
            return this;
        }

        public IntConfig.Builder setFourth(int value) {
            this.fourth = value;
            return this;
        }

        public IntConfig.Builder setFifth(int value) {
            this.fifth = value;
            return this;
        }
    }
}
