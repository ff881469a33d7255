package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.graphics.Rect;

/** How a beauty-tip category's banner is laid out: its long and short names, and where the cover and the text sit. */
public final class CategoryInfo {
    public final String longName;
    public final Rect coverRect;
    public final String name;
    public final Rect textRect;

    public CategoryInfo(String longName, Rect coverRect, String name, Rect textRect) {
        this.longName = longName;
        this.coverRect = coverRect;
        this.name = name;
        this.textRect = textRect;
    }
}
