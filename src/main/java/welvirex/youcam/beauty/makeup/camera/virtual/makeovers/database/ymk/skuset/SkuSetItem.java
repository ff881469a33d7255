package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset;

public class SkuSetItem {
}
