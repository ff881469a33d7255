/*
 * Runs the edit screen's looks row: tabs pick a LooksImageAdapter mode, and the adapter's snapshot
 * is fetched off the main thread and applied on it. A tap goes onLookClick → applyLook, which
 * loads the look, asks the Stylist to render it, and ApplyLookStyleCallback stores the result as
 * the status manager's edit center before BeautifierTaskCallback saves a GLOBAL history step.
 * Moving the slider goes LookIntensitySeekBarUnit → IntensityLookLoadedCallback →
 * IntensityStyleRunnable on the shared single-thread executor → IntensityStyleCallback. A long
 * press goes LookTouchListener → LookLongPressRunnable → favourite dialog →
 * FavoriteDialogListener. These paths share the applying flag, currentLook, lastAppliedLook and
 * favoriteGuard, and every subscription they start is held in disposables.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cyberlink.youcammakeup.jniproxy.UuidResponse;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ActivityUtils.FeatureGate;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSavingPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.favorite.FavoriteLookRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LookApplyHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity.EditConfirmListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.LooksImageAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.LookViewHolder;

/**
 * The bottom toolbar of the edit screen in looks mode: its tabs (LooksImageAdapter.Mode: natural,
 * costume, premium, the user's), the looks of the open tab in a row, a tap applies one, its intensity slider re-renders it, and a long press offers to add
 * it to (or remove it from) the favourites.
 */
public class MakeupLooksBottomToolbar extends BaseBottomToolbar {
    private static final String TAG = "MakeupLooksBottomToolbar";
    /**
     * Guid of the "no look" entry: applyLook keeps the slider hidden for it, and
     * FavoriteRemovedConsumer applies it by the same literal when the selected favourite is
     * removed.
     */
    private static final String DEFAULT_LOOK_GUID = "default_original_looks";
    /** Style requests run one after another, off the main thread. */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /** The favourite kind of each look the user added or removed, for the apply events. */
    private static final Map<String, YMKApplyBaseEvent.FavoriteUse> favoriteUses = new ConcurrentHashMap<>();

    /** The look as last rendered, with its intensity. */
    DataEditCenter lastAppliedLook = new DataEditCenter();
    /** The selected look as loaded, before intensity changes. */
    DataEditCenter currentLook = new DataEditCenter();
    /** The look applied by a tap, once rendered. */
    DataEditCenter appliedDataEditCenter;
    /** A look asked for before the list holds it (deep link, template). */
    String pendingLookGuid;
    /**
     * Read by selectPosition, which passes it to onLookClick as the clicked view, and by
     * LookLongPressRunnable to find the pressed row's holder.
     */
    RecyclerView lookRecyclerView;
    /** Set when a skip of the favourite dialog selects the pressed look, until that look is rendered. */
    final Guard favoriteGuard = new Guard();

    /**
     * Every list load, panel-data query and favourite call goes through addDisposable into this
     * container, so disposing it in onDestroy stops their results from reaching a destroyed
     * fragment.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private LooksImageAdapter<LooksImageAdapter.LookItem> lookAdapter;
    private SeekBarUnit seekBarUnit;
    /**
     * Starts at NATURAL, so the natural tab is the one setupTab marks selected on creation; a tab
     * click replaces it.
     */
    private LooksImageAdapter.Mode mode = LooksImageAdapter.Mode.NATURAL;
    private Object versionData;
    /**
     * True from the moment a render is requested until its callback finishes or fails; canSeek
     * reads it so the slider waits meanwhile.
     */
    private boolean applying;

    /** The look that stands for "no look" (the original photo). */
    public static YMKPrimitiveData.Look getDefaultLook() {
        // Looked up through PanelDataCenter by DEFAULT_LOOK_GUID on each call.
        return PanelDataCenter.getLook(DEFAULT_LOOK_GUID);
    }

    static void setFavoriteUse(String lookGuid, YMKApplyBaseEvent.FavoriteUse use) {
        // The map is static and concurrent, so it is shared by every toolbar instance; a later
        // call for the same guid overwrites the earlier kind, and removal stores FavoriteUse.NO
        // rather than deleting the key.
        favoriteUses.put(lookGuid, use);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottom_toolbar_looks;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Setup order matters: the adapter must exist before setupTab wires tabs to it, and the
        // seek bar unit must exist before hideSeekBar and before any look is applied.
        super.onActivityCreated(savedInstanceState);
        lookRecyclerView = findView(R.id.lookRecyclerView);
        lookRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Taps reach onLookClick and the long-click callback returns false; long presses are
        // handled by the LookTouchListener set next instead.
        lookAdapter = new LooksImageAdapter<>(getActivity(), lookRecyclerView, this::onLookClick, (view, position) -> false, getClickHandler());
        lookAdapter.setMode(mode);
        lookAdapter.setTouchListener(new LookTouchListener(this));
        lookRecyclerView.setAdapter(lookAdapter);
        seekBarUnit = new LookIntensitySeekBarUnit(this, getView());
        // The slider stays hidden until the user applies a look other than the default one.
        hideSeekBar();
        setupTab(R.id.lookTabNatural, LooksImageAdapter.Mode.NATURAL);
        setupTab(R.id.lookTabCostume, LooksImageAdapter.Mode.COSTUME);
        setupTab(R.id.lookTabPremium, LooksImageAdapter.Mode.PREMIUM);
        setupTab(R.id.lookTabUser, LooksImageAdapter.Mode.USER);
        // The first load reads the snapshot without forcing a database reread; tab switches force
        // one.
        updateLookList(false);
    }

