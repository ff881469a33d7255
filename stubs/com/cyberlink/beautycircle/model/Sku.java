// Stand-in for the maker's com.cyberlink.beautycircle.model.Sku.
package com.cyberlink.beautycircle.model;

public class Sku {
}
