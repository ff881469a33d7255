package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.content.Intent;
import android.os.Bundle;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.OneOnOnePreviewUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

/**
 * The beauty advisor's menu, opened by the launcher's advisor tile: the advisor's customers (each
 * opens the calling history with that customer), or a preview consultation, entered once the
 * consultation server knows the user as an advisor. Back goes to the launcher, which the tile closed.
 */
public class BAChatMenuActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ba_chat_menu);
        findViewById(R.id.ba_menu_back_button).setOnClickListener(v -> handleBackPress());
        findViewById(R.id.ba_menu_customer_list).setOnClickListener(v -> startActivity(new Intent(this, CustomerListActivity.class)));
        findViewById(R.id.ba_menu_preview).setOnClickListener(v -> OneOnOnePreviewUtility.checkBeautyAdvisorAndEnter(this));
    }

    @Override
    public void handleBackPress() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }
}
