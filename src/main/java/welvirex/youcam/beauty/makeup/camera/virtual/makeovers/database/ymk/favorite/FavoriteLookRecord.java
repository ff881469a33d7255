package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.favorite;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.look.LookInfo;

/** A look that the user added to the favorites. */
public class FavoriteLookRecord {

    private final LookInfo lookInfo;

    public FavoriteLookRecord(LookInfo lookInfo) {
        this.lookInfo = lookInfo;
    }

    public LookInfo getLookInfo() {
        return lookInfo;
    }
}
