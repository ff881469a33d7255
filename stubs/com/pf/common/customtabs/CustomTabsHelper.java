// Stand-in for the maker's com.pf.common.customtabs.CustomTabsHelper: the callback a custom-tab session reports
// to. No custom-tab browser service is bound here, so unbinding has nothing to release.
package com.pf.common.customtabs;

import android.os.Bundle;

public final class CustomTabsHelper {
    private CustomTabsHelper() {
    }

    public abstract static class SessionCallback {
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
        }

        protected void onServiceDisconnected() {
        }

        protected void bindCustomTabsService(SessionCallback callback) {
        }

        protected void unbindCustomTabsService(SessionCallback callback) {
        }
    }
}
