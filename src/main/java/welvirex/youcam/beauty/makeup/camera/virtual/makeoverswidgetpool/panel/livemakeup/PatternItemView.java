/*
 * A list cell that inflates the layout chosen by getLayoutId into itself, then shows a pattern
 * icon and an optional new badge. The Checkable methods map checked onto the view's selected
 * state, so checking an item drives its selected look.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;

public class PatternItemView extends RelativeLayout implements Checkable
{
    protected ImageView imageView;

    private View newIcon;

    /**
     * Copies the pattern's thumbnail path, GUID, source type and new flag when constructed; only
     * isNew can change afterwards.
     */
    public static class PatternItem
    {
        public final String iconPath;
        public final String patternId;
        public final YMKPrimitiveData.SourceType sourceType;
        public boolean isNew;

        public PatternItem(YMKPrimitiveData.Pattern pattern)
        {
            this.iconPath = pattern.getThumbnailPath();
            this.patternId = pattern.getGuid();
            this.sourceType = pattern.getSourceType();
            this.isNew = pattern.isNew();
        }
    }

    public PatternItemView(Context context)
    {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {

        // getLayoutId runs from the constructor, before a subclass's own fields are initialized,
        // so overrides must return a fixed id without using instance state.
        LayoutInflater.from(context).inflate(getLayoutId(), this);

        // Either view may be absent from a subclass layout; loadImage and setNewIconVisible check
        // for null and then do nothing.
        imageView = (ImageView) findViewById(R.id.panel_beautify_template_button_image);

        newIcon = findViewById(R.id.panel_beautify_template_new_icon);

    }

    protected int getLayoutId()
    {
        return R.layout.item_live_pattern;
    }

    public void loadImage(ImageLoader2 imageLoader, String iconPath) {

        if(imageView != null) {
            imageView.setImageBitmap(null);
            imageView.setImageDrawable(imageLoader.load(iconPath));
        }
    }

    public void setNewIconVisible(boolean visible)
    {
        if(newIcon!=null)
        {
            // GONE rather than INVISIBLE, so a hidden badge takes no space.
            int visiblity = visible ? VISIBLE:GONE;
            newIcon.setVisibility(visiblity);
        }
    }

    @Override
    public void setChecked(boolean checked)
    {
        setSelected(checked);
    }

    @Override
    public boolean isChecked()
    {
        return isSelected();
    }

    @Override
    public void toggle()
    {
        setSelected(!isSelected());
    }
}
