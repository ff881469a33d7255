package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * Shows the app's legal notices, with a button that closes it.
 */
public class LegalDialogFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_legal, container, false);
        view.findViewById(R.id.legalCloseButton).setOnClickListener(v -> dismiss());
        return view;
    }
}
