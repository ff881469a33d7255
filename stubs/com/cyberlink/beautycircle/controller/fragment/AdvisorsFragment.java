// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.AdvisorsFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class AdvisorsFragment {
}
