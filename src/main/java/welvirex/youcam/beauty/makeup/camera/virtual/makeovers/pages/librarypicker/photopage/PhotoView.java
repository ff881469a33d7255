/*
 * Three-column photo grid for the library picker, with full-width header rows, that handles taps,
 * long-press selection and drag selection. init wires up the grid layout, the spacing decoration
 * and a PhotoViewAdapter; the adapter owns the list of selected photo ids, and this view mirrors
 * that list onto each PhotoItemView. A tap opens the photo, toggles its selection in SELECT mode,
 * or passes the photo to the activity or to the post screen. A long press fixes an anchor and
 * picks select or deselect from the pressed photo's state; the touch listener then applies that
 * choice across the cells the finger sweeps until it lifts. The toggle listener is told after each
 * selection change.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.pf.common.utility.PermissionChecker;

import java.io.File;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.LibraryViewFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActivityExtras;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LibraryPickerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdController;

/**
 * RecyclerView implementation for Photos
 */
public final class PhotoView extends RecyclerView {
    /**
     * In NORMAL, a tap opens or picks a photo; in SELECT, a tap toggles its selection. setMode
     * keeps the adapter's select flag in step with this.
     */
    public enum Mode {
        NORMAL,
        SELECT
    }

    /**
     * NONE means no drag gesture is active and touches pass through untouched; SELECT or DESELECT
     * is fixed at the long press and applied to every cell the drag crosses.
     */
    public enum GestureSelectMode {
        NONE,
        SELECT,
        DESELECT
    }

    /**
     * Created in init and used by nearly every method, so it stays null only in layout-editor
     * previews, where init returns early.
     */
    private PhotoViewAdapter adapter;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private Mode mode;
    /**
     * Adapter position of the most recent tap or long press.
     */
    private int selectedPosition;
    private GestureSelectMode gestureSelectMode;
    /**
     * Position of the long-pressed cell; drag distances are measured from it to decide which cells
     * to revert.
     */
    private int gestureAnchorPosition;
    /**
     * Furthest-processed position of the current drag; together with the anchor, it marks the
     * cells that are already updated.
     */
    private int gestureLastPosition;
    private PhotoView.OnToggleItemSelectionListener toggleListener;
    private PhotoView.OnEnableGestureSelectionListener gestureSelectionListener;
    private boolean gotoZoomView;
    /**
     * When false in NORMAL mode, a tap opens the photo straight away and skips the existence check
     * and the selection or pick path.
     */
    private boolean zoomEnabled;

