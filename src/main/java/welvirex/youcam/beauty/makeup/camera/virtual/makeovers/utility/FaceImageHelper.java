/*
 * Crops a face region out of a bitmap into a new bitmap whose proportions follow a fixed target
 * ratio: 211:211 for live input and 172:211 otherwise. computeFaceRect can widen the face
 * rectangle and clamp it to the image, then changes one dimension to approach the ratio.
 * getFaceImage copies that source region into a new bitmap of exactly that size.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.pf.common.utility.BitmapUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.utility.Log;

public class FaceImageHelper {
    public FaceImageHelper() {
    }

    public static Bitmap getFaceImage(Bitmap bmp, Rect faceRect, UIImageOrientation uiImageOrientation, boolean bEnlargeFaceArea, boolean isLive) {
        Log.debug("FaceImageHelper", " getFaceImage with faceRect " + faceRect + " source width " + bmp.getWidth() + " height " + bmp.getHeight() + " bEnlargeFaceArea " + bEnlargeFaceArea);
        Rect bmpRect;
        if (isLive) {
            bmpRect = computeFaceRect(faceRect, 211, 211, bmp.getWidth(), bmp.getHeight(), bEnlargeFaceArea);
        } else {
            bmpRect = computeFaceRect(faceRect, 172, 211, bmp.getWidth(), bmp.getHeight(), bEnlargeFaceArea);
        }

        int newBmpWidth = bmpRect.right - bmpRect.left;
        int newBmpHeight = bmpRect.bottom - bmpRect.top;
        // The destination fills the new bitmap, which has the region's own size, so pixels are
        // copied at 1:1 scale.
        RectF canvasRect = new RectF(0.0F, 0.0F, (float)newBmpWidth, (float)newBmpHeight);
        Canvas canvas = new Canvas();
        Bitmap result = BitmapUtils.createBitmap(newBmpWidth, newBmpHeight, bmp.getConfig());
        canvas.setBitmap(result);
        canvas.drawBitmap(bmp, bmpRect, canvasRect, new Paint());
        return result;
    }

    private static Rect computeFaceRect(Rect faceRect, int constraintWidth, int constraintHeight, int bmpWidth, int bmpHeight, boolean bEnlargeFaceArea) {
        Rect result = new Rect(faceRect);
        if (bEnlargeFaceArea) {
            // Enlarging adds a quarter of the width on each side and half the height above only;
            // e.g. face (200,300)-(300,420) becomes (175,240)-(325,420), 150x180.
            int newLeft = faceRect.left - faceRect.width() / 4;
            int newRight = faceRect.right + faceRect.width() / 4;
            int newTop = faceRect.top - faceRect.height() / 2;
            int newButton = faceRect.bottom;
            // Only the enlarged edges are clamped to the image; without enlargement the face rect
            // is used as given.
            result.left = newLeft <= 0 ? 0 : newLeft;
            result.right = newRight >= bmpWidth ? bmpWidth : newRight;
            result.top = newTop <= 0 ? 0 : newTop;
            result.bottom = newButton >= bmpHeight ? bmpHeight : newButton;
        }

        int resultWidth = result.right - result.left;
        int resultHeight = result.bottom - result.top;
        float constraintRatio = (float)constraintWidth / (float)constraintHeight;
        float resultRatio = (float)resultWidth / (float)resultHeight;
        // Fit the rectangle to the constraint aspect ratio, either by growing the height
        // or by narrowing the width around its center.
        if (!(resultRatio <= constraintRatio) && (!(resultRatio > constraintRatio) || !(resultRatio > 1.0F) || !(constraintRatio < 1.0F))) {
            if (resultRatio > constraintRatio) {
                // E.g. non-live 150x180 (ratio 0.833 > 0.815) gets height (int)(150/0.815) = 184
                // if top+184 stays inside the image.
                int newHeight = (int)((float)resultWidth / constraintRatio);
                if (result.top + newHeight < bmpHeight) {
                    result.bottom = result.top + newHeight;
                } else {
                    int newWidth = (int)((float)resultHeight * constraintRatio);
                    result.left += (int)((double)(resultWidth - newWidth) / 2.0D);
                    result.right = result.left + newWidth;
                }
            }
        } else {
            // When the box is narrower than the target this widens it about its center, e.g. live
            // 150x180 at left 175 becomes width 180 at left 160. The bound check uses the left
            // edge before that shift.
            int newWidth = (int)((float)resultHeight * constraintRatio);
            if (result.left + newWidth < bmpWidth) {
                result.left += (int)((double)(resultWidth - newWidth) / 2.0D);
                result.right = result.left + newWidth;
            } else {
                // The fallback instead sets the height from the width, leaving the horizontal
                // edges unchanged.
                result.bottom = result.top + (int)((float)resultWidth / constraintRatio);
            }
        }

        return result;
    }
}
