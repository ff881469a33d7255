package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.rx.MainScheduler;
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LookApplyHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.LooksImageAdapter;

/**
 * The bottom toolbar of the edit screen in looks mode: its tabs (LooksImageAdapter.Mode: natural,
 * costume, premium, the user's), the looks of the open tab in a row, a tap applies one, its intensity slider re-renders it, and a long press offers to add
 * it to (or remove it from) the favourites.
 */
public class MakeupLooksBottomToolbar extends BaseBottomToolbar {
    private static final String TAG = "MakeupLooksBottomToolbar";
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
    RecyclerView lookRecyclerView;
    /** Set when a skip of the favourite dialog selects the pressed look, until that look is rendered. */
    final Guard favoriteGuard = new Guard();

    private final CompositeDisposable disposables = new CompositeDisposable();
    private LooksImageAdapter<LooksImageAdapter.LookItem> lookAdapter;
    private SeekBarUnit seekBarUnit;
    private LooksImageAdapter.Mode mode = LooksImageAdapter.Mode.NATURAL;
    private Object versionData;
    private boolean applying;

    /** The look that stands for "no look" (the original photo). */
    public static YMKPrimitiveData.Look getDefaultLook() {
        return PanelDataCenter.getLook(DEFAULT_LOOK_GUID);
    }

    static void setFavoriteUse(String lookGuid, YMKApplyBaseEvent.FavoriteUse use) {
        favoriteUses.put(lookGuid, use);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottom_toolbar_looks;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lookRecyclerView = findView(R.id.lookRecyclerView);
        lookRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        lookAdapter = new LooksImageAdapter<>(getActivity(), lookRecyclerView, this::onLookClick, (view, position) -> false, getClickHandler());
        lookAdapter.setMode(mode);
        lookAdapter.setTouchListener(new MakeupLooksBottomToolbar$13(this));
        lookRecyclerView.setAdapter(lookAdapter);
        seekBarUnit = new MakeupLooksBottomToolbar$1(this, getView());
        hideSeekBar();
        setupTab(R.id.lookTabNatural, LooksImageAdapter.Mode.NATURAL);
        setupTab(R.id.lookTabCostume, LooksImageAdapter.Mode.COSTUME);
        setupTab(R.id.lookTabPremium, LooksImageAdapter.Mode.PREMIUM);
        setupTab(R.id.lookTabUser, LooksImageAdapter.Mode.USER);
        updateLookList(false);
    }

    /** A tab shows its mode's looks; the open tab is the selected one. */
    private void setupTab(int tabId, LooksImageAdapter.Mode tabMode) {
        View tab = findView(tabId);
        tab.setSelected(tabMode == mode);
        tab.setOnClickListener(getClickHandler().wrap(view -> {
            ((View) view.getParent()).findViewWithTag(mode).setSelected(false);
            view.setSelected(true);
            mode = tabMode;
            lookAdapter.setMode(tabMode);
            clearSelection();
            updateLookList(true);
        }));
        tab.setTag(tabMode);
    }

    @Override
    public void onDestroy() {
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
        disposables.add(disposable);
    }

    /** The slider waits while a look is being rendered. */
    boolean canSeek() {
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
        lookAdapter.notifyDataSetChanged();
    }

    /** Reloads the tab's looks; forceRefresh reads them again from the database. */
    void updateLookList(boolean forceRefresh) {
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
            lookAdapter.setSelectedPosition(lookAdapter.indexOfLook(lastAppliedLook.getLookGuid()));
        }
    }

    /** Reloads the tab's looks (a look was renamed or changed) and selects the look. */
    public void selectLook(String lookGuid) {
        addDisposable(lookAdapter.fetchSnapshot(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(snapshot -> {
                    lookAdapter.applySnapshot(snapshot);
                    lookAdapter.setSelectedPosition(lookAdapter.indexOfLook(lookGuid));
                    lookAdapter.notifyDataSetChanged();
                }, MainScheduler.ERROR_CONSUMER));
    }

    void clearSelection() {
        lookAdapter.setSelectedPosition(-1);
        hideSeekBar();
    }

    void selectPosition(int position) {
        onLookClick(lookRecyclerView, position);
    }

    /** A tap applies the look; a locked premium look needs a purchase first. */
    void onLookClick(View view, int position) {
        final LooksImageAdapter.LookItem item = lookAdapter.getLookItem(position);
        if (item == null || (item.isLocked() && !IAPInfo.getInstance().isPurchased())) {
            return;
        }
        lookAdapter.activatePosition(position);
        applyLook(item.getGuid(), null, true);
    }

    /**
     * Loads the look and renders it, at the given intensity or its own; fromUser marks a choice of
     * the user (its intensity slider is shown).
     */
    void applyLook(final String lookGuid, @Nullable final Integer intensity, final boolean fromUser) {
        setApplying(true);
        final FeatureGate gate = PermissionChecker.allOf(PermissionChecker.forFragment(this), PermissionChecker.forActivity(getActivity()));
        AsyncHelper.addCallback(LookApplyHelper.prepareOriginalLook(lookGuid), PermissionChecker.guard(gate, new ResultCallback2<DataEditCenter>() {
            @Override
            public void onSuccess(DataEditCenter look) {
                currentLook = look;
                if (intensity != null) {
                    look.setIntensity(intensity);
                }
                final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withFullUpdate().withPreview().build();
                AsyncHelper.addCallback(Stylist.getInstance().applyStyle(new Stylist.StyleRequest.Builder(look, taskInfo).build()),
                        new MakeupLooksBottomToolbar$9(MakeupLooksBottomToolbar.this, look, lookGuid));
                if (fromUser && !DEFAULT_LOOK_GUID.equals(lookGuid)) {
                    seekBarUnit.setVisibility(View.VISIBLE);
                    seekBarUnit.setProgressValue(look.getIntensity());
                }
            }

            @Override
            public void onFailure(Throwable t) {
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
        public void onTaskDone(BeautifierTaskInfo info) {
            setApplying(false);
            favoriteGuard.setActive(false);
            AsyncHelper.addCallback(getEditViewActivity().saveImageState(false, ImageStateInfo.builder().setType(ImageStateInfo.Type.GLOBAL)),
                    new ResultCallback2<ImageStateInfo>() {
                        @Override
                        public void onSuccess(ImageStateInfo state) {
                            StatusManager.getInstance().refreshUi();
                        }
                    }, CallingThread.MAIN);
            TopToolBar topToolBar = getTopToolBar();
            if (topToolBar != null) {
                topToolBar.refresh();
            }
        }

        @Override
        public void onFailure(Throwable t) {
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
}
