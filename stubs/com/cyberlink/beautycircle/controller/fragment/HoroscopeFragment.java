// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.HoroscopeFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class HoroscopeFragment {
}
