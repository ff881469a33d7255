// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.HoroscopeAdapter: the pages
// of the daily horoscope card. The horoscope is the community server's, which can't be had here, so
// there are no pages.
package com.cyberlink.beautycircle.controller.adapter;

import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.Tags;

public class HoroscopeAdapter {

    public interface OnItemClickListener {
        void onRelatedPostsClick(Tags.RelatedPosts hashTag);

        void onPostClick(Post post);
    }

    private boolean scrolled;

    /** Whether the page around the card was scrolled since it was shown. */
    public void setScrolled(boolean scrolled) {
        this.scrolled = scrolled;
    }
}
