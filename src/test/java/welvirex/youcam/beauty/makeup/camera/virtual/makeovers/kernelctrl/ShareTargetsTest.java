package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ShareDialog;

/** The share dialog lists the apps that take a photo (ShareActionProvider) and sends the photo to the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetsTest extends WithAppServer {
    @Test
    public void installedAppIsListedAndGetsThePhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // As a device starts the app, the provider its manifest declares starts the Facebook SDK on the app's id
        // (Robolectric creates no declared provider); the SDK's fetches and uploads to Facebook's servers run nothing here.
        FacebookSdk.setExecutor(task -> { });
        // Automatic app-event logging is switched off along with the executor, so starting the SDK
        // sends nothing.
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        // The provider is looked up by the authority the manifest gives it, and is created from
        // the class named in its ProviderInfo.
        ProviderInfo init = context.getPackageManager().resolveContentProvider(context.getPackageName() + ".FacebookInitProvider", 0);
        Robolectric.buildContentProvider(Class.forName(init.name).asSubclass(ContentProvider.class)).create(init);
        ComponentName gallery = new ComponentName("org.example.gallery", "org.example.gallery.Share");
        // The gallery needs a PackageInfo with applicationInfo set before the shadow package
        // manager will install it.
        PackageInfo app = new PackageInfo();
        app.packageName = gallery.getPackageName();
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(context.getPackageManager()).installPackage(app);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(gallery);
        // The filter matches what the share list queries for: ACTION_SEND, the DEFAULT category
        // and any image type.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        FragmentActivity activity = (FragmentActivity) AppStartTest.start(
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        ShareDialog dialog = new ShareDialog();
        Bundle args = new Bundle();
        Uri photo = Uri.parse("content://media/external/images/media/1");
        // "BUNDLE_KEY_URI" is the argument key from which the dialog reads the photo to share.
        args.putParcelable("BUNDLE_KEY_URI", photo);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "share");
        // Pending transactions are run so that the dialog's view exists before the list is looked
        // up.
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView list = dialog.getView().findViewById(R.id.shareDialogList);
        // The list is filled asynchronously, so the test waits until the adapter has at least one
        // entry.
        UnitsJobsTest.await(() -> list.getAdapter().getCount() > 0);

        // The test expects the installed gallery to be the last entry in the list.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(gallery, sent.getComponent());
        assertEquals(photo, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
