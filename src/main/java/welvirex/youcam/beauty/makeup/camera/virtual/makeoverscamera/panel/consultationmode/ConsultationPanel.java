/*
 * Drives a camera makeup panel made of a palette list (mainRecycler) and a pattern sub-menu
 * (subMenuRecycler) that the pattern button slides open and closed. setupLiveCamViews binds the
 * views and builds the adapters. setPanelEnabled then runs createLoadObservable, which refills the
 * palettes and loads the patterns, and afterwards restores saved selections on the main thread in
 * loadAndApply. Tapping a palette item goes through setMenuIndex, which reloads patterns and then
 * the filter. During every open or close animation a barrier view swallows touches, and the camera
 * host is told about the state change.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.common.rx.RxObservers;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

import com.pf.common.utility.ResourceUtils;

import widget.BarrierView;

public abstract class ConsultationPanel extends OneBrandBasePanel
{
    /**
     * Both recyclers and both adapters are reassigned on each initViews call. bindViews must have
     * run before patternButton is used.
     */
    RecyclerView mainRecycler;
    RecyclerView subMenuRecycler;
    View patternButton;
    View productInfoView;
    protected ColorListAdapter<?,?> paletteAdapter;
    protected OneBrandPatternAdapter patternAdapter;
    private BarrierView barrierView;
    /**
     * Kept in a field so the exact instance added in bindViews can be removed again on detach.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(view, 
        left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    /**
     * lastVisibility starts at 0 (View.VISIBLE). The host is notified only when the button's
     * visibility changes to a non-visible value. For example, VISIBLE to GONE records 8 and calls
     * notifyViewToggled(true), while GONE back to VISIBLE only records 0.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        private int lastVisibility = 0;
        
        @Override
        public void onGlobalLayout()
        {
            if (patternButton.getVisibility() != lastVisibility)
            {
                lastVisibility = patternButton.getVisibility();
                if (lastVisibility != 0)
                {
                    notifyViewToggled(patternButton, true);
                }
            }
        }
    };
    
    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState)
    {
        // The layout is inflated unattached. The container only supplies layout params.
        rootView = inflater.inflate(this.getLayoutResId(), container, false);
        // On attach, the host is told the pattern button is shown. On detach, it is told the
        // button is hidden, and the listeners added in bindViews are removed.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                final View liveCamShowPatternButton = v.findViewById(R.id.liveCamShowPatternButton);
                if (liveCamShowPatternButton != null)
                {
                    notifyViewToggled(liveCamShowPatternButton, false);
                }
            }
            
            @Override
            public void onViewDetachedFromWindow(View v)
            {
                if (patternButton != null)
                {
                    notifyViewToggled(patternButton, true);
                    patternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    patternButton.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                // The listener removes itself, so a later re-attach of the same root fires no
                // callback.
                rootView.removeOnAttachStateChangeListener(this);
            }
        });
        return rootView;
    }
    
    @Override
    protected void setupLiveCamViews()
    {
        // super runs first because bindViews looks up views in the layout it prepares. initViews
        // runs after bindViews.
        super.setupLiveCamViews();
        bindViews();
        initViews();
    }
    
    /**
     * initViews and createFilterFuture run immediately when this is called, not on subscribe. Each
     * call therefore builds fresh adapters. Only the pattern load is deferred into the returned
     * Completable.
     */
    protected io.reactivex.Completable createLoadObservable()
    {
        initViews();
        createFilterFuture();
        return sendTryoutEvent();
    }
    
    /**
     * Attaches SkuUnit actions to the palette adapter and replaces its items with the controller's
     * palettes. Clearing first keeps no stale entries. It then installs the adapter and registers
     * its tap handlers.
     */
    void createFilterFuture()
    {
        final SkuUnit skuUnit = new SkuUnit(skuSeriesController.getPanel());
        skuUnit.attachActions(paletteAdapter);
        paletteAdapter.clearItems();
        paletteAdapter.setItems(skuSeriesController.getPalettes());
        mainRecycler.setAdapter(paletteAdapter);
        setUpFromIntent();
    }
    
    io.reactivex.Completable sendTryoutEvent()
    {
        // Clearing first means a failed or empty load leaves no patterns from the previous
        // palette.
        patternAdapter.clearItems();
        // The completion callback runs only after the patterns have loaded on the scheduler given
        // to loadPatterns(...), so the visibility check in onPatternsLoaded sees the final count.
        return patternAdapter.loadPatterns(skuSeriesController.getPatterns()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).ignoreElement()
            .andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::onPatternsLoaded));
    }
    
    /**
     * With zero or one pattern the button becomes INVISIBLE. For example, 1 item gives INVISIBLE,
     * which fails the check below and closes the sub-menu. The button's activated state mirrors
     * whether the sub-menu is currently shown. Completable.fromCallable discards the returned
     * value.
     */
    private Object onPatternsLoaded() throws Exception
    {
        patternButton.setVisibility(patternAdapter.getItemCount() <= 1?View.INVISIBLE:View.VISIBLE);
        patternButton.setActivated(subMenuRecycler.getVisibility() == View.VISIBLE);
        subMenuRecycler.setAdapter(patternAdapter);
        initPatternCallbacks();
        if (patternButton.getVisibility() != View.VISIBLE)
        {
            hidePanel();
        }
        return io.reactivex.Completable.complete();
    }
    
    /**
     * Does nothing beyond clearing the activated flag when the sub-menu is already hidden.
     * Otherwise it plays the close animation. The barrier is shown from its start to its end, so
     * taps cannot reopen the sub-menu mid-animation.
     */
    void hidePanel()
    {
        patternButton.setActivated(false);
        if (subMenuRecycler.getVisibility() == View.VISIBLE)
        {
            final Animator closeAnimator = PanelAnimator.closeAnimator(subMenuRecycler, patternButton, productInfoView);
            closeAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    notifyCloseStateChanged(false);
                    hideBarrier();
                }
                
                @Override
                public void onAnimationStart(Animator animation)
                {
                    showBarrier();
                    notifyOpenStateChanged(false);
                }
            });
            closeAnimator.start();
        }
    }
    
    private void onLayoutChanged(
        View view,
        int left,
        int top,
        int right,
        int bottom,
        int oldLeft,
        int oldTop,
        int oldRight,
        int oldBottom)
    {
        // Every layout change of the button reports it to the host as not toggled.
        notifyViewToggled(view, false);
    }
    
    private void bindViews()
    {
        // The listeners registered here are the ones the detach callback in onCreateView removes.
        barrierView = (BarrierView)findViewById2(R.id.showAnimBarrierView);
        barrierView.setOnBarrierTouchListener((view, event, topToBottom) -> onBarrierTouch(view, event, topToBottom));
        productInfoView = findViewById2(R.id.product_item_info);
        patternButton = findViewById2(R.id.liveCamShowPatternButton);
        patternButton.setOnClickListener(this::togglePanel);
        patternButton.addOnLayoutChangeListener(layoutChangeListener);
        patternButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }
    
    /**
     * The panel closes only when the button is activated and the sub-menu is visible. Any other
     * combination opens it; for example, an activated button with a hidden sub-menu opens.
     * wasOpened is captured before the animation so both callbacks report the state being entered:
     * opening passes true to both notify methods. Disabling the button until the end blocks a
     * second toggle mid-animation.
     */
    private void togglePanel(final View view)
    {
        final boolean wasOpened = subMenuRecycler.getVisibility() == View.VISIBLE;
        final Animator animator;
        if (view.isActivated() && wasOpened)
        {
            animator = PanelAnimator.closeAnimator(subMenuRecycler, patternButton, productInfoView);
        }
        else
        {
            animator = PanelAnimator.openAnimator(subMenuRecycler, patternButton, productInfoView);
        }
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                notifyCloseStateChanged(!wasOpened);
                hideBarrier();
                view.setEnabled(true);
            }
            
            @Override
            public void onAnimationStart(Animator animation)
            {
                showBarrier();
                notifyOpenStateChanged(!wasOpened);
                view.setEnabled(false);
            }
        });
        animator.start();
        // Flipped as soon as the animation starts, not at its end. A quick hidePanel call
        // therefore sees the new value.
        view.setActivated(!view.isActivated());
    }
    
    /** Consumes every touch on the barrier while it is shown during an animation. */
    private static boolean onBarrierTouch(View view, MotionEvent event, boolean topToBottom)
    {
        return true;
    }
    
    private void showBarrier()
    {
        barrierView.setVisibility(View.VISIBLE);
    }
    
    private void hideBarrier()
    {
        barrierView.setVisibility(View.GONE);
    }
    
    /**
     * Creates new adapters on every call, replacing earlier ones. The pattern adapter is bound to
     * the sub-menu recycler found in the layout.
     */
    private void initViews()
    {
        mainRecycler = this.getRecyclerView();
        paletteAdapter = this.createPaletteAdapter();
        subMenuRecycler = (RecyclerView)findViewById2(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(subMenuRecycler);
    }
    
    protected void notifyOpenStateChanged(boolean open)
    {
        // Each notify method is a no-op unless the camera host is a LiveCameraOverlay.
        if (cameraHost instanceof LiveCameraOverlay)
        {
            ((LiveCameraOverlay)cameraHost).setFlashEnabled(open);
        }
    }
    
    protected void notifyCloseStateChanged(boolean close)
    {
        if (cameraHost instanceof LiveCameraOverlay)
        {
            ((LiveCameraOverlay)cameraHost).setSwitchEnabled(close);
        }
    }
    
    protected void notifyViewToggled(View view, boolean toggled)
    {
        if (cameraHost instanceof LiveCameraOverlay)
        {
            ((LiveCameraOverlay)cameraHost).animateView(view, toggled);
        }
    }
    
    protected void initPatternCallbacks()
    {
        // A pattern tap logs the tryout and selects that position through setPatternIndex.
        patternAdapter.setOnTriggerListener(OneBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(),
            new ItemEventAdapter.OnTriggerListener()
            {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder)
                {
                    LiveBaseFragment.logTryoutShown();
                    setPatternIndex(holder.getItemPosition());
                    return true;
                }
            });
    }
    
    void setUpFromIntent()
    {
        // A COLOR item selects its palette through setMenuIndex. A NONE item instead goes through
        // resetAndApply, which hides the pattern button and clears the patterns.
        paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
            new ItemEventAdapter.OnTriggerListener()
        {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder)
            {
                LiveBaseFragment.logTryoutShown();
                setMenuIndex(holder.getItemPosition());
                
                return true;
            }
        });
        paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
            new ItemEventAdapter.OnTriggerListener()
        {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder)
            {
                LiveBaseFragment.logTryoutShown();
                paletteAdapter.setSelectedPosition(holder.getItemPosition());
                resetAndApply();
                return true;
            }
        });
    }

    /** Set pattern selected by the item position of the pattern list. */
    @Override
    protected void setPatternIndex(final int position)
    {
        patternAdapter.setSelectedPosition(position);
        // Choosing a pattern with no palette selected (-1) defaults the palette to position 0.
        if (paletteAdapter.getSelectedPosition() == -1)
        {
            paletteAdapter.setSelectedPosition(0);
        }

        RecyclerViewScrollUtils.smoothScrollToPosition(this.subMenuRecycler, position);
        loadFilterAsync();
    }

    /** Set palette selected by the item position of the palette list. */
    @Override
    protected void setMenuIndex(final int position)
    {
        // The item at position must be a ColorListAdapter.ColorItem, or the cast below throws
        // ClassCastException. The filter is loaded only after createSelectionLoader has reloaded
        // the patterns and restored the pattern selection.
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.smoothScrollToPosition(mainRecycler, position);
        SkuUnit2.Palette section = ((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem()).getPalette();
        this.skuSeriesController.setPalette(section);
        this.skuSeriesController.setChanged(true);
        this.applySeriesItem(section);
        this.applyMetadata(section.getSkuInfo());
        createSelectionLoader().subscribe(RxObservers.onComplete(this::loadFilterAsync));
    }
    
    protected io.reactivex.Completable createSelectionLoader()
    {
        // Sets the controller's palette before sendTryoutEvent reads getPatterns, so the patterns
        // come from the newly chosen palette.
        final ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem();
        final SkuUnit2.Palette series = colorItem.getPalette();
        skuSeriesController.setPalette(series);
        return sendTryoutEvent().andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::restoreSavedPattern));
    }
    
    private Object restoreSavedPattern() throws Exception
    {
        // A saved index above -1 is restored. Otherwise the first pattern, position 0, is
        // selected.
        final int patternItemIndex = this.getPatternSelectedIndex();
        if (patternItemIndex > -1)
        {
            this.patternAdapter.setSelectedPosition(patternItemIndex);
        }
        else
        {
            this.patternAdapter.setSelectedPosition(0);
        }
        return io.reactivex.Completable.complete();
    }
    
    /**
     * Position 0 counts as unset here. The fallback order is the adapter's selection, then
     * getMainSelectedIndex, then 1 when SkuManager2 forbids an empty selection for this SKU and
     * item. For example, adapter -1, main 0, empty not allowed gives 1. If empty is allowed, the
     * value at or below 0 is kept.
     */
    protected int resolvePaletteIndex()
    {
        int index = paletteAdapter.getSelectedPosition();
        if (index <= 0)
        {
            index = getMainSelectedIndex();
        }
        if (index <= 0)
        {
            if (!SkuManager2.getInstance().isEmptySelectionAllowed(skuSeriesController.getSku().getGuid(), skuSeriesController.getSelectedItem().getItemGuid()))
            {
                index = 1;
            }
        }
        paletteAdapter.setSelectedPosition(index);
        return index;
    }
    
    /**
     * Same fallback as resolvePaletteIndex, but here only -1 means unset, so position 0 is a real
     * pattern. When empty is not allowed the fallback is 0. Otherwise -1 is written back.
     */
    protected int restorePatternIndex()
    {
        int index = patternAdapter.getSelectedPosition();
        if (index <= -1)
        {
            index = getPatternSelectedIndex();
        }
        if (index <= -1)
        {
            if (!SkuManager2.getInstance().isEmptySelectionAllowed(skuSeriesController.getSku().getGuid(), skuSeriesController.getSelectedItem().getItemGuid()))
            {
                index = 0;
            }
        }
        patternAdapter.setSelectedPosition(index);
        return index;
    }
    
    @Override
    protected void resetAndApply()
    {
        super.resetAndApply();
        // Setting GONE makes the global layout listener report the button as hidden. hidePanel
        // then closes the sub-menu if it is open.
        patternButton.setVisibility(View.GONE);
        hidePanel();
        resetFilter();
    }
    
    protected void resetFilter()
    {
        patternAdapter.clearItems();
    }
    
    @Override
    protected OneBrandPatternAdapter getPatternAdapter()
    {
        return this.patternAdapter;
    }
    
    @Override
    protected RecyclerView getPatternRecyclerView()
    {
        return this.subMenuRecycler;
    }
    
    @Override
    protected ColorListAdapter<?,?> getPaletteAdapter()
    {
        return paletteAdapter;
    }
    
    @Override
    protected void setPanelEnabled(final boolean shouldEnable)
    {
        // The busy session is closed after the load terminates, on success or on error.
        // loadAndApply runs only on completion.
        BusySession closable = getBusySession();
        createLoadObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doAfterTerminate(closable::close)
            .subscribe(RxObservers.onComplete(() -> this.loadAndApply(shouldEnable)));
    }
    
    private void loadAndApply(final boolean shouldEnable) throws Exception
    {
        // Order matters here. The palette index is resolved before the pattern index, and only a
        // palette selection other than -1 leads to applying the mode and series. shouldEnable
        // gates only the filter load.
        this.hidePanel();
        this.syncSelections();
        resolvePaletteIndex();
        restorePatternIndex();
        if (paletteAdapter.getSelectedPosition() != -1)
        {
            this.onModeChanged(this.getMode());
            this.applySeriesItem(((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem()).getPalette());
            if (shouldEnable)
            {
                this.loadFilterAsync();
            }
        }
        else
        {
            this.notifyPreviewChanged(false);
        }
    }
    
    @Override
    protected boolean hasValidSelection()
    {
        // Needs a pattern adapter and a selected pattern position that it accepts as valid, on top
        // of the base class check.
        boolean selectionValid = (getPatternAdapter() != null) && getPatternAdapter().isValidPosition(getPatternAdapter().getSelectedPosition());
        return super.hasValidSelection() && selectionValid;
    }
    
    @Override
    protected OneBrandPatternAdapter createPatternAdapter(final RecyclerView container)
    {
        return new OneBrandPatternAdapter.LivePatternAdapter(this, container);
    }
    
    /** Told when the panel's display mode changes. */
    interface PanelModeListener
    {
        void onPanelModeChanged(int mode);
    }

    /** Hears the panel's mode changes; none unless one is set. */
    PanelModeListener modeListener;

    @Override
    protected void onModeChanged(int mode)
    {
        // The mode listener is told first, before any view is changed.
        if (modeListener != null)
        {
            modeListener.onPanelModeChanged(mode);
        }
        ItemListAdapter<?,?> adapter = getPaletteAdapter();
        if (mainRecycler != null && adapter != null)
        {
            // Detaching and reattaching the adapter makes the recycler drop its current views and
            // rebind them all in the new mode.
            mainRecycler.setAdapter(null);
            paletteAdapter.setMode(mode);
            paletteAdapter.notifyItemsChanged();
            mainRecycler.setAdapter(adapter);
        }
        if (skuSeriesController != null && skuSeriesController.getPanel() != null)
        {
            skuSeriesController.getPanel().setDisplayMode(mode);
        }
        if (getView() != null)
        {
            findViewById2(R.id.one_brand_back_button_icon);
            View toolView = findViewById2(R.id.toolView);
            float rotation = 0.0f;
            // Mode 1 rotates the tool view 90 degrees and mode 3 rotates it 270 degrees. Any other
            // mode resets it to 0.
            switch (mode)
            {
                case 1:
                    rotation = 90.0f;
                    break;
                case 3:
                    rotation = 270.0f;
                    break;
            }
            if (toolView != null)
            {
                toolView.setRotation(rotation);
            }
            return;
        }
    }
    
    @Override
    public void onPanelHidden()
    {
        // Acts only when isBlacklistedDeepLink returns true and the palette list is non-empty. It
        // then selects the palette index returned by randomIndex for the item count and current
        // position.
        if (!this.isBlacklistedDeepLink())
        {
            return;
        }
        final int menuCount = paletteAdapter.getItemCount();
        if (menuCount == 0)
        {
            return;
        }
        this.logTryoutFinished();
        this.setMenuIndex(this.randomIndex(menuCount, paletteAdapter.getSelectedPosition()));
    }
    
    @Override
    protected boolean isPatternMode()
    {
        return true;
    }
    
    protected int getLayoutResId()
    {
        return R.layout.panel_unit_live_2gridview_onebrand;
    }
    
    /**
     * Builds the open and close animations. Each rotates the pattern button by 90 degrees first,
     * then moves the sub-menu, the button and, if present, the product info view together. The
     * panel becomes visible when opening starts and GONE when closing ends.
     */
    static final class PanelAnimator
    {
        static Animator openAnimator(final View panelView, final View patternButton, final View productInfoView)
        {
            final AnimatorSet animatorSet = new AnimatorSet();
            if (productInfoView == null)
            {
                animatorSet.playTogether(slideInAnimator(panelView), slideUpPatternAnimator(patternButton));
            }
            else
            {
                animatorSet.playTogether(slideInAnimator(panelView), slideUpPatternAnimator(patternButton),
                    slideUpPatternAnimator(productInfoView));
            }
            animatorSet.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    panelView.setVisibility(View.VISIBLE);
                }
            });
            final AnimatorSet animatorSet2 = new AnimatorSet();
            // playSequentially lets the 264 ms rotation finish before any slide begins.
            animatorSet2.playSequentially(rotateAnimator(patternButton, 90.0f), animatorSet);
            return animatorSet2;
        }
        
        static Animator closeAnimator(final View panelView, final View patternButton, final View productInfoView)
        {
            final AnimatorSet animatorSet = new AnimatorSet();
            if (productInfoView == null)
            {
                animatorSet.playTogether(fadeOutAnimator(panelView), slideDownPatternAnimator(patternButton));
            }
            else
            {
                animatorSet.playTogether(fadeOutAnimator(panelView), slideDownPatternAnimator(patternButton),
                    slideDownPatternAnimator(productInfoView));
            }
            animatorSet.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    panelView.setVisibility(View.GONE);
                }
            });
            final AnimatorSet animatorSet2 = new AnimatorSet();
            animatorSet2.playSequentially(rotateAnimator(patternButton, -90.0f), animatorSet);
            return animatorSet2;
        }
        
        private static Animator slideInAnimator(final View panelView)
        {
            // The panel rises by t3dp over 231 ms, then a separate 330 ms animator moves it back
            // down by the same amount. The 561 ms fade-in runs alongside. The bounce back is
            // started from an end listener, outside the set, so the set can end before the bounce
            // finishes.
            final Animator translate = translationYAnimator(231L, panelView,
                -ResourceUtils.getDimension(R.dimen.t3dp));
            translate.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    translationYAnimator(330L, panelView, ResourceUtils.getDimension(R.dimen.t3dp)).start();
                }
            });
            final Animator fadeIn = alphaAnimator(561L, panelView, 0.0f, 1.0f);
            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(translate, fadeIn);
            return animatorSet;
        }
        
        private static Animator fadeOutAnimator(final View view)
        {
            return alphaAnimator(561L, view, 1.0f, 0.0f);
        }
        
        private static Animator rotateAnimator(final View view, final float degree)
        {
            return rotationAnimator(264L, view, degree);
        }
        
        private static Animator slideUpPatternAnimator(final View view)
        {
            // The move goes up by the container height over 264 ms, then up t4dp for 99 ms, then
            // down t4dp for 132 ms. The net offset is one container height. The returned animator
            // covers only the first stage.
            final Animator translate = translationYAnimator(264L, view,
                -ResourceUtils.getDimension(R.dimen.consultation_camera_pattern_container_height));
            translate.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    final Animator translate = translationYAnimator(99L, view,
                            -ResourceUtils.getDimension(R.dimen.t4dp));
                    translate.addListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            translationYAnimator(132L, view, ResourceUtils.getDimension(R.dimen.t4dp)).start();
                        }
                    });
                    translate.start();
                }
            });
            return translate;
        }
        
        private static Animator slideDownPatternAnimator(final View view)
        {
            // Moves down by the same container height in one 561 ms step, undoing the net offset
            // of slideUpPatternAnimator.
            return translationYAnimator(561L, view,
                ResourceUtils.getDimension(R.dimen.consultation_camera_pattern_container_height));
        }
        
        private static Animator translationYAnimator(long duration, View view, float translationY)
        {
            // The target is the current translation plus the offset, read when the animator is
            // created. The start is the view's value when it starts. With translation 0 and a 120
            // px container, the first stage targets -120. The follow-up is created at that point,
            // so it targets -124, and the last targets -120.
            return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                new float[] { view.getTranslationY() + translationY }).setDuration(duration);
        }
        
        private static Animator rotationAnimator(long duration, View view, float rotation)
        {
            // Start and end are both read at creation, so the rotation is relative to the angle
            // the view has then.
            return ObjectAnimator
                .ofFloat(view, View.ROTATION, new float[] { view.getRotation(), view.getRotation() + rotation })
                .setDuration(duration);
        }
        
        private static Animator alphaAnimator(long duration, View view, float start, float end)
        {
            // An explicit start value means a fade-in always begins fully transparent, whatever
            // the current alpha.
            return ObjectAnimator.ofFloat(view, View.ALPHA, new float[] { start, end }).setDuration(duration);
        }
    }
}
