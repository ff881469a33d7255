/*
 * Runs a two-level consultation panel. One RecyclerView lists palettes, and a sub-menu
 * RecyclerView lists patterns; a pattern button opens and closes the sub-menu with animations.
 * initViews binds the button and creates both adapters. createLoadObservable fills the palette
 * list from skuManager and installs its tap handlers, then returns a Completable that loads the
 * patterns and updates the button on the main thread. Tapping a palette stores it in skuManager,
 * reloads its patterns and then calls loadFilter; tapping a pattern stores it and calls
 * loadFilter. When the camera host is a LiveCameraOverlay, it is told about button layout,
 * visibility and animation changes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.common.rx.RxObservers;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pf.common.utility.PermissionChecker;

import java.util.Objects;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

import widget.BarrierView;

/**
 * The palette adapter comes from the inherited createPaletteAdapter. Subclasses can override
 * getLayoutResId and createAdapter to change the layout or the pattern adapter.
 */
public abstract class BaseConsultationPanel extends ConsultationBasePanel
{
    /**
     * The four views are assigned in bindViews and createAdapters during initViews, and stay null
     * until then.
     */
    RecyclerView paletteRecycler;
    RecyclerView subMenuRecycler;
    View patternButton;
    View productItemInfo;
    protected ColorListAdapter<?, ?> paletteAdapter;
    protected MultiBrandPatternAdapter patternAdapter;
    /**
     * Shown for the length of each open or close animation; its touch listener reports every touch
     * as handled.
     */
    private BarrierView barrierView;
    /**
     * Held in a field so the same instance can be removed on detach.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    /**
     * Checks the pattern button's visibility on every global layout pass. Only a change away from
     * VISIBLE sends the host a reset; a change back to VISIBLE just updates lastVisibility.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        // Starts as VISIBLE, so a button first seen invisible sends a reset on the first pass.
        private int lastVisibility = View.VISIBLE;

        @Override
        public void onGlobalLayout()
        {
            if (patternButton.getVisibility() != lastVisibility)
            {
                lastVisibility = patternButton.getVisibility();
                if (lastVisibility != View.VISIBLE)
                    notifyLayoutChanged(patternButton, true);
            }
        }
    };

    /**
     * On attach, the host animates the pattern button without reset. On detach, it resets the
     * button, removes both listeners added in bindViews and removes this attach listener, so these
     * callbacks stop after the first detach.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                // Looked up afresh from the attached view, so it does not depend on the field
                // having been set.
                View patternButton = v.findViewById(R.id.liveCamShowPatternButton);
                if (patternButton != null)
                    notifyLayoutChanged(patternButton, false);
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                // This is the field from bindViews; the check skips cleanup when initViews never
                // bound it.
                if (patternButton != null)
                {
                    notifyLayoutChanged(patternButton, true);
                    patternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    patternButton.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                rootView.removeOnAttachStateChangeListener(this);
            }
        });
        return rootView;
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        bindViews();
        createAdapters();
    }

    /**
     * Creates the adapters if they don't exist yet. Palettes load right away, but patterns load
     * only when the returned Completable is subscribed.
     */
    protected Completable createLoadObservable()
    {
        if (paletteAdapter == null || patternAdapter == null)
            createAdapters();
        loadSelection();
        return createSelectionObservable();
    }

    /**
     * Attaches the SKU actions to the palette adapter, replaces its items with skuManager's
     * palettes, sets it on the list and installs the palette tap handlers.
     */
    void loadSelection()
    {
        new SkuUnit(skuManager.getPanel())
                .attachActions(paletteAdapter);

        paletteAdapter.clearItems();
        paletteAdapter.setItems(skuManager.getPalettes());
        paletteRecycler.setAdapter(paletteAdapter);

        setupPanel();
    }

