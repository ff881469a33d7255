// Stand-in for the maker's com.pf.common.key.KeyAdapter.
package com.pf.common.key;

public class KeyAdapter {
}
