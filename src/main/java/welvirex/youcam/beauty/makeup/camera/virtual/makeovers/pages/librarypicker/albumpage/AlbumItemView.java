/*
 * Shows one album as a list row: its inflated layout supplies a thumbnail image, a name and a
 * photo count. setAlbum swaps the bound album and refreshes both texts, while the adapter keeps
 * the row's pending thumbnail load in thumbnailTask so it can cancel it on rebind.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.albumpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.ItemView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.LibraryEntry;

@SuppressLint("ViewConstructor")
public class AlbumItemView extends ItemView {

    protected Album album;
    protected TextView nameView;
    protected TextView countView;

    /**
     * The adapter stores the running thumbnail load here and cancels it before starting another
     * for this row; null when none is pending.
     */
    protected LibraryEntry thumbnailTask = null;

    /**
     * The adapter passes a null album, so getItem returns null until the first setAlbum, which its
     * bindItem relies on.
     */
    public AlbumItemView(Context context, Album oItem) {
        super(context);
        this.album = oItem;
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the view stays empty and its three view fields stay null.
        if (layoutInflater == null) {
            return;
        }

        View view = layoutInflater.inflate(R.layout.view_item_album, this);

        this.imageView = view.findViewById(R.id.albumItemImage);
        this.nameView = view.findViewById(R.id.albumDisplayName);
        this.countView = view.findViewById(R.id.albumDisplayPhotoCount);
    }

    public void setAlbum(Album oItem) {
        this.showDefaultImage();
        this.album = oItem;
        this.bindText();
    }

    private void bindText() {
        String nameString = this.album.getDisplayName();
        int number = this.album.getPhotoCount();

        StringBuilder countString = new StringBuilder();
        // Counts above 65536 are capped in the text: 70000 shows as "65536+", while 65536 itself
        // shows as "65536".
        if (number > 65536) {
            countString.append(65536);
            countString.append("+");
        } else {
            countString.append(number);
        }
        String countStringResult = countString.toString();

        this.nameView.setText(nameString);
        this.countView.setText(countStringResult);
    }

    @Override
    public Album getItem() {
        return this.album;
    }
}
