// Stand-in for the maker's com.pf.common.view.ViewFinder.
package com.pf.common.view;

public class ViewFinder {
}
