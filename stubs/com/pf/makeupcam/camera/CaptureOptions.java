// Stand-in for the maker's com.pf.makeupcam.camera.CaptureOptions: what a capture hands back.
package com.pf.makeupcam.camera;

public final class CaptureOptions {
    public final boolean originalImage;

    private CaptureOptions(boolean originalImage) {
        this.originalImage = originalImage;
    }

    public static final class Builder {
        private boolean originalImage;

        public Builder withOriginalImage(boolean value) {
            originalImage = value;
            return this;
        }

        public CaptureOptions build() {
            return new CaptureOptions(originalImage);
        }
    }
}
