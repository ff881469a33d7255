// Stand-in for the maker's community post screen, com.cyberlink.beautycircle.controller.activity
// .PostActivity: a post with its live panel; it is the live-stream screen's stand-in, since a post
// page shows its stream the same way. Its own page is the post area over the general bottom bar.
package com.cyberlink.beautycircle.controller.activity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public abstract class PostActivity extends LiveAudienceActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.bc_activity_post;
    }
}