    public void init(final Context context) {
        mode = Mode.NORMAL;
        gestureSelectMode = GestureSelectMode.NONE;
        // Layout-editor previews stop here, before the activity cast and before the adapter is
        // created.
        if (isInEditMode()) {
            return;
        }
        // The context must be a LibraryPickerActivity, or this cast throws.
        final LibraryPickerActivity activity = (LibraryPickerActivity) context;

        // Setup PhotoView
        GridLayoutManager gridLm = new GridLayoutManager(context, 3);
        gridLm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows span all 3 columns and photos take one; the lookup runs at layout
                // time, after adapter has been assigned below.
                return adapter.isHeaderPosition(position) ? 3 : 1;
            }
        });
        gridLm.setOrientation(GridLayoutManager.VERTICAL);
        setLayoutManager(gridLm);
        addItemDecoration(new welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.photopicker.PhotoViewAdapter.SpacingDecoration(R.dimen.t4dp));

        adapter = new PhotoViewAdapter(activity, this, AdController.isNativeAdEnabled());
        // Stable ids let RecyclerView keep each cell matched to its photo across data changes.
        adapter.setHasStableIds(true);
        setAdapter(adapter);

        adapter.setOnItemClickListener(new PhotoViewAdapter.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(int position) {
                // Taps do nothing until the permission check passes.
                if (!PermissionChecker.forActivity(activity).pass()) {
                    return;
                }

                final RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
                // Positions with no laid-out holder and holders of view type 0 are ignored.
                if (holder == null || holder.getItemViewType() == 0) {
                    return;
                }
                selectedPosition = position;

                final PhotoItemView selectedView = ((PhotoViewAdapter.PhotoViewHolder) holder).getItemView();
                long targetItemId = selectedView.getItem().getPhotoId();

                // Shortcut: with zoom off and not selecting, the photo opens directly in the
                // library view fragment.
                if (!zoomEnabled && mode == Mode.NORMAL) {
                    ((LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view))
                            .showPhoto(selectedView.getItem().getAlbumId(), targetItemId, true);
                    return;
                }

                // Stops quietly if CursorHelper reports that the photo no longer exists.
                if (!CursorHelper.exists(activity, targetItemId)) {
                    return;
                }
                StatusManager.getInstance().setFaceIndex(getFirstVisiblePosition());

                if (mode == Mode.SELECT) {
                    boolean isSelected = false;
                    // Toggle: a photo already in the adapter's selected ids is deselected,
                    // otherwise it is selected, and the cell's icon follows.
                    if (adapter.getSelectedIds().contains(targetItemId)) {
                        adapter.deselectPhoto(targetItemId);
                    } else {
                        adapter.selectPhoto(targetItemId);
                        isSelected = true;
                    }
                    selectedView.setSelected(isSelected);

                    if (toggleListener != null) {
                        toggleListener.onToggleItemSelection();
                    }
                } else {
                    // If the launching intent's "target" extra matches the BCPost string, ignoring
                    // case, the photo is posted and the picker closes; a missing extra gives null,
                    // which never matches.
                    if (activity.getString(R.string.target_BCPost).equalsIgnoreCase(ActivityExtras.getString(activity, "target", null))) {
                        postPhoto(activity, targetItemId);
                    } else {
                        final MediaRecord record = CursorHelper.getRecord(targetItemId);
                        // No record for the id aborts without notifying the activity.
                        if (record == null) {
                            return;
                        }
                        long recordId = record.getId();
                        activity.onPhotoSelected(recordId);
                    }
                }
            }
        });

        // Long click
        adapter.setOnLongClickListener(new PhotoViewAdapter.OnPhotoLongClickListener() {
            @Override
            public void onPhotoLongClick(int position) {
                final RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
                if (holder == null || holder.getItemViewType() == 0) {
                    return;
                }
                // The long-pressed cell becomes both the anchor and the last position for the drag
                // that follows.
                selectedPosition = position;
                gestureLastPosition = selectedPosition;
                gestureAnchorPosition = selectedPosition;
                if (gestureSelectionListener != null) {
                    gestureSelectionListener.onEnableGestureSelection();
                }

                final PhotoItemView selectedView = ((PhotoViewAdapter.PhotoViewHolder) holder).getItemView();
                long targetItemId = selectedView.getItem().getPhotoId();

                // The pressed photo decides the gesture: if it is already selected, the drag
                // deselects; otherwise it selects. The pressed photo gets that change at once.
                gestureSelectMode = adapter.getSelectedIds().contains(targetItemId) ? GestureSelectMode.DESELECT : GestureSelectMode.SELECT;

                if (gestureSelectMode == GestureSelectMode.SELECT) {
                    adapter.selectPhoto(targetItemId);
                    selectedView.setSelected(true);
                } else {
                    adapter.deselectPhoto(targetItemId);
                    selectedView.setSelected(false);
                }

                if (toggleListener != null) {
                    toggleListener.onToggleItemSelection();
                }
            }
        });

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false outside a gesture leaves normal scrolling and clicks to
                // RecyclerView.
                if (gestureSelectMode == GestureSelectMode.NONE) {
                    return false;
                }

                int action = event.getActionMasked();
                // Lifting or cancelling ends the gesture, so the next drag selection needs a new
                // long press.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    gestureSelectMode = GestureSelectMode.NONE;
                    return false;
                }

                // Coordinates are truncated to whole pixels; a point over no child gives a null
                // view and so NO_POSITION, which the check below ignores.
                int position = getChildLayoutPosition(PhotoView.this.findChildViewUnder(
                        (float) (int) event.getX(),
                        (float) (int) event.getY()));
                List<Long> selectedIds = adapter.getSelectedIds();
                // Subtracted from adapter positions to get child indexes of the views currently on
                // screen.
                int topPosition = getFirstVisiblePosition();

                // move to different item
                if (position != gestureLastPosition && position != NO_POSITION) {
                    int min = Math.min(position, gestureLastPosition);
                    int max = Math.max(position, gestureLastPosition);

                    // update history
                    for (int i = min; i <= max; i++) {
                        GestureSelectMode realSelectMode = gestureSelectMode;
                        // Cells farther from the anchor than the new position, but no farther than
                        // the last one, are ones the finger pulled back from, so they get the
                        // opposite action. With anchor 10, last 14 and new 12, i=13 and 14 pass
                        // (3>2, 3<=4; 4>2, 4<=4) and are reverted, while 12 (2>2 fails) keeps the
                        // gesture mode.
                        if (Math.abs(i - gestureAnchorPosition) > Math.abs(position - gestureAnchorPosition)
                                && Math.abs(i - gestureAnchorPosition) <= Math.abs(gestureLastPosition - gestureAnchorPosition)) {
                            if (realSelectMode == GestureSelectMode.SELECT) {
                                realSelectMode = GestureSelectMode.DESELECT;
                            } else {
                                realSelectMode = GestureSelectMode.SELECT;
                            }
                        }
                        // Cells whose child index falls off screen give null from getChildAt and
                        // fail the instanceof check, so only visible CardView cells wrapping a
                        // PhotoItemView are changed.
                        if (PhotoView.this.getChildAt(i - topPosition) instanceof CardView) {
                            CardView cardView = (CardView) PhotoView.this.getChildAt(i - topPosition);

                            if (cardView != null && cardView.getChildAt(0) instanceof PhotoItemView) {
                                PhotoItemView childView = (PhotoItemView) cardView.getChildAt(0);
                                long itemId = childView.getItem().getPhotoId();
                                boolean isSelected = selectedIds.contains(itemId);

                                // A cell changes only when its current state differs from the
                                // target, so cells crossed again are not toggled twice.
                                if (realSelectMode == GestureSelectMode.SELECT && !isSelected) {
                                    adapter.selectPhoto(itemId);
                                    childView.setSelected(true);
                                } else if (realSelectMode == GestureSelectMode.DESELECT && isSelected) {
                                    adapter.deselectPhoto(itemId);
                                    childView.setSelected(false);
                                }
                            }
                        }
                    }

                    // record last position
                    gestureLastPosition = position;

                    // Fires once per move to a new cell, however many cells changed in that move.
                    if (toggleListener != null) {
                        toggleListener.onToggleItemSelection();
                    }
                }
                // Consumes every event while a gesture is active, so RecyclerView's own touch
                // handling, and with it scrolling, is skipped during drag selection.
                return true;
            }
        });
    }

    public int getFirstVisiblePosition() {
        // Relies on the GridLayoutManager set in init; returns NO_POSITION when no item is
        // visible.
        return ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    public int getSelectedItemPosition() {
        int res;
        // -1 while nothing is selected; otherwise the position of the most recent tap or long
        // press.
        if (adapter.getSelectedIds().size() == 0) {
            res = -1;
        } else {
            res = selectedPosition;
        }
        return res;
    }

    public void loadAlbum(long albumId, int startingIndex) {
        adapter.loadPhotos(albumId, startingIndex);
    }

    public void clearSelection() {
        adapter.clearPhotos();
    }

    public void reload() {
        adapter.pauseAd();
    }

    public void setEnableTileAD(boolean enableTileAD) {
        adapter.setAdEnabled(enableTileAD);
    }

    public void selectAll() {
        adapter.onDestroy();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        // The adapter gets a boolean, true only for SELECT.
        adapter.setSelectMode(mode == Mode.SELECT);
    }

    public void setOnToggleItemSelectionListener(PhotoView.OnToggleItemSelectionListener listener) {
        toggleListener = listener;
    }

    public void setOnEnableGestureSelectionListener(PhotoView.OnEnableGestureSelectionListener listener) {
        gestureSelectionListener = listener;
    }

    private static void postPhoto(Activity activity, long photoId) {
        // The stored file path is turned into a file: URI for the post screen, and the picker
        // activity is then finished.
        String photoPath = AlbumRepository.getMediaRecordDao().getFilePath(photoId);
        String fileUri = new File(photoPath).toURI().toString();
        Intents.startPostWithImage(activity, fileUri);
        activity.finish();
    }

    public void setIsGotoZoomView(boolean isGotoZoomView) {
        this.gotoZoomView = isGotoZoomView;
    }

    public void setIsZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        // The same flag also sets whether the adapter's items are selectable.
        adapter.setSelectable(zoomEnabled);
    }

    public interface OnToggleItemSelectionListener {
        void onToggleItemSelection();
    }

    public interface OnEnableGestureSelectionListener {
        void onEnableGestureSelection();
    }
}
