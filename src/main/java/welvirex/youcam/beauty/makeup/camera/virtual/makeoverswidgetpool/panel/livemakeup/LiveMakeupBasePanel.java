package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKTryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;

/**
 * Base of the live makeup panels shown when a category has no SKU: a colour list (adapter, with
 * its "none" row at 0) and, where the layout has one, a pattern list. A click selects the item
 * and applies the panel's effect through the camera's apply-effect front.
 */
public abstract class LiveMakeupBasePanel extends LiveBaseFragment {
    private static final String TAG = "LiveMakeupBasePanel";

    View rootView;
    GridView colorListView;
    GridView patternListView;
    LiveColorAdapter adapter;
    PatternAdapter patternAdapter;

    /** Reports each apply to the panel's SKU listener; a failed apply is only logged. */
    final FutureCallback<ApplyEffectCtrl.EffectTask> effectCallback = new FutureCallback<ApplyEffectCtrl.EffectTask>() {
        @Override
        public void onSuccess(ApplyEffectCtrl.EffectTask result) {
            getSkuPanelType().onGlobalApplied();
        }

        @Override
        public void onFailure(Throwable t) {
            Log.error(TAG, "apply effect failed", t);
        }
    };

    /** Builds the effect of the current selection and applies it. */
    abstract void applyEffect();

    abstract DataEditCenter.DataEditItem getDataItem();

    /** A pattern was selected. */
    abstract void onSelected(int position);

    abstract int getLayoutId();

    LiveColorAdapter createAdapter() {
        return new LiveColorAdapter(getActivity(), getBeautyMode());
    }

    PatternAdapter createPatternAdapter() {
        return new PatternAdapter(getActivity(), getBeautyMode());
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        colorListView = rootView.findViewById(R.id.colorListView);
        patternListView = rootView.findViewById(R.id.patternListView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = createAdapter();
        colorListView.setAdapter(adapter);
        colorListView.setOnItemClickListener((parent, view, position, id) -> {
            onTabChanged(position);
            applyEffect();
        });
        if (patternListView != null) {
            patternAdapter = createPatternAdapter();
            patternListView.setAdapter(patternAdapter);
            patternListView.setOnItemClickListener((parent, view, position, id) -> {
                if (!isTemplateSelectable() && position == patternAdapter.getSelectedPosition()) {
                    return;
                }
                onItemSelected(position, (PatternItemView) view);
                applyEffect();
            });
        }
        setupTabs();
        // The pattern goes first: a panel's default colour may depend on the selected pattern.
        if (patternAdapter != null) {
            final int pattern = getDefaultPatternIndex();
            patternAdapter.setSelectedPosition(pattern);
            patternListView.setItemChecked(pattern, true);
            onSelected(pattern);
        }
        final int color = getDefaultAdapterIndex();
        adapter.setSelectedPosition(color);
        colorListView.setItemChecked(color, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getSkuPanelType().onPanelReady();
    }

    @Override
    public void onPause() {
        getSkuPanelType().onPanelPaused();
        super.onPause();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public String getPanelTag() {
        return getBeautyMode().getDeepLinkType();
    }

    void setupTabs() {
    }

    /** A colour was selected. */
    void onTabChanged(int index) {
        adapter.setSelectedPosition(index);
    }

    void onItemSelected(int position, PatternItemView patternItemView) {
        patternAdapter.setSelectedPosition(position);
        onSelected(position);
    }

    int getDefaultPatternIndex() {
        return 0;
    }

    int getDefaultAdapterIndex() {
        return getDefaultPosition();
    }

    /** Whether a click on the selected pattern applies it again. */
    protected boolean isTemplateSelectable() {
        return true;
    }

    protected int getDefaultPosition() {
        return getNonePosition();
    }

    /** The position of the colour list's "none" row. */
    protected int getNonePosition() {
        return 0;
    }

    boolean isColorUnavailable() {
        return adapter.getCount() <= getNonePosition() + 1;
    }

    boolean hasSavedSelection() {
        return LiveLookManager.getInstance().getPaletteGuid(getBeautyMode()) != null;
    }

    /** The live panels keep one colour list; none has a second one to restore. */
    boolean isSecondaryMode() {
        return false;
    }

    int getSavedSecondaryIndex() {
        return getDefaultAdapterIndex();
    }

    /** Removes the panel's effect from the camera. */
    void clearEffect() {
        final ApplyEffectCtrl applyEffectCtrl = cameraHost.getApplyEffectCtrl();
        AsyncHelper.addCallback(applyEffectCtrl.apply(applyEffectCtrl.newEffectBuilder().setBeautyMode(getBeautyMode()).buildRemoval()),
                effectCallback, CallingThread.ANY);
    }

    public void onPanelClosed() {
    }

    /** A fling steps the colour selection: left to the next colour, right to the previous one. */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        final int step = direction == FlingGestureListener.Direction.LEFT ? 1
                : direction == FlingGestureListener.Direction.RIGHT ? -1 : 0;
        final int position = adapter.getSelectedPosition() + step;
        if (step == 0 || position < 0 || position >= adapter.getCount()) {
            return;
        }
        onTabChanged(position);
        colorListView.setItemChecked(position, true);
        applyEffect();
    }

    /** The panels' SKU listener: sends the try-out event, with the applied data, when an apply has reached the camera. */
    class LiveMakeupBasePanelCallback extends SkuPanel.SkuPanelItemListener {
        @Override
        public void onGlobalApplied() {
            final YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage());
            YMKApplyBaseEvent.fillEvent(getBeautyMode().getEventFeature(), getDataItem(), event);
            event.prepare().send();
        }
    }
}
