package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.support.v4.app.DialogFragment;

/** The base of the app's full-screen dialogs (share pages, unlock look). */
public class BaseDialogFragment extends DialogFragment {
}
