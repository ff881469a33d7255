package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.pf.common.gl.GLInfo;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;

/** The device's largest GL texture side, as the launcher stored it ("TEXTURE_MAX_SIZE"), else read from GLInfo. */
public final class TextureSizeInfo {
    private TextureSizeInfo() {
    }

    public static int getDeviceTextureSize() {
        int size = PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0);
        return size != 0 ? size : GLInfo.maxTextureSize;
    }
}
