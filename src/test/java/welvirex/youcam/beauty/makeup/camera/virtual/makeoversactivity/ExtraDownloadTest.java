/*
 * Robolectric tests that drive the app's download screens against the app server held in the
 * `server` field inherited from WithAppServer. Each test first calls serveFacePaintItem to put one
 * downloadable item and its category on that server. It then reaches a download list, either from
 * the launcher's More page or from the face paint panel on the edit screen, and downloadFirstItem
 * picks the item there. Results are read from shared singletons, PanelDataCenter's pattern lookup
 * and StatusManager's edit data, and are polled with UnitsJobsTest.await rather than asserted at
 * once.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facepaint.FacePaintPanel;

/** The More page's downloads: a category's page downloads the picked item; the face paint panel's download button gets its item back. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the items it downloads stay in the app's database, out of the other edit screen tests' lists.
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview")
public class ExtraDownloadTest extends WithAppServer {

    /** The server's face paint category holds one item, a template of one face paint pattern. */
    private void serveFacePaintItem() throws Exception {
        // The guid art-9 is the one the template's pattern declares and the one later looked up in
        // PanelDataCenter and the edit data; the categoryId equals the id of the category put
        // below, which ties the item to it.
        JsonObject item = JsonParser.parseString("{\"id\":9,\"guid\":\"art-9\",\"categoryId\":7420137,\"lastModified\":1,\"name\":\"Stars\"}")
                .getAsJsonObject();
        // The zip holds a single makeup_template.xml with one FACE_ART pattern of the same guid;
        // the two key strings are the item field names serveZip is handed for the archive.
        PlainPanelsTest.serveZip(server, item, "downloadUrl", "downloadChecksum", "makeup_template.xml",
                "<template><pattern guid=\"art-9\" feature=\"FACE_ART\" sku_guid=\"\" thumbnail=\"\"/></template>");
        server.put("makeupItems", item);
        server.put("categories", JsonParser.parseString("{\"id\":7420137,\"name\":\"Face paint\"}").getAsJsonObject());
    }

    /** Picks the downloads page's first item (the server's face paint item). */
    private static ExtraDownloadActivity downloadFirstItem(Intent toDownloads) throws InterruptedException {
        // Fails early on an intent aimed at another screen, since the next line starts
        // ExtraDownloadActivity whatever the intent names.
        assertEquals(ExtraDownloadActivity.class.getName(), toDownloads.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // list has rows before the first is read.
        ExtraDownloadActivity downloads = Robolectric.buildActivity(ExtraDownloadActivity.class, toDownloads).setup().get();
        // Row 0 must be the served item, the only one on the server, so its text is the item's
        // name.
        TextView stars = (TextView) UnitsJobsTest.itemView(downloads.findViewById(R.id.extraDownloadList), 0);
        assertEquals("Stars", stars.getText().toString());
        // The click only starts the download; callers wait for its effect themselves.
        stars.performClick();
        return downloads;
    }

    /**
     * Walks from the launcher to the More page and clicks two rows: row 1 must open the purchase
     * web view and row 3, the first category, its download list; the test ends once the downloaded
     * pattern is known to PanelDataCenter.
     */
    @Test
    public void morePageRowsOpenTheStoreAndACategorysDownloads() throws Exception {
        serveFacePaintItem();
        Activity launcher = AppStartTest.start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        launcher.findViewById(R.id.launcherExtra).performClick();
        Activity more = Robolectric.buildActivity(MoreMakeupActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        RecyclerView rows = more.findViewById(R.id.moreMakeupList);
        UnitsJobsTest.itemView(rows, 1).performClick(); // premium title, premium row, free title, then the categories
        // getNextStartedActivity takes the queued intent off the shadow, so the next call sees
        // only the one sent by the row 3 click.
        assertEquals(IAPWebViewActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());

        UnitsJobsTest.itemView(rows, 3).performClick();
        downloadFirstItem(shadowOf(more).getNextStartedActivity());
        UnitsJobsTest.await(() -> PanelDataCenter.hasPattern("art-9"));
    }

    /** The item tree the More page was built from is cached: with the server stopped, the page lists its categories again. */
    @Test
    public void morePageListsTheCachedTreeWithTheServerStopped() throws Exception {
        serveFacePaintItem();
        Activity launcher = AppStartTest.start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        launcher.findViewById(R.id.launcherExtra).performClick();
        Intent toMore = shadowOf(launcher).getNextStartedActivity();
        // The intent is kept so that the very same launch can be repeated after the server stops.
        Activity more = Robolectric.buildActivity(MoreMakeupActivity.class, toMore).setup().get();
        assertEquals("Face paint", ((TextView) UnitsJobsTest.itemView(more.findViewById(R.id.moreMakeupList), 3)
                .findViewById(R.id.categoryName)).getText().toString());

        // With the server stopped, the second page can only list the category from what the first
        // page cached.
        server.stop();
        Activity again = Robolectric.buildActivity(MoreMakeupActivity.class, toMore).setup().get();
        assertEquals("Face paint", ((TextView) UnitsJobsTest.itemView(again.findViewById(R.id.moreMakeupList), 3)
                .findViewById(R.id.categoryName)).getText().toString());
    }

    /** The face paint panel's download button opens the face paint downloads to use the item: the panel puts it on. */
    @Test
    public void facePaintDownloadIsPutOnByThePanel() throws Exception {
        serveFacePaintItem();
        // The controller is kept, not just the activity, so the test can pause the same screen and
        // later resume it with a new intent.
        ActivityController<EditViewActivity> screen = EditViewFlowTest.openEditScreenController();
        EditViewActivity edit = screen.get();
        // Waits for the edit panel fragment to exist before the makeup menu is entered.
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) != null);
        FacePaintPanel panel = MakeupMenuTest.enter(edit, BeautyMode.FACE_ART, FacePaintPanel.class);
        // The panel's more button is its download button; it must queue the intent to the
        // downloads screen.
        panel.getView().findViewById(R.id.moreButtonView).performClick();
        Intent toDownloads = shadowOf(edit).getNextStartedActivity();
        // Paused as it would be with the downloads screen on top, so that newIntent and resume
        // below follow a real return.
        screen.pause();
        ExtraDownloadActivity downloads = downloadFirstItem(toDownloads);
        // The downloads screen finishes itself after the download, leaving an intent for the edit
        // screen queued on its shadow.
        UnitsJobsTest.await(downloads::isFinishing);
        // That intent is delivered to the paused edit screen through newIntent before resume,
        // which is how the panel gets the item back.
        screen.newIntent(shadowOf(downloads).getNextStartedActivity()).resume();
        // Passes only when the edit data names exactly one pattern, art-9; the null check comes
        // first so the condition does not fail while no edit data exists yet.
        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getEditData() != null
                && Collections.singletonList("art-9").equals(StatusManager.getInstance().getDataEditCenter().getEditData().getPatternNames()));
        assertTrue(PanelDataCenter.hasPattern("art-9"));
    }
}
