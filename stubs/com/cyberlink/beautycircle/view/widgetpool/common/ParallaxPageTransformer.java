// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.ParallaxPageTransformer:
// moves one view of each page slower than the page, for a parallax effect.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    private final int viewId;
    private float parallaxFactor = 0.5f;

    public ParallaxPageTransformer(int viewId) {
        this.viewId = viewId;
    }

    public void setParallaxFactor(float factor) {
        parallaxFactor = factor;
    }

    @Override
    public void transformPage(View page, float position) {
        View view = page.findViewById(viewId);
        if (view != null && position > -1 && position < 1) {
            view.setTranslationX(-position * page.getWidth() * parallaxFactor);
        }
    }
}
