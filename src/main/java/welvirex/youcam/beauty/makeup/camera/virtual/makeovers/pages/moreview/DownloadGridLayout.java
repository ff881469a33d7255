package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.content.Context;
import android.widget.LinearLayout;

/** A row of download grid items of one layout type, added one by one as their pictures arrive. */
public class DownloadGridLayout extends LinearLayout {
    private final DownloadGridItem.LayoutType layoutType;

    public DownloadGridLayout(Context context, DownloadGridItem.LayoutType layoutType) {
        super(context);
        this.layoutType = layoutType;
        setOrientation(HORIZONTAL);
    }

    /** Adds the picture at imagePath, width by height pixels, with its name when showName is set. */
    public void addItem(int width, int height, String imagePath, String name, boolean showName) {
        addView(new DownloadGridItem(getContext(), width, height, imagePath, name, showName));
    }
}
