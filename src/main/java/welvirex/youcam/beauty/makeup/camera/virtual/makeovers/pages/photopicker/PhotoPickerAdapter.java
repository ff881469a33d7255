/*
 * Shows the photos chosen in the picker as a row of thumbnails, each with a delete button.
 * addPhoto appends a selection unless one with the same file path is already listed. A tap on
 * delete reaches onRemoveClicked through the holder's listener, which moves the selected position
 * and then removes the row. The one shared removeListener is set on every holder at bind time; the
 * holder passes itself, so the position is read when the tap happens rather than when it was
 * bound.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.photopicker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.common.base.Objects;
import com.pf.common.glide.module.GlideImageLoader;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

final class PhotoPickerAdapter extends ItemListAdapter<PhotoPickerDialog.PhotoSelection, PhotoPickerAdapter.ColorItemViewHolder> {

    private final ItemEventAdapter.OnTriggerListener removeListener;

    PhotoPickerAdapter(Activity activity) {
        super(activity, Collections.singletonList(PhotoPickerAdapter::createItemView));
        removeListener = this::onRemoveClicked;
    }

    private static ColorItemViewHolder createItemView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.item_color_picker_photo_view, parent, false);
        return new ColorItemViewHolder(view);
    }

    private boolean onRemoveClicked(final ItemEventAdapter.BaseViewHolder viewHolder) {
        final int pos = viewHolder.getAdapterPosition();
        final int curPos = getSelectedPosition();
        if (curPos == -1) {
            clearSelection();
        } else {
            // Keeps the selection on the same photo once pos is gone: with five items, selected 3
            // and pos 1, the selection becomes 2. Removing the selected item itself also moves the
            // selection back one, and selected 0 with pos 0 gives -1, which is clamped to 0.
            int selPos = pos >= 0 && curPos >= pos ? curPos - 1 : curPos;
            if (selPos < 0) {
                selPos = 0;
            }
            setSelectedPosition(selPos);
        }
        removeItem(pos);
        return true;
    }

    @Override
    public void onBindViewHolder(ColorItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final PhotoPickerDialog.PhotoSelection selection = getItem(position);
        holder.loadThumbnail(getActivity(), selection);
        holder.setListener(removeListener);
    }

    void addPhoto(PhotoPickerDialog.PhotoSelection photoHolder) {
        for (final PhotoPickerDialog.PhotoSelection holder : items) {
            // Duplicates are matched by file path with Guava's null-safe Objects.equal, so adding
            // the same file twice leaves both the list and the view untouched.
            if (Objects.equal(holder.file.getPath(), photoHolder.file.getPath())) {
                return;
            }
        }

        // Copies into a new list and reassigns items instead of adding in place, so the previous
        // list object is never modified.
        final List<PhotoPickerDialog.PhotoSelection> newList = new ArrayList<>(items);
        newList.add(photoHolder);
        items = newList;
        notifyDataSetChanged();
    }

    static final class ColorItemViewHolder extends ItemEventAdapter.BaseViewHolder {
        private final ImageView thumbnail;
        private final View deleteButton;
        private ItemEventAdapter.OnTriggerListener listener = ItemEventAdapter.OnTriggerListener.NO_OP;

        ColorItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            deleteButton = findView(R.id.deletionButton);
            deleteButton.setOnClickListener(wrapClickListener(this::onDeleteClicked));
        }

        private void onDeleteClicked(View view) {
            listener.onTrigger(this);
        }

        void loadThumbnail(Activity activity, final PhotoPickerDialog.PhotoSelection selection) {
            GlideImageLoader.with(activity).load(selection.file.getPath()).into(thumbnail);
        }

        void setListener(ItemEventAdapter.OnTriggerListener listener) {
            this.listener = ItemEventAdapter.orNoOp(listener);
        }
    }
}
