package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import java.io.File;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/** Where the look zips that the app shares (TemplateUtils.createLookZip) are kept, by look guid; TemplateProvider serves them. */
public final class ContentZipPaths {

    private ContentZipPaths() {
    }

    public static String getZipPath(String lookGuid) {
        return new File(new File(Globals.getInstance().getCacheDir(), "look_zip"), lookGuid + ".zip").getPath();
    }
}
