// Stand-in for the maker's com.cyberlink.beautycircle.controller.cards.live.LiveBrandScheduleCard: the
// launcher cards of brands' live shows. The schedule is the community server's, which can't be had
// here, so the cards stay hidden.
package com.cyberlink.beautycircle.controller.cards.live;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class LiveBrandScheduleCard {

    private boolean active;

    public LiveBrandScheduleCard(Activity activity, ViewGroup container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
