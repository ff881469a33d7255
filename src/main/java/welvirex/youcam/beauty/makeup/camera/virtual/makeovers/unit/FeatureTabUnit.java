/*
 * Drives a row of mutually exclusive tabs inside a root view, using each view's selected flag as
 * the only record of which tab is current. Subclasses supply the Tab list. bindTabClicks() wires
 * every tab view so that a click selects it, invokes its callback with callbacks enabled and sends
 * a tab-change analytics event. selectTab() selects programmatically with callbacks disabled and
 * sends no event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.view.View;

import com.pf.common.utility.ViewGroupUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureRoomOperationEvent;

public abstract class FeatureTabUnit {
    private final View mRootView;

    protected FeatureTabUnit(final View rootView) {
        mRootView = rootView;
    }

    /**
     * Call this after the root view holds every tab view, since findViewById returns null for a
     * missing id. Clicks on the already selected tab are ignored, so no repeat callback or event
     * is sent.
     */
    public void bindTabClicks() {
        for (Tab tab : getTabs()) {
            mRootView
                .findViewById(tab.tabViewId)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (!v.isSelected()) {
                            setTabSelected(tab, true);

                            new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)
                                .setFeatureTab(tab.getFeatureTabName())
                                .send();
                        }
                    }
                });
        }
    }

    public void selectTab(final Tab tab) {
        setTabSelected(tab, false);
    }

    /**
     * onTabSelected runs before the view is marked selected, so inside the callback that view is
     * not yet selected and tabs later in the list may still hold their old state. The index comes
     * from indexOf, which relies on equals, and Tab does not override equals; indexOfTab() matches
     * by view id instead.
     */
    private void setTabSelected(final Tab tab, boolean callbackEnabled) {
        List<Tab> items = getTabs();

        for (View tabView : findTabViews(items)) {
            if (tabView.getId() == tab.tabViewId) {
                tab.onTabSelected(tabView, items.indexOf(tab), callbackEnabled);
                tabView.setSelected(true);
            } else {
                tabView.setSelected(false);
            }
        }
    }

    private ViewGroupUtils findTabViews(final Iterable<Tab> tabs) {
        Collection<View> views = new ArrayList<>();

        for (Tab tab : tabs) {
            views.add(findTabView(tab));
        }

        return ViewGroupUtils.of(views);
    }

    public View findTabView(final Tab tab) {
        return mRootView.findViewById(tab.tabViewId);
    }

    /**
     * Matches by view id, so a different Tab instance with the same id also counts; returns -1
     * when no tab matches.
     */
    public int indexOfTab(final Tab tab) {
        List<Tab> tabs = getTabs();

        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).tabViewId == tab.tabViewId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the first tab in list order whose view is selected, or -1 when none is.
     */
    public int getSelectedTabIndex() {
        List<Tab> tabs = getTabs();

        for (int i = 0; i < tabs.size(); i++) {
            final Tab tab = tabs.get(i);
            View tabView = mRootView.findViewById(tab.tabViewId);

            if (tabView.isSelected()) {
                return i;
            }
        }

        return -1;
    }

    public void setTabsEnabled(final boolean enabled) {
        for (View tabView : findTabViews(getTabs())) {
            tabView.setEnabled(enabled);
        }
    }

    /**
     * Called on every lookup; positions in this list are the indexes reported to onTabSelected.
     */
    protected abstract List<Tab> getTabs();

    interface OnTabSelectedListener {
        void onTabSelected(final View tabView, final int index, boolean callbackEnabled);
    }

    /**
     * These values are the tab names sent with analytics events.
     */
    public enum FeatureTab {
        COLOR("color"),
        PATTERN("pattern"),
        EYELASHES("eyelashes"),
        MASCARA("mascara"),
        PALETTE("palette"),
        TEXTURE("texture"),
        STYLE("style");

        private final String name;

        FeatureTab(final String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }
    }

    /**
     * Ties a tab view id to its selection callback and its analytics name.
     */
    public abstract static class Tab implements OnTabSelectedListener {
        final int tabViewId;

        public Tab(int tabViewId) {
            this.tabViewId = tabViewId;
        }

        protected abstract String getFeatureTabName();
    }

    /**
     * Binds to the pattern tab view and reports the pattern name; subclasses still supply
     * onTabSelected.
     */
    public abstract static class PatternTab extends Tab {
        protected PatternTab() {
            super(R.id.room_tab_pattern);
        }

        @Override
        protected String getFeatureTabName() {
            return FeatureTab.PATTERN.getValue();
        }
    }

    /**
     * Binds to the color tab view and reports the color name; subclasses still supply
     * onTabSelected.
     */
    public abstract static class ColorTab extends Tab {

        protected ColorTab() {
            super(R.id.room_tab_color);
        }

        @Override
        protected String getFeatureTabName() {
            return FeatureTab.COLOR.getValue();
        }
    }

}
