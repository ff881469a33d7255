package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku;

public class SkuStatus {
}
