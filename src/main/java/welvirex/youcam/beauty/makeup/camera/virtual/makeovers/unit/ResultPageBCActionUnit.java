package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ScrollView;

import java.util.List;

/**
 * The community's action card of a result page (the launcher's cards area, the share page). The
 * community service that supplies the card is outside this app and not rebuilt here, so the unit
 * has no card: it shows nothing, never reports a shown card and logs no show event.
 */
public class ResultPageBCActionUnit {
    private Runnable onShownListener;

    /** The launcher's card of a relying party's SKUs for a scene. */
    public ResultPageBCActionUnit(String relyingPartyId, List<String> skuGuids, String sceneCode, SessionProvider support) {
    }

    /** The share page's card of a post (null: the photo just saved). */
    public ResultPageBCActionUnit(String postId, Fragment host) {
    }

    /** Runs once a card is shown. */
    public void setOnShownListener(Runnable onShownListener) {
        this.onShownListener = onShownListener;
    }

    public void show(Activity activity, View cardsArea, ScrollView visibilityChecker, boolean force) {
    }

    public void init(Activity activity, View root, ScrollView scrollView, boolean isResultPage) {
    }

    public void update() {
    }

    public void resetShowEvent() {
    }

    public void logShowEvent(ScrollView visibilityChecker) {
    }
}
