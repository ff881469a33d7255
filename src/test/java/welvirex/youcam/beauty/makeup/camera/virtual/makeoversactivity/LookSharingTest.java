package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.SdkConfig;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.SdkInitializer;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;

/** LookSharingActivity shares the look of the current edit session. */
@RunWith(RobolectricTestRunner.class)
public class LookSharingTest {

    /** Without an edit session there is no look to share: the screen hands on to the launcher and closes. */
    @Test
    public void withoutAnEditSessionTheScreenReturnsToTheLauncher() {
        StatusManager.getInstance().clearImageStates(); // as the camera leaves it (another test of this sandbox may edit)
        Intent share = new Intent(RuntimeEnvironment.getApplication(), LookSharingActivity.class).putExtra("Guid", "L1");
        LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, share).setup().get();
        assertEquals(LauncherActivity.class.getName(), shadowOf(sharing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sharing.isFinishing());
    }

    /** The look on the edited photo is shared: the community server gets its look file, in the category it lists. */
    @Test
    public void lookOfTheEditSessionIsUploadedToTheCommunity() throws Exception {
        AppServer server = AppStartTest.serveApp();
        try {
            JsonObject category = new JsonObject();
            category.addProperty("id", 7);
            category.addProperty("name", "Daily");
            server.put("lookTypes", category);
            ActivityController<LookSharingActivity> screen = openSharing(server);
            LookSharingActivity sharing = screen.get();
            TextView categoryName = sharing.findViewById(R.id.category_name);
            UnitsJobsTest.await(() -> "Daily".contentEquals(categoryName.getText()));
            byte[] upload = share(sharing, server);

            String template = entry(upload, "makeup_template.xml");
            assertTrue(template, template.contains("feature=\"LIP_STICK\"") && template.contains("palette=\"C1\""));
            awaitPostPage(screen);
        } finally {
            AccountManager.saveAccount(null, null, false);
            AppStartTest.stopServing(server);
        }
    }

    /** When the community lists no category, the look is still uploaded and goes on to the post page. */
    @Test
    public void lookIsSharedWhenTheCommunityListsNoCategory() throws Exception {
        AppServer server = AppStartTest.serveApp();
        try {
            ActivityController<LookSharingActivity> screen = openSharing(server);
            LookSharingActivity sharing = screen.get();
            UnitsJobsTest.await(() -> sharing.findViewById(R.id.share_to).isClickable()); // the empty category list has come
            share(sharing, server);
            awaitPostPage(screen);
        } finally {
            AccountManager.saveAccount(null, null, false);
            AppStartTest.stopServing(server);
        }
    }

    /** A signed-in user's edit session with the look L1 on it, and its share screen opened as the look's detail dialog opens it (its share button). */
    private static ActivityController<LookSharingActivity> openSharing(AppServer server) throws Exception {
        AccountManager.saveAccount("token-1", null, false);
        EditViewFlowTest.importLook();
        EditViewActivity edit = EditViewFlowTest.openEditScreen();
        EditViewFlowTest.applyLook(edit);
        // the community server, as the app sets it from its first init answer (once a process)
        SdkInitializer.init(new SdkConfig.Builder().setCommunityServer(server.url()).build());
        Intent share = new Intent(edit, LookSharingActivity.class).putExtras(edit.getIntent()).putExtra("Guid", "L1");
        return Robolectric.buildActivity(LookSharingActivity.class, share).setup();
    }

    /** Writes about the look and taps share: gives the look file the community server got. */
    private static byte[] share(LookSharingActivity sharing, AppServer server) throws Exception {
        ((EditText) sharing.findViewById(R.id.about)).setText("My red look");
        int uploads = server.getUploads().size();
        sharing.findViewById(R.id.share_to).performClick();
        UnitsJobsTest.await(() -> server.getUploads().size() > uploads);
        return server.getUploads().get(uploads);
    }

    /** The uploaded look goes on to the community's post page; coming back from it closes the screen. */
    private static void awaitPostPage(ActivityController<LookSharingActivity> screen) throws Exception {
        UnitsJobsTest.await(() -> {
            screen.pause().stop().restart().start();
            return screen.get().isFinishing();
        });
    }

    private static String entry(byte[] zip, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().equals(name)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new AssertionError("no " + name + " in the upload");
    }
}
