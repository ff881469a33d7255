/*
 * Shows one-time hint dialogs that close when their content is tapped. Each Type maps through a
 * static EnumMap to a preference key and a layout. create returns null when the type has no entry
 * or its key is already set; otherwise it records the key as shown and builds the dialog with that
 * layout.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.EnumMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;

import widget.dialogs.BaseDialog;

public class TouchDismissDialog extends BaseDialog {

    private static final class DialogSpec {
        final String key;
        final int layoutRes;

        private DialogSpec(String key, int layoutRes) {
            this.key = key;
            this.layoutRes = layoutRes;
        }
    }

    public static enum Type {
        CAMERA_LIVE_MAKEUP_HINT
    }

    /**
     * Filled once in the static block; a Type without an entry makes create return null.
     */
    private static final Map<Type, DialogSpec> configs = new EnumMap<>(Type.class);

    static {
        configs.put(Type.CAMERA_LIVE_MAKEUP_HINT,
                new DialogSpec("HAS_SHOWN_INTRO_CAMERA_LIVE_MAKEUP_HINT", R.layout.camera_live_makeup_hint));
    }

    @Nullable
    public static Dialog create(@NonNull Activity activity, Type type) {
        DialogSpec spec = configs.get(type);
        if (null == spec) {
            return null;
        }
        if (PreferenceHelper.getBoolean(spec.key, false)) {
            return null;
        } else {
            // The flag is stored when the dialog is built, so later calls return null even if this
            // dialog is never shown.
            PreferenceHelper.putBoolean(spec.key, true);
        }
        return new TouchDismissDialog(activity, spec.layoutRes);
    }

    public TouchDismissDialog(@NonNull Activity context, int layoutResID) {
        super(context, layoutResID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tapping anywhere on the content view dismisses the dialog.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
