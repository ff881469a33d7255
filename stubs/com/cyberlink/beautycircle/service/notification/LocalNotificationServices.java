// Stand-in for the maker's com.cyberlink.beautycircle.service.notification.LocalNotificationServices:
// the community's scheduled notifications (of live shows). There are none here to refresh.
package com.cyberlink.beautycircle.service.notification;

public final class LocalNotificationServices {

    private LocalNotificationServices() {
    }

    public static void refresh(boolean force) {
    }
}
