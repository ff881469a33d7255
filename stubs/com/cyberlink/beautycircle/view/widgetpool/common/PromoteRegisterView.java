// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.PromoteRegisterView: a
// panel that asks the user to sign up. Sign-up needs the community service, which can't be had
// here, so the panel stays empty.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PromoteRegisterView extends LinearLayout {

    public PromoteRegisterView(Context context) {
        super(context);
    }

    public PromoteRegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Activity activity, String title, String description) {
    }
}
