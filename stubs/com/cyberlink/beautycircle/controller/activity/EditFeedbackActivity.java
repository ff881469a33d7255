// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.EditFeedbackActivity.
package com.cyberlink.beautycircle.controller.activity;

public class EditFeedbackActivity {
}
