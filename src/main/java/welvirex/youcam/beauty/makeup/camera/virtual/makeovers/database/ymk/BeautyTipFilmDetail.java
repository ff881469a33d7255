package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk;

public class BeautyTipFilmDetail {
}
