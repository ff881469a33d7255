package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip;

public class BeautyTipCategory {
}
