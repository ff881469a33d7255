// Stand-in for the maker's com.pf.common.utility.OnWindowFocusChangeWrapper: wrapped clicks run only while
// the view's window has focus (not under a dialog or while the screen is changing).
package com.pf.common.utility;

import android.view.View;

public class OnWindowFocusChangeWrapper {
    public interface Provider {
        OnWindowFocusChangeWrapper getOnWindowFocusChangeWrapper();
    }

    public View.OnClickListener wrap(final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasWindowFocus()) {
                    listener.onClick(v);
                }
            }
        };
    }
}
