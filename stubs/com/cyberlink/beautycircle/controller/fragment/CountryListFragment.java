// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.CountryListFragment: a
// list of countries (built in code) to pick one from; by default every country, in the device's
// language, with the device's country selected. Subclasses may set their own adapter.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;
import com.cyberlink.beautycircle.model.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryListFragment extends Fragment {

    protected CountryAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAdapter();
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (adapter != null) {
                adapter.setSelection(position);
            }
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(parent, view, position, id);
            }
        });
        return list;
    }

    /** Sets the adapter: every country, with the device's selected. */
    protected void initAdapter() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(new Locale("", code), Locale.getDefault()));
        }
        adapter = new CountryAdapter(getActivity(), countries, Locale.getDefault().getCountry());
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public Country getSelectedCountry() {
        return adapter == null ? null : adapter.getSelectedCountry();
    }

    public void resetSelection() {
        if (adapter != null) {
            adapter.resetSelection();
        }
    }
}
