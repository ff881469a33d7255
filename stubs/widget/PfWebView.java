// Stand-in for the maker's widget.PfWebView (also imported as w.PfWebView / ui.PfWebView): so far a plain WebView that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PfWebView extends WebView {
    public PfWebView(Context context) {
        super(context);
    }

    public PfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
