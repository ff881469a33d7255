// Stand-in for the maker's com.pf.common.utility.MascaraPanel.
package com.pf.common.utility;

public class MascaraPanel {
}
