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
            AccountManager.saveAccount("token-1", null, false);
            EditViewFlowTest.importLook();
            EditViewActivity edit = EditViewFlowTest.openEditScreen();
            EditViewFlowTest.applyLook(edit);
            // the community server, as the app sets it from its first init answer (once a process)
            SdkInitializer.init(new SdkConfig.Builder().setCommunityServer(server.url()).build());

            // As the look's detail dialog opens the share screen (its share button).
            Intent share = new Intent(edit, LookSharingActivity.class).putExtras(edit.getIntent()).putExtra("Guid", "L1");
            ActivityController<LookSharingActivity> screen = Robolectric.buildActivity(LookSharingActivity.class, share).setup();
            LookSharingActivity sharing = screen.get();
            TextView categoryName = sharing.findViewById(R.id.category_name);
            UnitsJobsTest.await(() -> "Daily".contentEquals(categoryName.getText()));
            ((EditText) sharing.findViewById(R.id.about)).setText("My red look");
            int uploads = server.getUploads().size();
            sharing.findViewById(R.id.share_to).performClick();
            UnitsJobsTest.await(() -> server.getUploads().size() > uploads);

            String template = entry(server.getUploads().get(uploads), "makeup_template.xml");
            assertTrue(template, template.contains("feature=\"LIP_STICK\"") && template.contains("palette=\"C1\""));
            // The uploaded look goes on to the community's post page; coming back from it closes the screen.
            UnitsJobsTest.await(() -> {
                screen.pause().stop().restart().start();
                return sharing.isFinishing();
            });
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
            AccountManager.saveAccount("token-1", null, false);
            EditViewFlowTest.importLook();
            EditViewActivity edit = EditViewFlowTest.openEditScreen();
            EditViewFlowTest.applyLook(edit);
            SdkInitializer.init(new SdkConfig.Builder().setCommunityServer(server.url()).build());

            Intent share = new Intent(edit, LookSharingActivity.class).putExtras(edit.getIntent()).putExtra("Guid", "L1");
            ActivityController<LookSharingActivity> screen = Robolectric.buildActivity(LookSharingActivity.class, share).setup();
            LookSharingActivity sharing = screen.get();
            UnitsJobsTest.await(() -> sharing.findViewById(R.id.share_to).isClickable()); // the empty category list has come
            ((EditText) sharing.findViewById(R.id.about)).setText("My red look");
            int uploads = server.getUploads().size();
            sharing.findViewById(R.id.share_to).performClick();
            UnitsJobsTest.await(() -> server.getUploads().size() > uploads);
            UnitsJobsTest.await(() -> {
                screen.pause().stop().restart().start();
                return sharing.isFinishing();
            });
        } finally {
            AccountManager.saveAccount(null, null, false);
            AppStartTest.stopServing(server);
        }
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
