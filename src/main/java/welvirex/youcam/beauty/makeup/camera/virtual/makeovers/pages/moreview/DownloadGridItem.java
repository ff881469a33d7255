/*
 * Builds a vertical grid item in code: a centre-cropped image of the given width and height,
 * filled from a file, with an optional name label wrapped under it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One item of a download grid: its picture (a downloaded file) with its name under it. */
public class DownloadGridItem extends LinearLayout {

    /** What the grid shows. */
    public enum LayoutType {
        LOOK
    }

    public DownloadGridItem(Context context, int width, int height, String imagePath, String name, boolean showName) {
        super(context);
        setOrientation(VERTICAL);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The file is decoded at full size on the thread that builds the view. If it cannot be
        // decoded, decodeFile returns null and the image stays empty.
        image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        addView(image, new LayoutParams(width, height));
        if (showName) {
            TextView text = new TextView(context);
            text.setText(name);
            addView(text, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
