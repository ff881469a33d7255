package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types;

/** The layout of a collage query, sent by name; NONE sends no layout. */
public enum CollageLayoutType {
    NONE
}
