package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import android.graphics.Bitmap;

import com.pf.common.AppContext;
import com.pf.common.utility.Bitmaps;

import java.io.File;

/** The files of the looks that the user saves (their images and sample images), in one folder of the app. */
public final class TemplateFiles {

    private TemplateFiles() {
    }

    public static File getDirectory() {
        return new File(AppContext.getContext().getFilesDir(), "template");
    }

    public static void prepareDirectory() {
        getDirectory().mkdirs();
    }

    /** Saves the look's sample image as a JPEG beside its other images; returns its path. */
    public static String saveSample(String templateId, Bitmap sample) {
        File file = new File(getDirectory(), templateId + "_sample.jpg");
        Bitmaps.Saver.JPEG.save(sample, file);
        return file.getPath();
    }
}
