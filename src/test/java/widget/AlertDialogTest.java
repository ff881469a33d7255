package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

import widget.dialogs.AlertDialog;
import widget.dialogs.BusyIndicatorDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
    @Test
    public void alertDialogShowsItsTextAndHandsTheClickedButtonOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger clicked = new AtomicInteger();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Title")
                .setMessage("Delete it?")
                .setPositiveButton("OK", (d, which) -> clicked.set(which))
                .setNegativeButton("Cancel", null)
                .show();
        assertTrue(dialog.isShowing());
        assertEquals("Delete it?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void busyIndicatorShowsAfterItsDelayAndClosesAtTimeout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BusyIndicatorDialog busy = new BusyIndicatorDialog.Builder(activity).setDelay(100L).setTimeout(1000L).build();
        busy.setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId);
        busy.show();
        assertFalse(busy.isShowing());
        ShadowLooper.idleMainLooper(100L, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(busy.isShowing());
        ShadowLooper.idleMainLooper(1000L, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(busy.isShowing());
    }
}
