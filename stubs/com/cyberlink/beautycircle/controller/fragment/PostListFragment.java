// Stand-in for the maker's community feed fragment, com.cyberlink.beautycircle.controller.fragment
// .PostListFragment: a fragment holding a post list (the first ListView of its layout), an optional
// footer and the pull-to-refresh layout around it. The community feed itself can't be had here, so
// the list holds only what the subclass adds.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyberlink.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;

public class PostListFragment extends Fragment {

    /** Told by a post adapter about its loading. */
    public static class AdapterCallback {
    }

    protected View postListView;
    protected View footerView;
    protected BiDirectionSwipeRefreshLayout refreshLayout;
    protected boolean postClickEnabled;
    protected boolean pageActive;
    /** The post list's adapter, once the subclass sets one. */
    protected android.widget.ListAdapter listAdapter;
    /** Whether the first load waits for the activity to be ready. */
    protected boolean deferLoad;
    private Integer footerLayout;

    /**
     * Finds the list and the refresh layout in the root and adds the header and footer layouts, when
     * given, to the list.
     */
    protected void setupList(LayoutInflater inflater, View root, Integer headerLayout, Integer footerLayout) {
        ListView list = find(root, ListView.class);
        postListView = list;
        refreshLayout = find(root, BiDirectionSwipeRefreshLayout.class);
        if (refreshLayout == null) {
            refreshLayout = new BiDirectionSwipeRefreshLayout(inflater.getContext());
        }
        if (list == null) {
            return;
        }
        if (headerLayout != null) {
            list.addHeaderView(inflater.inflate(headerLayout, list, false), null, false);
        }
        this.footerLayout = footerLayout;
        if (footerLayout != null) {
            footerView = inflater.inflate(footerLayout, list, false);
            list.addFooterView(footerView, null, false);
            initFooter();
        }
    }

    /** Shows or hides the pull-to-refresh spinner. */
    protected void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    /** Sets up the footer view once it is added; subclasses style it. */
    public void initFooter() {
    }

    /** The page is shown in its pager. */
    public void onPageShow(int pageIndex) {
        pageActive = true;
    }

    /** The page is hidden in its pager. */
    public void onPageHide() {
        pageActive = false;
    }

    /** Reloads the posts; the feed can't be had here, so there are none to load. */
    public void reload() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
