/*
 * Lists eyebrow patterns, replacing PatternAdapter's loading with its own filter over the eyebrow
 * pattern ids. Each position is reported as the PATTERN type. getView therefore builds an
 * EyebrowPatternView with the shared live pattern layout, then binds its icon and new badge.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

class LiveEyebrowPatternAdapter extends PatternAdapter {

    public LiveEyebrowPatternAdapter(Activity context)
    {
        super(context, BeautyMode.EYE_BROW);
    }

    @Override
    public int getViewTypeCount()
    {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        PatternItemView view;

        if (convertView != null)
        {
            view = (PatternItemView)convertView;
        }
        else
        {
            if (type == ViewType.ORIGINAL.ordinal())
            {
                view = new OriginalPatternView(context);
            }
            else
            {
                view = new EyebrowPatternView(context);
            }
        }
        view.setTag(position);
        // Icon and new badge are set on every call, whether the view is new or reused, so a
        // recycled view shows the current position's pattern.
        view.loadImage(imageLoader, getPattern(position).iconPath);
        view.setNewIconVisible(getPattern(position).isNew);
        return view;
    }

    @Override
    protected void loadPatterns()
    {
        // Does not call super.loadPatterns. Ids are kept in order, skipping any the panel data
        // center cannot resolve or whose status is not available. Example: ids a, b, c with b
        // unavailable give items a and c at positions 0 and 1.
        final List<String> ids = getPatternIds(beautyMode);
        for (int i = 0; i < ids.size(); ++i)
        {
            final YMKPrimitiveData.Pattern data = PanelDataCenter.getPattern(ids.get(i));
            if (data == null || !data.getStatus().isAvailable())
            {
                continue;
            }

            patterns.add(new PatternItemView.PatternItem(data));
        }
    }

    private static class OriginalPatternView extends PatternItemView
    {
        public OriginalPatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eyebrow_original_pattern;
        }
    }

    private static class EyebrowPatternView extends PatternItemView
    {
        public EyebrowPatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_pattern;
        }
    }

    enum ViewType { ORIGINAL, PATTERN }

}
