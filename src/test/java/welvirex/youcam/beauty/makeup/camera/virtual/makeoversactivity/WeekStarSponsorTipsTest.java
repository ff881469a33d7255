package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.DetailDialog;

/** The week-star page of a server banner, a SKU's sponsor page (from a look's details), and a beauty-tip category's films with their playback. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the edit screen's lipstick panel starts on the first lipstick SKU the app holds, which is this test's only here.
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs")
public class WeekStarSponsorTipsTest extends WithAppServer {

    static byte[] png(int color) {
        Bitmap image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A week-star banner of the server opens its page from the launcher: its image, its two looks; the button tries the picked one. */
    @Test
    public void weekStarBannerOpensItsLooksAndTriesThePickedOne() throws Exception {
        server.put("makeupItems", JsonParser.parseString("{\"id\":1,\"guid\":\"L1\",\"name\":\"Rose\",\"categoryId\":5,\"lastModified\":1}").getAsJsonObject());
        server.put("makeupItems", JsonParser.parseString("{\"id\":2,\"guid\":\"L2\",\"name\":\"Coral\",\"categoryId\":5,\"lastModified\":1}").getAsJsonObject());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[]{"banner_16to9.jpg", "banner_4to3.jpg", "try_16to9.jpg", "try_4to3.jpg"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(png(Color.MAGENTA));
            }
        }
        server.put("banners", JsonParser.parseString("{\"adUnitID\":\"PF_YMK_LAUNCHER_BANNER_ROTATE\","
                + "\"adUnit\":{\"adUnitID\":\"PF_YMK_LAUNCHER_BANNER_ROTATE\",\"rotationPeriod\":5000},"
                + "\"banners\":[{\"adUnitItemID\":\"star-1\",\"type\":\"WEEK_STAR_BANNER\",\"lastModified\":1,\"rotationMS\":5000,"
                + "\"endDate\":" + (System.currentTimeMillis() + 86_400_000L) + ",\"adImageURL\":\"" + server.putFile(zip.toByteArray()) + "/star.zip\","
                + "\"weekStar\":{\"guids\":[\"L1\",\"L2\"],\"button\":\"Try the star's look\"}}]}").getAsJsonObject());

        // An earlier test's banners stay in this process's memory: the reload that a country change asks for drops them.
        LauncherBannerRequest.forceReload = true;
        Activity launcher = AppStartTest.start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        ViewPager banners = launcher.findViewById(R.id.launcher_banner_viewpager);
        ImageView[] banner = new ImageView[1];
        UnitsJobsTest.await(() -> {
            for (int i = 0; i < banners.getChildCount(); i++) {
                ImageView image = banners.getChildAt(i).findViewById(R.id.banner_image);
                if (image != null && image.hasOnClickListeners()) {
                    banner[0] = image;
                }
            }
            return banner[0] != null;
        });
        banner[0].performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WeekStarActivity.class.getName(), open.getComponent().getClassName());

        WeekStarActivity page = Robolectric.buildActivity(WeekStarActivity.class, open).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.weekStarImage)).getDrawable()).getBitmap();
        assertEquals("the banner's try image", Color.MAGENTA, shown.getPixel(0, 0));
        ListView looks = page.findViewById(R.id.weekStarLooks);
        UnitsJobsTest.await(() -> looks.getCount() == 2);
        assertEquals("Coral", looks.getItemAtPosition(1));
        looks.performItemClick(null, 1, 1);
        TextView button = page.findViewById(R.id.weekStarButton);
        assertEquals("Try the star's look", button.getText().toString());
        button.performClick();
        Intent tried = shadowOf(page).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), tried.getComponent().getClassName());
        assertEquals("ymk://action/trymakeupcamlooks/?Guid=L2", tried.getDataString());
    }

    /**
     * A look detail's product row opens the SKU's more-info page: the edit screen's lipstick (a SKU whose more-info link is
     * a web page) is saved to the share page, whose look picture opens the look's details; the lipstick's row there opens
     * the sponsor page, which loads that page.
     */
    @Test
    public void lookDetailsProductRowOpensItsSponsorPage() throws Exception {
        String page = server.url() + "/sponsor/consult";
        JsonObject sku = PlainPanelsTest.serveSku(server, "lipstick", "LIP_STICK");
        sku.addProperty("moreInfoUrl", page);
        server.put("skus", sku);
        PlainPanelsTest.startAndDownload("lipstick");
        EditViewActivity edit = MakeupMenuTest.openEditScreen();
        RecyclerView colours = edit.getSupportFragmentManager().findFragmentById(R.id.editViewPanel).getView().findViewById(R.id.colorGridView);
        UnitsJobsTest.await(() -> colours.getAdapter() != null);
        UnitsJobsTest.itemView(colours, 1).performClick(); // after "none"
        View save = edit.findViewById(R.id.topToolBarSaveBtn);
        UnitsJobsTest.await(save::isEnabled);
        save.performClick();
        UnitsJobsTest.await(() -> edit.getSupportFragmentManager().findFragmentByTag("SharePageDialog") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screen's click guard lets one click a moment through
        edit.getSupportFragmentManager().findFragmentByTag("SharePageDialog").getView().findViewById(R.id.sharePageTipImage).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(details), details instanceof DetailDialog);
        UnitsJobsTest.itemView(details.findViewById(R.id.look_details), 1).performClick(); // under the products' header
        Intent open = shadowOf(edit).getNextStartedActivity();
        assertEquals(SponsorConsultActivity.class.getName(), open.getComponent().getClassName());
        SponsorConsultActivity consult = Robolectric.buildActivity(SponsorConsultActivity.class, open).setup().get();
        assertEquals(page, shadowOf((WebView) consult.findViewById(R.id.webViewerWebView)).getLastLoadedUrl());
    }

    /** Nothing in the app opens a tip category (README): its intent does; its two films come from the server, a tap plays one. */
    @Test
    public void tipCategoryListsItsFilmsFromTheServerAndATapPlaysOne() throws Exception {
        String thumbnail = server.putFile(png(Color.BLUE));
        for (int id = 1; id <= 2; id++) {
            server.put("films", String.valueOf(id), JsonParser.parseString("{\"filmId\":" + id + ",\"categoryId\":7,\"source\":\"Youtube\","
                    + "\"description\":\"Tip " + id + "\",\"thumbnailURL\":\"" + thumbnail + "\",\"url\":\"" + server.url() + "/films/" + id + ".mp4\"}").getAsJsonObject());
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BeautyTipCategoryActivity.class)
                .putExtra(BeautyTipCategoryActivity.EXTRA_CATEGORY_ID, 7L);
        BeautyTipCategoryActivity page = Robolectric.buildActivity(BeautyTipCategoryActivity.class, open).setup().get();
        GridView grid = page.findViewById(R.id.beautyTipFilmGrid);
        UnitsJobsTest.await(() -> grid.getCount() == 2);
        UnitsJobsTest.layOut(page);
        // The last row asks for the next page; the end of the list leaves the films listed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, grid.getCount());
        assertEquals("Tip 2", ((TextView) grid.getChildAt(1).findViewById(R.id.filmItemDescription)).getText().toString());

        grid.getChildAt(1).performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoPlaybackActivity.class.getName(), play.getComponent().getClassName());
        VideoPlaybackActivity player = Robolectric.buildActivity(VideoPlaybackActivity.class, play).setup().get();
        VideoView video = player.findViewById(R.id.videoPlaybackView);
        assertEquals(server.url() + "/films/2.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
