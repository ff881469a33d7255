package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types;

/** The order of a product list query, sent by name. */
public enum OrderType {
    LATEST
}
