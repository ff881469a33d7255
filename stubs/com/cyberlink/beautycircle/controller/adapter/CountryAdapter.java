// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.CountryAdapter.
package com.cyberlink.beautycircle.controller.adapter;

public class CountryAdapter {
}
