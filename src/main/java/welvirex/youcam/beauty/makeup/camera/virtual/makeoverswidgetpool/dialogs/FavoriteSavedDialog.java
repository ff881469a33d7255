package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.app.Activity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

import widget.dialogs.BaseDialog;

/**
 * Tells the user that an item was added to the favourites; a tap anywhere closes it.
 */
public class FavoriteSavedDialog extends BaseDialog {

    public FavoriteSavedDialog(Activity activity) {
        super(activity, R.layout.dialog_favorite_saved);
        getContentView().setOnClickListener(v -> dismiss());
    }
}
