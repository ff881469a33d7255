package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;

/** The week-star page of a server banner, a SKU's sponsor page, and a beauty-tip category's films with their playback. */
@RunWith(RobolectricTestRunner.class)
public class WeekStarSponsorTipsTest extends WithAppServer {

    static byte[] png(int color) {
        Bitmap image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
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
