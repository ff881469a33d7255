package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types;

/** The type of an event list query; no caller names a type yet. */
public enum EventType {
}
