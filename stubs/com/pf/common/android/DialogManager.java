// Stand-in for the maker's com.pf.common.android.DialogManager.
package com.pf.common.android;

public class DialogManager {
}
