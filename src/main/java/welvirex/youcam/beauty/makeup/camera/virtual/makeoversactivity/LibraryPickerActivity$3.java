package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.AsyncTask;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.utility.Log;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.AlbumRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecordDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFile;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFileDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.Md5Utils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.PhotoChooser;

/**
 * Completes the emitter once sample photos are available and the first sample photo is stored in
 * the shared reference.
 */
final class LibraryPickerActivity$3 implements CompletableOnSubscribe {
    final AtomicReference samplePhotoReference;

    LibraryPickerActivity$3(AtomicReference reference) {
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
                final LibraryPickerActivity$3 owner;

                SimpleSamplePhotosListener(LibraryPickerActivity$3 owner) {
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
