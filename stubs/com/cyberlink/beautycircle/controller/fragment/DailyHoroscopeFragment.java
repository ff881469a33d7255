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

public class DailyHoroscopeFragment extends Fragment {

    private Runnable onFailed;
    private HoroscopeAdapter.OnItemClickListener onItemClickListener;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private final java.util.List<Runnable> whenReady = new java.util.ArrayList<>();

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

    /** The page around the card scrolled. */
    public void onParentScroll() {
    }

    /** Whether the card takes part in the page (it stops its rotation while inactive). */
    public void setActive(boolean active) {
    }

    /** Loads the horoscope again; it can't be had here, so the card reports the failure. */
    public void refresh() {
        if (onFailed != null && getView() != null) {
            onFailed.run();
        }
    }

    /** Runs the task once the card's view exists. */
    public void runWhenReady(Runnable runnable) {
        if (getView() != null) {
            runnable.run();
        } else {
            whenReady.add(runnable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (Runnable runnable : whenReady) {
            runnable.run();
        }
        whenReady.clear();
        if (onFailed != null) {
            onFailed.run();
        }
    }
}
