// Stand-in for the maker's com.cyberlink.beautycircle.service.notification.OnGoingLiveNotificationService.
package com.cyberlink.beautycircle.service.notification;

public class OnGoingLiveNotificationService {
}
