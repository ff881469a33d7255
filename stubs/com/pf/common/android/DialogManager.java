// Stand-in for the maker's com.pf.common.android.DialogManager: owns dialogs shown for a screen; release() lets
// them go.
package com.pf.common.android;

public interface DialogManager {
    void release();
}
