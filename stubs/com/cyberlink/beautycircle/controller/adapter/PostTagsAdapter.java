// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.PostTagsAdapter: the tags of
// a post, shown as a list.
package com.cyberlink.beautycircle.controller.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class PostTagsAdapter {

    private PostTagsAdapter() {
    }

    public static class TagListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private final Context context;
        private final List<String> tags;

        public TagListAdapter(Context context, List<String> tags) {
            this.context = context;
            this.tags = new ArrayList<>(tags);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BaseViewHolder(new TextView(context));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("#" + tags.get(position));
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }
    }
}
