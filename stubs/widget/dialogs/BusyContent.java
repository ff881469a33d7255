// Stand-in for the maker's widget.dialogs.BusyContent (also imported as w.dialogs): the view a busy indicator shows.
package widget.dialogs;

import android.content.Context;
import android.view.View;

public interface BusyContent {
    View createView(Context context);
}
