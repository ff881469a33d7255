package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types;

public class EventType {
}
