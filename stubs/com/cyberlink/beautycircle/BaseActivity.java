// Stand-in for the maker's community base screen, com.cyberlink.beautycircle.BaseActivity: a
// support-library activity with an optional top bar fragment that shows its title, and back handling
// that subclasses extend.
package com.cyberlink.beautycircle;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;

import widget.dialogs.BusyIndicatorDialog;

public class BaseActivity extends FragmentActivity {

    private static volatile String deepLinkSource = "";

    /** The screen keeps the base's default behaviour; a screen that lays out its own bar turns it off. */
    protected boolean enableDefaultBehavior = true;

    /** Where the deep link that opened the community pages came from; empty when none. */
    public static void setDeepLinkSource(String source) {
        deepLinkSource = source == null ? "" : source;
    }

    /** The top bar fragment of the screen, or null when it has none. */
    protected TopBarFragment getTopBarFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TopBarFragment) {
                return (TopBarFragment) fragment;
            }
        }
        return null;
    }

    /** Shows the title in the top bar, or as the window title when there is no top bar. */
    protected void setTopBarTitle(int resId) {
        TopBarFragment topBar = getTopBarFragment();
        if (topBar != null) {
            topBar.setTitle(getString(resId));
        } else {
            setTitle(resId);
        }
    }

    /** Handles back; true when handled. */
    public boolean handleBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    private BusyIndicatorDialog busyIndicator;

    /** Shows the busy indicator over the screen until hideBusyIndicator(). */
    public void showBusyIndicator() {
        if (busyIndicator == null) {
            busyIndicator = new BusyIndicatorDialog.Builder(this).build();
        }
        busyIndicator.show();
    }

    /** Shows the busy indicator; backing out of it cancels, and the listener is told. */
    public void showBusyIndicator(DialogInterface.OnCancelListener cancelListener) {
        showBusyIndicator();
        busyIndicator.setCancelable(true);
        busyIndicator.setOnCancelListener(cancelListener);
    }

    public void hideBusyIndicator() {
        if (busyIndicator != null) {
            busyIndicator.dismiss();
        }
    }
}
