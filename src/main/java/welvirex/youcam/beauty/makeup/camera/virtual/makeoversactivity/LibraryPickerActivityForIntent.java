/*
 * Adapts the library picker to an intent-driven flow. It names its own state, registers itself
 * with ActivityRegistry once created, clears the global selected path and the StatusManager image
 * ids on reset, marks its result so not all activities finish, and routes on to
 * EditViewActivityForIntent.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;

import com.cyberlink.beautycircle.utility.ActivityRegistry;

import java.util.List;
import java.util.UUID;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;

public final class LibraryPickerActivityForIntent extends LibraryPickerActivity {
    public LibraryPickerActivityForIntent() {
        super();
    }

    @Override
    protected State createState() {
        return new State("editViewForIntent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes after super.onCreate, so ActivityRegistry only sees an activity the
        // parent has fully set up.
        ActivityRegistry.register(this);
    }

    @Override
    protected void resetGlobalState() {
        Globals.resetState();
        Globals.getInstance().setSelectedPath(((String)null));
        // The id list and the UUID are both set to null together, so no images stay marked in
        // StatusManager.
        StatusManager.getInstance().setImageIds(((List)null), ((UUID)null));
    }

    @Override
    protected void putIntentExtras(Intent data) {
        // The flag is written explicitly as false rather than left absent.
        data.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", false);
    }

    @Override
    protected void clearSelection() {
        // Unlike resetGlobalState, only the selected path is cleared here; the other Globals state
        // and the StatusManager ids remain.
        Globals.getInstance().setSelectedPath(((String)null));
    }

    @Override
    protected Class<?> getNextActivityClass() {
        return EditViewActivityForIntent.class;
    }
}
