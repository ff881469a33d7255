// Stand-in for the maker's community post list adapter, com.cyberlink.beautycircle.controller.adapter
// .PfBasePostListAdapter: no community feed can be had here, so the list has no posts; it keeps the
// follow state it is told.
package com.cyberlink.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cyberlink.beautycircle.controller.fragment.PostListFragment;

import java.util.HashMap;
import java.util.Map;

public class PfBasePostListAdapter extends BaseAdapter {

    public final Map<String, Boolean> followMap = new HashMap<>();
    /** The posts shown so far, by id; the feed has none here. */
    public final java.util.Set<Long> viewedPostIds = new java.util.HashSet<>();
    public boolean dirty;
    protected final Activity activity;
    protected final ListView listView;
    protected final int itemLayout;
    protected final PostListFragment.AdapterCallback callback;
    private boolean autoLoad;

    public PfBasePostListAdapter(Activity activity, ListView listView, int itemLayout,
                                 PostListFragment.AdapterCallback callback) {
        this.activity = activity;
        this.listView = listView;
        this.itemLayout = itemLayout;
        this.callback = callback;
    }

    public void setFollowed(Long userId, Boolean followed) {
        followMap.put(String.valueOf(userId), followed);
        notifyDataSetChanged();
    }

    public void setAutoLoad(boolean enabled) {
        autoLoad = enabled;
    }

    public boolean canLoadMore() {
        return false;
    }

    /** Starts loading the first page; the feed can't be had, so the list stays empty. */
    public void startLoading() {
        notifyDataSetChanged();
    }

    /** Loads the next page; there is none. */
    public void loadNext() {
        notifyDataSetChanged();
    }

    /** Forgets the loaded posts. */
    public void reset() {
        viewedPostIds.clear();
        notifyDataSetChanged();
    }

    public void refresh() {
        dirty = false;
        notifyDataSetChanged();
    }

    public void invalidate() {
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
