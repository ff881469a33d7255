/*
 * Colour list without a none item: position p is sample p directly, every item has the same view
 * type, and each bind makes a new swatch view.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

public class SimpleColorAdapter extends LiveColorAdapter
{
	@Override
	public Object getItem(int position)
	{
		return getColor(position);
	}

	public SimpleColorAdapter(final Context context, final BeautyMode beautyMode)
	{
		super(context, beautyMode);
		// Position 0 is a colour here, so a new list has none selected.
		setSelectedPosition(-1);
	}

	@Override
	public View getView(final int position, View view, final ViewGroup viewGroup)
	{
		final LiveColorItemView ret = new LiveColorItemView(context);

		ret.setColor(getColor(position));

		return ret;
	}

	@Override
	public int getCount()
	{
		// An empty list counts as 0 items, since no none item is added.
		return colors != null && !colors.isEmpty() ? colors.size() : 0;
	}

	@Override
	public YMKPrimitiveData.Color getColor(final int position)
	{
		// Negative or too large positions give null.
		return colors != null && colors.size() > position && position >= 0 ? colors.get(position) : null;
	}

	@Override
	String getSampleId(int position)
	{
		// Positions must stay below the number of samples; only negative ones give null.
		if (sampleIds == null || position < 0)
		{
			return null;
		}

		return sampleIds.get(position);
	}

	@Override
	public int getItemViewType(int position) { return 0; }

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
}
