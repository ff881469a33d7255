/*
 * A swatch item that only shows the eye shadow none button; it has no colours or new badge, so
 * both setters ignore their input.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public final class EyeShadowNoneItemView extends ColorSelectItemView
{
	public EyeShadowNoneItemView(final Context context)
	{
		super(context);

		// Inflates with this view as the parent, so the button layout becomes its child.
		LayoutInflater.from(context).inflate(R.layout.view_item_live_eye_shadow_none_btn, this);
	}

	@Override
	public void setNewIconVisible(boolean visible)
	{
		// Do nothing.
	}

	@Override
	public void setColors(final List<YMKPrimitiveData.Color> colors)
	{
		// Do nothing.
	}
}
