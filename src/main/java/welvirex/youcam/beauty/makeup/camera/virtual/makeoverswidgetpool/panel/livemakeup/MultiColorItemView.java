/*
 * Swatch item that spreads a sample's colours over five item slots of a ColorChooserPanel built on
 * the inflated layout. The panel is numbered, has no indicators and uses the shine drawable for
 * its active item.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.ColorChooserPanel;

public final class MultiColorItemView extends ColorSelectItemView
{
	private final ColorChooserPanel colorChooser;
	private final View newIcon;
	/**
	 * Loaded once, when the class is first used, and shared by every instance.
	 */
	private static final Drawable shineDrawable = Globals.getInstance().getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);

	public MultiColorItemView(final Context context)
	{
		super(context);

		inflate(context, R.layout.item_palette_color_camera_multi_color, this);

		colorChooser = new ColorChooserPanel.Builder(this)
				.setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, 5))
				.setIndicatorIds(Collections.emptyList())
				.enableNumbering()
				.setActiveDrawable(shineDrawable)
				.build();

		newIcon = findViewById(R.id.panel_beautify_template_new_icon);

		// Close icon is kept invisible so it still occupies its space
		findViewById(R.id.panel_beautify_template_close_icon).setVisibility(INVISIBLE);
	}

	@Override
	public void setColors(final List<YMKPrimitiveData.Color> colors)
	{
		colorChooser.setColors(colors);
	}

	@Override
	public void setNewIconVisible(boolean visible)
	{
		// INVISIBLE rather than GONE keeps the badge's space in the layout when it is hidden.
		final int visibility = visible ? VISIBLE : INVISIBLE;
		newIcon.setVisibility(visibility);
	}
}
