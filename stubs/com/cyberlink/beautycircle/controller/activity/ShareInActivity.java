// Stand-in for the maker's community post composer, com.cyberlink.beautycircle.controller.activity
// .ShareInActivity: only what a new post is made of is named by the app; the composer can't be had.
package com.cyberlink.beautycircle.controller.activity;

import java.util.ArrayList;

public final class ShareInActivity {

    /** A post to create: its texts, images and where it goes. */
    public static class ShareInParam {
        public String title;
        public String description;
        public String imageUri;
        public ArrayList<String> subImageUriList;
        public ArrayList<String> keywords;
        public String postType;
        public String categoryType;
        public long lookTypeId;
        public Long contestId;
        public int eventId;
        public String extLookUrl;
        public boolean premLook;
        public boolean noResizeSubPost;
        public boolean showCreatedPost;
        public boolean backToLauncher;
    }

    private ShareInActivity() {
    }
}
