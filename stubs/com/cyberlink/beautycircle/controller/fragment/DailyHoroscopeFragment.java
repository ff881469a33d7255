// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.DailyHoroscopeFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class DailyHoroscopeFragment {
}
