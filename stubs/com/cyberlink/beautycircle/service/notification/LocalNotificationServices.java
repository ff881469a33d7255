// Stand-in for the maker's com.cyberlink.beautycircle.service.notification.LocalNotificationServices.
package com.cyberlink.beautycircle.service.notification;

public class LocalNotificationServices {
}
