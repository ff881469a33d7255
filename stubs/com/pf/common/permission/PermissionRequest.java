// Stand-in for the maker's com.pf.common.permission.PermissionRequest: asks Android for runtime permissions
// through a headless fragment, then runs the caller's flow (callback hooks; message, finish or redirect on denial).
package com.pf.common.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

public final class PermissionRequest {
    private final Activity activity;
    private final Collection<String> required;
    private final Collection<String> optional;
    private final int deniedMessage;
    private final boolean finishOnDenied;
    private final Class<? extends Activity> fallbackActivity;
    private int requestCode = 1;

    private PermissionRequest(FlowBuilder builder) {
        activity = builder.activity;
        required = builder.required;
        optional = builder.optional;
        deniedMessage = builder.deniedMessage;
        finishOnDenied = builder.finishOnDenied;
        fallbackActivity = builder.fallbackActivity;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, Collection<String> permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the required and optional permissions not yet held; emits whether all required ones are granted. */
    public Single<Boolean> request() {
        return Single.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : concat(required, optional)) {
                if (!hasPermission(activity, permission)) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                emitter.onSuccess(true);
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.onResult = () -> emitter.onSuccess(hasPermissions(activity, required));
            activity.getFragmentManager().beginTransaction().add(fragment, "PermissionRequest").commitNowAllowingStateLoss();
            fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        });
    }

    private static List<String> concat(Collection<String> a, Collection<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    private void runDeniedFlow() {
        if (deniedMessage != 0) {
            Toast.makeText(activity, deniedMessage, Toast.LENGTH_LONG).show();
        }
        if (fallbackActivity != null) {
            activity.startActivity(new Intent(activity, fallbackActivity));
            activity.finish();
        } else if (finishOnDenied) {
            activity.finish();
        }
    }

    /** Receives the system's answer for one request, then removes itself. */
    public static final class RequestFragment extends Fragment {
        Runnable onResult;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (onResult != null) {
                onResult.run();
            }
        }
    }

    public static final class FlowBuilder {
        private final Activity activity;
        private final int deniedMessage;
        private Collection<String> required = Collections.emptyList();
        private Collection<String> optional = Collections.emptyList();
        private boolean finishOnDenied;
        private Class<? extends Activity> fallbackActivity;

        /** deniedMessage: string resource shown when a required permission is refused (0: none). */
        public FlowBuilder(Activity activity, int deniedMessage) {
            this.activity = activity;
            this.deniedMessage = deniedMessage;
        }

        public FlowBuilder requiredPermissions(Collection<String> permissions) {
            required = permissions;
            return this;
        }

        public FlowBuilder optionalPermissions(Collection<String> permissions) {
            optional = permissions;
            return this;
        }

        /** Finishes the asking activity when a required permission is refused. */
        public FlowBuilder finishOnDenied() {
            finishOnDenied = true;
            return this;
        }

        /** Opens this activity, and finishes the asking one, when a required permission is refused. */
        public FlowBuilder fallbackActivity(Class<? extends Activity> activityClass) {
            fallbackActivity = activityClass;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }

    /** Subscribe it to request(): onComplete runs first whatever the outcome, then onGranted or onDenied. */
    public abstract static class FlowCallback implements Consumer<Boolean> {
        private final PermissionRequest request;

        protected FlowCallback(PermissionRequest request) {
            this.request = request;
        }

        /** requestCode: the code the system request is made with. */
        protected FlowCallback(PermissionRequest request, int requestCode) {
            this(request);
            request.requestCode = requestCode;
        }

        @Override
        public final void accept(Boolean granted) {
            onComplete();
            if (granted) {
                onGranted();
            } else {
                onDenied();
                request.runDeniedFlow();
            }
        }

        public void onComplete() {
        }

        public void onGranted() {
        }

        public void onDenied() {
        }
    }
}
