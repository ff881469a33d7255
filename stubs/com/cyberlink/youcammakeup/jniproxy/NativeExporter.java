// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.NativeExporter: exports an
// editing session as a JPEG. The engine's rendering is not rebuilt: the file holds the session's
// pixels as they stand, with the EXIF the caller gives.
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;

import com.android.camera.exif.ExifInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class NativeExporter {

    public interface OutputStreamFactory {
        OutputStream openStream(String path) throws FileNotFoundException;
    }

    private OutputStreamFactory streamFactory;

    public void setStreamFactory(OutputStreamFactory factory) {
        streamFactory = factory;
    }

    public UIImageCodecErrorCode exportImage(String path, NativeSessionHandle session, ExportOptions options,
            ExifInterface exif) {
        Bitmap image = session.getWidth() > 0 && session.getHeight() > 0
                ? Bitmap.createBitmap(session.getPixels(), session.getWidth(), session.getHeight(), Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        try (OutputStream out = streamFactory.openStream(path)) {
            image.compress(Bitmap.CompressFormat.JPEG, options.getQuality(), out);
        } catch (FileNotFoundException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
        } catch (IOException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
        } finally {
            image.recycle();
        }
        if (exif != null) {
            try {
                exif.writeTo(path);
            } catch (IOException e) {
                return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
            }
        }
        return UIImageCodecErrorCode.UIIMGCODEC_NOERROR;
    }
}
