// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.NativeExporter: exports an
// editing session as a JPEG. The engine's rendering is not rebuilt: the file holds a plain image
// of the session's size, with the EXIF the caller gives.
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
        Bitmap image = Bitmap.createBitmap(Math.max(1, session.getWidth()), Math.max(1, session.getHeight()),
                Bitmap.Config.ARGB_8888);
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
