// Stand-in for the maker's com.cyberlink.beautycircle.controller.cards.live.LiveScheduleCard: the
// launcher card of coming live shows. The schedule is the community server's, which can't be had
// here, so the card never loads and stays hidden.
package com.cyberlink.beautycircle.controller.cards.live;

import android.app.Activity;
import android.view.View;

public class LiveScheduleCard {

    public interface OnLoadedListener {
        void onLoaded();
    }

    public interface OnCardClickListener {
        void onCardClick();
    }

    private final View view;
    private OnCardClickListener onCardClickListener;
    private boolean included;
    private boolean active;

    public LiveScheduleCard(Activity activity, View container, OnLoadedListener onLoadedListener) {
        this.view = container;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        onCardClickListener = listener;
    }

    /** Whether the launcher's card order includes this card. */
    public void setIncluded(boolean included) {
        this.included = included;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isShown() {
        return view != null && view.isShown();
    }

    public View getView() {
        return view;
    }
}
