// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.HoroscopeAdapter.
package com.cyberlink.beautycircle.controller.adapter;

public class HoroscopeAdapter {
}
