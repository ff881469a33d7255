package com.pf.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    @Test
    public void refusedRequiredPermissionRunsTheDeniedFlow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionRequest request = new PermissionRequest.FlowBuilder(activity, 0)
                .requiredPermissions(Collections.singletonList(Manifest.permission.CAMERA))
                .fallbackActivity(Activity.class)
                .build();
        final StringBuilder calls = new StringBuilder();
        request.request().subscribe(new PermissionRequest.FlowCallback(request, 7) {
            @Override
            public void onComplete() {
                calls.append("complete,");
            }

            @Override
            public void onDenied() {
                calls.append("denied");
            }
        });

        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag("PermissionRequest");
        fragment.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{-1});

        assertEquals("complete,denied", calls.toString());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
