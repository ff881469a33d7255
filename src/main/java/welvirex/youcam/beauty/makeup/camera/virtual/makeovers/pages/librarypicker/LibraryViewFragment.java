package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.albumpage.AlbumView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.libraryviewfragment.Status;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage.PhotoView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LibraryPickerActivity;

/**
 * The photo picker's library view (R.id.fragment_library_view of LibraryPickerActivity): the list of
 * albums, then the photos of the album opened; the photo chosen goes to the picker screen.
 */
public class LibraryViewFragment extends Fragment {
    /** The id AlbumViewAdapter gives the sample album. */
    private static final long SAMPLE_ALBUM_ID = -1L;

    private final Status status = new Status();
    private AlbumView albumView;
    private PhotoView photoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_library_view, container, false);
        albumView = root.findViewById(R.id.libraryAlbumView);
        photoView = root.findViewById(R.id.libraryPhotoView);
        albumView.setLibraryViewFragment(this);
        showAlbums();
        return root;
    }

    private void showAlbums() {
        status.setViewType(TopBarFragment.ViewType.ALBUM_VIEW);
        status.setAlbumId(null);
        photoView.setVisibility(View.GONE);
        albumView.setVisibility(View.VISIBLE);
        albumView.reload();
    }

    /** Shows the photos of the album; reset starts it from its first photo. */
    public void openAlbum(long albumId, boolean reset) {
        status.setViewType(TopBarFragment.ViewType.PHOTO_VIEW);
        status.setAlbumId(albumId);
        if (reset) {
            photoView.clearSelection();
        }
        photoView.loadAlbum(albumId, 0);
        albumView.setVisibility(View.GONE);
        photoView.setVisibility(View.VISIBLE);
    }

    public void showSampleAlbum() {
        openAlbum(SAMPLE_ALBUM_ID, true);
    }

    /** The photo is chosen: the picker screen hands it on. */
    public void showPhoto(long albumId, long photoId, boolean zoom) {
        status.setAlbumId(albumId);
        ((LibraryPickerActivity) requireActivity()).onPhotoSelected(photoId);
    }

    /** Back from an album's photos returns to the albums; from the albums it closes the picker. */
    public void handleBackPressed() {
        if (status.getViewType() == TopBarFragment.ViewType.ALBUM_VIEW) {
            requireActivity().finish();
        } else {
            showAlbums();
        }
    }
}
