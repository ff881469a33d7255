/*
 * Base for the checkable swatch items of the live makeup colour lists: subclasses fill in colours
 * and a new badge, and the checked state is kept in the view's activated state.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

@Deprecated
public abstract class ColorSelectItemView extends FrameLayout implements Checkable
{
	public ColorSelectItemView(final Context context)
	{
		super(context);
	}

	public abstract void setColors(List<YMKPrimitiveData.Color> colors);

	public abstract void setNewIconVisible(boolean visible);

	/**
	 * Checked maps onto activated, so drawables that use state_activated redraw when an item is
	 * checked.
	 */
	@Override public void setChecked(boolean checked) {setActivated(checked);}

	@Override public boolean isChecked() {return isActivated();}
	@Override public void toggle() { setActivated(!isActivated());}
}
