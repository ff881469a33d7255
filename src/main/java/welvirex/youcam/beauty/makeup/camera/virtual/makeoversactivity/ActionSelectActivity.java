/*
 * Offers a choice between a library photo and taking a photo for the action URL passed as
 * RedirectUrl, forwarding the OldIntent extra to ActionUrlHelper. When the URL's first path
 * segment equals the tryMakeupCollection string, either choice opens that collection in "Edit" or
 * "Live" mode; otherwise it opens the edit or live flow directly. Each choice, and a tap outside,
 * finishes the activity with a fast fade-out. After the first layout pass, the wrap view is placed
 * next to a target rectangle taken from the URL query, or centered on screen when that fails.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pf.common.text.StringHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;

public class ActionSelectActivity extends BaseFragmentActivity {
    private final static String TAG = "ActionSelectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actionselect);

        Intent intent = getIntent();
        final String redirectUrl = intent.getStringExtra("RedirectUrl");
        final Intent oldIntent = intent.getParcelableExtra("OldIntent");
        View itemPhotoLibrary = findViewById(R.id.itemPhotoLibrary);
        if (itemPhotoLibrary != null) {
            itemPhotoLibrary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri uri = Uri.parse(redirectUrl);
                        List<String> paths = uri.getPathSegments();
                        // An empty path list skips the collection check and falls to openEdit.
                        if (!CollectionUtils.isEmpty(paths) && getString(R.string.tryMakeupCollection).equals(paths.get(0))) {
                            ActionUrlHelper.openCollection(ActionSelectActivity.this, uri, "Edit", oldIntent);
                        } else {
                            ActionUrlHelper.openEdit(ActionSelectActivity.this, uri, oldIntent);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "", e);
                    } finally {
                        finishWithExitAnimation();
                    }
                }
            });
        }

        View itemTakePhoto = findViewById(R.id.itemTakePhoto);
        if (itemTakePhoto != null) {
            itemTakePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri uri = Uri.parse(redirectUrl);
                        List<String> paths = uri.getPathSegments();
                        if (!CollectionUtils.isEmpty(paths) && getString(R.string.tryMakeupCollection).equals(paths.get(0))) {
                            ActionUrlHelper.openCollection(ActionSelectActivity.this, uri, "Live", oldIntent);
                        } else {
                            ActionUrlHelper.openLive(ActionSelectActivity.this, uri, oldIntent);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "", e);
                    } finally {
                        finishWithExitAnimation();
                    }
                }
            });
        }
        final View itemWrapPhoto = findViewById(R.id.item_wrap_photo);
        if (itemWrapPhoto != null) {
            /* Relocate Camera Roll Wrap Button's position */
            final ViewTreeObserver vto = itemWrapPhoto.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes the placement run once, on the first
                    // layout, when the view's size is known.
                    itemWrapPhoto.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    boolean useDefaultPos = false;
                    try {
                        Uri uri = Uri.parse(redirectUrl);
                        // A missing or non-integer value for any of the four query parameters
                        // throws, which sets the default-position fallback.
                        int x = Integer.parseInt(StringHelper.clean(uri.getQueryParameter("_tryItPositionX")));
                        int y = Integer.parseInt(StringHelper.clean(uri.getQueryParameter("_tryItPositionY")));
                        int w = Integer.parseInt(StringHelper.clean(uri.getQueryParameter("_tryItWidth")));
                        int h = Integer.parseInt(StringHelper.clean(uri.getQueryParameter("_tryItHeight")));

                        // Centers the view over the target, e.g. x=100, w=200 and view width 80
                        // give 100 + 100 - 40 = 160.
                        x = x + w / 2 - itemWrapPhoto.getWidth() / 2;
                        int offset = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);
                        // The view goes above the target with a small gap, e.g. y=300, view height
                        // 120, offset 4 give top 176; with y=100 the top would be -24, so the
                        // below branch is used.
                        int top = y - itemWrapPhoto.getHeight() - offset;
                        if (top >= 0) {
                            itemWrapPhoto.setX(x);
                            itemWrapPhoto.setY(top);
                        } else {
                            // Not enough room above the target: show the rotated button below it
                            itemWrapPhoto.setBackgroundResource(R.drawable.bg_actionselect_rotate);
                            itemWrapPhoto.setX(x);
                            itemWrapPhoto.setY(y + h + offset);
                        }
                    } catch (Exception e) {
                        useDefaultPos = true;
                    }

                    // The fallback restores the normal background and centers the view on the
                    // display using integer division.
                    if (useDefaultPos) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        itemWrapPhoto.setBackgroundResource(R.drawable.bg_actionselect);
                        itemWrapPhoto.setX((dm.widthPixels - itemWrapPhoto.getWidth()) / 2);
                        itemWrapPhoto.setY((dm.heightPixels - itemWrapPhoto.getHeight()) / 2);
                    }
                }
            });
        }
        View itemOutside = findViewById(R.id.itemOutside);
        if (itemOutside != null) {
            itemOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithExitAnimation();
                }
            });
        }
    }

    private void finishWithExitAnimation() {
        finish();
        overridePendingTransition(0, R.anim.fade_out_faster);
    }
}
