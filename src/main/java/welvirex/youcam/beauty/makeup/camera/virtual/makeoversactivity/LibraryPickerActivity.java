package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.Serializable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.LibraryViewFragment;

/**
 * The photo picker screen: the library view of the device's photos (fragment_library_view); the
 * chosen photo opens the next screen, the edit screen.
 */
public class LibraryPickerActivity extends BaseFragmentActivity {
    /** The extra that holds the State the screen is started with. */
    public static final String EXTRA_STATE = "LibraryPickerActivity.State";

    private State state;

    /** What the picker is for: the name of the screen a chosen photo goes to. */
    public static class State implements Serializable {
        private final String nextScreen;

        public State(String nextScreen) {
            this.nextScreen = nextScreen;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_picker);
        state = createState();
        resetGlobalState();
    }

    /** The State of the starting intent; a picker for the edit screen when there is none. */
    protected State createState() {
        State started = (State) getIntent().getSerializableExtra(EXTRA_STATE);
        return started != null ? started : new State("editView");
    }

    /** Kept by the picker for the edit screen: its callers set the session before starting it. */
    protected void resetGlobalState() {
    }

    /** The edit screen finishes the app's other screens when it closes. */
    protected void putIntentExtras(Intent data) {
        data.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true);
    }

    /** Nothing is selected before a photo is chosen. */
    protected void clearSelection() {
    }

    /** The screen a chosen photo opens: the edit screen. */
    protected Class<?> getNextActivityClass() {
        return EditViewActivity.class;
    }

    /**
     * Opens the next screen on the chosen photo (its media store id the status manager's image id, its
     * file as the intent's data) and closes the picker.
     */
    public void onPhotoSelected(long mediaId) {
        String path = AlbumRepository.getMediaRecordDao().getFilePath(mediaId);
        Globals.getInstance().setSelectedPath(path);
        StatusManager.getInstance().setImageId(mediaId, null);
        StatusManager.getInstance().removeImageState(mediaId); // a picked photo's edit starts over, without an earlier edit's history
        Intent intent = new Intent(this, getNextActivityClass());
        if (path != null) {
            intent.setData(Uri.fromFile(new File(path)));
        }
        intent.putExtras(getIntent());
        putIntentExtras(intent);
        startActivity(intent);
        finish();
    }

    /** Back leaves an album's photos for the albums, and the albums for the screen before. */
    @Override
    public void handleBackPress() {
        clearSelection();
        ((LibraryViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_library_view)).handleBackPressed();
    }
}
