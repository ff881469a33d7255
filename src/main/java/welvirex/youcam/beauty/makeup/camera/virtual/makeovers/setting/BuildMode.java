/*
 * Lists the build modes; isCurrent reports whether a constant's name matches the configured string
 * resource, ignoring case.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting;

import b.a.h;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

@h
public enum BuildMode {
    NORMAL,
    SECRET,
    BRAND;

    public boolean isCurrent() {
        return name().equalsIgnoreCase(Globals.getInstance().getString(R.string.FN_ENABLE_INPUT_SKU_SECRET_IDS));
    }
}
