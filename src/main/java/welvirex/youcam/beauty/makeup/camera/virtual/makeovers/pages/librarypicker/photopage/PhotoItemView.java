/*
 * Square grid cell that shows one photo, with an optional zoom button and a selection icon. The
 * constructor inflates the photo layout into this view and finds the image, zoom and select views;
 * the zoom and select views may be missing from the layout, so every use checks them for null.
 * Tapping zoom maps the item's album id through AlbumRepository and asks the hosting picker
 * activity's library view fragment to show that photo. If no album id is found, the tap does
 * nothing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.ItemView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.LibraryEntry;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.LibraryViewFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LibraryPickerActivity;

/**
 * Item View for Photo
 */
@SuppressLint("ViewConstructor")
public class PhotoItemView extends ItemView {
    protected final View rootView;
    protected View zoomButton;
    protected View selectIcon;
    protected PhotoItem item;
    private final Context context2;

    public PhotoItemView(Context context, PhotoItem photoItem) {
        super(context);
        item = photoItem;
        context2 = context;

        // Inflating with this view as root attaches the layout's views as children, so rootView is
        // this view itself.
        LayoutInflater inflater = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_item_photo, this);

        imageView = (ImageView) rootView.findViewById(R.id.photoItemImage);
        zoomButton = rootView.findViewById(R.id.photoItemZoomBtn);
        if (zoomButton != null) {
            zoomButton.setOnClickListener(zoomClickListener);
        }
        selectIcon = rootView.findViewById(R.id.photoItemSelectIcon);
    }


    public LibraryEntry baseItem;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height copies the width and both get one EXACTLY spec; for example, a column 360px wide
        // yields a 360x360 cell whatever the parent's height spec says.
        final int height = width; // set ratio 1:1
        final int measuredSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(measuredSpec, measuredSpec);
    }

    @Override
    public PhotoItem getItem() {
        return item;
    }

    /**
     * Resets to the default image before storing the new item, so a reused cell does not go on
     * showing the previous item's picture.
     */
    public void setItem(PhotoItem item) {
        showDefaultImage();
        this.item = item;
    }

    public void setSelectIconVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden icon takes no layout space.
        int visibility = visible ? View.VISIBLE : View.GONE;

        if (selectIcon != null){
            selectIcon.setVisibility(visibility);
        }
    }

    public void setZoomButtonVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (zoomButton != null) {
            zoomButton.setVisibility(visibility);
        }
    }

    /**
     * Overrides View.setSelected without calling super, so only the select icon changes state; an
     * unselected icon stays visible at half opacity.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selectIcon != null) {
            selectIcon.setSelected(selected);
            selectIcon.setAlpha(selected ? 1.0f : 0.5f);
        }
    }
    View.OnClickListener zoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Works only when the view was built with a LibraryPickerActivity context; any other
            // context throws ClassCastException here.
            LibraryPickerActivity activity = (LibraryPickerActivity) context2;
            long albumId = PhotoItemView.this.item.getAlbumId();
            // The raw album id is mapped through the repository, and a null result means no
            // matching album, so nothing is shown.
            Long id = AlbumRepository.getInstance().findAlbumId(albumId);
            if (id == null) {
                return;
            }

            ((LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view))
                    .showPhoto(id, PhotoItemView.this.item.getPhotoId(), true);
        }
    };
}