    /**
     * Empties the pattern list and loads skuManager's patterns; only completion matters. On the
     * main thread it then sets the button's state, installs the adapter and pattern tap handler,
     * and closes the sub-menu if the button is hidden.
     */
    Completable createSelectionObservable()
    {
        patternAdapter.clearItems();
        return patternAdapter.loadPatterns(skuManager.getPatterns())
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(Completable.fromCallable((Callable<Object>) () -> {
                    // INVISIBLE keeps the button's space. With 1 pattern, 1 <= 1 gives INVISIBLE
                    // and the sub-menu then closes; with 3 patterns the button stays VISIBLE.
                    patternButton.setVisibility(patternAdapter.getItemCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
                    patternButton.setActivated(subMenuRecycler.getVisibility() == View.VISIBLE);
                    subMenuRecycler.setAdapter(patternAdapter);
                    refreshIfReady();
                    if (patternButton.getVisibility() != View.VISIBLE)
                        createTryoutEvent();
                    // fromCallable ignores this return value; returning normally just completes
                    // the step.
                    return Completable.complete();
                }));
    }

    /**
     * Always deactivates the button. The close animation runs only when the sub-menu is visible,
     * with the barrier shown meanwhile. The host is told false at start (animating) and at end
     * (shown).
     */
    void createTryoutEvent()
    {
        patternButton.setActivated(false);
        if (subMenuRecycler.getVisibility() == View.VISIBLE)
        {
            Animator animator = ConsultationPanel.PanelAnimator.closeAnimator(subMenuRecycler, patternButton, productItemInfo);
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    notifyPatternShown(false);
                    hideBarrier();
                }

                @Override
                public void onAnimationStart(final Animator animator)
                {
                    showBarrier();
                    notifyPatternAnimating(false);
                }
            });
            animator.start();
        }
    }

    /**
     * The bounds are ignored: any layout change of the button just asks the host to animate it
     * with reset false.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        notifyLayoutChanged(v, false);
    }

    /**
     * Both button listeners are removed only by the detach callback set up in onCreateView.
     */
    private void bindViews()
    {
        barrierView = (BarrierView) findView(R.id.showAnimBarrierView);
        barrierView.setOnBarrierTouchListener((v, event, isPatternShowing) -> BaseConsultationPanel.onBarrierTouch(v, event, isPatternShowing));
        productItemInfo = findView(R.id.product_item_info);
        patternButton = findView(R.id.liveCamShowPatternButton);
        patternButton.setOnClickListener(this::togglePatternPanel);
        patternButton.addOnLayoutChangeListener(layoutChangeListener);
        patternButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    private static boolean onBarrierTouch(View view, MotionEvent event, boolean isPatternShowing)
    {
        return true;
    }

    /**
     * Closes the sub-menu only when the button is activated and the sub-menu is visible; otherwise
     * it opens it. The button is disabled while the animation runs and re-enabled at its end.
     */
    private void togglePatternPanel(final View view)
    {
        // Captured before animating, so both callbacks report the starting state; !wasVisible
        // means opening.
        boolean wasVisible = subMenuRecycler.getVisibility() == View.VISIBLE;
        Animator animator;
        if (view.isActivated() && wasVisible)
            animator = ConsultationPanel.PanelAnimator.closeAnimator(subMenuRecycler, patternButton, productItemInfo);
        else
            animator = ConsultationPanel.PanelAnimator.openAnimator(subMenuRecycler, patternButton, productItemInfo);

        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                notifyPatternShown(!wasVisible);
                hideBarrier();
                view.setEnabled(true);
                if (!wasVisible)
                {
                    ViewUtils.focusAccessibility(subMenuRecycler.getChildAt(0));
                }
                // Focus order is rebuilt after each toggle, since the sub-menu's presence has
                // changed.
                onPanelCreated(getActivity());
            }

            @Override
            public void onAnimationStart(final Animator animator)
            {
                showBarrier();
                notifyPatternAnimating(!wasVisible);
                view.setEnabled(false);
            }
        });
        animator.start();
        // Flipped as soon as the animation starts, not when it ends.
        view.setActivated(!view.isActivated());

        // When the sub-menu was visible, the description offers to show patterns; otherwise it
        // offers to hide them.
        String desc = wasVisible
                ? getResources().getString(R.string.content_desc_app_camera_show_pattern)
                : getResources().getString(R.string.content_desc_app_camera_hide_pattern);
        patternButton.setContentDescription(desc);
    }

    private void showBarrier()
    {
        barrierView.setVisibility(View.VISIBLE);
    }

    private void hideBarrier()
    {
        barrierView.setVisibility(View.GONE);
    }


    protected int getLayoutResId()
    {
        return R.layout.panel_unit_live_2gridview;
    }

    /**
     * Runs from initViews, and again from createLoadObservable when either adapter is null. Each
     * run replaces both the palette list and its adapter.
     */
    private void createAdapters()
    {
        paletteRecycler = createRecyclerView();
        paletteAdapter = createPaletteAdapter();

        subMenuRecycler = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createAdapter(subMenuRecycler);
    }

    /**
     * Passes !wasVisible, so flash is enabled while opening and disabled while closing; no-op for
     * other hosts.
     */
    protected void notifyPatternAnimating(boolean hidden)
    {
        if (cameraHost instanceof LiveCameraOverlay)
            ((LiveCameraOverlay)cameraHost).setFlashEnabled(hidden);
    }

    /**
     * The switch is enabled after the sub-menu opens and disabled after it closes.
     */
    protected void notifyPatternShown(boolean flag)
    {
        if (cameraHost instanceof LiveCameraOverlay)
            ((LiveCameraOverlay)cameraHost).setSwitchEnabled(flag);
    }

    /**
     * reset is true when the button is being hidden or detached, and false for ordinary layout
     * changes.
     */
    protected void notifyLayoutChanged(View v, final boolean reset)
    {
        if (cameraHost instanceof LiveCameraOverlay)
            ((LiveCameraOverlay)cameraHost).animateView(v, reset);
    }

    /**
     * Runs after each pattern load. Tapping a pattern row logs the tryout and selects that row
     * through setPatternIndex.
     */
    protected void refreshIfReady()
    {
        patternAdapter.setOnTriggerListener(MultiBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(),
                new ItemEventAdapter.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(final ItemEventAdapter.BaseViewHolder holder)
                    {
                        LiveBaseFragment.logTryoutShown();
                        setPatternIndex(holder.getItemPosition());
                        return true;
                    }
                });
    }

    /**
     * A colour row selects that palette through scrollToPattern. The NONE row selects itself,
     * applies the selection, removes the pattern button, closes the sub-menu and empties the
     * pattern list.
     */
    void setupPanel()
    {
        paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
                new ItemEventAdapter.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(final ItemEventAdapter.BaseViewHolder holder)
                    {
                        LiveBaseFragment.logTryoutShown();
                        scrollToPattern(holder.getItemPosition());
                        return true;
                    }
                });
        paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
                new ItemEventAdapter.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder)
                    {
                        LiveBaseFragment.logTryoutShown();
                        paletteAdapter.setSelectedPosition(holder.getItemPosition());
                        paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                        applySelection();
                        // GONE, unlike the INVISIBLE used for a single pattern, frees the button's
                        // space; the global layout listener then sends the host a reset.
                        patternButton.setVisibility(View.GONE);
                        createTryoutEvent();

                        patternAdapter.clearItems();
                        return true;
                    }
                });
    }

    /**
     * Selects the pattern, stores it in skuManager, scrolls the sub-menu to it and reapplies the
     * filter.
     */
    @Override
    protected void setPatternIndex(int index)
    {
        patternAdapter.setSelectedPosition(index);
        patternAdapter.setSelectedPosition(index);

        // -1 means no palette is selected; the first palette is chosen so one is always selected
        // alongside a pattern.
        if (paletteAdapter.getSelectedPosition() == -1)
            paletteAdapter.setSelectedPosition(0);

        skuManager.setPattern(patternAdapter.getSelectedItem().getPattern());
        RecyclerViewScrollUtils.smoothScrollToPosition(subMenuRecycler, index);
        loadFilter();
    }

    /**
     * Selects the palette at position, scrolls the palette list to it, applies its subtype and
     * rebuilds focus order. It then reloads that palette's patterns.
     */
    @Override
    protected void scrollToPattern(int position)
    {
        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.smoothScrollToPosition(paletteRecycler, position);

        applySkuSubtype(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());

        final Activity activity = getActivity();
        onPanelCreated(activity);

        // loadFilter waits for the reload, so it sees the restored pattern.
        reloadPatterns()
                .subscribe(RxObservers.onComplete(this::loadFilter));
    }

    /**
     * The palette is stored and marked changed before the patterns reload; afterwards the pattern
     * selection is restored.
     */
    protected Completable reloadPatterns()
    {
        skuManager.setPalette(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        skuManager.setChanged(true);
        return createSelectionObservable()
                .andThen(Completable.fromCallable((Callable<Object>) () -> selectRestoredPattern()));
    }

    /**
     * Reselects getPatternIndex() when it is 0 or more, otherwise the first row. skuManager's
     * pattern changes only when that position is valid, so an empty list leaves it as it was.
     */
    private Object selectRestoredPattern() throws Exception
    {
        int patternIndex = getPatternIndex();
        if (patternIndex > -1)
        {
            Objects.requireNonNull(getPatternAdapter()).setSelectedPosition(patternIndex);
        }
        else
            patternAdapter.setSelectedPosition(0);
        // The unit keeps the pattern put on with the tapped palette: a product picked again wears it.
        if (patternAdapter.isValidPosition(patternAdapter.getSelectedPosition()))
            skuManager.setPattern(patternAdapter.getSelectedItem().getPattern());
        return Completable.complete();
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter()
    {
        return patternAdapter;
    }

    @Override
    protected RecyclerView getPatternRecyclerView()
    {
        return subMenuRecycler;
    }

    @Override
    protected ColorListAdapter<?, ?> getPrimaryAdapter()
    {
        return paletteAdapter;
    }

    @Override
    protected void refreshPanel()
    {
        // doAfterTerminate closes the session after success or error.
        final BusySession session = getBusySession();
        createLoadObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(session::close)
                .subscribe(RxObservers.onComplete(this::applyCurrentPattern));
    }

    /**
     * Closes the sub-menu and scrolls to the stored pattern. It then applies the palette's subtype
     * and filter, or disables the filter when no palette is selected (-1).
     */
    private void applyCurrentPattern()
    {
        createTryoutEvent();
        scrollToPatternPosition();
        if (paletteAdapter.getSelectedPosition() != -1)
        {
            applySkuSubtype(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
            loadFilter();
        }
        else
        {
            updateFilterEnabled(false);
        }
    }

    @Override
    public boolean isEnabled()
    {
        // Before createAdapters runs the adapter is null, so this returns false.
        boolean hasSelection = getPatternAdapter() != null && getPatternAdapter().isValidPosition(getPatternAdapter().getSelectedPosition());
        return super.isEnabled() && hasSelection;
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView recyclerView)
    {
        return new MultiBrandPatternAdapter.LivePatternAdapter(this, recyclerView);
    }

    /**
     * Acts only when isBlacklistedDeepLink() is true and at least one palette exists. It logs the
     * finished tryout and selects the palette given by randomIndex, which also reloads patterns.
     */
    @Override
    public void onPanelHidden()
    {
        if (!isBlacklistedDeepLink())
            return;

        int count = paletteAdapter.getItemCount();
        if (count == 0)
            return;

        logTryoutFinished();
        scrollToPattern(randomIndex(count, paletteAdapter.getSelectedPosition()));
    }

    /**
     * Returns early when the permission check fails. Otherwise it chains keyboard and
     * accessibility focus across the camera screen, covering the pattern button and sub-menu list
     * as well.
     */
    @Override
    public void onPanelCreated(Activity activity)
    {
        final PermissionChecker permissionChecker = PermissionChecker.forActivity(activity);
        if (!permissionChecker.pass())
            return;

        View topBar = activity.findViewById(R.id.cameraTopBarContainer);
        View topLrBar = activity.findViewById(R.id.brand_watermark_container);
        View bottomLeftBar = activity.findViewById(R.id.consultation_mode_preview_text);
        View topBackground = activity.findViewById(R.id.live_makeup_main_menu);
        View bottomBackground = activity.findViewById(R.id.liveCameraCategoryContainer);
        View cameraSwitchButton = activity.findViewById(R.id.cameraMediaButtonContainer);
        View subMenuPanel = activity.findViewById(R.id.liveCamShowPatternButton);
        View topLrBarBack = activity.findViewById(R.id.livePanelSubMenuRecyclerView);

        ViewUtils.setNextFocusId(topBar, R.id.consultation_mode_preview_text);
        ViewUtils.setNextFocusId(bottomLeftBar, R.id.brand_watermark_container);
        // Focus goes to the product brand name only when hasSelectedItemName() holds, otherwise to
        // the back button.
        ViewUtils.setNextFocusId(topLrBar,
                hasSelectedItemName() ? R.id.product_brand_name : R.id.onebrand_back_button);
        ViewUtils.setNextFocusId(topLrBarBack, R.id.onebrand_back_button);
        ViewUtils.setNextFocusId(subMenuPanel, R.id.live_makeup_main_menu);
        ViewUtils.setNextFocusId(topBackground, R.id.liveCameraCategoryContainer);
        ViewUtils.setNextFocusId(bottomBackground, R.id.cameraMediaButtonContainer);
        ViewUtils.setNextFocusId(cameraSwitchButton, R.id.cameraModeContainer);
    }

    /**
     * True only when a palette is selected, the SKU name is non-empty and not "Perfect", and the
     * palette name is non-empty. For example, brand "Perfect" gives false even with a named
     * palette; a null adapter gives false.
     */
    boolean hasSelectedItemName()
    {
        int paletteIndex = paletteAdapter != null ? paletteAdapter.getSelectedPosition() : -1;
        if (paletteIndex != -1)
        {
            String brand = skuManager.getSku().getName();
            String name = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getName();
            return !"Perfect".equals(brand) && !(TextUtils.isEmpty(brand)) && !(TextUtils.isEmpty(name));
        }
        return false;
    }

    @Override
    protected boolean hasBrands()
    {
        return true;
    }
}
