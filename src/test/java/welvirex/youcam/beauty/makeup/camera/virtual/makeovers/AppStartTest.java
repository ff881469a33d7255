package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServer;
import com.google.gson.JsonObject;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;

/**
 * Starts the app as Android does: the launcher named by the manifest, following the screens it
 * hands on to. Run as a program (README), it also prints the view tree and saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends WithAppServer {

    private static File outputDir = new File("target");

    public static void main(String[] args) {
        if (args.length > 0) {
            outputDir = new File(args[0]);
        }
        System.exit(JUnitCore.runClasses(AppStartTest.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Starts the activity for each intent, following the screens that finish and hand on; the app
     * starts as on a later start, its first-run tutorial done (OpeningTutorialTest shows the first).
     */
    public static Activity start(Intent intent) {
        QuickLaunchPreferenceHelper.setTutorialDone(true);
        Activity activity = null;
        for (int hop = 0; intent != null && hop < 5; hop++) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        return activity;
    }

    /**
     * Starts the server stand-in on this machine and points the app's domains at it (README); the
     * init answer is asked for again, as an earlier test's names that test's own server.
     */
    public static AppServer serveApp() throws Exception {
        QuickLaunchPreferenceHelper.setTutorialDone(true); // a later start, as in start()
        AppServer server = AppServer.start(0);
        // The server holds the acne turn-head animation that the launcher downloads by name.
        JsonObject animation = new JsonObject();
        animation.addProperty("name", "ymk_acne_turn_head_animation");
        PlainPanelsTest.serveZip(server, animation, "url", "md5", "0.png", "png");
        server.put("downloads", animation);
        System.setProperty(YMKNetworkAPI.SERVER_PROPERTY, server.url());
        YMKNetworkAPI.reinitialize();
        return server;
    }

    /**
     * Stops the server stand-in; the app's domains and init answer are its no more. The launcher's
     * banner query ends first: its end comes through the main looper, which Robolectric empties after
     * each test, and its in-flight mark (LauncherBannerRequest's static) would stay for the later tests
     * of the sandbox, whose banner requests (a kiosk's brand set-up among them) would wait for ever.
     */
    public static void stopServing(AppServer server) {
        try {
            UnitsJobsTest.await(() -> ReflectionHelpers.getStaticField(LauncherBannerRequest.class, "queryDisposable")
                    == ReflectionHelpers.getStaticField(LauncherBannerRequest.class, "emptyDisposable"));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        System.clearProperty(YMKNetworkAPI.SERVER_PROPERTY);
        YMKNetworkAPI.setInitResponse(null);
        server.stop();
    }

    @Test
    public void launcherFromManifestShowsHomeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context, Globals.getInstance());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names a launcher", launch);
        Activity activity = start(launch);
        assertEquals(LauncherActivity.class, activity.getClass());

        View root = activity.getWindow().getDecorView();
        UnitsJobsTest.layOut(root);
        assertNotNull(activity.findViewById(R.id.launcherFragmentContainer));
        printTree(root, "");
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        outputDir.mkdirs();
        File png = new File(outputDir, "launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTree(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTree(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
