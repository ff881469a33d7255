// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.CountryAdapter: a list of
// countries by name, one of them selected (at first the one of the default code).
package com.cyberlink.beautycircle.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.cyberlink.beautycircle.model.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends BaseAdapter {

    private final Context context;
    private final List<Country> countries;
    private final int defaultPosition;
    private int selectedPosition;

    public CountryAdapter(Context context, List<Country> countries, String defaultCountryCode) {
        this.context = context;
        this.countries = new ArrayList<>(countries);
        int found = -1;
        for (int i = 0; i < this.countries.size(); i++) {
            if (this.countries.get(i).getCode().equalsIgnoreCase(defaultCountryCode)) {
                found = i;
            }
        }
        defaultPosition = found;
        selectedPosition = found;
    }

    public void setSelection(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /** Back to the default country. */
    public void resetSelection() {
        setSelection(defaultPosition);
    }

    public Country getSelectedCountry() {
        return selectedPosition < 0 ? null : countries.get(selectedPosition);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Country getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = convertView instanceof CheckedTextView
                ? (CheckedTextView) convertView : new CheckedTextView(context);
        view.setText(countries.get(position).getName());
        view.setChecked(position == selectedPosition);
        return view;
    }
}
