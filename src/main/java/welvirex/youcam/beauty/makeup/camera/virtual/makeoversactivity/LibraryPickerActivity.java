package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.utility.Log;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.AlbumRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecordDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFile;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFileDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.LibraryViewFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.Md5Utils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.PhotoChooser;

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

    /**
     * Completes the emitter once sample photos are available and the first sample photo is stored in
     * the shared reference.
     */
    static final class SamplePhotoLoader implements CompletableOnSubscribe {
        final AtomicReference samplePhotoReference;

        SamplePhotoLoader(AtomicReference reference) {
            super();
            this.samplePhotoReference = reference;
        }

        @Override
        public void subscribe(CompletableEmitter emitter) throws Exception {
            if (Md5Utils.isSampleDownloadNeeded()) {
                // Blocks until any pending sample task finishes, ignoring interrupts, so the download
                // check below does not race it.
                Uninterruptibles.getUninterruptibly(Md5Utils.getPendingTask());

                class SimpleSamplePhotosListener implements Md5Utils.SimpleListener {
                    final SamplePhotoLoader owner;

                    SimpleSamplePhotosListener(SamplePhotoLoader owner) {
                        super();
                        this.owner = owner;
                    }

                    @Override
                    public void onSuccess() {
                        // Database work is moved off the callback thread onto the async pool before
                        // completing.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.completeAfterDownload(emitter));
                    }

                    private void completeAfterDownload(CompletableEmitter aComplete) {
                        this.owner.setSamplePhotoReference();
                        aComplete.onComplete();
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        // On failure the emitter signals an error so subscribers stop waiting.
                        Log.error("activity.LibraryPickerActivity", "Sample photos download failed.");
                        emitter.onError(new Exception(errMsg));
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onStepDone(int step) {
                    }
                }

                Md5Utils.downloadSamplePhotos(new SimpleSamplePhotosListener(this));
            } else {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.loadAndComplete(emitter));
            }
        }

        private void loadAndComplete(CompletableEmitter emitter) {
            this.setSamplePhotoReference();
            emitter.onComplete();
        }

        final void setSamplePhotoReference() {
            Optional<AlbumRecord> sampleAlbum = this.findSampleAlbum();
            // With no sample album the reference and chooser list are left unchanged.
            if (sampleAlbum.isPresent()) {
                List<PhotoChooser.PhotoItem> items = this.buildSamplePhotoList(sampleAlbum.get().getId());
                PhotoChooser.replacePhotos(items);
                // Empty album stores null; otherwise the first item, which is the default photo when
                // one was found.
                this.samplePhotoReference.set(!items.isEmpty() ? items.get(0).getPhoto() : null);
            }
        }

        private Optional<AlbumRecord> findSampleAlbum() {
            for (AlbumRecord album : AlbumRepository.getInstance().getAlbums(false)) {
                // Name match is case-insensitive but must include the double space exactly.
                if (album.getName().equalsIgnoreCase("Youcam Beauty  Sample")) {
                    return Optional.of(album);
                }
            }
            return Optional.absent();
        }

        private List<PhotoChooser.PhotoItem> buildSamplePhotoList(long sampleAlbumId) {
            PhotoChooser.PhotoItem defaultItem = null;
            long[] mediaIds = AlbumRepository.getInstance().getMediaIds(sampleAlbumId);
            MediaRecordDao mediaDao = AlbumRepository.getMediaRecordDao();
            PhotoFileDao fileDao = AlbumRepository.getPhotoFileDao();
            List<PhotoChooser.PhotoItem> items = new ArrayList<>();
            int count = mediaIds.length;
            int index = 0;
            while (index < count) {
                MediaRecord record = mediaDao.getRecord(mediaIds[index]);
                // Media records or files that are missing are skipped rather than failing the whole
                // list.
                if (record != null) {
                    PhotoFile photoFile = fileDao.getPhotoFile(record.getFileId());
                    if (photoFile != null) {
                        // The default sample photo is moved to the front of the list
                        if (photoFile.getPath().contains(Md5Utils.getDefaultSampleName())) {
                            defaultItem = new PhotoChooser.PhotoItem(record, photoFile, true);
                        } else {
                            items.add(new PhotoChooser.PhotoItem(record, photoFile, true));
                        }
                    }
                }
                ++index;
            }

            // If several paths contain the default name, only the last one becomes the front item and
            // the others are dropped.
            if (defaultItem != null) {
                items.add(0, defaultItem);
            }

            return items;
        }
    }
}
