// Stand-in for the maker's community post screen, com.cyberlink.beautycircle.controller.activity
// .PostActivity: a post with its live panel; it is the live-stream screen's stand-in, since a post
// page shows its stream the same way.
package com.cyberlink.beautycircle.controller.activity;

public abstract class PostActivity extends LiveAudienceActivity {
}
