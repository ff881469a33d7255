/*
 * Lets an implementer hand out the MakeoverScreen configuration it holds.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;

public interface ConfigProvider {
    MakeoverScreen getConfig();
}
