// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.AdvisorsFragment: the
// community's list of beauty advisors. It is the community server's, which can't be had here: the
// page says so.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdvisorsFragment extends Fragment {

    public enum Page {
        ONE_ON_ONE_TAB(1);

        private final int value;

        Page(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static AdvisorsFragment newInstance(int page) {
        AdvisorsFragment fragment = new AdvisorsFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText("No advisors are available.");
        return view;
    }
}
