// Stand-in for the skin engine's reading of a camera frame (NV21), used by LiveMakeupCtrl. The
// maker's face tracker is not rebuilt: here a face is the frame's skin-toned region (the YCbCr skin
// rule, Cb 77-127 and Cr 133-173), found on the frame's chroma grid (every second pixel) and taken
// when it is large and solid enough; its eyes are the dark sites inside its oval's upper half. The
// face check, the skin scores and the acne counts are plain arithmetic on the face's pixels. The
// photo engine's face detection (BaseVenus.detectFaces) reads a picture's face and eyes the same way.
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.EyePoints;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoint;
import com.pf.makeupcam.camera.acne.AcneScore;

public final class SkinFrame {

    private final byte[] data;
    private final int width;
    private final int height;
    /** The face's bounds in frame pixels; null when the frame holds no face. */
    final Rect face;
    private int skinSites;
    private double meanY;
    private double meanU;
    private double meanV;

    SkinFrame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
        face = findFace();
    }

    private int y(int x, int y) {
        return data[y * width + x] & 0xff;
    }

    /** Cr of the pixel (NV21 keeps V, then U, for each 2x2 block). */
    private int v(int x, int y) {
        return data[width * height + (y / 2) * width + (x / 2) * 2] & 0xff;
    }

    private int u(int x, int y) {
        return data[width * height + (y / 2) * width + (x / 2) * 2 + 1] & 0xff;
    }

    private boolean isSkin(int x, int y) {
        int cb = u(x, y);
        int cr = v(x, y);
        return y(x, y) >= 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }

    private Rect findFace() {
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        long sumY = 0;
        long sumU = 0;
        long sumV = 0;
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                if (isSkin(x, y)) {
                    skinSites++;
                    sumY += y(x, y);
                    sumU += u(x, y);
                    sumV += v(x, y);
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, Math.min(width, x + 2));
                    bottom = Math.max(bottom, Math.min(height, y + 2));
                }
            }
        }
        int sites = (width / 2) * (height / 2);
        if (skinSites == 0 || skinSites * 50 < sites) {
            return null; // under 2% of the frame
        }
        int boxSites = ((right - left) / 2) * ((bottom - top) / 2);
        if (skinSites * 2 < boxSites) {
            return null; // scattered skin tones, no solid face
        }
        meanY = (double) sumY / skinSites;
        meanU = (double) sumU / skinSites;
        meanV = (double) sumV / skinSites;
        return new Rect(left, top, right, bottom);
    }

    /** Whether the site is an eye's: dark, inside the face oval's upper half. */
    private boolean isEye(int x, int y) {
        double dx = (x - face.exactCenterX()) / (face.width() / 2.0);
        double dy = (y - face.exactCenterY()) / (face.height() / 2.0);
        return y < face.centerY() && dx * dx + dy * dy < 0.9 && y(x, y) < meanY - 60;
    }

    /** The head's turn in degrees (0 facing the camera): how far the eyes sit from the face's middle. */
    float turn() {
        if (face == null) {
            return 0f;
        }
        long sumX = 0;
        int count = 0;
        for (int y = face.top; y < face.centerY(); y += 2) {
            for (int x = face.left; x < face.right; x += 2) {
                if (isEye(x, y)) {
                    sumX += x;
                    count++;
                }
            }
        }
        if (count == 0) {
            return 0f;
        }
        double offset = (sumX / (double) count - face.exactCenterX()) / (face.width() / 2.0);
        return (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, offset))));
    }

    /** The face check: lighting 3 good, 1 too dark or bright; pose 2 frontal, 1 turned; area 3 centred, 2 off centre, 1 too far. */
    SkinCare.SkinCareCheckResult check() {
        SkinCare.SkinCareCheckResult result = new SkinCare.SkinCareCheckResult();
        if (face == null) {
            return result;
        }
        result.m_is_face_detected = true;
        result.m_lighting_quality = meanY >= 80 && meanY <= 220 ? 3 : 1;
        result.m_face_frontal_quality = Math.abs(turn()) < 10 ? 2 : 1;
        boolean centred = Math.abs(face.centerX() - width / 2) * 6 < width && Math.abs(face.centerY() - height / 2) * 6 < height;
        result.m_face_area_quality = face.width() * 10 < width * 3 ? 1 : centred ? 3 : 2;
        result.m_naked_eye_quality = 1;
        return result;
    }

    private static int score(double value) {
        return (int) Math.max(1, Math.min(99, Math.round(value)));
    }

    /** Mean luma of the face's skin between the given fractions of its height. */
    private double bandY(double from, double to) {
        long sum = 0;
        int count = 0;
        for (int y = face.top + (int) (face.height() * from) & ~1; y < face.top + face.height() * to; y += 2) {
            for (int x = face.left; x < face.right; x += 2) {
                if (isSkin(x, y)) {
                    sum += y(x, y);
                    count++;
                }
            }
        }
        return count == 0 ? meanY : (double) sum / count;
    }

    /**
     * The skin scores the parameters ask for (100 best), zero for the others and all zero without a
     * face: spot from the share of skin darker than the face's mean, wrinkle from the luma steps on
     * the forehead (upper third), texture from the luma spread, dark circle from how much darker
     * the band under the eyes is than the cheeks; the total is their mean, the age follows it.
     */
    SkinCare.SkinAnalysisReport report(SkinCare.SkinAnalysisParameters parameters) {
        SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
        if (face == null) {
            return report;
        }
        int dark = 0;
        double spread = 0;
        double steps = 0;
        int foreheadSites = 0;
        for (int y = face.top; y < face.bottom; y += 2) {
            for (int x = face.left; x < face.right; x += 2) {
                if (!isSkin(x, y)) {
                    continue;
                }
                int luma = y(x, y);
                if (luma < meanY - 25) {
                    dark++;
                }
                spread += (luma - meanY) * (luma - meanY);
                if (y < face.top + face.height() / 3 && x + 2 < face.right && isSkin(x + 2, y)) {
                    steps += Math.abs(y(x + 2, y) - luma);
                    foreheadSites++;
                }
            }
        }
        double darkCircle = Math.max(0, bandY(0.6, 0.75) - bandY(0.45, 0.55));
        int total = 0;
        int scores = 0;
        if (parameters.spot) {
            report.spot_report = score(100 - 400.0 * dark / skinSites);
            total += report.spot_report;
            scores++;
        }
        if (parameters.wrinkle) {
            report.wrinkle_report = score(100 - 3 * (foreheadSites == 0 ? 0 : steps / foreheadSites));
            total += report.wrinkle_report;
            scores++;
        }
        if (parameters.texture) {
            report.texture_report = score(100 - 2 * Math.sqrt(spread / skinSites));
            total += report.texture_report;
            scores++;
        }
        if (parameters.darkCircle) {
            report.dark_circle_report = score(100 - 2 * darkCircle);
            total += report.dark_circle_report;
            scores++;
        }
        if (scores > 0) {
            report.total_score = Math.round(total / (float) scores);
            report.skin_age = 18 + (100 - report.total_score) / 2;
        }
        return report;
    }

    /**
     * Acne counts on the face: pimples are small blobs redder than the face's skin, blackheads tiny
     * very dark blobs, pigmented marks small brownish blobs; blobs as large as an eye are features,
     * not marks. The grade follows the pimples (0 clear to 5 very severe).
     */
    AcneScore acneScore() {
        if (face == null) {
            return new AcneScore(0, 0, 0, 0);
        }
        int columns = face.width() / 2;
        int rows = face.height() / 2;
        int[] kind = new int[columns * rows]; // 1 red, 2 very dark, 3 brownish
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int x = face.left + column * 2;
                int y = face.top + row * 2;
                int luma = y(x, y);
                if (v(x, y) >= meanV + 15 && luma >= 40) {
                    kind[row * columns + column] = 1;
                } else if (luma < meanY - 60) {
                    kind[row * columns + column] = 2;
                } else if (luma < meanY - 25) {
                    kind[row * columns + column] = 3;
                }
            }
        }
        int maxMark = Math.max(4, columns * rows / 400);
        int[] counts = new int[4];
        int[] stack = new int[kind.length];
        for (int start = 0; start < kind.length; start++) {
            int type = kind[start];
            if (type <= 0) {
                continue;
            }
            int size = 0;
            int top = 0;
            stack[top++] = start;
            kind[start] = -type;
            while (top > 0) {
                int site = stack[--top];
                size++;
                int column = site % columns;
                int[] next = {column > 0 ? site - 1 : -1, column + 1 < columns ? site + 1 : -1, site - columns, site + columns};
                for (int n : next) {
                    if (n >= 0 && n < kind.length && kind[n] == type) {
                        kind[n] = -type;
                        stack[top++] = n;
                    }
                }
            }
            if (size <= (type == 2 ? 4 : maxMark)) {
                counts[type]++;
            }
        }
        int pimples = counts[1];
        int grade = pimples == 0 ? 0 : pimples <= 2 ? 1 : pimples <= 5 ? 2 : pimples <= 10 ? 3 : pimples <= 20 ? 4 : 5;
        return new AcneScore(grade, counts[2], pimples, counts[3]);
    }

    /**
     * The face's align data: its eyes (the picture's left one first), each the centre, left, top,
     * right and bottom of the eye sites on its side of the face's middle; null without a face.
     */
    public FaceAlignData alignData() {
        if (face == null) {
            return null;
        }
        FaceAlignData align = new FaceAlignData();
        for (int side = 0; side < 2; side++) {
            int from = side == 0 ? face.left : face.centerX();
            int left = width;
            int top = height;
            int right = -1;
            int bottom = -1;
            for (int y = face.top; y < face.centerY(); y += 2) {
                for (int x = from & ~1; x < (side == 0 ? face.centerX() : face.right); x += 2) {
                    if (isEye(x, y)) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            EyePoints eye = new EyePoints();
            if (right >= 0) {
                float[][] points = {{(left + right) / 2f, (top + bottom) / 2f}, {left, (top + bottom) / 2f},
                        {(left + right) / 2f, top}, {right, (top + bottom) / 2f}, {(left + right) / 2f, bottom}};
                FeaturePoint[] targets = {eye.b(), eye.c(), eye.d(), eye.e(), eye.f()};
                for (int i = 0; i < points.length; i++) {
                    targets[i].a(points[i][0]);
                    targets[i].b(points[i][1]);
                }
            }
            if (side == 0) {
                align.a(eye);
            } else {
                align.b(eye);
            }
        }
        return align;
    }

    /** A picture read from its pixels as an NV21 frame (RGB to YCbCr). */
    public static SkinFrame of(Bitmap bitmap) {
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = (pixels[y * width + x] >> 16) & 0xff;
                int g = (pixels[y * width + x] >> 8) & 0xff;
                int b = pixels[y * width + x] & 0xff;
                data[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (x % 2 == 0 && y % 2 == 0) {
                    data[width * height + (y / 2) * width + x] = (byte) clamp(128 + 0.5 * r - 0.4187 * g - 0.0813 * b);
                    data[width * height + (y / 2) * width + x + 1] = (byte) clamp(128 - 0.1687 * r - 0.3313 * g + 0.5 * b);
                }
            }
        }
        return new SkinFrame(data, width, height);
    }

    /** The face's bounds; null when the frame holds no face. */
    public Rect getFace() {
        return face;
    }

    /** The face's skin colour (its skin's mean, YCbCr to RGB); 0 without a face. */
    int skinColor() {
        if (face == null) {
            return 0;
        }
        return 0xff000000 | (clamp(meanY + 1.402 * (meanV - 128)) << 16)
                | (clamp(meanY - 0.344 * (meanU - 128) - 0.714 * (meanV - 128)) << 8) | clamp(meanY + 1.772 * (meanU - 128));
    }

    /** The frame as a picture (NV21 to RGB). */
    Bitmap toBitmap() {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = y(x, y);
                int cr = v(x, y) - 128;
                int cb = u(x, y) - 128;
                int r = clamp(luma + 1.402 * cr);
                int g = clamp(luma - 0.344 * cb - 0.714 * cr);
                int b = clamp(luma + 1.772 * cb);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
