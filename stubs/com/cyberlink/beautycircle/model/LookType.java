// Stand-in for the maker's com.cyberlink.beautycircle.model.LookType.
package com.cyberlink.beautycircle.model;

public class LookType {
}
