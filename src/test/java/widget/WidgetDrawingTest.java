package widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetDrawingTest {
    @Test
    public void centredSeekBarProgressFillsFromTheCentreTowardsTheLevel() {
        // Built as SeekBarUnit builds its progress drawable.
        LevelListDrawable drawable = new LevelListDrawable();
        drawable.addLevel(0, 5000, new ReverseClipDrawable(new HalfColorDrawable(Color.RED, HalfColorDrawable.Align.LEFT), ReverseClipDrawable.Orientation.HORIZONTAL));
        drawable.addLevel(5001, 10000, new ClipDrawable(new HalfColorDrawable(Color.RED, HalfColorDrawable.Align.RIGHT), Gravity.LEFT, ClipDrawable.HORIZONTAL));
        drawable.setBounds(0, 0, 100, 10);
        Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);

        drawable.setLevel(2500);
        drawable.draw(new Canvas(bitmap));
        assertEquals(0, bitmap.getPixel(10, 5));
        assertEquals(Color.RED, bitmap.getPixel(30, 5));
        assertEquals(0, bitmap.getPixel(60, 5));

        bitmap.eraseColor(0);
        drawable.setLevel(7500);
        drawable.draw(new Canvas(bitmap));
        assertEquals(0, bitmap.getPixel(30, 5));
        assertEquals(Color.RED, bitmap.getPixel(60, 5));
        assertEquals(0, bitmap.getPixel(90, 5));
    }

    @Test
    public void tintFollowsTheViewState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TintableImageView view = new TintableImageView(activity);
        activity.setContentView(view);
        view.setColorFilter(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}}, new int[]{Color.RED, Color.GRAY}));
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setSelected(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setColorFilter((ColorStateList) null);
        assertEquals(null, view.getColorFilter());
    }
}
