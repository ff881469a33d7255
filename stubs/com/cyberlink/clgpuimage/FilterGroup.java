// Stand-in for the maker's com.cyberlink.clgpuimage.FilterGroup: filters drawn one after another.
// Its output size is handed on to each filter.
package com.cyberlink.clgpuimage;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends ImageFilter {
    private final List<ImageFilter> filters = new ArrayList<>();

    public void addFilter(ImageFilter filter) {
        filters.add(filter);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (ImageFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }
}