    /** A tab shows its mode's looks; the open tab is the selected one. */
    private void setupTab(int tabId, LooksImageAdapter.Mode tabMode) {
        View tab = findView(tabId);
        tab.setSelected(tabMode == mode);
        // Inside the handler, the previous tab is found by its tag, which holds the old mode, so
        // the lookup has to run before mode is reassigned.
        tab.setOnClickListener(getClickHandler().wrap(view -> {
            ((View) view.getParent()).findViewWithTag(mode).setSelected(false);
            view.setSelected(true);
            mode = tabMode;
            lookAdapter.setMode(tabMode);
            // The old selection index would point at a different look in the new tab's list, so it
            // is cleared and the slider hidden before the reload.
            clearSelection();
            updateLookList(true);
        }));
        // Each tab's mode is its tag, which the click handler searches for among the tab's
        // siblings to unselect the previous one, so all four tabs need tags and one parent.
        tab.setTag(tabMode);
    }

    @Override
    public void onDestroy() {
        // Disposed here, not in onDestroyView, so loads started while only the view is gone still
        // finish until the fragment itself is destroyed.
        disposables.dispose();
        super.onDestroy();
    }

    LooksImageAdapter<LooksImageAdapter.LookItem> getLookAdapter() {
        return lookAdapter;
    }

    LooksImageAdapter.Mode getMode() {
        return mode;
    }

    Executor getExecutor() {
        return executor;
    }

    EditViewActivity getPanelHost() {
        return getEditViewActivity();
    }

    void addDisposable(Disposable disposable) {
        // Keeps the subscription so onDestroy can dispose it.
        disposables.add(disposable);
    }

    /** The slider waits while a look is being rendered. */
    boolean canSeek() {
        // LookIntensitySeekBarUnit.isUserInteracting returns the inverse of this, reporting an
        // interaction while applying is true.
        return !applying;
    }

    void setApplying(boolean applying) {
        this.applying = applying;
    }

    void setSeekBarEnabled(boolean enabled) {
        seekBarUnit.setEnabled(enabled);
    }

    void hideSeekBar() {
        seekBarUnit.setVisibility(View.GONE);
    }

    void setVersionData(Object versionData) {
        this.versionData = versionData;
    }

    void refreshLookList() {
        // Redraws rows without fetching; used after a favourite is added to the adapter in place.
        lookAdapter.notifyDataSetChanged();
    }

    /** Reloads the tab's looks; forceRefresh reads them again from the database. */
    void updateLookList(boolean forceRefresh) {
        // The snapshot is built asynchronously and observed on the main thread because
        // applySnapshot and notifyDataSetChanged touch the adapter.
        addDisposable(lookAdapter.fetchSnapshot(forceRefresh)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(snapshot -> {
                    lookAdapter.applySnapshot(snapshot);
                    lookAdapter.notifyDataSetChanged();
                }, MainScheduler.ERROR_CONSUMER));
    }

    /** After the list changed, the applied look stays the selected one. */
    void notifyLookChanged(boolean changed) {
        if (changed) {
            // lastAppliedLook is set only by IntensityStyleCallback, so this reselects the look
            // last rendered through the slider.
            lookAdapter.setSelectedPosition(lookAdapter.indexOfLook(lastAppliedLook.getLookGuid()));
        }
    }

