package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

/** The data of an image handed to StatusManager's image-data observers; no caller reads a member yet. */
public final class ImageData {
}
