// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.PreviewFeedbackActivity.
package com.cyberlink.beautycircle.controller.activity;

public class PreviewFeedbackActivity {
}