    /** Reloads the tab's looks (a look was renamed or changed) and selects the look. */
    public void selectLook(String lookGuid) {
        addDisposable(lookAdapter.fetchSnapshot(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(snapshot -> {
                    lookAdapter.applySnapshot(snapshot);
                    // The index is looked up after applySnapshot, so it refers to the new list
                    // rather than the one shown before.
                    lookAdapter.setSelectedPosition(lookAdapter.indexOfLook(lookGuid));
                    lookAdapter.notifyDataSetChanged();
                }, MainScheduler.ERROR_CONSUMER));
    }

    void clearSelection() {
        // -1 stands for no selected row.
        lookAdapter.setSelectedPosition(-1);
        hideSeekBar();
    }

    void selectPosition(int position) {
        // Goes through the same path as a tap, including the lock check and the render request.
        onLookClick(lookRecyclerView, position);
    }

    /** A tap applies the look; a locked premium look needs a purchase first. */
    void onLookClick(View view, int position) {
        final LooksImageAdapter.LookItem item = lookAdapter.getLookItem(position);
        // A missing item, or a locked one while nothing is purchased, is ignored before applying
        // is set, so the slider stays free.
        if (item == null || (item.isLocked() && !IAPInfo.getInstance().isPurchased())) {
            return;
        }
        // The row is marked right away; the render finishes later through ApplyLookStyleCallback.
        lookAdapter.activatePosition(position);
        // A null intensity lets the look keep its own value, and true marks the choice as the
        // user's so the slider is shown.
        applyLook(item.getGuid(), null, true);
    }

    /**
     * Loads the look and renders it, at the given intensity or its own; fromUser marks a choice of
     * the user (its intensity slider is shown).
     */
    void applyLook(final String lookGuid, @Nullable final Integer intensity, final boolean fromUser) {
        // Set before the asynchronous load so slider moves are held back until this render's
        // callback clears it.
        setApplying(true);
        // The load's callback is wrapped by PermissionChecker.guard with a gate built from both
        // this fragment and its activity.
        final FeatureGate gate = PermissionChecker.allOf(PermissionChecker.forFragment(this), PermissionChecker.forActivity(getActivity()));
        AsyncHelper.addCallback(LookApplyHelper.prepareOriginalLook(lookGuid), PermissionChecker.guard(gate, new ResultCallback2<DataEditCenter>() {
            @Override
            public void onSuccess(DataEditCenter look) {
                // currentLook refers to the same object that setIntensity changes next, so an
                // intensity given here is also what currentLook holds.
                currentLook = look;
                if (intensity != null) {
                    look.setIntensity(intensity);
                }
                // A tap renders with a full update plus preview, the same settings the slider uses
                // only when it is not tracking.
                final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withFullUpdate().withPreview().build();
                AsyncHelper.addCallback(Stylist.getInstance().applyStyle(new Stylist.StyleRequest.Builder(look, taskInfo).build()),
                        new ApplyLookStyleCallback(MakeupLooksBottomToolbar.this, look, lookGuid));
                // Runs right after the render is requested, not after it ends; the default look
                // and non-user calls leave the slider as it was.
                if (fromUser && !DEFAULT_LOOK_GUID.equals(lookGuid)) {
                    seekBarUnit.setVisibility(View.VISIBLE);
                    seekBarUnit.setProgressValue(look.getIntensity());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed load clears applying so the slider can move again; nothing is rendered
                // and the row stays marked.
                setApplying(false);
                Log.error(TAG, "applyLook " + lookGuid, t);
            }
        }));
    }

    /**
     * A rendered look: the slider is free again, the look (the status manager's edit center) becomes
     * a step of the photo's history as a feature panel's apply does, and the top bar shows the change.
     */
    class BeautifierTaskCallback extends ResultCallback2<Object> {
        /**
         * BeautifierTaskCallback has no onSuccess of its own; its subclasses override onSuccess to
         * pass the BeautifierTaskInfo on to this method.
         */
        public void onTaskDone(BeautifierTaskInfo info) {
            setApplying(false);
            // Clearing the guard here lets a later skip of the favourite dialog select a look
            // again only once this render has ended.
            favoriteGuard.setActive(false);
            // The history step is saved asynchronously as a GLOBAL state; refreshUi runs on the
            // main thread only after the save succeeds.
            AsyncHelper.addCallback(getEditViewActivity().saveImageState(false, ImageStateInfo.builder().setType(ImageStateInfo.Type.GLOBAL)),
                    new ResultCallback2<ImageStateInfo>() {
                        @Override
                        public void onSuccess(ImageStateInfo state) {
                            StatusManager.getInstance().refreshUi();
                        }
                    }, CallingThread.MAIN);
            // The top bar is refreshed without waiting for the save, and is skipped when the
            // activity has none.
            TopToolBar topToolBar = getTopToolBar();
            if (topToolBar != null) {
                topToolBar.refresh();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // A failed render frees both the slider and the favourite guard, so neither stays
            // blocked.
            setApplying(false);
            favoriteGuard.setActive(false);
            Log.error(TAG, "render failed", t);
        }
    }

    /** A flag that lets one action through until it is cleared. */
    static final class Guard {
        private boolean active;

        boolean isActive() {
            return active;
        }

        void setActive(boolean active) {
            this.active = active;
        }
    }

    static class LookIntensitySeekBarUnit extends SeekBarUnit.LooksSeekBarUnit {

        final MakeupLooksBottomToolbar toolbar;

        LookIntensitySeekBarUnit(MakeupLooksBottomToolbar toolbar, View seekBar) {
            // The toolbar is kept so slider callbacks can read and change its look fields and
            // applying flag.
            super(seekBar);
            this.toolbar = toolbar;
        }

        @Override
        protected void onProgressChanged(int progress, boolean fromUser, boolean fromTracking) {
            // Only changes the user makes re-render the look; other progress changes are ignored
            // here.
            if (fromUser) {
                YMKApplyBaseEvent.markApplied();
                // fromTracking true (dragging) gives fromSpinner false, so the render is preview
                // only; a change outside tracking gives true and a full update plus preview.
                applyLookSelection(progress, !fromTracking);
            }
        }

        @Override
        protected boolean isUserInteracting() {
            // Reports an interaction while a look is still rendering, which holds the slider back.
            return !toolbar.canSeek();
        }

        private void applyLookSelection(int progress, boolean fromSpinner) {
            // Set before the look is chosen and loaded; IntensityStyleRunnable sets it again on
            // the executor thread.
            toolbar.setApplying(true);
            String key = toolbar.lastAppliedLook.getLookGuid();
            ListenableFuture looksFuture;
            // Three cases pick the look to change: lastAppliedLook's original when its guid is
            // non-empty and differs from currentLook's; else pendingLookGuid's original when it is
            // set and currentLook has no guid; else currentLook as it is. For example, with
            // currentLook and lastAppliedLook both without guid and pendingLookGuid "X", look X is
            // loaded.
            if (!TextUtils.isEmpty(key)
                    && !key.equals(toolbar.currentLook.getLookGuid())) {
                looksFuture = LookApplyHelper.prepareOriginalLook(key);
            } else if (!TextUtils.isEmpty(toolbar.pendingLookGuid) && TextUtils.isEmpty(toolbar.currentLook.getLookGuid())) {
                looksFuture = LookApplyHelper.prepareOriginalLook(toolbar.pendingLookGuid);
            } else {
                looksFuture = Futures.immediateFuture(toolbar.currentLook);
            }

            final FeatureGate gate = PermissionChecker.allOf(PermissionChecker.forFragment(toolbar), PermissionChecker.forActivity(toolbar.getActivity()));
            // The loaded look, progress and render mode go to IntensityLookLoadedCallback behind
            // the same fragment-and-activity gate as applyLook.
            AsyncHelper.addCallback(looksFuture, PermissionChecker.guard(gate, new IntensityLookLoadedCallback(this, progress, fromSpinner, gate)));
        }
    }

    static class IntensityLookLoadedCallback extends ResultCallback2 {

        final LookIntensitySeekBarUnit listener;

        /**
         * The slider progress, not a list position; it becomes both the face colour level and the
         * look's intensity.
         */
        final int position;

        /**
         * True for a full update plus preview, false for a preview-only render.
         */
        final boolean fullEdit;

        final FeatureGate gate;

        IntensityLookLoadedCallback(LookIntensitySeekBarUnit listener, int position, boolean fullEdit, FeatureGate gate) {
            this.listener = listener;
            this.position = position;
            this.fullEdit = fullEdit;
            this.gate = gate;
        }

        @Override
        public void onSuccess(Object obj) {
            prepareLook((DataEditCenter) obj);
        }

        public void prepareLook(DataEditCenter loaded) {
            // The loaded look replaces currentLook, so later slider moves start from it in the
            // third case of applyLookSelection.
            listener.toolbar.currentLook = loaded;
            DataEditCenter editedLook;
            BeautifierTaskInfo taskInfo;
            Stylist.StyleRequest request;
            loaded = listener.toolbar.currentLook;
            // A render is requested only when the loaded look's guid matches the adapter's
            // selected look, ignoring case; otherwise no request is made.
            if (loaded.getLookGuid() != null
                    && listener.toolbar.getLookAdapter().getSelectedLook() != null
                    && loaded.getLookGuid().equalsIgnoreCase(listener.toolbar.getLookAdapter().getSelectedLook().getGuid())) {
                // The face colour for this progress comes from the look's Venus UUID response, and
                // withFaceColor's result is the look that gets the new intensity.
                UuidResponse uuidResponse = VenusHelper.getUuidResponse(loaded);
                editedLook = VenusHelper.withFaceColor(loaded, VenusHelper.getInstance().getFaceColor(uuidResponse, position));
                editedLook.setIntensity(position);
                if (fullEdit) {
                    taskInfo = BeautifierTaskInfo.builder().withFullUpdate().withPreview().build();
                } else {
                    taskInfo = BeautifierTaskInfo.builder().withPreview().build();
                }
                request = new Stylist.StyleRequest.Builder(editedLook, taskInfo).build();
                // The shared single-thread executor issues slider style requests one at a time in
                // the order they were made, off the main thread.
                listener.toolbar.getExecutor().execute(PermissionChecker.guard(gate, new IntensityStyleRunnable(this, request, editedLook)));
            }
        }

        @Override
        public void onFailure(Throwable th) {
            // A failed look load is logged and dropped, and the slider is free again, as in applyLook.
            listener.toolbar.setApplying(false);
            // Logged with Android's own Log under the class name, unlike the other failures here,
            // which use the common Log.
            android.util.Log.w("MakeupLooksBottomToolbar", "look load failed", th);
        }
    }

    static class IntensityStyleRunnable implements Runnable {

        final IntensityLookLoadedCallback resultHandler;

        final Stylist.StyleRequest request;

        final DataEditCenter editedLook;

        IntensityStyleRunnable(IntensityLookLoadedCallback resultHandler, Stylist.StyleRequest request, DataEditCenter editedLook) {
            this.resultHandler = resultHandler;
            this.request = request;
            this.editedLook = editedLook;
        }

        @Override
        public void run() {
            resultHandler.listener.toolbar.setApplying(true);
            // The result goes to IntensityStyleCallback, which records the edited look before the
            // history step is saved.
            AsyncHelper.addCallback(Stylist.getInstance().applyStyle(request), new IntensityStyleCallback(this));
        }
    }

    static class IntensityStyleCallback extends BeautifierTaskCallback {

        final IntensityStyleRunnable runnable;

        IntensityStyleCallback(IntensityStyleRunnable runnable) {
            // BeautifierTaskCallback is an inner class, so its constructor needs an enclosing
            // toolbar; the qualified super call binds it to the one reached through the runnable
            // chain.
            runnable.resultHandler.listener.toolbar.super();
            this.runnable = runnable;
        }

        @Override
        public void onSuccess(Object obj) {
            // The render result is cast to BeautifierTaskInfo and handled in onTaskDone.
            onTaskDone((BeautifierTaskInfo) obj);
        }

        @Override
        public void onTaskDone(BeautifierTaskInfo info) {
            // lastAppliedLook is set first, so notifyLookChanged and the next slider move use this
            // edited look.
            runnable.resultHandler.listener.toolbar.lastAppliedLook = runnable.editedLook;
            if (runnable.resultHandler.listener.toolbar.lastAppliedLook.getLookSetting() != null) {
                // A look setting, when the edited look has one, is handed to the edit screen
                // before the edit center changes.
                runnable.resultHandler.listener.toolbar.getPanelHost().applyLookSetting(runnable.resultHandler.listener.toolbar.lastAppliedLook.getLookSetting());
            }
            // The status manager's edit center is set before super.onTaskDone saves the history
            // step, so the step holds this edited look.
            BeautifierHolder.statusManager.setDataEditCenter(runnable.resultHandler.listener.toolbar.lastAppliedLook);
            super.onTaskDone(info);
        }
    }

    static class ApplyLookStyleCallback extends BeautifierTaskCallback {
        final MakeupLooksBottomToolbar toolbar;
        final DataEditCenter dataEditCenter;
        /**
         * Holds the guid applyLook passes, the key for the panel data query.
         */
        final String panelId;

        ApplyLookStyleCallback(MakeupLooksBottomToolbar toolbar, DataEditCenter dataEditCenter, String panelId) {
            toolbar.super();
            this.toolbar = toolbar;
            this.dataEditCenter = dataEditCenter;
            this.panelId = panelId;
        }

        @Override
        public void onSuccess(Object result) {
            // The render result is cast to BeautifierTaskInfo and handled in onTaskDone.
            this.onTaskDone((BeautifierTaskInfo)result);
        }

        @Override
        public void onTaskDone(BeautifierTaskInfo info) {
            TraceLogger.TraceSection trace = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook(style)::onSuccess");
            // The panel data query only starts here; its result arrives later and may come after
            // the history step below is saved.
            loadPanelData();
            LookApplyHelper.applyVenusFeatures(dataEditCenter);
            Stylist.getInstance().notifyLookChanged();
            // The tapped look becomes the status manager's edit center before super.onTaskDone
            // saves it as a history step.
            StatusManager.getInstance().setDataEditCenter(dataEditCenter);
            // Kept on the toolbar as the look a tap applied; the slider's lastAppliedLook is not
            // changed here.
            toolbar.appliedDataEditCenter = dataEditCenter;
            super.onTaskDone(info);
            trace.close();
        }

        private void loadPanelData() {
            // The subscription is handed to the toolbar so it can be disposed with it
            this.toolbar.addDisposable(PanelDataCenter.queryPanelData(this.panelId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> this.onPanelDataLoaded(data), MainScheduler.ERROR_CONSUMER));
        }

        private void onPanelDataLoaded(YMKPrimitiveData.PanelData panelData) throws Exception {
            // A query that yields no panel data leaves the version data as it was.
            if (panelData == null) {
                return;
            }
            Globals.runOnUiThread(() -> this.updateToolbar(panelData));
        }

        private void updateToolbar(YMKPrimitiveData.PanelData panelData) {
            // Replaces any version data stored by an earlier look.
            this.toolbar.setVersionData(PanelDataCenter.getVersionData(panelData));
        }
    }

    /**
     * Touch listener for look items. A hold of longPressDelay ms runs the long-press runnable, and a
     * shorter tap applies the look (onLookClick).
     */
    static class LookTouchListener implements LooksImageAdapter.TouchListener {
        final MakeupLooksBottomToolbar toolbar;
        private long downTime;
        /**
         * 250 ms: a press held this long runs the long-press runnable instead of a tap.
         */
        private long longPressDelay;
        MotionEvent lastEvent;
        /**
         * -1 until the first touch; LookLongPressRunnable treats -1 as no look pressed.
         */
        int pressedPosition;
        private final Runnable longPressRunnable;

        LookTouchListener(MakeupLooksBottomToolbar toolbar) {

            super();
            this.toolbar = toolbar;
            this.longPressDelay = 250L;
            this.pressedPosition = -1;
            this.longPressRunnable = new LookLongPressRunnable(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event, int position) {
            // The event and position are kept because the long-press runnable runs later and
            // builds synthetic events from them.
            this.lastEvent = event;
            this.pressedPosition = position;
            // perform long press
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
                v.postDelayed(longPressRunnable, longPressDelay);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: an up 180 ms after the down is under 250, so the pending long press is
                // removed and the look applied; an up after 300 ms applies nothing, since the long
                // press has already run.
                if ((System.currentTimeMillis() - downTime) < longPressDelay) {
                    // cancel long press
                    v.removeCallbacks(longPressRunnable);
                    toolbar.onLookClick(v, position);
                }
            } else {
                // Any other action removes the pending long press when it is a cancel or the
                // finger leaves the view plus touch slop.
                if (event.getAction() == MotionEvent.ACTION_CANCEL || !isWithinTouchSlop(v, event.getX(), event.getY(), ViewConfiguration.get(v.getContext()).getScaledTouchSlop())) {
                    v.removeCallbacks(longPressRunnable);
                }
            }
            return false;
        }

        private boolean isWithinTouchSlop(View view, float x, float y, float touchSlop) {
            // Coordinates are local to the view; with width 200 and slop 16, x passes from -16 up
            // to but not including 216, and y the same way against the height.
            return x >= -touchSlop && y >= -touchSlop && x < ((float) view.getRight() - (float) view.getLeft() + touchSlop) && y < ((float) view.getBottom() - (float) view.getTop() + touchSlop);
        }
    }

    /**
     * Long-press action for a look item. It checks eligibility, then offers the favorite dialog
     * between a synthetic cancel and down event.
     */
    static class LookLongPressRunnable implements Runnable {

        final LookTouchListener touchListener;

        LookLongPressRunnable(LookTouchListener touchListener) {
            this.touchListener = touchListener;
        }

        @Override
        public void run() {
            // Ineligible rows show no dialog and get no synthetic events.
            if (!canApplyLook()) {
                return;
            }
            // The holder is null when the pressed row is not laid out, and then nothing is done.
            LookViewHolder holder = LooksImageAdapter.findLookViewHolder(touchListener.toolbar.lookRecyclerView, touchListener.pressedPosition);
            Activity activity = touchListener.toolbar.getActivity();
            if (holder != null && ActivityUtils.isAlive(activity) && ActivityUtils.isFragmentAlive(touchListener.toolbar)) {
                // Send a cancel event, and a new down event once the dialog is requested.
                MotionEvent cancel = MotionEvent.obtain(touchListener.lastEvent.getDownTime(),
                        touchListener.lastEvent.getEventTime(), MotionEvent.ACTION_CANCEL,
                        touchListener.lastEvent.getX(), touchListener.lastEvent.getY(), touchListener.lastEvent.getMetaState());
                // The cancel ends the current gesture in the activity before the dialog is
                // requested.
                activity.dispatchTouchEvent(cancel);
                LooksImageAdapter.LookItem look = touchListener.toolbar.getLookAdapter().getLookItem(touchListener.pressedPosition);
                // The value handed to the dialog is chosen in order: a removable look gives 64 if
                // custom or 96 otherwise; else a consumable look with a purchase gives 64; else an
                // enabled look that is unlocked and not consumable, or purchased, gives 32; else
                // no dialog.
                if (touchListener.toolbar.getLookAdapter().isUserRemovable(touchListener.pressedPosition)) {
                    boolean custom = touchListener.toolbar.getLookAdapter().isCustomLook(touchListener.pressedPosition);
                    int sourceType = 64;
                    if (!custom) {
                        sourceType = 96;
                    }
                    applyLookEffect(sourceType);
                } else if (IAPInfo.getInstance().isPurchased() && look != null && look.isConsumable()) {
                    applyLookEffect(64);
                } else if (!holder.isDisabled() && look != null
                        && ((!look.isLocked() && !look.isConsumable())
                        || IAPInfo.getInstance().isPurchased())) {
                    applyLookEffect(32);
                }
                // The down event is sent even when no dialog was shown, pairing the cancel sent above.
                MotionEvent restore = MotionEvent.obtain(touchListener.lastEvent.getDownTime(),
                        touchListener.lastEvent.getEventTime(), MotionEvent.ACTION_DOWN,
                        touchListener.lastEvent.getX(), touchListener.lastEvent.getY(), touchListener.lastEvent.getMetaState());
                // The synthetic down pairs with the cancel above, built from the same stored
                // event.
                activity.dispatchTouchEvent(restore);
            }
        }

        private boolean canApplyLook() {
            // Position -1 (no touch yet) and position 0 are never eligible.
            boolean available = !(touchListener.pressedPosition == -1 || touchListener.pressedPosition == 0);
            if (!available) return false;
            YMKPrimitiveData.Look look = touchListener.toolbar.getLookAdapter().getLookData(touchListener.pressedPosition);
            // Eligibility rules in order: downloadable but not downloaded fails; locked without a
            // purchase fails; consumable with a purchase passes; otherwise it fails only when the
            // look needs an update and is not downloaded.
            if (look.isDownloadable() && !look.isDownloaded()) return false;
            LooksImageAdapter.LookItem item = touchListener.toolbar.getLookAdapter().getLookItem(touchListener.pressedPosition);
            if (item != null && item.isLocked() && !IAPInfo.getInstance().isPurchased())
                return false;
            if (item != null && item.isConsumable() && IAPInfo.getInstance().isPurchased()) return true;
            return !(look.needsUpdate() && !look.isDownloaded());
        }

        private void applyLookEffect(int looksSourceType) {
            Activity activity = touchListener.toolbar.getActivity();
            // Only an EditViewActivity can show the favourite dialog; any other host ends the long
            // press here.
            if (!(activity instanceof EditViewActivity))
                return;
            // Decides whether the dialog offers removal or adding and what its confirm does.
            final boolean alreadyFavorite = touchListener.toolbar.getLookAdapter().isFavorite(touchListener.pressedPosition);
            ((EditViewActivity) activity).showFavoriteDialog(alreadyFavorite, looksSourceType, new FavoriteDialogListener(this, alreadyFavorite));
        }

        final void addToFavorite() {
            // The event is sent before the guid check, so it goes out even when no favourite is
            // added.
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE).send();
            final String guid = touchListener.toolbar.getLookAdapter().getLookData(touchListener.pressedPosition).getGuid();
            if (!TextUtils.isEmpty(guid)) {
                // The subscription is handed to the toolbar. Results arrive on the
                // main thread because they touch the adapter.
                touchListener.toolbar.addDisposable(PanelDataCenter.addFavoriteLook(guid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<FavoriteLookRecord>) record -> onAddedToFavorite(guid, record),
                                e -> onAddToFavoriteError(e)));
            }
        }

        private void onAddedToFavorite(String guid, FavoriteLookRecord record) throws Exception {
            Log.debug("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + record.getLookInfo());
            // The record's look is added to the adapter in place, then the rows are redrawn and
            // the list reloaded from the database.
            touchListener.toolbar.getLookAdapter().addFavorite(record.getLookInfo());
            touchListener.toolbar.refreshLookList();
            refreshLooks(true);
            // The favourite kind is MY_LOOK for a custom look and PF_LOOK otherwise, read from the
            // pressed position when the result arrives.
            MakeupLooksBottomToolbar.setFavoriteUse(guid, touchListener.toolbar.getLookAdapter().isCustomLook(touchListener.pressedPosition) ? YMKApplyBaseEvent.FavoriteUse.MY_LOOK : YMKApplyBaseEvent.FavoriteUse.PF_LOOK);
            updateRedDotPreference(guid);
        }

        private static void onAddToFavoriteError(Throwable e) throws Exception {
            Log.error("MakeupLooksBottomToolbar", "addToFavorite error: ", e);
        }

        private void updateRedDotPreference(String guid) {
            // The favourite red dot is set at once; the live look red dot only once the query
            // reports a live look.
            PreferenceHelper.setShowFavoriteRedDot(true);
            touchListener.toolbar.addDisposable(
                    PanelDataCenter.isLiveLookSingle(guid)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<Boolean>) b -> onRedDotUpdated(b), e -> onRedDotUpdateError(e)));
        }

        private static void onRedDotUpdated(Boolean isLiveLook) throws Exception {
            Log.debug("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + isLiveLook);
            if (isLiveLook) {
                PreferenceHelper.setLiveLookRedDot(true);
            }
        }

        private static void onRedDotUpdateError(Throwable e) throws Exception {
            Log.error("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: ", e);
        }

        final void removeFromFavorite() {
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE).send();
            final String guid = touchListener.toolbar.getLookAdapter().getLookData(touchListener.pressedPosition).getGuid();
            if (!TextUtils.isEmpty(guid)) {
                touchListener.toolbar.addDisposable(PanelDataCenter.removeFavoriteLook(guid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<Pair<Boolean, Boolean>>) pair -> onRemovedFromFavorite(guid, pair), e -> onRemoveFromFavoriteError(e)));
            }
        }

