/*
 * Runs the app's pages from the launcher under Robolectric and checks what each one shows or
 * starts, and gives helpers to other tests in the package: serve and stopServer for the app
 * server, await for work that finishes later on the main looper, and launcher, itemView and
 * clickItem for driving screens. A test that calls serve stores that server in the instance, and
 * the @After method stops it. Screens opened by a click are built from the intent the previous
 * activity recorded, not started by the system.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.adapter.FollowingPostAdapter;
import com.cyberlink.beautycircle.controller.fragment.PostListFragment;
import com.cyberlink.uma.UMA;
import com.cyberlink.uma.countly.Countly;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.perfectcorp.billing.BillingListeners;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import appserver.AppServer;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaStoreAlbumsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.IapSubscriptionChecker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPKeyProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.PurchaseHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LibraryPickerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.MoreMakeupActivity;

/** The jobs of the app's units and pages, reached from the launcher as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitsJobsTest {
    /**
     * Null until serve runs, so tests that never start a server leave nothing for stopServer to
     * stop; tests that call serve() can then add documents through this field.
     */
    private AppServer server;

    /** The server stand-in, which the app's domains point at. */
    AppServer serve() throws Exception {
        // Only the latest server is kept, so a second call leaves just the newer one for
        // stopServer.
        server = AppStartTest.serveApp();
        return server;
    }

    @After
    public void stopServer() {
        if (server != null) {
            AppStartTest.stopServing(server);
        }
    }

    static JsonObject json(String text) {
        // Gson throws if the text is valid JSON but not an object, such as an array.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The params of the last event in the analytics sink (events flushed first) that the filter takes, or null. */
    public static JsonObject lastEventParams(Context context, Predicate<JsonObject> filter) {
        UMA.flushEvents();
        File sink = new File(context.getFilesDir(), Countly.SINK_FILE);
        JsonObject found = null;
        try {
            // A missing sink file reads as no lines, so the result is then null.
            for (String line : sink.exists() ? Files.readAllLines(sink.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList()) {
                JsonObject event = JsonParser.parseString(line).getAsJsonObject();
                // Each match overwrites the last one, so the last matching line wins: with lines A
                // (match), B (no match), C (match), C's params are returned.
                if (filter.test(event)) {
                    found = event.getAsJsonObject("params");
                }
            }
        } catch (IOException e) {
            // Wrapping the error as unchecked keeps IOException out of the callers' signatures.
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it), 30 s at most: a busy machine is slow. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds costs nothing.
        // Each round moves the looper's clock 100 ms and sleeps 50 ms of real time so background
        // threads can post their results. 600 rounds give 30 s of real sleep and 60 s of looper
        // time.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // This final check fails the test with an AssertionError if the condition still does not
        // hold.
        assertTrue(condition.getAsBoolean());
    }

    /** The home screen, started from the manifest's launcher as the app starts. */
    static Activity launcher() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the test starts the same
        // screen the home screen would.
        return AppStartTest.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Lays the screen out at a phone's size (1080 x 1920). */
    public static void layOut(Activity activity) {
        layOut(activity.getWindow().getDecorView());
    }

    public static void layOut(View view) {
        // With EXACTLY the view takes 1080 x 1920 whatever its layout params ask for; laying it
        // out at the origin fixes its children's positions.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Lays the list out once it holds the position, and gives the item's view. */
    public static View itemView(RecyclerView list, int position) throws InterruptedException {
        // The wait needs both an adapter and enough items: position 3 needs at least 4.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position); // a list the panel has yet to fill has none
        // Layout makes the RecyclerView create and bind holders; without it
        // findViewHolderForAdapterPosition gives null.
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void clickItem(RecyclerView list, int position) throws InterruptedException {
        clickable(itemView(list, position)).performClick();
        // Idling runs what the click posted to the main looper, such as an adapter change or a
        // started screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view itself or its first descendant that listens to clicks. */
    static View clickable(View view) {
        // The search is depth-first and stops at the first view, the given one or a descendant,
        // that has a click listener. If none has one, the given view comes back and a click on it
        // does nothing. For example, an item root without a listener whose child layout holds a
        // listening button returns that button.
        for (int i = 0; !view.hasOnClickListeners() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = clickable(((ViewGroup) view).getChildAt(i));
            // The recursive call may return a child that has no listener, so it is checked again
            // before it is returned.
            if (child.hasOnClickListeners()) {
                return child;
            }
        }
        return view;
    }

    @Test
    public void photoPickerListsTheMediaStoreAndOpensTheEditScreenOnTheChosenPhoto() throws Exception {
        // Registers the media provider under the "media" authority so the picker's queries reach
        // its rows.
        Robolectric.setupContentProvider(MediaStoreAlbumsTest.MediaStore.class, "media");
        Activity launcher = launcher();
        launcher.findViewById(R.id.launcherNaturalMakeupBtn).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), pick.getComponent().getClassName());

        Activity picker = Robolectric.buildActivity(LibraryPickerActivity.class, pick).setup().get();
        RecyclerView albums = picker.findViewById(R.id.libraryAlbumView);
        clickItem(albums, 0); // "Camera" (the sample album is not listed)
        assertEquals(1, albums.getAdapter().getItemCount());
        RecyclerView photos = picker.findViewById(R.id.libraryPhotoView);
        assertEquals(View.VISIBLE, photos.getVisibility());
        picker.onBackPressed(); // back to the albums, then into the album again
        assertEquals(View.VISIBLE, albums.getVisibility());
        clickItem(albums, 0);
        clickItem(photos, 0); // Camera's photos newest first: c.jpg, a.jpg
        // Two photos in Camera, confirming the album opened again after going back.
        assertEquals(2, photos.getAdapter().getItemCount());

        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen gets the newest photo's file URI as the intent's data.
        assertEquals("file:///sdcard/DCIM/c.jpg", String.valueOf(edit.getData()));
        // Choosing a photo also closes the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void looksTileOpensTheMorePageWithTheServersCategories() throws Exception {
        // serve() starts the server and returns it, so the first put chains on it; each put adds
        // one document to the named collection.
        serve().put("makeupItems", json("{\"id\":1,\"guid\":\"mk1\",\"categoryId\":11,\"lastModified\":1}"));
        server.put("makeupItems", json("{\"id\":2,\"guid\":\"mk2\",\"categoryId\":12,\"lastModified\":2}"));
        server.put("categories", json("{\"id\":11,\"name\":\"Party\"}"));
        server.put("categories", json("{\"id\":12,\"name\":\"Office\"}"));
        Activity launcher = launcher();
        launcher.findViewById(R.id.launcherExtra).performClick();
        Intent more = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MoreMakeupActivity.class.getName(), more.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(MoreMakeupActivity.class, more).setup().get();
        RecyclerView list = page.findViewById(R.id.moreMakeupList);
        // premium title, premium row, free title, then the categories
        assertEquals("Party", ((TextView) itemView(list, 3).findViewById(R.id.categoryName)).getText().toString());
        assertEquals("Office", ((TextView) itemView(list, 4).findViewById(R.id.categoryName)).getText().toString());
        // 5 items are the 3 header rows plus the two categories.
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void launcherShowsTheCommunityFeed() throws Exception {
        FragmentActivity launcher = (FragmentActivity) launcher();
        Fragment feed = launcher.getSupportFragmentManager().findFragmentById(R.id.launcherFragmentContainer);
        assertTrue(feed instanceof PostListFragment);
        assertTrue(feed.isVisible());
        ListView list = feed.getView().findViewById(R.id.launcherList);
        assertTrue(list.isShown());
        // The list wraps its adapter because it has header views; the assertion unwraps it to
        // check the feed's own adapter.
        assertTrue(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof FollowingPostAdapter);
    }

    @Test
    public void billingAnswersUnpaidThroughThePurchaseHandler() throws Exception {
        launcher(); // the app's screens start the purchase handler
        AtomicReference<Set<String>> owned = new AtomicReference<>();
        // The set is read right after checkSkus returns, so the test expects the listener to have
        // been called by then.
        new PurchaseHandler().checkSkus(Lists.newArrayList(IAPKeyProvider.getProVersionSku()), new BillingListeners.QueryListener() {
            @Override
            public void onQueryFinished(Set<String> ownedSkus) {
                owned.set(ownedSkus);
            }
        });
        assertTrue(owned.get().isEmpty());
        // blockingGet waits for the single result of the subscription check.
        assertFalse(IapSubscriptionChecker.INSTANCE.checkSubscription(true).blockingGet());
        assertFalse(IAPInfo.getInstance().isPurchased());
        assertTrue(IAPInfo.getInstance().isFree());
    }
}
