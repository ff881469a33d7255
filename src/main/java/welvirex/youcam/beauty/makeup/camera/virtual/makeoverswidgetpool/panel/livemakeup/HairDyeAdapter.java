/*
 * Hair dye colour list where position 0 is the none item and each later position is a colour
 * sample. A sample is drawn with both its colours when it has exactly two, and with its first
 * colour otherwise. Item views are kept per sample guid and reused whatever view the list passes
 * in. Each colour load is an Rx job held in one composite, so a rebind or release can cancel it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

public class HairDyeAdapter extends LiveMakeupAdapter
{
	private final Context viewContext;
	private final int colorCount;
	/** The colour count of the adapter being built, for addSampleIfAvailable, which its superclass constructor runs. */
	private static int constructingColorCount;
	private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
	/**
	 * Tracks the load still running for each item view, so rebinding that view cancels the old
	 * load before it can paint earlier colours.
	 */
	private final Map<LiveColorItemView, io.reactivex.disposables.Disposable> loadsByView = new HashMap<>();
	private Map<String, LiveColorItemView> viewsByKey = new HashMap<>();

	/**
	 * colorCount is also passed to the superclass as its level group for the sample lookup.
	 */
	@SuppressLint("CheckResult")
	HairDyeAdapter(final Context context, final BeautyMode beautyMode, final int colorCount)
	{
		// The superclass constructor runs addSampleIfAvailable before colorCount is assigned, so
		// that size check reads the count kept for it here.
		super(context, beautyMode, constructingColorCount = colorCount);
		this.viewContext = context;
		this.colorCount = colorCount;
	}

	@Override
	public View getView(final int position, final View view, final ViewGroup viewGroup)
	{
		String sampleKey = getSample(position).getGuid();
		LiveColorItemView ret = getColorView(sampleKey);

		if(position == 0)
		{
			View nullItemBackground = ret.findViewById(R.id.nullItemBackground);
			nullItemBackground.setBackgroundResource(R.drawable.texture_contact_none);
			ret.findViewById(R.id.whiteBorder).setVisibility(View.GONE);
		}
		else
		{
			// Removing a load from the CompositeDisposable also disposes it, so a load started by
			// an earlier bind of this view stops here.
			final io.reactivex.disposables.Disposable previousLoad = loadsByView.remove(ret);
			if (previousLoad != null)
			{
				disposables.remove(previousLoad);
			}
			// fromCallable has no scheduler, so getMakeupColors and prepareColors run inside
			// getView. Only when that list is empty does loadColors query on the query scheduler
			// and deliver on the main thread.
			final io.reactivex.disposables.Disposable load = io.reactivex.Single.fromCallable((Callable<List<YMKPrimitiveData.Color>>) ret::getMakeupColors)
					.flatMap((List<YMKPrimitiveData.Color> sampleColors) ->
					{
						ret.prepareColors();
						if (!CollectionUtils.isEmpty(sampleColors))
						{
							return io.reactivex.Single.just(sampleColors);
						}
						else
						{
							return loadColors(position);
						}
					})
					.subscribe((List<YMKPrimitiveData.Color> colorList) ->
							{
								final List<YMKPrimitiveData.Color> data = new ArrayList<>();

								if (!CollectionUtils.isEmpty(colorList))
								{
									data.addAll(colorList);
								}

								ret.setMakeupColors(data);
								// Only exactly 2 colours are shown together. One colour, three
								// colours, an empty list or a failed query all fall back to the
								// sample's first colour from getColor.
								if (CollectionUtils.isEmpty(data) || data.size() != 2)
								{
									ret.setColor(getColor(position));
								}
								else
								{
									ret.showColors(data);
								}
							}, (Throwable throwable) -> ret.setColor(getColor(position))
					);
			disposables.add(load);
			loadsByView.put(ret, load);

		}

		viewsByKey.put(sampleKey, ret);
		return ret;
	}

	@Override
	protected void addSampleIfAvailable(final List<YMKPrimitiveData.ColorSample> sampleList, final BeautyMode beautyMode)
	{
		final String liveSampleId = LiveLookManager.getInstance().getPaletteGuid(beautyMode);

		// When this runs from the superclass constructor, sampleIds is still empty, so only the
		// existence check and the duplicate scan below can keep the live palette out.
		if (!sampleIds.contains(liveSampleId) && PanelDataCenter.hasColorSample(liveSampleId))
		{
			final YMKPrimitiveData.ColorSample liveSample = PanelDataCenter.getPalette(liveSampleId);

			final List<YMKPrimitiveData.Color> sampleColors = PanelDataCenter.getColors(liveSample);
			// The live palette must have exactly the colour count of the adapter being built; with
			// a count of 2, a palette of 3 colours is skipped.
			if ( CollectionUtils.isEmpty(sampleColors) || sampleColors.size() != constructingColorCount )
            {
               return;
            }

			// Add if there is no sample same as this
			for (final YMKPrimitiveData.ColorSample ym_sample : sampleList)
			{
				if (SkuUnit2.isSameSample(PanelDataCenter.getColors(ym_sample), ym_sample.getColorCount(), sampleColors, liveSample.getColorCount()))
				{
					return;
				}
			}

			sampleList.add(liveSample);
		}
	}

	private LiveColorItemView getColorView(String key) {
		if (TextUtils.isEmpty(key))
		{
			return new LiveColorItemView(context, R.layout.hair_dye_color_select_items);
		}
		LiveColorItemView itemView = viewsByKey.get(key);
		if (itemView == null)
		{
			itemView = new LiveColorItemView(context, R.layout.hair_dye_color_select_items);
		}
		return itemView;
	}

	int getColorCount()
	{
		return colorCount;
	}

	void release()
	{
		disposables.dispose();
	}

	YMKPrimitiveData.ColorSample getSelectedSample()
	{
		return getSample(getSelectedPosition());
	}

	List<YMKPrimitiveData.Color> getSampleColors(final YMKPrimitiveData.ColorSample sample)
	{
		final List<YMKPrimitiveData.Color> data = new ArrayList<>();
		// Blocks the calling thread until the query ends, and returns a new list that is empty
		// when the sample has no colours.
		final List<YMKPrimitiveData.Color> sampleColors = PanelDataCenter.queryColors(sample).blockingGet();
		if (!CollectionUtils.isEmpty(sampleColors))
		{
			data.addAll(sampleColors);
		}
		return data;
	}

	/**
	 * Gives the adapter position for a sample id, matched without case: with samples a and b, the
	 * id B gives 2. An empty id or an empty sample list gives 0, the none item; an unknown id
	 * gives -1.
	 */
	int indexOfSample(final String sampleId)
	{
		if (TextUtils.isEmpty(sampleId) || CollectionUtils.isEmpty(samples))
		{
			return 0;
		}
		for (int i = 0; i < samples.size(); i++)
		{
			if (samples.get(i).getGuid().equalsIgnoreCase(sampleId))
			{
				return i + 1;
			}
		}
		return -1;
	}

	private io.reactivex.Single<List<YMKPrimitiveData.Color>> loadColors(final int position)
	{
		return PanelDataCenter.queryColors(getSample(position)).subscribeOn(YmkDatabaseHelper.queryScheduler)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
	}

	/**
	 * Maps a list position to the sample one index lower. Position 0, or any position past the
	 * end, gives ColorSample.EMPTY.
	 */
	private YMKPrimitiveData.ColorSample getSample(final int position)
	{
		if (CollectionUtils.isEmpty(samples) || position <= 0 || position > samples.size())
		{
			return YMKPrimitiveData.ColorSample.EMPTY;
		}
		return samples.get(position - 1);
	}
}