        private void onRemovedFromFavorite(String guid, Pair pair) throws Exception {
            // A null in either half of the pair counts as false.
            boolean isSuccess = pair.first != null && (boolean) pair.first;
            boolean isLiveLook = pair.second != null && (boolean) pair.second;
            Log.debug("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + isSuccess);
            if (isSuccess) {
                // Read before removeFavorite changes the adapter.
                boolean userFavorite = touchListener.toolbar.getLookAdapter().isCustomLook(touchListener.pressedPosition);
                touchListener.toolbar.getLookAdapter().removeFavorite(guid);
                // In the user tab the row is removed from the shown list; elsewhere a live look
                // reloads the list, and any other look only rechecks emptiness and reselects.
                if (isUserMode()) {
                    removeFavoriteAt(touchListener.pressedPosition, userFavorite);
                } else if (isLiveLook) {
                    refreshLooks(false);
                } else {
                    touchListener.toolbar.getLookAdapter().checkEmpty();
                    touchListener.toolbar.notifyLookChanged(true);
                    touchListener.toolbar.setSeekBarEnabled(true);
                }
                // Stored only when the removal succeeded.
                MakeupLooksBottomToolbar.setFavoriteUse(guid, YMKApplyBaseEvent.FavoriteUse.NO);
            }
        }

        private static void onRemoveFromFavoriteError(Throwable e) throws Exception {
            Log.error("MakeupLooksBottomToolbar", "removeFromFavorite error: ", e);
        }

        private boolean isUserMode() {
            return touchListener.toolbar.getMode() == LooksImageAdapter.Mode.USER;
        }

        private void removeFavoriteAt(final int position, final boolean fromPanel) {
            // The selection is read now, before the snapshot load, because the new snapshot shifts
            // indices.
            final int selectedPosition = touchListener.toolbar.getLookAdapter().getSelectedPosition();
            Log.debug("MakeupLooksBottomToolbar", "Favorite remove position:" + position + ", selected position:" + selectedPosition);
            // The snapshot is fetched on the io scheduler and handled on the main thread, where
            // the adapter is touched.
            touchListener.toolbar.addDisposable(touchListener.toolbar.getLookAdapter().fetchSnapshot(false)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FavoriteRemovedConsumer(this, position, selectedPosition, fromPanel), new FavoriteRemoveErrorConsumer(this, position)));

        }

