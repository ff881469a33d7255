// Stand-in for the maker's com.cyberlink.beautycircle.model.Country.
package com.cyberlink.beautycircle.model;

public class Country {
}
