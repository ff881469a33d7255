// Stand-in for the maker's com.perfectcorp.network.MakeupNetworkRequests: reports to the maker that a
// notification was opened. The report is logged as an analytics event through UMA.
package com.perfectcorp.network;

import com.cyberlink.uma.UMA;

import java.util.Collections;

public final class MakeupNetworkRequests {

    private MakeupNetworkRequests() {
    }

    public static void reportNotificationClick(String initialId) {
        UMA.logEvent("notification_click", Collections.singletonMap("initial_id", initialId));
    }
}
