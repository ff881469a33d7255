// Stand-in for the maker's com.pf.makeupcam.camera.EffectParams: a value type for the engine's
// effect parameters (the beauty modes it draws, and a shape's position, size and strength).
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;

import java.util.EnumSet;
import java.util.Set;

public final class EffectParams {
    public final Set<BeautyMode> modes;
    public final BeautyMode beautyMode;
    public final String patternId;
    public final String skuId;
    public final int mode;
    public final float positionX;
    public final float positionY;
    public final float width;
    public final float height;
    public final float thickness;
    public final int intensity;

    private EffectParams(Builder b) {
        modes = EnumSet.copyOf(b.modes);
        beautyMode = b.beautyMode;
        patternId = b.patternId;
        skuId = b.skuId;
        mode = b.mode;
        positionX = b.positionX;
        positionY = b.positionY;
        width = b.width;
        height = b.height;
        thickness = b.thickness;
        intensity = b.intensity;
    }

    public static final class Builder {
        private final EnumSet<BeautyMode> modes = EnumSet.noneOf(BeautyMode.class);
        private BeautyMode beautyMode = BeautyMode.UNDEFINED;
        private String patternId = "";
        private String skuId = "";
        private int mode;
        private float positionX;
        private float positionY;
        private float width;
        private float height;
        private float thickness;
        private int intensity;

        public Builder() {
            modes.addAll(ApplyEffectCtrl.CAMERA_MODES);
        }

        Builder(EffectParams params) {
            modes.clear();
            modes.addAll(params.modes);
        }

        public Builder withMode(BeautyMode mode) {
            modes.add(mode);
            return this;
        }

        public Builder without(BeautyMode mode) {
            modes.remove(mode);
            return this;
        }

        public Builder setBeautyMode(BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
            return this;
        }

        public Builder setPatternId(String patternId) {
            this.patternId = patternId;
            return this;
        }

        public Builder setSkuId(String skuId) {
            this.skuId = skuId;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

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

        public Builder setThickness(float thickness) {
            this.thickness = thickness;
            return this;
        }

        public Builder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public EffectParams build() {
            return new EffectParams(this);
        }
    }
}
