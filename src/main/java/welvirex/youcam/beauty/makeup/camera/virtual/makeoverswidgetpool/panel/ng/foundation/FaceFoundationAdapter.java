package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.foundation;

import android.app.Activity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.blush.BlushPaletteAdapter;

/** Foundation colours: the "no foundation" cell first, then one swatch a palette, as blush's. */
final class FaceFoundationAdapter extends BlushPaletteAdapter {

    FaceFoundationAdapter(Activity activity) {
        super(activity);
    }
}
