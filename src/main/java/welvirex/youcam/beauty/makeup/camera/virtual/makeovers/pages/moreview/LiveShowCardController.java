package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

/**
 * The live show card at the head of the home page's list: shown or hidden as the list scrolls, and
 * reported once when it is first seen on screen.
 */
public class LiveShowCardController {

    public interface Callback {
        void onLiveShowDisplayed();
    }

    private View cardView;
    private ListView listView;
    private Callback callback;
    private boolean displayed;

    public LiveShowCardController(Activity activity, View cardView, int launchCount, ListView listView, Callback callback) {
        this.cardView = cardView;
        this.listView = listView;
        this.callback = callback;
        checkDisplayed();
    }

    public void setCardVisible(boolean visible) {
        if (cardView != null) {
            cardView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        checkDisplayed();
    }

    public void onListScroll() {
        checkDisplayed();
    }

    public void resume() {
        checkDisplayed();
    }

    public void release() {
        cardView = null;
        listView = null;
        callback = null;
    }

    private void checkDisplayed() {
        if (displayed || cardView == null || listView == null || callback == null) {
            return;
        }
        if (cardView.isShown() && cardView.getGlobalVisibleRect(new Rect())) {
            displayed = true;
            callback.onLiveShowDisplayed();
        }
    }
}