        private void refreshLooks(boolean updateCustom) {
            // The reload runs asynchronously, so the emptiness check and reselection below act on
            // the list as it is now.
            touchListener.toolbar.updateLookList(updateCustom);
            touchListener.toolbar.getLookAdapter().checkEmpty();
            touchListener.toolbar.notifyLookChanged(true);
            touchListener.toolbar.setSeekBarEnabled(true);
        }

    }

    static class FavoriteDialogListener implements EditConfirmListener {

        final LookLongPressRunnable runnable;
        final boolean alreadyFavorite;

        FavoriteDialogListener(LookLongPressRunnable runnable, boolean alreadyFavorite) {
            this.runnable = runnable;
            this.alreadyFavorite = alreadyFavorite;
        }

        @Override
        public void onConfirm() {
            // Confirm reverses the current state: removal for a favourite, adding otherwise.
            if (alreadyFavorite) {
                runnable.removeFromFavorite();
            } else {
                runnable.addToFavorite();
            }
        }

        @Override
        public void onSkip() {
            // While the guard is set, further skips are ignored; BeautifierTaskCallback clears it
            // when the render ends or fails.
            if (runnable.touchListener.toolbar.favoriteGuard.isActive()) {
                return;
            }
            runnable.touchListener.toolbar.favoriteGuard.setActive(true);
            // A skip applies the pressed look as a tap would.
            runnable.touchListener.toolbar.selectPosition(runnable.touchListener.pressedPosition);
        }

        @Override
        public void onRemoveFavorite() {
            // Quick launch mode is turned off only when it is on.
            if (runnable.touchListener.toolbar.getLookAdapter().getQuickLaunchMode()) {
                runnable.touchListener.toolbar.getLookAdapter().setQuickLaunchMode(false);
            }
        }
    }

    static class FavoriteRemovedConsumer implements Consumer {
        final LookLongPressRunnable runnable;
        final int position;
        final int selectedPosition;
        final boolean fromPanel;

        FavoriteRemovedConsumer(LookLongPressRunnable runnable, int position, int selectedPosition, boolean fromPanel) {
            this.runnable = runnable;
            this.position = position;
            this.selectedPosition = selectedPosition;
            this.fromPanel = fromPanel;
        }

        /**
         * position is the removed index. selectedPosition is the selection read before the
         * snapshot load.
         */
        public void onFavoriteRemoved(LooksImageAdapter.LookSnapshot snapshot) throws Exception {
            Log.debug("MakeupLooksBottomToolbar", "onFavoriteRemoved succeed for position: " + this.position);
            this.runnable.touchListener.toolbar.getLookAdapter().applySnapshot(snapshot);
            int selected = this.selectedPosition;
            // fromPanel is whether the removed look was custom. Example: removing position 3 with
            // 5 selected activates 4; with 3 selected, the default look is applied and position 0
            // activated; with 1 selected, nothing moves.
            if (this.fromPanel) {
                if (selected == this.position) {
                    this.runnable.touchListener.toolbar.applyLook("default_original_looks", null, false);
                    this.runnable.touchListener.toolbar.getLookAdapter().activatePosition(0);
                } else if (selected > this.position) {
                    --selected;
                    this.runnable.touchListener.toolbar.getLookAdapter().activatePosition(selected);
                }

                // In quick launch mode the slider is hidden once no deletable looks remain.
                if (this.runnable.touchListener.toolbar.getLookAdapter().getQuickLaunchMode() && !this.runnable.touchListener.toolbar.getLookAdapter().hasDeletableLooks()) {
                    this.runnable.touchListener.toolbar.hideSeekBar();
                }

                this.runnable.touchListener.toolbar.getLookAdapter().checkEmpty();
                this.runnable.touchListener.toolbar.notifyLookChanged(true);
                this.runnable.touchListener.toolbar.setSeekBarEnabled(true);
            } else {
                // For a non-custom look the selection is cleared and the slider hidden instead of
                // shifting the index.
                this.runnable.touchListener.toolbar.clearSelection();
                if (this.runnable.touchListener.toolbar.getLookAdapter().getQuickLaunchMode() && !this.runnable.touchListener.toolbar.getLookAdapter().hasDeletableLooks()) {
                    this.runnable.touchListener.toolbar.hideSeekBar();
                }

                this.runnable.touchListener.toolbar.notifyLookChanged(true);
                this.runnable.touchListener.toolbar.setSeekBarEnabled(true);
            }
        }

        @Override
        public void accept(Object snapshot) throws Exception {
            // The snapshot arrives untyped and is cast for onFavoriteRemoved.
            this.onFavoriteRemoved((LooksImageAdapter.LookSnapshot) snapshot);
        }
    }

    static class FavoriteRemoveErrorConsumer implements Consumer {
        final LookLongPressRunnable runnable;
        final int position;

        FavoriteRemoveErrorConsumer(LookLongPressRunnable runnable, int position) {
            this.runnable = runnable;
            this.position = position;
        }

        public void onFavoriteRemoveError(Throwable error) throws Exception {
            // The failed reload is only logged; the adapter keeps its old snapshot.
            Log.error("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + this.position + ", with error: ", error);
        }

        @Override
        public void accept(Object error) throws Exception {
            // The error arrives untyped and is cast before logging.
            this.onFavoriteRemoveError((Throwable) error);
        }
    }
}
