package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.palette;

public class PaletteInfoRepository {
}
