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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (onFailed != null) {
            onFailed.run();
        }
    }
}
