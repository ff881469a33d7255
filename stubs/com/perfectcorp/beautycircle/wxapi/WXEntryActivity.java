// Stand-in for the maker's com.perfectcorp.beautycircle.wxapi.WXEntryActivity: the screen that
// WeChat calls back with a sign-in or share result. There is no WeChat here: it closes at once.
package com.perfectcorp.beautycircle.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
