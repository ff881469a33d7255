/*
 * Reuses PostActivity unchanged, except that after the base has created its views it hides the
 * general bottom bar when the layout has one.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.view.View;

import com.cyberlink.beautycircle.controller.activity.PostActivity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public final class AiBaPostActivity extends PostActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View view = findViewById(R.id.general_bottom_bar);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
