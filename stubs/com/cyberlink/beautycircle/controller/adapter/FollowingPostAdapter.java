// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.FollowingPostAdapter: the
// feed of followed users' posts, which can't be had here; it sets itself on the list it is given.
package com.cyberlink.beautycircle.controller.adapter;

import android.app.Activity;
import android.widget.ListView;

import com.cyberlink.beautycircle.controller.fragment.PostListFragment;

public class FollowingPostAdapter extends PfBasePostListAdapter {

    public FollowingPostAdapter(Activity activity, ListView listView, int itemLayout, Object header,
                                Object footer, PostListFragment.AdapterCallback callback) {
        super(activity, listView, itemLayout, callback);
        setAutoLoad(true);
        if (listView != null) {
            listView.setAdapter(this);
        }
    }
}
