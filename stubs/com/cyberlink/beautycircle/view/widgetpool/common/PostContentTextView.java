// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView: a
// text view whose links open when tapped.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class PostContentTextView extends TextView {

    private boolean linkBcSession = true;

    public PostContentTextView(Context context) {
        this(context, null);
    }

    public PostContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Whether opened community links carry the signed-in session; there is none here. */
    public void setLinkBcSession(boolean enabled) {
        linkBcSession = enabled;
    }
}
