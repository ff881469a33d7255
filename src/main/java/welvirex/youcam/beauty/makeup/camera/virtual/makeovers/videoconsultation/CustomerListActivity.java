/*
 * Reuses the calling-history layout under a customer-list title to show a CustomerListFragment.
 * The header back button and the system back action both route through handleBackPress to that
 * fragment.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

public class CustomerListActivity  extends BaseFragmentActivity{
    private CustomerListFragment customerListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares activity_calling_history, so the same back button and fragment_container ids are
        // found here.
        setContentView(R.layout.activity_calling_history);
        ((TextView)findViewById(R.id.title)).setText(R.string.consultation_customer_list);
        findViewById(R.id.history_back_button).setOnClickListener(this::onBackClick);
        showCustomerList();
    }

    private void onBackClick(View v){
        handleBackPress();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("CUSTOMER_LIST_ACTIVITY");
        super.onPause();
    }

    /**
     * Called only from onCreate, so customerListFragment is set for the rest of the activity's
     * life.
     */
    private void showCustomerList() {
        customerListFragment = new CustomerListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, customerListFragment).commit();
    }

    @Override
    public void handleBackPress() {
        // After onCreate the fragment field is never null, so navigation is left to the fragment's
        // onBackPressed. The launcher fallback only applies before that point.
        if (customerListFragment != null){
            customerListFragment.onBackPressed();
        }
        else {
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
        }
    }
}
