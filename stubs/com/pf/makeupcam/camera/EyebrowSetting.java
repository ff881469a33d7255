// Stand-in for the maker's com.pf.makeupcam.camera.EyebrowSetting: a value type for the eyebrow
// shape the engine draws (position, size, shape, thickness, intensity).
package com.pf.makeupcam.camera;

public final class EyebrowSetting {
    public final float positionX;
    public final float positionY;
    public final float width;
    public final float height;
    public final int shape;
    public final float thickness;
    public final int intensity;

    private EyebrowSetting(Builder b) {
        positionX = b.positionX;
        positionY = b.positionY;
        width = b.width;
        height = b.height;
        shape = b.shape;
        thickness = b.thickness;
        intensity = b.intensity;
    }

    public static final class Builder {
        private float positionX;
        private float positionY;
        private float width;
        private float height;
        private int shape;
        private float thickness;
        private int intensity;

        public Builder setPositionX(float positionX) {
            this.positionX = positionX;
            return this;
        }

        public Builder setPositionY(float positionY) {
            this.positionY = positionY;
            return this;
        }

        public Builder setWidth(float width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(float height) {
            this.height = height;
            return this;
        }

        public Builder setShape(int shape) {
            this.shape = shape;
            return this;
        }

        public Builder setThickness(float thickness) {
            this.thickness = thickness;
            return this;
        }

        public Builder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public EyebrowSetting build() {
            return new EyebrowSetting(this);
        }
    }
}
