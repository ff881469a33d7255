// Stand-in for the maker's com.pf.makeupcam.camera.acne.CaptureFrame: one captured frame of the
// acne camera, with the faces and the score the engine gave it.
package com.pf.makeupcam.camera.acne;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.FaceInfo;

import java.util.List;

public class CaptureFrame {
    private final Bitmap original;
    private final Bitmap resultImage;
    private final List<FaceInfo> faces;
    private final AcneScore score;

    public CaptureFrame(Bitmap original, Bitmap resultImage, List<FaceInfo> faces, AcneScore score) {
        this.original = original;
        this.resultImage = resultImage;
        this.faces = faces;
        this.score = score;
    }

    public Bitmap getOriginal() {
        return original;
    }

    public Bitmap getResultImage() {
        return resultImage;
    }

    public List<FaceInfo> getFaces() {
        return faces;
    }

    public AcneScore getScore() {
        return score;
    }
}
