// Stand-in for the maker's community link screen, com.cyberlink.beautycircle.controller.activity
// .DeepLinkActivity. The community's pages can't be had here: a link that redirects (its
// "RedirectUrl" or "url" parameter) opens its target with a view intent, any other opens nothing.
package com.cyberlink.beautycircle.controller.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLinkActivity extends Activity {

    /** Tells the community library a page loaded this address; it handles none here. */
    public static void handleDeepLink(String url) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String target = null;
        if (uri != null && uri.isHierarchical()) {
            target = uri.getQueryParameter("RedirectUrl");
            if (target == null) {
                target = uri.getQueryParameter("url");
            }
        }
        if (target != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            } catch (ActivityNotFoundException e) {
                // Nothing handles the target.
            }
        }
        finish();
    }
}
