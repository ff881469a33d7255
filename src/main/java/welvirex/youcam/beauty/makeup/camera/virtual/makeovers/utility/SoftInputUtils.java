package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.text.TextUtils;

import com.pf.common.utility.ToastUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import widget.dialogs.AlertDialog;

/** Asks for a name in a dialog with a text field, checked by the caller before it is taken. */
public final class SoftInputUtils {

    private SoftInputUtils() {
    }

    /** Starts with the given text, or with the callback's default name when that is empty. */
    public static void show(Activity activity, String text, InputCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .withoutTitle()
                .enableInput()
                .setInputText(TextUtils.isEmpty(text) ? callback.getDefaultName() : text)
                .setNegativeButton(R.string.dialog_Cancel, (dialog, which) -> callback.onCancel(CancelType.BUTTON))
                .setPositiveButton(R.string.dialog_Ok, (AlertDialog.InputListener) (dialog, which, name) -> {
                    switch (callback.checkName(name)) {
                        case NAME_VALID:
                            callback.onInput(name);
                            ToastUtils.show(callback.getSuccessMessage());
                            break;
                        case NAME_CONFLICT:
                            ToastUtils.show(callback.getConflictMessage());
                            break;
                        default:
                            callback.onCancel(CancelType.EMPTY_NAME);
                            break;
                    }
                })
                .create()
                .show();
    }

    public enum CheckResult {
        NAME_VALID, NAME_EMPTY, NAME_CONFLICT
    }

    /** Why no name was taken: the cancel button, or an empty name. */
    public enum CancelType {
        BUTTON, EMPTY_NAME
    }

    public interface InputCallback {
        CheckResult checkName(String name);

        void onInput(Object result);

        String getDefaultName();

        String getSuccessMessage();

        String getConflictMessage();

        void onCancel(CancelType type);
    }
}
