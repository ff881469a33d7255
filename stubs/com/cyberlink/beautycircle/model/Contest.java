// Stand-in for the maker's com.cyberlink.beautycircle.model.Contest.
package com.cyberlink.beautycircle.model;

public class Contest {
}
