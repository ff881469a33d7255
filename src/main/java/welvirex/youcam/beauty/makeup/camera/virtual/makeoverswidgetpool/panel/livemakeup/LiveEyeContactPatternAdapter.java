/*
 * Shows eye-contact patterns with a fixed "no pattern" cell at position 0, ahead of the patterns
 * loaded by PatternAdapter. loadPatterns puts NULL_ITEM first, and getItemViewType reports NULL
 * only for position 0. getView builds a NullPatternView or an EyeContactPatternView to match, then
 * fills in the icon and new badge for each position.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class LiveEyeContactPatternAdapter extends PatternAdapter {

    public LiveEyeContactPatternAdapter(Activity context, BeautyMode mode)
    {
        super(context, mode);
    }

    @Override
    protected void loadPatterns()
    {
        // Added before the base load so it sits at index 0, which is what getItemViewType relies
        // on.
        patterns.add(NullPatternView.NULL_ITEM);
        super.loadPatterns();
    }

    @Override
    public int getViewTypeCount()
    {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        return position == 0 ? ViewType.NULL.ordinal() : ViewType.PATTERN.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        PatternItemView view;

        if (convertView != null)
        {
            // A recycled view is reused without checking its class; the per-position type reported
            // above keeps a NullPatternView from coming back for a pattern row.
            view = (PatternItemView)convertView;
        }
        else
        {
            if (type == ViewType.NULL.ordinal())
            {
                view = new NullPatternView(context);
            }
            else
            {
                view = new EyeContactPatternView(context);
            }
        }
        // The tag records the position this view was last bound to.
        view.setTag(position);
        view.loadImage(imageLoader, getPattern(position).iconPath);
        view.setNewIconVisible(getPattern(position).isNew);
        return view;
    }

    private static class NullPatternView extends PatternItemView
    {
        /**
         * Built from the empty pattern, so its icon path, id and new flag all come from
         * YMKPrimitiveData.Pattern.EMPTY.
         */
        public static final PatternItemView.PatternItem NULL_ITEM = new PatternItemView.PatternItem(YMKPrimitiveData.Pattern.EMPTY);
        public NullPatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eye_contact_null_pattern;
        }
    }

    private static class EyeContactPatternView extends PatternItemView
    {
        public EyeContactPatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eye_contact_pattern;
        }
    }

    enum ViewType { NULL, PATTERN }

}
