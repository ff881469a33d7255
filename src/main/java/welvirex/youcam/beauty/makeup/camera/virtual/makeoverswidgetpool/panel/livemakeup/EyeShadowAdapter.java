/*
 * Lists the eye shadow patterns for one colour sample. When a secondary key is given, the list
 * comes from a direct query; otherwise it comes from the sample's linked patterns plus the live
 * look's pattern. The PatternAdapter constructor calls loadPatterns before the keys are set, so
 * that first call adds nothing, and the call at the end of this constructor does the real load.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.text.TextUtils;

import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

public class EyeShadowAdapter extends PatternAdapter
{
	private String primaryKey;
	private String secondaryKey;

	public EyeShadowAdapter(final Context context, final BeautyMode beautyMode, String primaryKey, String secondaryKey)
	{
		super(context, beautyMode);
		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;
		loadPatterns();
	}

	/**
	 * Gathers pattern ids in the source order custom, default, download, SKU, dropping repeats. It
	 * then adds the live pattern if that pattern is missing, exists and has as many colours as the
	 * palette; a live pattern with 3 colours is left out for a 2 colour palette.
	 */
	public static List<String> collectEyeShadowIds(String colorSampleId, String liveEyeShadowId)
	{
		final List<String> ret = new ArrayList<String>();

		addAllUnique(ret, PanelDataCenter.getPatternIdsForColorSample(colorSampleId, YMKPrimitiveData.SourceType.CUSTOM));
		addAllUnique(ret, PanelDataCenter.getPatternIdsForColorSample(colorSampleId, YMKPrimitiveData.SourceType.DEFAULT));
		addAllUnique(ret, PanelDataCenter.getPatternIdsForColorSample(colorSampleId, YMKPrimitiveData.SourceType.DOWNLOAD));
		addAllUnique(ret, PanelDataCenter.getPatternIdsForColorSample(colorSampleId, YMKPrimitiveData.SourceType.SKU));
		final int liveCount = PanelDataCenter.getPrimitiveData(liveEyeShadowId).getColors().size();
		final int colorCount =  PanelDataCenter.getPalette(colorSampleId).getColorCount();
		if(!ret.contains(liveEyeShadowId) && PanelDataCenter.hasPattern(liveEyeShadowId) && liveCount == colorCount)
		{
			ret.add(liveEyeShadowId);
		}

		return ret;
	}

	@Override
	protected void loadPatterns()
	{
		if (primaryKey == null)
		{
			return;
		}

		List<String> pattenIds;
		if (!TextUtils.isEmpty(secondaryKey))
		{
			// blockingGet holds the calling thread until the query ends.
			pattenIds = PanelDataCenter.queryPatternGuids(primaryKey, secondaryKey, null, null).blockingGet();
		}
		else
		{
			pattenIds = collectEyeShadowIds(primaryKey, LiveLookManager.getInstance().getPatternGuid(BeautyMode.EYE_SHADOW));
		}

		for (int i = 0; i < pattenIds.size(); i++)
		{
			final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(pattenIds.get(i));
			if (pattern != null)
			{
				patterns.add(new PatternItemView.PatternItem(pattern));
			}
		}
	}

	private static void addAllUnique(final List<String> dst, final List<String> src)
	{
		for (final String str : src)
		{
			if (!dst.contains(str))
			{
				dst.add(str);
			}
		}
	}
}
