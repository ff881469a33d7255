package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter;

/**
 * How the engine develops an image into a buffer. The engine stand-in develops every image the
 * same way, so it carries no values yet.
 */
public class DevelopSetting {
}
