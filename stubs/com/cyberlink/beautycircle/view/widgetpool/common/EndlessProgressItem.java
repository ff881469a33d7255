// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.EndlessProgressItem: the
// last row of an endless list while more rows load, a line saying so.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

public class EndlessProgressItem extends AbstractFlexibleItem<EndlessProgressItem.Holder> {

    public static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    @Override
    public int getLayoutRes() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    public Holder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, Holder holder, int position, List<Object> payloads) {
        if (holder.itemView instanceof TextView) {
            ((TextView) holder.itemView).setText("Loading...");
        }
    }
}
