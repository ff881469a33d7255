// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.CountryListFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class CountryListFragment {
}
