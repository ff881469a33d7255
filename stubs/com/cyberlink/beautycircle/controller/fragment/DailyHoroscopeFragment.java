// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.DailyHoroscopeFragment: the
// launcher's daily horoscope card. The horoscope is the community server's, which can't be had here:
// once shown, the card reports that it failed to load, and shows nothing.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyberlink.beautycircle.controller.adapter.HoroscopeAdapter;

import java.util.ArrayList;
import java.util.List;

public class DailyHoroscopeFragment extends Fragment {

    private Runnable onFailed;
    private HoroscopeAdapter.OnItemClickListener onItemClickListener;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private boolean active = true;
    private final List<Runnable> whenReady = new ArrayList<>();

    /** Told when the card loaded, with and without a horoscope; it never loads here. */
    public void setOnLoadedListeners(Runnable onLoaded, Runnable onLoadedEmpty) {
    }

    public void setOnFailedListener(Runnable listener) {
        onFailed = listener;
    }

    public void setOnItemClickListener(HoroscopeAdapter.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    /** The card's pages: none here. */
    public HoroscopeAdapter getAdapter() {
        return null;
    }

    /** Whether the card takes part in the page; a dismissed (inactive) card is hidden. */
    public void setActive(boolean active) {
        this.active = active;
        if (getView() != null) {
            getView().setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /** Runs the task once the card has made its load attempt (its view exists), at once if it has. */
    public void runWhenReady(Runnable task) {
        if (getView() != null) {
            task.run();
        } else {
            whenReady.add(task);
        }
    }

    /** Loads the card again: here it fails again. */
    public void refresh() {
        if (getView() != null && onFailed != null) {
            onFailed.run();
        }
    }

    /** The page around the card scrolled. */
    public void onParentScroll() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout card = new FrameLayout(inflater.getContext());
        card.setVisibility(active ? View.VISIBLE : View.GONE);
        return card;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (onFailed != null) {
            onFailed.run();
        }
        for (Runnable task : new ArrayList<>(whenReady)) {
            task.run();
        }
        whenReady.clear();
    }
}
