package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * One cell of a live colour list: a swatch of one colour (or two, side by side), optionally
 * under a texture image. Checked is shown as activated, as in ColorSelectItemView.
 */
public class LiveColorItemView extends FrameLayout implements Checkable {
    final ImageView colorView;
    private List<YMKPrimitiveData.Color> makeupColors = Collections.emptyList();

    public LiveColorItemView(Context context) {
        this(context, R.layout.item_live_color);
    }

    public LiveColorItemView(Context context, int layoutId) {
        super(context);
        inflate(context, layoutId, this);
        colorView = findViewById(R.id.colorView);
    }

    /** A null colour shows no swatch. */
    public void setColor(YMKPrimitiveData.Color color) {
        colorView.setBackgroundColor(color == null ? 0 : 0xFF000000 | color.getColor());
    }

    /** Two colours are shown as a left-to-right blend. */
    public void showColors(List<YMKPrimitiveData.Color> colors) {
        colorView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF000000 | colors.get(0).getColor(), 0xFF000000 | colors.get(1).getColor()}));
    }

    public void setImage(Bitmap image) {
        colorView.setImageBitmap(image);
    }

    /** The colours this cell has loaded; empty until setMakeupColors. */
    public List<YMKPrimitiveData.Color> getMakeupColors() {
        return makeupColors;
    }

    public void setMakeupColors(List<YMKPrimitiveData.Color> colors) {
        makeupColors = new ArrayList<>(colors);
    }

    /** Clears the swatch while the cell's colours load. */
    public void prepareColors() {
        colorView.setBackground(null);
        colorView.setImageBitmap(null);
    }

    @Override
    public void setChecked(boolean checked) {
        setActivated(checked);
    }

    @Override
    public boolean isChecked() {
        return isActivated();
    }

    @Override
    public void toggle() {
        setActivated(!isActivated());
    }
}
