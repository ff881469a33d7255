/*
 * Shows a strip of candidate photos in an editing panel and, when one is chosen, switches the
 * editor's current image to it and re-applies the current makeup state. Every adapter is built
 * from the static pendingPhotos list: bindAdapter copies it into a fresh PhotoAdapter, the add
 * button prepends newly picked photos and rebinds, and deletion removes the same index from both
 * pendingPhotos and the adapter. Choosing a photo runs applyPhotoEffect, which calls
 * prepareEditSession to switch the image and then PhotoApplier's face-detection, hair-detection
 * and style chain. A present Optional coming back means failure, and the previous photo is applied
 * again. Deletion mode, the barrier overlay and the deletion buttons are wired only when the host
 * is an EditViewActivity.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ThreadGuard;
import com.pf.common.glide.module.GlideImageLoader;
import com.pf.common.rx.Singles;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.OnWindowFocusChangeWrapper;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.engine.EngineItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFile;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImagePathResolver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.BeautifierEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.photopicker.PhotoPickerDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face.FaceDataUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

import widget.BarrierView;

public final class PhotoChooser {
    // Photos offered by the chooser; newly picked ones are put in front.
    private static final List<PhotoItem> pendingPhotos = Collections.synchronizedList(new ArrayList<>());

    /**
     * Clears and refills while holding the list's own lock. A concurrent loadPhotoList, which
     * takes the same lock, therefore never sees the list half replaced.
     */
    public static void replacePhotos(@NonNull final List<PhotoItem> listIn) {
        synchronized (pendingPhotos) {
            pendingPhotos.clear();
            pendingPhotos.addAll(listIn);
        }
    }

    /**
     * Inserts at indexes 0, 1, 2 and so on, so the input keeps its own order ahead of the existing
     * photos. Prepending [X, Y] to [A, B] gives [X, Y, A, B].
     */
    private static void prependPhotos(@NonNull final Iterable<PhotoItem> listIn) {
        int i = 0;
        for (final PhotoItem photoItem : listIn) {
            pendingPhotos.add(i, photoItem);
            ++i;
        }
    }

    /**
     * An adapter that is already bound holds its own copy made by loadPhotoList, so only later
     * binds see the empty list.
     */
    public static void clearPhotos() {
        pendingPhotos.clear();
    }

    /**
     * When the PermissionChecker for the activity does not pass, nothing is set up and the
     * container keeps its current visibility. Otherwise the container is revealed, then the list
     * is built, then the add button, which looks up the same RecyclerView.
     */
    static void initPhotoChooser(@NonNull final Activity activity, @NonNull final View panelRootView) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }

        final View container = panelRootView.findViewById(R.id.photoChooserContainer);
        container.setVisibility(View.VISIBLE);

        initRecyclerView(activity, container);
        setupAddButton(activity, container);
    }

    private static void initRecyclerView(@NonNull final Activity activity, @NonNull final View container) {

        final RecyclerView recyclerView = findRecyclerView(container);

        // The decoration is added only here and not in bindAdapter, so rebinding after a pick does
        // not stack extra spacing.
        recyclerView.addItemDecoration(new PhotoItemDecoration());

        // The editor's current image id decides which row starts selected.
        final long imageId = StatusManager.getInstance().getImageId();

        bindAdapter(activity
            , recyclerView
            , imageId);
    }

    @NonNull
    private static RecyclerView findRecyclerView(@NonNull final View container) {
        return (RecyclerView) container.findViewById(R.id.photoRecyclerView);
    }

    private static void bindAdapter(@NonNull final Activity activity
        , @NonNull final RecyclerView recyclerView
        , final long imageId) {

        // A new adapter is built on every bind, so the selection mode and handlers of a previous
        // adapter are dropped. Callers pass the id of the photo that should stay selected.
        final PhotoAdapter adapter = new PhotoAdapter(activity);
        final Pair<List<PhotoItem>, Integer> pair = loadPhotoList(imageId);

        adapter.setItems(pair.first);
        adapter.setSelectedPosition(pair.second);

        // Plain taps on a thumbnail go through onItemTriggered, which switches the editor's photo.
        adapter.setOnTriggerListener(PhotoAdapter.ViewType.THUMBNAIL.ordinal(), holder -> {
            return onItemTriggered(adapter, activity, holder);
        });

        if (activity instanceof EditViewActivity) {
            final SkuUnit.TouchCallback selection = new EditViewHost((EditViewActivity) activity, recyclerView);
            // Runs after a deletion. When the deleted row was the selected one and some row still
            // holds the selection, the photo that took over the selection is applied, provided its
            // file still exists on disk.
            final SelectionTrigger trigger = new SelectionTrigger(adapter, selection) {

                @Override
                void onSelectionChanged(final boolean selected) {
                    if (selected && adapter.hasSelection()) {
                        final PhotoItem item = adapter.getSelectedItem();
                        final File photoFile = new File(item.file.getPath());

                        if (photoFile.exists()) {
                            applyPhotoEffect(activity, adapter, item.photo.getId());
                        }
                    }
                }
            };

            wireSelectionTriggers(adapter, selection, trigger);
        }

        // Scrolls to the selected row. The position is -1 when the current image is not in the
        // list.
        recyclerView.setAdapter(adapter);
        RecyclerViewScrollUtils.scrollToPosition(recyclerView, pair.second);
    }

    /**
     * Always reports the tap as consumed. Nothing changes for a tap on the row that is already
     * selected, on a holder with a negative position, or on a photo whose file no longer exists.
     * Otherwise the row is selected first and then its photo is applied, so the list shows the new
     * choice while the edit session switches.
     */
    private static boolean onItemTriggered(@NonNull final PhotoAdapter adapter
        , @NonNull final Activity activity
        , @NonNull final ItemEventAdapter.BaseViewHolder holder) {

        final int pos = holder.getItemPosition();
        if ((pos >= 0) && (pos != adapter.getSelectedPosition())) {
            final PhotoItem item = adapter.getItem(pos);
            final File photo = new File(item.file.getPath());

            if (!photo.exists()) {
                return true;
            }

            adapter.setSelectedPosition(pos);

            applyPhotoEffect(activity, adapter, item.photo.getId());
        }

        return true;
    }

    /**
     * Copies pendingPhotos under its lock and finds the row whose photo id equals imageId. With
     * ids [5, 7, 9] and imageId 7 the pair is (list, 1); with no match it is (list, -1). If an id
     * occurs twice, the later index wins.
     */
    @NonNull
    private static Pair<List<PhotoItem>, Integer> loadPhotoList(final long imageId) {
        final List<PhotoItem> list = new ArrayList<>();
        int selectedIndex = -1;
        int index = 0;

        synchronized (pendingPhotos) {
            for (final PhotoItem photoItem : pendingPhotos) {
                list.add(photoItem);

                if (photoItem.photo.getId() == imageId) {
                    selectedIndex = index;
                }

                ++index;
            }
        }
        return Pair.create(list, selectedIndex);
    }

    /**
     * A long press enters selection mode, and the select handler then shows a barrier through the
     * callback; touches on that barrier end the mode unless z is set. Dismissing a row releases
     * the barrier. Deletion buttons route to the given SelectionTrigger.
     */
    private static void wireSelectionTriggers(@NonNull final PhotoAdapter adapter
        , @NonNull final SkuUnit.TouchCallback callback
        , @NonNull final SelectionTrigger trigger) {

        adapter.setSelectHandler(new ItemEventAdapter.OnTriggerListener() {

            // The listener is created once per handler, so every long press hands the same
            // instance to the barrier.
            private final BarrierView.OnBarrierTouchListener touchListener = (view, event, z) -> {
                return handleTouch(callback, adapter, view, event, z);
            };

            private boolean handleTouch(@NonNull final SkuUnit.TouchCallback touchCallback
                , @NonNull final PhotoAdapter item
                , final View view
                , final MotionEvent event
                , final boolean z) {

                // When z is true the touch is left unhandled and selection mode stays on. Any
                // other touch hides the barrier and leaves selection mode, which rebinds all rows
                // to their normal triggers.
                if (z) {
                    return false;
                }

                touchCallback.onRelease();
                item.exitSelectionMode();

                return true;
            }

            @Override
            public boolean onTrigger(final ItemEventAdapter.BaseViewHolder holder) {
                callback.onTouch(touchListener);
                return true;
            }
        });
        adapter.setDeselectHandler(holder -> {
            return dismissAndConsume(callback, holder);
        });
        adapter.setThumbnailHandler(trigger);
    }

    /**
     * The holder is unused. Releasing the barrier is enough because PhotoAdapter's deselect
     * trigger has already turned selection mode off before calling this.
     */
    private static boolean dismissAndConsume(@NonNull final SkuUnit.TouchCallback callback
        , @NonNull final ItemEventAdapter.BaseViewHolder holder) {

        callback.onRelease();
        return true;
    }

    private static void applyPhotoEffect(@NonNull final Activity activity
        , @NonNull final PhotoAdapter adapter
        , final long newPhotoId) {

        final StatusManager statusMgr = StatusManager.getInstance();
        // The current id is read before prepareEditSession replaces it, so a failed switch knows
        // which photo to go back to.
        final long lastId = statusMgr.getImageId();

        prepareEditSession(activity, newPhotoId).subscribe(new Consumer<Optional<DataEditCenter>>() {

            @Override
            public void accept(final Optional<DataEditCenter> optional) throws Exception {
                onNewPhotoApplied(optional);
            }

            public void onNewPhotoApplied(@NonNull final Optional<DataEditCenter> optional) {
                // A present Optional is the failure signal and carries the makeup state. An absent
                // one comes from a completed switch or from an early exit in prepareEditSession.
                if (optional.isPresent()) {
                    Log.error("PhotoChooser", "#applyOnNewPhoto() failed.");

                    // Moves the adapter's selection back to the previous photo before re-applying
                    // it.
                    final PhotoItem lastItem = findItemById(lastId);

                    if (lastItem != null) {
                        final File file = new File(lastItem.file.getPath());

                        // The previous photo is re-applied only while its file still exists on
                        // disk. Otherwise the selection moves back but nothing is reloaded.
                        if (file.exists()) {
                            applyOnPreviousPhoto(lastId);
                        }
                    } else {
                        Log.error("PhotoChooser", "There's no lastItem to apply effect on previous photo.");
                    }
                } else {
                    Log.debug("PhotoChooser", "#applyOnNewPhoto() success.");
                }
            }

            @Nullable
            private PhotoItem findItemById(final long id) {
                // Scans the adapter's rows in order; with ids [5, 7, 9] and id 9 the selection
                // moves to 2. With no match, -1 is passed to setSelectedPosition, and null is
                // returned unless the adapter still reports a selection.
                final int N = adapter.getItemCount();
                int pos = -1;
                for (int i = 0; i < N; ++i) {
                    final PhotoItem item = adapter.getItem(i);

                    if (item.photo.getId() == id) {
                        pos = i;
                        break;
                    }
                }

                adapter.setSelectedPosition(pos);

                return adapter.hasSelection() ? adapter.getSelectedItem() : null;
            }

            private void applyOnPreviousPhoto(final long lastId) {
                // Errors in this second attempt go to onPreviousFailed, which logs them and hands
                // them to ExceptionUtils.propagate.
                prepareEditSession(activity, lastId).subscribe((Consumer<Optional>) optional -> {
                    onPreviousApplied(optional);
                }, (Consumer<Throwable>) throwable -> {
                    onPreviousFailed(throwable);
                });
            }

            private void onPreviousApplied(final Optional optional) throws Exception {
                // Uses the same present/absent convention as for the new photo. A failure here is
                // only logged, with no further fallback.
                if (optional.isPresent()) {
                    Log.error("PhotoChooser", "#applyOnPreviousPhoto() failed.");
                } else {
                    Log.debug("PhotoChooser", "#applyOnPreviousPhoto() success.");
                }
            }

            private void onPreviousFailed(final Throwable throwable) throws Exception {
                Log.error("PhotoChooser", "There's a bug. Should not apply effect failed with exception. #applyOnPreviousPhoto() failed.");
                ExceptionUtils.propagate(throwable);
            }

        }, throwable -> {
            // PhotoApplier turns detection failures into a value, so errors are not expected here;
            // any that arrive are logged and rethrown from the error consumer.
            throwIfError(throwable);
        });
    }

    /**
     * Throws whatever ExceptionUtils.propagate returns, or lets it throw, so the error is raised
     * out of the RxJava error consumer rather than dropped.
     */
    private static void throwIfError(final Throwable throwable) throws Exception {
        Log.error("PhotoChooser", "Shouldn't get exception!!!", throwable);
        throw ExceptionUtils.propagate(throwable);
    }

    @NonNull
    private static Single<Optional<DataEditCenter>> prepareEditSession(@NonNull final Activity activity, final long newPhotoId) {
        // Each early exit here and below emits an absent Optional without touching the current
        // image. The exits are: the host is not an EditViewActivity, there is no session state, or
        // there is no DataEditCenter.
        if (!(activity instanceof EditViewActivity)) {
            Log.error("PhotoChooser", "activity is NOT EditViewActivity.");
            return Single.just(Optional.absent());
        }

        final SessionState sessionState = StatusManager.getInstance().getCurrentImageState().getSessionState();

        if (sessionState == null) {
            Log.error("PhotoChooser", "sessionState is null.");
            return Single.just(Optional.absent());
        }

        final DataEditCenter makeupState = sessionState.getDataEditCenter();

        if (makeupState == null) {
            Log.error("PhotoChooser", "makeupState is null.");
            return Single.just(Optional.absent());
        }

        final EditViewActivity editViewActivity = (EditViewActivity) activity;

        // Without storage permission the image is not switched. The makeup state is returned as a
        // present Optional, so applyPhotoEffect takes its restore path.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.error("PhotoChooser", "No READ_EXTERNAL_STORAGE permission.");
            new ToastUtils.Builder()
                .withDefaults()
                .setText(AppContext.getContext().getResources().getText(R.string.permission_storage_fail))
                .show();
            return Single.just(Optional.of(makeupState));
        }

        // These steps switch the current image to newPhotoId once the storage permission is
        // granted.
        StatusManager.getInstance().setImageId(newPhotoId, (UUID) null);
        BeautifierEditCenter.getInstance().reset();
        BeautifierManager.getInstance().loadImage(newPhotoId);

        editViewActivity.resetEditState();
        // Runs after setImageId, so getCurrentImageState now refers to the new image. The makeup
        // state read from the old session is attached to it, and that is the state PhotoApplier
        // re-applies.
        StatusManager.getInstance().getCurrentImageState().getSessionState().getImageStateInfo().getDataEditHolder().setData(makeupState);

        // The returned Single is cold: nothing in PhotoApplier runs until applyPhotoEffect
        // subscribes.
        return new PhotoApplier(editViewActivity, makeupState).applyNewPhoto(newPhotoId);
    }

    /**
     * The click listener is wrapped first by the activity's window-focus wrapper, when the
     * activity provides one. It is then wrapped by the PermissionChecker guard, which is the
     * outermost layer the button calls.
     */
    private static void setupAddButton(@NonNull final Activity activity
        , @NonNull final View container) {

        final View addButton = container.findViewById(R.id.addPhotoButton);

        OnWindowFocusChangeWrapper wrapper = null;

        if (activity instanceof OnWindowFocusChangeWrapper.Provider) {
            wrapper = ((OnWindowFocusChangeWrapper.Provider) activity).getOnWindowFocusChangeWrapper();
        }

        final RecyclerView recyclerView = findRecyclerView(container);
        View.OnClickListener listener = new AddPhotoClickListener(activity, recyclerView);

        if (wrapper != null) {
            listener = wrapper.wrap(listener);
        }

        listener = PermissionChecker.guard(PermissionChecker.forActivity(activity), listener);
        addButton.setOnClickListener(listener);
    }

    /**
     * Pairs the editor activity with the makeup state to re-apply. applyNewPhoto builds one chain
     * from them for a single photo switch.
     */
    private static final class PhotoApplier {

        @NonNull
        private final EditViewActivity activity;

        @NonNull
        private final DataEditCenter makeupState;

        PhotoApplier(@NonNull final EditViewActivity activity, @NonNull final DataEditCenter makeupState) {
            this.activity = Preconditions.checkNotNull(activity);
            this.makeupState = Preconditions.checkNotNull(makeupState);
        }

        // Detects face and hair on the new photo and re-applies the makeup;
        // emits the makeup state to restore when that fails.
        Single<Optional<DataEditCenter>> applyNewPhoto(final long photoId) {
            // The busy session is created in detectFace but closed in doFinally, so the two share
            // it through this reference. It stays null if the chain fails before detectFace runs.
            final AtomicReference<BusySession> ref = new AtomicReference<>();

            // Stages in order: wait for the activity to be ready and check storage permission;
            // detect faces; apply the first face and start hair detection; move to the main
            // thread; close the busy indicator; apply the style when hair detection gave true; map
            // success to an absent Optional. Any error along the way becomes a present Optional
            // holding makeupState.
            Single<Optional<DataEditCenter>> value = Single.create((SingleOnSubscribe<Object>) emitter -> {
                requestStoragePermission(emitter);
            }).flatMap((Function) ((Function<Boolean, SingleSource>) check -> {
                return detectFace(ref, check);
            })).flatMap((Function) ((Function<List, SingleSource>) faceList -> {
                return applyFaceList(faceList);
            })).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                closeFaceData(ref);
            }).flatMap((Function) ((Function<Boolean, SingleSource>) check -> {
                return detectHair(check);
            })).map(taskInfo -> {
                return emptyTaskInfo((BeautifierTaskInfo) taskInfo);
            }).onErrorReturn(throwable -> {
                return onDetectionFailed((Throwable) throwable);
            });

            return value;
        }

        private void requestStoragePermission(final io.reactivex.SingleEmitter emitter) throws Exception {
            // The check is deferred through runOnReady, so the emitter fires only once the
            // activity reports it is ready.
            activity.runOnReady((Runnable) () -> checkStoragePermission(emitter));
        }

        /**
         * Emits true, or shows a toast and fails with SecurityException. onErrorReturn turns that
         * failure into the restore signal.
         */
        private void checkStoragePermission(final io.reactivex.SingleEmitter emitter) {
            final int permission = ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                Log.error("PhotoChooser", "No READ_EXTERNAL_STORAGE permission.");
                new ToastUtils.Builder()
                    .withDefaults()
                    .setText(AppContext.getContext().getResources().getText(R.string.permission_storage_fail))
                    .show();
                emitter.onError(new SecurityException("No READ_EXTERNAL_STORAGE permission."));
            } else {
                emitter.onSuccess(true);
            }
        }

        @NonNull
        private SingleSource detectFace(final AtomicReference<BusySession> ref, final Boolean forceUpdate)
            throws Exception {

            ThreadGuard.verify();

            // checkStoragePermission never emits false, so receiving it is treated as an assertion
            // failure.
            if (!forceUpdate) {
                throw new AssertionError("Shouldn't get false.");
            }

            // The busy indicator is shown before detection starts and stored in ref, so the
            // doFinally stage can close it on success, error or disposal.
            final BusySession faceData = activity.showBusy(0L, 0);
            ref.set(faceData);

            return Single.create((SingleOnSubscribe<Object>) emitter -> {
                detectFaces(emitter);
            });
        }

        /**
         * Bridges the callback-based detection into the emitter. A completed detection emits the
         * face list, which may be empty; a failure becomes a CancellationException.
         */
        private void detectFaces(final io.reactivex.SingleEmitter emitter) throws Exception {
            StatusManager.getInstance().detectFaces(new VenusHelper.FaceDetectionCallback() {

                @Override
                public void onComplete(final List<EngineItem> faceList) {
                    Log.debug("PhotoChooser", "detectFaceAndUpdateFaceInfo::faceList size=" + faceList.size());
                    emitter.onSuccess(faceList);
                }

                @Override
                public void onFailure() {
                    Log.error("PhotoChooser", "detectFaceAndUpdateFaceInfo::onCancel");
                    emitter.onError(new CancellationException("detectFaceAndUpdateFaceInfo::onCancel"));
                }
            });
        }

        @NonNull
        private SingleSource applyFaceList(final List<EngineItem> faceList) throws Exception {
            ThreadGuard.verify();

            // validateFaces returns true when the list cannot be used, so true here aborts the
            // chain with IllegalStateException. Only the first face is applied, and then hair
            // detection starts; its result reaches detectHair as a Boolean.
            if (validateFaces(faceList)) {
                Log.error("PhotoChooser", "Invalid face list or state.");
                throw new IllegalStateException("Invalid face list or state.");
            }

            applyFaceToEditor(faceList.get(0));

            return VenusHelper.getInstance().detectHair(PermissionChecker.forActivity(activity), true);
        }

        private static void closeFaceData(final AtomicReference<BusySession> ref) throws Exception {
            // The reference is null when the chain failed before detectFace ran.
            final BusySession busySession = ref.get();
            if (null != busySession) {
                busySession.close();
            }
        }

        @NonNull
        private SingleSource detectHair(final Boolean hasFace)
            throws Exception {

            // A false result fails the chain, which ends in the restore signal. True starts the
            // style application and waits on its future, delivering the result through
            // CallingThread.MAIN.
            if (!hasFace) {
                throw new RuntimeException("Hair detect failed.");
            }

            final ListenableFuture<BeautifierTaskInfo> future = applyStyle();
            return Singles.fromFuture(future, CallingThread.MAIN);
        }

        /**
         * The task info is discarded. An absent Optional is what applyPhotoEffect reads as
         * success.
         */
        private static Optional<DataEditCenter> emptyTaskInfo(final BeautifierTaskInfo faceInfo)
            throws Exception {
            return Optional.absent();
        }

        /**
         * Catches every error in the chain, such as missing permission, cancelled face detection,
         * an unusable face list, failed hair detection or a failed style future. It returns the
         * makeup state the caller should restore.
         */
        private Optional<DataEditCenter> onDetectionFailed(final Throwable throwable)
            throws Exception {
            Log.error("PhotoChooser", "Detect face or hair failed.", throwable);
            return Optional.of(makeupState);
        }

        /**
         * Makes this face the only face of the current image and passes its rect, alignment,
         * attribute and contour data to the beautifier edit center with an update-face task. It
         * then clears the face and skin caches and feeds the face features into Stylist before
         * recomputing its settings. The image path resolver and face data cache are reset before
         * hair settings and the face mask are updated.
         */
        private static void applyFaceToEditor(@NonNull final EngineItem faceItem) {
            StatusManager.getInstance().applyEngineItem(faceItem);
            StatusManager.getInstance().setFaces(Collections.singletonList(faceItem));

            BeautifierEditCenter.getInstance().setDirty(false);
            BeautifierEditCenter.getInstance().setFaceInfo(faceItem.getFaceRect()
                , faceItem.getAlignData()
                , faceItem.getAttributeData()
                , faceItem.getContourData()
                , false
                , BeautifierTaskInfo.builder().setUpdateFace().build());

            VenusHelper.getInstance().resetFaceCache();
            VenusHelper.getInstance().resetSkinCache();
            Stylist.getInstance().setEyeShape(faceItem.getFaceFeatures().getEyeShape().getType());
            Stylist.getInstance().setFaceShape(faceItem.getFaceFeatures().getFaceShape().getType());
            Stylist.getInstance().setSkinTone(faceItem.getFaceFeatures().getSkinTone(), false);
            Stylist.getInstance().setLipAndBrowShape(faceItem.getFaceFeatures().getLipShape(), faceItem.getFaceFeatures().getBrowShape());
            Stylist.getInstance().updateEyeSettings();
            Stylist.getInstance().updateLipSettings();
            Stylist.getInstance().updateBrowSettings();
            Stylist.getInstance().updateFaceSettings();
            Stylist.resetCache();
            Stylist.getInstance().updateSkinSettings();
            ImagePathResolver.reset();
            FaceDataUnit.Cache.clear();
            FaceDataUnit.update();
            Stylist.getInstance().updateHairSettings();
            Stylist.getInstance().updateFaceMask();
        }

        private ListenableFuture<BeautifierTaskInfo> applyStyle() {
            // The task applies the style, updates the face and records history, and the request
            // forces a refresh.
            final BeautifierTaskInfo style = BeautifierTaskInfo.builder()
                .apply()
                .setUpdateFace()
                .withHistory()
                .build();

            final Stylist.StyleRequest request = new Stylist.StyleRequest.Builder(makeupState, style)
                .setForceRefresh(true)
                .build();

            final ListenableFuture<BeautifierTaskInfo> future = activity.applyStyle(request);

            // On success, clears the styleApplying flag, saves the global image state when the
            // task asks for history, and turns autosave on. On failure, only logs, leaving
            // styleApplying and autosave as they were.
            ResultCallback2<BeautifierTaskInfo> callback = new ResultCallback2<BeautifierTaskInfo>() {

                @Override
                public void onSuccess(final BeautifierTaskInfo taskInfo) {
                    onStyleApplied(taskInfo);
                }

                public void onStyleApplied(@NonNull final BeautifierTaskInfo taskInfo) {
                    Log.debug("PhotoChooser", "applyStyle success.");
                    activity.setStyleApplying(false);

                    if (style.shouldSaveHistory()) {
                        final ImageStateInfo.ImageStateInfoBuilder info = ImageStateInfo.builder().setType(ImageStateInfo.Type.GLOBAL);

                        // The history save is asynchronous and its result is only logged. Autosave
                        // is enabled right after it is started, without waiting.
                        AsyncHelper.addCallback(activity.saveImageState(false, info), PermissionChecker.guard(PermissionChecker.forActivity(activity), new ResultCallback2<ImageStateInfo>() {

                            @Override
                            public void onSuccess(@Nullable final ImageStateInfo imageStateInfo) {
                                onHistorySaved(imageStateInfo);
                            }

                            public void onHistorySaved(@Nullable final ImageStateInfo imageStateInfo) {
                                Log.debug("SaveGlobalHistory", "save global history success");
                            }

                            @Override
                            public void onFailure(@NonNull Throwable throwable) {
                                Log.error("SaveGlobalHistory", "save global history failed", throwable);
                            }
                        }), CallingThread.MAIN);
                    }

                    BeautifierHolder.statusManager.setAutoSave(true);
                }

                @Override
                public void onFailure(@NonNull final Throwable throwable) {
                    Log.error("PhotoChooser", "applyStyle failed.", throwable);
                }

            };

            // The callback is wrapped by the activity's PermissionChecker guard. The future
            // returned by AsyncHelper.addCallback is what detectHair turns into a Single.
            return AsyncHelper.addCallback(future, PermissionChecker.guard(PermissionChecker.forActivity(activity), callback));
        }

        /**
         * Returns true when the list cannot be used. An empty list or a null buffer from
         * ViewEngine for the current image shows the no-face toast; a failed PermissionChecker
         * check returns true without a toast.
         */
        private boolean validateFaces(@NonNull final Collection<EngineItem> faceList) {
            if (faceList.isEmpty()) {
                Log.error("PhotoChooser", "faceList is empty");
                showNoFaceWarning();
                return true;
            }

            if (ViewEngine.getInstance().getBuffer(BeautifierHolder.statusManager.getImageId(), 1.0D, null) == null) {
                Log.error("PhotoChooser", "srcBuffer is null");
                showNoFaceWarning();
                return true;
            }

            if (!PermissionChecker.forActivity(activity).pass()) {
                Log.error("PhotoChooser", "Activity is dead.");
                return true;
            }

            return false;
        }

        private static void showNoFaceWarning() {
            new ToastUtils.Builder()
                .withDefaults()
                .setText(AppContext.getContext().getResources().getText(R.string.no_face_warning_picker))
                .show();
        }

    }

    /**
     * Opens the photo picker. Picked photos that are not already listed are prepended to
     * pendingPhotos, and the list is rebuilt with a new adapter that keeps the row that was
     * selected.
     */
    private static final class AddPhotoClickListener
        implements View.OnClickListener {

        private final RecyclerView recyclerView;

        private final Activity activity;

        private AddPhotoClickListener(final Activity activity, final RecyclerView recyclerView) {
            this.activity = activity;
            this.recyclerView = recyclerView;
        }

        @Override
        public void onClick(final View view) {
            final PhotoPickerDialog dialog = new PhotoPickerDialog(activity, true);
            dialog.setOnPhotosPickedListener(list -> onPhotosPicked(list));
            dialog.show();
        }

        private void onPhotosPicked(final List<PhotoPickerDialog.PhotoSelection> list) {
            Log.debug("AddPhotoClickListener", "pickPhoto success.");

            final List<PhotoItem> changedList = filterNewPhotos(list);
            prependPhotos(changedList);

            final PhotoAdapter adapter = (PhotoAdapter) recyclerView.getAdapter();
            // The selection is carried over by photo id rather than by position, because the
            // prepend shifts positions. With no selection, -1 is passed as the id to look for.
            final long imageId = adapter.hasSelection() ? adapter.getSelectedItem().photo.getId() : -1L;
            bindAdapter(activity, recyclerView, imageId);
        }

        @NonNull
        private static List<PhotoItem> filterNewPhotos(@NonNull final Iterable<PhotoPickerDialog.PhotoSelection> listIn) {
            final List<PhotoItem> list = new ArrayList<>();
            boolean isNew = false;
            for (final PhotoPickerDialog.PhotoSelection selection : listIn) {

                isNew = true;
                for (final PhotoItem photoItem : pendingPhotos) {
                    if (Objects.equal(selection.file.getPath(), photoItem.file.getPath())) {
                        isNew = false;
                        break;
                    }
                }

                if (isNew) {
                    final PhotoItem item = new PhotoItem(selection.photo
                        , selection.file
                        , false);
                    list.add(item);
                }
            }
            return list;
        }

    }

    /**
     * picked marks rows that cannot be deleted. Only rows with picked false get a deletion button
     * and count toward hasDeletableItems.
     */
    public static final class PhotoItem implements ItemListAdapter.ListItem {
        final MediaRecord photo;
        final PhotoFile file;
        final boolean picked;

        public PhotoItem(@NonNull final MediaRecord photo
            , @NonNull final PhotoFile file
            , final boolean picked) {
            this.photo = photo;
            this.file = file;
            this.picked = picked;
        }

        @NonNull
        public MediaRecord getPhoto() {
            return photo;
        }
    }

    /**
     * Works in two modes. In normal mode a long press enters selection mode if anything is
     * deletable. In selection mode a tap or long press leaves the mode, and deletable rows show a
     * deletion button that calls the thumbnail handler. A mode change rebinds every row because
     * bindTriggers reads the mode on each bind.
     */
    private static final class PhotoAdapter extends ItemListAdapter<PhotoItem, PhotoAdapter.PhotoViewHolder> {

        /**
         * Leaves selection mode before calling the handler, so the handler runs with the adapter
         * back in normal mode.
         */
        private final ItemEventAdapter.OnTriggerListener deselectTrigger = new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(final ItemEventAdapter.BaseViewHolder target) {
                setSelectionMode(false);
                deselectHandler.onTrigger(target);

                return true;
            }
        };

        /**
         * Returns false when nothing can be deleted. The long press is then not consumed here and
         * onItemLongClick falls back to the base handling.
         */
        private final ItemEventAdapter.OnTriggerListener selectTrigger = new ItemEventAdapter.OnTriggerListener() {

            @Override
            public boolean onTrigger(final ItemEventAdapter.BaseViewHolder target) {
                if (hasDeletableItems()) {
                    setSelectionMode(true);
                    selectHandler.onTrigger(target);
                    return true;
                }

                return false;
            }
        };

        private boolean selectionMode;

        private ItemEventAdapter.OnTriggerListener deselectHandler = ItemEventAdapter.OnTriggerListener.NO_OP;

        private ItemEventAdapter.OnTriggerListener selectHandler = ItemEventAdapter.OnTriggerListener.NO_OP;

        private ItemEventAdapter.OnTriggerListener thumbnailHandler = ItemEventAdapter.OnTriggerListener.NO_OP;

        PhotoAdapter(@NonNull final Activity infoIn) {
            // Registers every ViewType; THUMBNAIL is the only one.
            super(infoIn, Arrays.asList(ViewType.values()));
        }

        @Override
        public void onBindViewHolder(@NonNull final PhotoViewHolder holder, final int idx) {
            super.onBindViewHolder(holder, idx);
            final PhotoItem item = getItem(idx);

            holder.loadThumbnail(getActivity(), item);
            bindTriggers(item, holder, idx);
        }

        void setDeselectHandler(@NonNull final ItemEventAdapter.OnTriggerListener listener) {
            deselectHandler = ItemEventAdapter.orNoOp(listener);
        }

        void setSelectHandler(@NonNull final ItemEventAdapter.OnTriggerListener listener) {
            selectHandler = ItemEventAdapter.orNoOp(listener);
        }

        boolean isSelectionMode() {
            return selectionMode;
        }

        /**
         * Only an actual change notifies, and it notifies the whole data set. Every bound holder
         * then rebinds through bindTriggers with the new mode.
         */
        private void setSelectionMode(final boolean on) {
            if (selectionMode != on) {
                selectionMode = on;
                notifyDataSetChanged();
            }
        }

        final void exitSelectionMode() {
            setSelectionMode(false);

        }

        void setThumbnailHandler(@NonNull final ItemEventAdapter.OnTriggerListener listener) {
            thumbnailHandler = ItemEventAdapter.orNoOp(listener);

        }

        /**
         * In selection mode the long press has no normal trigger, and both tap and long press
         * route to deselectTrigger. The deletion handler is the thumbnail handler for deletable
         * rows and a no-op otherwise. In normal mode only the long press is live, through
         * selectTrigger, and the deletion button is hidden.
         */
        private void bindTriggers(final PhotoItem item, final PhotoViewHolder holder, final int idx) {

            if (isSelectionMode()) {
                holder.normalTrigger = ItemEventAdapter.OnTriggerListener.NO_OP;
                holder.selectionTrigger = deselectTrigger;

                ItemEventAdapter.OnTriggerListener trigger = ItemEventAdapter.OnTriggerListener.NO_OP;

                if (isDeletable(item)) {
                    trigger = thumbnailHandler;
                }
                holder.setDeletionHandler(trigger);
            } else {
                holder.normalTrigger = selectTrigger;
                holder.selectionTrigger = ItemEventAdapter.OnTriggerListener.NO_OP;
                holder.setDeletionHandler(ItemEventAdapter.OnTriggerListener.NO_OP);
            }

        }

        /**
         * Needs at least two rows and at least one row with picked false. A single row gives
         * false, so the last remaining photo cannot be deleted; two rows that are both picked also
         * give false.
         */
        public boolean hasDeletableItems() {

            if (items.size() <= 1) {
                return false;
            }

            for (final PhotoItem item : items) {
                if (isDeletable(item)) {
                    return true;
                }

            }

            return false;
        }

        private static boolean isDeletable(final PhotoItem item) {
            return !item.picked;
        }

        /**
         * THUMBNAIL's ordinal is also the key bindAdapter uses to register the tap listener.
         */
        enum ViewType implements ItemEventAdapter.ViewTypeFactory<PhotoViewHolder> {
            THUMBNAIL {

                @NonNull
                @Override
                public PhotoViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
                    return inflateThumbnail(inflater, parent);
                }

                @NonNull
                public PhotoViewHolder inflateThumbnail(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
                    // The passed inflater is not used; one is taken from the parent's context.
                    // attachToRoot is false because RecyclerView adds the view itself.
                    final int layout = R.layout.item_color_picker_photo_view;

                    final Context context = parent.getContext();
                    final LayoutInflater layoutInflater = LayoutInflater.from(context);
                    final View view = layoutInflater.inflate(layout, parent, false);
                    return new PhotoViewHolder(view);
                }

            }
        }

        static final class PhotoViewHolder extends ItemEventAdapter.BaseViewHolder {

            private final ImageView thumbnail;
            private final View deletionButton;

            /**
             * These three triggers start as no-ops until bindTriggers sets them for the current
             * mode.
             */
            private ItemEventAdapter.OnTriggerListener deletionHandler = ItemEventAdapter.OnTriggerListener.NO_OP;

            private ItemEventAdapter.OnTriggerListener normalTrigger = ItemEventAdapter.OnTriggerListener.NO_OP;

            private ItemEventAdapter.OnTriggerListener selectionTrigger = ItemEventAdapter.OnTriggerListener.NO_OP;

            PhotoViewHolder(@NonNull final View view) {
                super(view);

                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

                deletionButton = findView(R.id.deletionButton);
                // The click listener reads deletionHandler when the click happens, so a rebind
                // changes the action without installing a new listener.
                deletionButton.setOnClickListener(wrapClickListener(view1 -> {
                    onDeleteClicked(view1);
                }));
            }

            private void onDeleteClicked(final View view) {
                deletionHandler.onTrigger(this);
            }

            void loadThumbnail(@NonNull final Activity activity, @NonNull final PhotoItem item) {

                GlideImageLoader.with(activity).load(item.file.getPath())
                        .into(thumbnail);
            }

            void setDeletionHandler(@NonNull final ItemEventAdapter.OnTriggerListener listener) {
                deletionHandler = ItemEventAdapter.orNoOp(listener);

                // INVISIBLE rather than GONE keeps the button's space, so rows keep their size
                // when the mode changes.
                deletionButton.setVisibility(ItemEventAdapter.isNoOp(deletionHandler) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            protected boolean onItemClick() {
                // A tap goes to selectionTrigger, which is deselectTrigger only in selection mode.
                // When the dispatch does not handle it, the base click handling runs.
                return ItemEventAdapter.dispatch(this, new ItemEventAdapter.OnTriggerListener[]{selectionTrigger}) || super.onItemClick();
            }

            @Override
            protected boolean onItemLongClick() {
                // normalTrigger is tried before selectionTrigger. bindTriggers makes only one of
                // the two live in each mode.
                return ItemEventAdapter.dispatch(this, new ItemEventAdapter.OnTriggerListener[]{normalTrigger, selectionTrigger}) || super.onItemLongClick();
            }
        }

    }

    /**
     * Bound as the deletion handler. It removes the tapped row, and it releases the barrier and
     * leaves selection mode once no deletable rows remain. Subclasses decide in onSelectionChanged
     * what happens when the removed row was the selected one.
     */
    private static abstract class SelectionTrigger implements ItemEventAdapter.OnTriggerListener {

        @NonNull
        private final PhotoAdapter adapter;

        @NonNull
        private final SkuUnit.TouchCallback selection;

        SelectionTrigger(@NonNull final PhotoAdapter adapter, @NonNull final SkuUnit.TouchCallback selection) {
            this.adapter = adapter;
            this.selection = selection;
        }

        @Override
        public final boolean onTrigger(final ItemEventAdapter.BaseViewHolder target) {
            final int idx = target.getItemPosition();
            // A holder with a negative position is ignored, but the click is still consumed.
            if (idx >= 0) {
                handleToggle(idx);
            }

            return true;
        }

        private void handleToggle(final int idx) {

            // Update selection index
            updateSelection(idx);

            // After the removal, for example when the list has shrunk to one row or only picked
            // rows remain, nothing more can be deleted, so the barrier is released and the mode
            // ends.
            if (adapter.isSelectionMode() && !adapter.hasDeletableItems()) {
                selection.onRelease();
                adapter.exitSelectionMode();
            }
        }

        /**
         * Moves the selection before removal so it points at the same photo in the shortened list.
         * With [A, B, C] and C selected at 2, deleting B at 1 sets 1, which is C after removal.
         * Deleting the selected row moves the selection to the previous row: with B selected,
         * deleting B selects A and selected is true. Deleting row 0 while it is selected keeps 0,
         * the new first row.
         */
        private void updateSelection(final int idx) {
            final int lastIndex = adapter.getSelectedPosition();
            final boolean selected = (lastIndex == idx);

            if (lastIndex == -1) {
                // lastIdx may be -1, which means no selection.
                adapter.clearSelection();
            } else {
                // Map current selection index to the active list.
                final int value = (idx >= 0) && (lastIndex >= idx) ? lastIndex - 1 : lastIndex;
                final int adjIdx = Math.max(value, 0);
                adapter.setSelectedPosition(adjIdx);
            }

            removeItem(idx, selected);
        }

        /**
         * Indexes pendingPhotos with the adapter position. Both lists lose the row before
         * onSelectionChanged runs, so the subclass sees the shortened list.
         */
        private void removeItem(final int idx, final boolean selected) {
            pendingPhotos.remove(idx);
            adapter.removeItem(idx);

            onSelectionChanged(selected);
        }

        abstract void onSelectionChanged(final boolean selected);
    }

    /**
     * Adds the dimension's spacing to the left of every row except the first. Position 0, and
     * views with no layout position (-1), get no offset.
     */
    public static final class PhotoItemDecoration
        extends RecyclerView.ItemDecoration {

        private final int spacing;

        public PhotoItemDecoration() {
            spacing = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);
        }

        @Override
        public void getItemOffsets(final Rect rect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            final int idx = parent.getChildLayoutPosition(view);

            if (idx > 0) {
                rect.set(spacing, 0, 0, 0);
            } else {
                rect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * Maps the touch callback onto the activity's barrier overlay. A touch shows the barrier over
     * the photo list with the given listener, a release hides it, and isActive reports whether it
     * is shown.
     */
    private static final class EditViewHost implements SkuUnit.TouchCallback {

        @NonNull
        private final EditViewActivity activity;

        @NonNull
        private final View view;

        EditViewHost(@NonNull final EditViewActivity activity, @NonNull final View view) {

            this.activity = activity;
            this.view = view;
        }

        @Override
        public boolean isActive() {
            return activity.isBarrierShown();
        }

        @Override
        public void onTouch(@NonNull final BarrierView.OnBarrierTouchListener listener) {
            activity.showBarrier(view, listener);
        }

        @Override
        public void onRelease() {
            activity.hideBarrier();
        }
    }
}
