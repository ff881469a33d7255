// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.EditNotificationActivity.
package com.cyberlink.beautycircle.controller.activity;

public class EditNotificationActivity {
}
