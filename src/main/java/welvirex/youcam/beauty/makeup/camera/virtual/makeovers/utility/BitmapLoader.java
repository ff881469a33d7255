/*
 * Decodes an image file into a Bitmap through BitmapUtils, using default options unless the caller
 * passes its own. A null path yields null. Running out of memory while decoding logs the error,
 * asks RestartService to restart the app with a low-memory message, and also yields null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pf.common.restart.RestartService;
import com.pf.common.utility.Log;
import com.pf.common.utility.BitmapUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class BitmapLoader {

    public static Bitmap loadBitmap(Context context, String filePath) {
        return loadBitmap(context, filePath, BitmapUtils.DEFAULT_OPTIONS);
    }

    public static Bitmap loadBitmap(Context context, String filePath, BitmapFactory.Options options) {
        if (filePath == null) {
            return null;
        }

        Bitmap bitmap = null;

        try {
            bitmap = BitmapUtils.decode(context, filePath, options);
        } catch (OutOfMemoryError e) {
            Log.error("BitmapUtilsWrapper", "", e);
            RestartService.restartWithMessage(Globals.getInstance(), R.string.memory_low_cannot_apply);
        }

        return bitmap;
    }
}
