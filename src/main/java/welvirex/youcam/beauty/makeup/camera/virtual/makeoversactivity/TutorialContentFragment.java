/*
 * Tutorial pager in which each page is a fragment that draws a background and description from a
 * serializable Tutorial stored in its arguments. A state pager adapter keeps the page fragments in
 * a list. addTutorial and addFragment refresh the pager and scroll to the new last page, so
 * setViewPager must be called first. Empty pages carry a bundle without a Tutorial and show the
 * bare layout.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.ResourceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class TutorialContentFragment extends Fragment {

    /**
     * Holds resource ids rather than values; the with methods return this so settings can be
     * chained after the constructor.
     */
    public static class Tutorial implements Serializable {
        Integer bg;
        Integer title;
        Integer desc;
        /**
         * When true, the description string is parsed as HTML before display.
         */
        boolean isCDATAString;
        /**
         * Colour resource id resolved through ResourceUtils; null keeps the layout's text colour.
         */
        Integer color;
        /**
         * False by default, which removes the text shadow and switches to light sans-serif.
         */
        boolean hasShadow;

        public Tutorial(final Integer bg, final Integer title, final Integer desc) {
            this.bg = bg;
            this.title = title;
            this.desc = desc;
        }

        public Tutorial withCdataString() {
            isCDATAString = true;
            return this;
        }

        public Tutorial withColor(Integer color) {
            this.color = color;
            return this;
        }

        public Tutorial withShadow(boolean hasShadow) {
            this.hasShadow = hasShadow;
            return this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.opening_tutorial_content, container, false);
        if (getArguments() != null) {
            // The key must match the one addTutorial writes; both use Tutorial.class.toString().
            final Serializable serializable = getArguments().getSerializable(Tutorial.class.toString());
            if (serializable != null) {
                Tutorial tutorial = (Tutorial) serializable;
                ImageView contentPic = (ImageView) root.findViewById(R.id.opening_tutorial_background);
                // A missing view or null id leaves the layout's default image.
                if (contentPic != null && tutorial.bg != null) {
                    contentPic.setImageResource(tutorial.bg);
                }

                TextView contentText = (TextView) root.findViewById(R.id.opening_tutorial_description);
                // With a null desc the colour and shadow settings are skipped too.
                if (contentText != null && tutorial.desc != null) {
                    if (tutorial.color != null)
                        contentText.setTextColor(ResourceUtils.getColor(tutorial.color));
                    if (!tutorial.hasShadow) {
                        contentText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                        contentText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    }

                    if (tutorial.isCDATAString) {
                        // The id is resolved with getString first because Html.fromHtml needs the
                        // text, while setText(int) loads the resource directly.
                        contentText.setText(Html.fromHtml(getString(tutorial.desc)));
                    } else {
                        contentText.setText(tutorial.desc);
                    }
                }
            }
        }
        return root;
    }

    static class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        private final List<TutorialContentFragment> fragments = new ArrayList<>();
        private ViewPager viewPager;

        TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so added
         * fragments appear.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addTutorial(final Serializable tutorial) {
            Bundle arg = new Bundle();
            arg.putSerializable(Tutorial.class.toString(), tutorial);
            TutorialContentFragment _fragment = new TutorialContentFragment();
            _fragment.setArguments(arg);
            addFragment(_fragment);
        }

        public void addFragment(final TutorialContentFragment _fragment) {
            fragments.add(_fragment);
            notifyDataSetChanged();
            // Needs setViewPager first; after a third page is added, getCount() is 3 and the pager
            // animates to index 2.
            viewPager.setCurrentItem(getCount() - 1, true);
        }

        /**
         * Unlike addFragment, this leaves the current page where it is.
         */
        void addEmptyFragment() {
            TutorialContentFragment content = new TutorialContentFragment();
            Bundle arg = new Bundle();
            content.setArguments(arg);
            fragments.add(content);
            notifyDataSetChanged();
        }

        void setViewPager(final ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        /**
         * Does nothing if no pager has been set yet.
         */
        void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
            if (viewPager != null)
                viewPager.addOnPageChangeListener(listener);
        }
    }
}
