// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.BaseViewHolder: the
// support library's RecyclerView holder.
package com.cyberlink.beautycircle.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
