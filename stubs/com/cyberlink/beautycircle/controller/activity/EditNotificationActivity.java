// Stand-in for the maker's community notification settings screen, com.cyberlink.beautycircle
// .controller.activity.EditNotificationActivity: lays out the subclass's layout (or a plain list)
// and lets the subclass add its preference items to the list. The community's own notification
// settings live on its server, which can't be had here, so it adds none of its own.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyberlink.beautycircle.BaseActivity;

public class EditNotificationActivity extends BaseActivity {

    protected int layoutResId;
    protected boolean showDefaultItems = true;
    protected ViewGroup itemContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutResId != 0) {
            setContentView(layoutResId);
            itemContainer = findList(findViewById(android.R.id.content));
        }
        if (itemContainer == null) {
            LinearLayout list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(list);
            setContentView(scroll);
            itemContainer = list;
        }
        addPreferenceItems();
    }

    /** Adds the preference items to itemContainer; subclasses add theirs first. */
    protected void addPreferenceItems() {
    }

    /** The innermost vertical list of the layout. */
    private static ViewGroup findList(View view) {
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ViewGroup found = findList(group.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return group instanceof LinearLayout && ((LinearLayout) group).getOrientation() == LinearLayout.VERTICAL ? group : null;
    }
}
