package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup;

public class MakeupCategoryMetadata {
}
