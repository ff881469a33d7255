/*
 * List adapter for a beauty mode's colour samples, with a none item at position 0 and one swatch
 * per sample after it. The constructor loads the samples for the mode and level group and may
 * append the live look's palette. It then keeps each sample's guid and first colour in two
 * parallel lists, so position p reads index p - 1. An optional bitmap from loadImage is scaled to
 * the swatch size and set on the colour swatches.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

class LiveColorAdapter extends SelectableAdapter
{
	private boolean allItemsEnabled = true;
	/**
	 * colors and sampleIds stay the same length, with one entry per sample in the order of
	 * samples.
	 */
	final List<YMKPrimitiveData.Color> colors = new ArrayList<>();
	final List<String> sampleIds = new ArrayList<>();
	final List<YMKPrimitiveData.ColorSample> samples;
	private int imageWidth;

	protected Bitmap image;

	@Override
	public Object getItem(int position) { return getColor(position); }

	LiveColorAdapter(final Context context, final BeautyMode beautyMode, final int levelGroup)
	{
		super(context);

		samples = PanelDataCenter.getColorSamples(beautyMode, levelGroup);
		// Runs before the items are built, so an appended live palette gets an item too. Overrides
		// run before the subclass's own fields are assigned.
		addSampleIfAvailable(samples, beautyMode);

		for (YMKPrimitiveData.ColorSample sample : samples)
		{
			addSampleItem(sample);
		}
	}

	LiveColorAdapter(final Context context, final BeautyMode beautyMode)
	{
		this(context, beautyMode, 1);
	}

	protected void addSampleIfAvailable(final List<YMKPrimitiveData.ColorSample> sampleList, final BeautyMode beautyMode)
	{
		final String liveSampleId = LiveLookManager.getInstance().getPaletteGuid(beautyMode);

		if (!sampleIds.contains(liveSampleId) && PanelDataCenter.hasColorSample(liveSampleId))
		{
			final YMKPrimitiveData.ColorSample liveSample = PanelDataCenter.getPalette(liveSampleId);

			final List<YMKPrimitiveData.Color> sampleColors = PanelDataCenter.getColors(liveSample);

			// Add if there is no sample same as this
			for (final YMKPrimitiveData.ColorSample ym_sample : sampleList)
			{
				// The live palette is skipped when isSameSample matches it with any listed sample.
				if (SkuUnit2.isSameSample(PanelDataCenter.getColors(ym_sample), ym_sample.getColorCount(), sampleColors, liveSample.getColorCount()))
				{
					return;
				}
			}

			sampleList.add(liveSample);
		}
	}

	private void addSampleItem(final YMKPrimitiveData.ColorSample sample)
	{
		final List<YMKPrimitiveData.Color> sampleColors = PanelDataCenter.getColors(sample);
		// An empty sample gets a Color built from 0, so colors still keeps one entry per sample.
		final YMKPrimitiveData.Color firstItem = !sampleColors.isEmpty() ? sampleColors.get(0) : new YMKPrimitiveData.Color(0);
		sampleIds.add(sample.getGuid());
		colors.add(firstItem);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final LiveColorItemView ret;

		if (convertView != null)
		{
			ret = (LiveColorItemView)convertView;
		}
		else
		{
			ret = new LiveColorItemView(context);
			// Only a new view is set up here. The two view types stop a recycled none view from
			// being handed to a colour position, and the other way round.
			if(position == 0)
			{
				View nullItemBackground = ret.findViewById(R.id.nullItemBackground);
				nullItemBackground.setBackgroundResource(R.drawable.texture_contact_none);
			}
			else
			{
				ret.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
				{
					@Override
					public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
					{
						if (image == null)
						{
							return;
						}

						// Resize image
						if (imageWidth != view.getWidth())
						{
							image = Bitmap.createScaledBitmap(image, view.getWidth(), view.getHeight(), true);
							imageWidth = view.getWidth();
						}

						applyImage(ret, position);
					}
				});
			}
		}

		if (position == 0)
		{
			return ret;
		}

		ret.setColor(getColor(position));
		applyImage(ret, position);

		return ret;
	}

	protected void applyImage(final LiveColorItemView itemView, final int position)
	{
		if(image != null)
		{
			itemView.setImage(image);
		}
	}

	public void loadImage(final String iconPath)
	{
		if (iconPath == null)
		{
			return;
		}

		InputStream in = null;
		try
		{
			final String ASSETS_PREFIX = "assets://";
			if (iconPath.indexOf(ASSETS_PREFIX) == 0)
			{
				in = new BufferedInputStream(context.getAssets().open(iconPath.substring(ASSETS_PREFIX.length())));
				image = BitmapFactory.decodeStream(in);
			}
			else
			{
				image = BitmapFactory.decodeFile(iconPath);
			}

			// Zero makes the next layout change rescale the new image.
			imageWidth = 0;
		}
		catch (final IOException e)
		{
			Log.error("BeautyToolPanelItemAdapter", e.toString());
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					Log.error("BeautyToolPanelItemAdapter", e.toString());
				}
			}
		}
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return allItemsEnabled;
	}

	@Override
	public int getCount()
	{
		// One more than the colours, counting the none item.
		return colors != null ? (colors.size() + 1) : 0;
	}

	@Override
	public long getItemId(final int position) { return 0; }

	@Override
	public int getItemViewType(final int position) { return position == 0 ? 0 : 1; }

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	/**
	 * Position 0 gives null; other positions must be at most the number of colours.
	 */
	public YMKPrimitiveData.Color getColor(final int position)
	{
		return colors != null && position > 0 ? colors.get(position - 1) : null;
	}

	String getSampleId(final int position)
	{
		if (sampleIds == null || position <= 0)
		{
			return null;
		}

		return sampleIds.get(position - 1);
	}
}
