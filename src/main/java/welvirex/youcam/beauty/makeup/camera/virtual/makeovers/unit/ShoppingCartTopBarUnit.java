/*
 * Drives the top bar fragment of a cart screen. The constructor finds the bar, hides it and
 * registers this object as its listener, and callers then switch the bar between a cart title, a
 * read-only search query, a page address or the app name. Only the left button reacts to input, by
 * posting the action set through setDismissAction; unregisterListener undoes the constructor's
 * registration.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.pf.common.AppContext;
import com.pf.common.utility.ResourceUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public final class ShoppingCartTopBarUnit implements TopBarFragment.TopBarListener {

    private final FragmentActivity activity;
    private final TopBarFragment topBarFragment;
    private Runnable dismissAction;

    public ShoppingCartTopBarUnit(FragmentActivity activity) {
        this.activity = activity;
        // The fragment must already be attached under fragment_topbar_panel; any other fragment
        // type there makes the cast throw.
        topBarFragment = (TopBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel);
        setTopBarHidden(true);

        topBarFragment.addListener(this);
    }

    public void setTopBarHidden(boolean isHidden) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // commitAllowingStateLoss lets the hide or show go through after the activity has saved
        // its state, where a plain commit would throw; with no fragment this does nothing.
        if(fragmentManager != null && topBarFragment != null){
            if(isHidden)
                fragmentManager.beginTransaction().hide(topBarFragment).commitAllowingStateLoss();
            else
                fragmentManager.beginTransaction().show(topBarFragment).commitAllowingStateLoss();
        }
    }

    public void showShoppingCartTitle() {
        topBarFragment.setTitle(activity.getString(R.string.ycs_shopping_cart_title));
        topBarFragment.setLeftBtnType(2);
        topBarFragment.resetButtons();
        topBarFragment.showSearchBar(false);
        // The bar is shown last, after its title and buttons are set.
        setTopBarHidden(false);
    }

    public void showSearchTitle(String keyword) {
        topBarFragment.setTitle("");
        topBarFragment.setButtons(Integer.MIN_VALUE, TopBarFragment.TitleType.DEFAULT, 0, 0);

        // showSearchBar(true) returns the search field as a View; it is cast to EditText, filled
        // with the keyword and then disabled, so the query shows but cannot be edited. The bar's
        // visibility is left as it was.
        EditText searchQueryInput = (EditText) topBarFragment.showSearchBar(true);
        topBarFragment.setSearchText(keyword);
        disableEditText(searchQueryInput);
    }

    public void showAppTitle(boolean shouldShowAppTitle) {
        // With false the current title is kept.
        if (shouldShowAppTitle) {
            topBarFragment.setTitle(ResourceUtils.getString(R.string.app_name));
        }
    }

    private void disableEditText(EditText editText) {
        editText.setEnabled(false);
    }

    /** The bar stands over this page: its title is the page's address (showAppTitle may replace it). */
    public void setUrl(String url) {
        topBarFragment.setTitle(url);
    }

    /** Clears the page's title and hides the bar, as before any page was shown. */
    public void reset() {
        topBarFragment.setTitle("");
        setTopBarHidden(true);
    }

    public void setDismissAction(Runnable dismissAction) {
        this.dismissAction = dismissAction;
    }

    public void unregisterListener() {
        topBarFragment.removeListener(this);
    }

    @Override
    public void onRightBtnClick(View v) {}

    @Override
    public void onRightSubBtnClick(View v) {}

    @Override
    public void onSearchFocusChange(View v, boolean hasFocus) {}

    @Override
    public String onSearchSubmit(String text) {
        return null;
    }

    @Override
    public void onSearchTextChange(String text) {}

    @Override
    public void onLeftBtnClick() {
        // Without a dismiss action the left button does nothing; the action is posted rather than
        // run inside the click callback.
        if (dismissAction != null) {
            AppContext.post(dismissAction);
        }
    }

    @Override
    public void onTitleClick() {}

    @Override
    public void onSearchClear() {}
}
