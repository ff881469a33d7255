// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.AdapterHelpers.
package com.cyberlink.beautycircle.controller.adapter;

public class AdapterHelpers {
}
