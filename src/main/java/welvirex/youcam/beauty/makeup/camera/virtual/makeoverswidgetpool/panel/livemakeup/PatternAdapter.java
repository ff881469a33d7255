/*
 * Adapter for the pattern thumbnails of one beauty mode. The constructor fills patterns through
 * loadPatterns, which subclasses override, so an override runs before the subclass's own fields
 * are set. Each item view loads its icon through ImageLoader2 and shows a new badge from the
 * item's isNew flag. setPatternSelected rewrites that flag and, for downloaded patterns, also
 * saves it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

public class PatternAdapter extends SelectableAdapter
{
	protected BeautyMode beautyMode;
	protected List<PatternItemView.PatternItem> patterns;
	protected ImageLoader2 imageLoader;

	@Override
	public Object getItem(int position)
	{
		return getPattern(position);
	}

	public PatternAdapter(final Context context, final BeautyMode beautyMode)
	{
		super(context);
		this.beautyMode = beautyMode;
		patterns = new ArrayList<>();

		// Thumbnails go through the loaders' shared memory cache; nothing is written to disk.
		imageLoader = ImageLoader2.with(context);

		loadPatterns();
	}

	/**
	 * Orders ids as default patterns, then download patterns in reverse, then SKU patterns. It
	 * ends with the live look's pattern when that pattern is not already listed and exists.
	 * Repeats between sources are kept.
	 */
	public static List<String> getPatternIds(BeautyMode workingBeautyMode)
	{
		final List<String> dst = new ArrayList<String>();

		final List<String> defaultPatternIds = PanelDataCenter.getPatternIds(workingBeautyMode, YMKPrimitiveData.SourceType.DEFAULT);
		dst.addAll(defaultPatternIds);

		List<String> downloadPatternIds = PanelDataCenter.getPatternIds(workingBeautyMode, YMKPrimitiveData.SourceType.DOWNLOAD);
		Collections.reverse(downloadPatternIds);
		dst.addAll(downloadPatternIds);
		// Then the patterns the SKU downloads brought, whose palettes the built-in style lists too.
		dst.addAll(PanelDataCenter.getPatternIds(workingBeautyMode, YMKPrimitiveData.SourceType.SKU));

		final String livePatternId = LiveLookManager.getInstance().getPatternGuid(workingBeautyMode);
		if (!dst.contains(livePatternId) && PanelDataCenter.hasPattern(livePatternId))
		{
			dst.add(livePatternId);
		}

		return dst;
	}

	protected void loadPatterns()
	{
		List<String> pattenIds = getPatternIds(beautyMode);

		// Ids with no stored pattern are skipped, so positions count only the patterns found.
		for (int i = 0; i < pattenIds.size(); i++)
		{
			final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(pattenIds.get(i));
			if (pattern != null)
			{
				patterns.add(new PatternItemView.PatternItem(pattern));
			}
		}
	}

	@Override
	public int getCount()
	{
		return patterns.size();
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	public PatternItemView.PatternItem getPattern(int index)
	{
		// Out of range indexes give null. getView and setPatternSelected use the result directly,
		// so they need a valid position.
		if(index < 0 || index >= patterns.size())
		{
			return null;
		}

		return patterns.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PatternItemView ret;

		if (convertView != null)
		{
			ret = (PatternItemView)convertView;
		}
		else
		{
			ret = new PatternItemView(context);
		}

		ret.setTag(Integer.valueOf(position));

		ret.loadImage(imageLoader, getPattern(position).iconPath);
		ret.setNewIconVisible(getPattern(position).isNew);

		return ret;
	}

	/**
	 * Sets isNew to the given flag. Only a downloaded pattern also has the flag saved through
	 * PanelDataCenter; for other patterns it stays in memory.
	 */
	public void setPatternSelected(int index, boolean selected){
		PatternItemView.PatternItem patternItem = getPattern(index);
		patternItem.isNew = selected;

		if (patternItem.sourceType != YMKPrimitiveData.SourceType.DOWNLOAD)
		{
			return;
		}

		final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(patternItem.patternId);
		if (pattern != null)
		{
			PanelDataCenter.setPatternSelected(pattern.getGuid(), selected);
		}
	}
}
