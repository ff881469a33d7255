/*
 * Wraps one seek bar found inside a layout, shows its value in optional text views, and passes
 * chosen values to subclasses through onProgressChanged. Values set by code are applied at once.
 * Each user move is instead stored as a pending change, and a posted runnable or a curView buffer
 * callback from StatusManager commits it, but only while BeautifierManager reports no running
 * task, so only the newest value waits. When a drag ends, the last dragged value is applied once
 * more with the state already idle, and the stop listener's busy indicator stays open until a
 * buffer callback finds nothing left to apply. Flags can force the bar hidden over whatever
 * visibility callers request, and static helpers restyle the track, fill and thumb drawables in a
 * given color.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureRoomOperationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageLoader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ColorUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SliderValueConverter;

import widget.HalfColorDrawable;
import widget.ReverseClipDrawable;

public class SeekBarUnit {

    /**
     * The child found by sbLayoutID, not the view passed to the constructor; subclasses look up
     * their own children inside it.
     */
    protected final View rootView;
    private final TextView titleText;
    private final TextView progressText;
    private final TextView zeroText;
    private final SeekBar seekBar;

    /**
     * Newest value waiting to be applied; each user move overwrites it, so values in between are
     * dropped while the engine is busy.
     */
    @Nullable private PendingChange pendingChange;
    /**
     * Last value reached in the current drag; cleared when a drag starts, so null at release means
     * the drag moved nothing, and promoted into pendingChange when the release is committed.
     */
    @Nullable private PendingChange lastPendingChange;
    private final Set<Flag> flags = new HashSet<>();

    /**
     * Never null: setStopListener swaps a null argument for UnitFactory.NO_OP.
     */
    @Deprecated private ActivityVisibilityListener stopListener = UnitFactory.NO_OP;
    private boolean busyShown; // the stop listener's indicator is open: a release adds no second one

    /**
     * The progress text view may be missing from the layout; this flag turns both text helpers
     * into no-ops then.
     */
    private boolean hasProgressText;
    /**
     * Visibility asked for by callers, kept so it can be restored once the hiding flags are
     * removed.
     */
    private int visibility;
    private State state = State.IDLE;

    /**
     * Ensures at most one commit is posted to the seek bar's queue at a time.
     */
    private final RefreshRunnable refreshRunnable = new RefreshRunnable();
    /**
     * Registered from the first touch or zero-button click until updateState finds the bar idle,
     * so buffer updates can drive later commits.
     */
    private final ViewStatusListener statusListener = new ViewStatusListener(this);

    protected SeekBarUnit(final View rootView, final int sbLayoutID) {

        // Later lookups are made inside this child, which is how one outer view holds several
        // units under different layout IDs.
        this.rootView = rootView.findViewById(sbLayoutID);
        this.visibility = this.rootView.getVisibility();
        this.seekBar = (SeekBar) this.rootView.findViewById(R.id.unitSeekBar);
        this.titleText = (TextView) this.rootView.findViewById(R.id.seekbarTitleText);
        this.progressText = (TextView) this.rootView.findViewById(R.id.seekbarProgressText);
        this.zeroText = (TextView) this.rootView.findViewById(R.id.bidirectionalZeroText);
        this.hasProgressText = this.progressText != null;
        // styleSeekBar later casts this drawable to LayerDrawable and replaces layers by id, so
        // the resource must stay a layer list with progress and background ids; the listener below
        // goes through the activity's seek bar helper, so the view's context must be a
        // LifecycleUtils.ActivityClickWrapper or the cast fails.
        this.seekBar.setProgressDrawable(
            Globals.getInstance().getResources().getDrawable(R.drawable.layer_list_slider_vertical));

        ((LifecycleUtils.ActivityClickWrapper) this.seekBar.getContext())
            .getSeekBarHelper()
            .setOnSeekBarChangeListener(this.seekBar, new SeekBar.OnSeekBarChangeListener() {
            // The text follows every change; changes made by code are applied right away without
            // animation, while user moves are only queued.
            @Override public void onProgressChanged(
                final SeekBar seekBar, final int progress, final boolean fromUser) {

                setProgressText(progress);
                if (!fromUser) {
                    //  setProgress() is called
                    assert SeekBarUnit.this.state != State.TRACKING;
                    applyChange(progress, false);
                    return;
                }

                // Both fields take the value: the runnable may consume pendingChange mid-drag, but
                // lastPendingChange keeps it for the re-apply at release.
                lastPendingChange = pendingChange = new PendingChange(progress, true);
                refreshRunnable.schedule();
            }

            // Clearing lastPendingChange lets the release tell a touch without movement from a
            // real drag.
            @Override public void onStartTrackingTouch(final SeekBar seekBar) {

                setProgressText(seekBar.getProgress());
                setProgressTextVisibility(View.VISIBLE);
                state = State.TRACKING;
                lastPendingChange = null;
                statusListener.register();
            }

            @Override public void onStopTrackingTouch(final SeekBar seekBar) {

                // The intensity event is sent on every release, including ones that changed
                // nothing.
                new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.INTENSITY).send();
                setProgressTextVisibility(View.INVISIBLE);
                // No move in this drag: nothing to re-apply, and no busy indicator is opened.
                if (lastPendingChange == null) {
                    state = State.IDLE;
                    return;
                }

                // The final value is re-applied after tracking ends, so onProgressChanged sees
                // isTracking false for the last value even if the same value was already applied
                // mid-drag.
                state = State.PENDING_STOP_TRACKING_EVENT;
                if (!busyShown) stopListener.onShow();
                busyShown = true;
                // If a task is running this returns false and leaves the state pending; the next
                // curView buffer callback retries through updateState.
                commitPendingChange();
            }
        });
    }

    /**
     * SeekBar fires onProgressChanged, which applies the value, only when the value actually
     * changes; the text is also set here so it is refreshed when it does not.
     */
    public final void setProgressValue(int progressValue) {
        this.seekBar.setProgress(progressValue);
        setProgressText(progressValue);
    }

    public final int getProgress() {
        return this.seekBar.getProgress();
    }

    public final void setTitleText(final int titles) {

        if (this.titleText != null) {
            this.titleText.setText(titles);
        }
    }

    /**
     * False during PENDING_STOP_TRACKING_EVENT too, which is what lets the re-applied final value
     * reach subclasses as not tracking.
     */
    public final boolean isTracking() {

        return this.state == State.TRACKING;
    }

    public final void setEnabled(final boolean enabled) {

        this.seekBar.setEnabled(enabled);
    }

    /**
     * The request is stored before the flags are checked, so a value asked for while hidden takes
     * effect once the flags are removed.
     */
    public final void setVisibility(final int visibility) {
        this.visibility = visibility;
        if (this.flags.contains(Flag.MODE_COLOR_PICKER) || this.flags.contains(Flag.MODE_FORCE_HIDE)) {
            this.rootView.setVisibility(View.INVISIBLE);
        } else {
            this.rootView.setVisibility(visibility);
        }
    }

    /**
     * Either flag hides the view, as in setVisibility; otherwise the stored visibility is shown.
     */
    private void applyVisibility() {
        if (this.flags.contains(Flag.MODE_COLOR_PICKER) || this.flags.contains(Flag.MODE_FORCE_HIDE)) {
            this.rootView.setVisibility(View.INVISIBLE);
        } else {
            this.rootView.setVisibility(this.visibility);
        }
    }

    /**
     * Flags live in a set: adding one twice and removing it once clears it, and each change
     * re-applies visibility.
     */
    public final void addFlag(Flag colorPicker) {
        this.flags.add(colorPicker);
        applyVisibility();
    }

    public final void removeFlag(Flag colorPicker) {
        this.flags.remove(colorPicker);
        applyVisibility();
    }

    @Deprecated public final void setStopListener(@Nullable ActivityVisibilityListener stopListener) {

        this.stopListener = stopListener == null ? UnitFactory.NO_OP : stopListener;
    }

    /**
     * Runs on each curView buffer callback. A successful commit ends the pass; a change still
     * blocked by a running task is retried through the posted runnable; once idle with nothing
     * pending, the busy indicator is closed and the observer detached.
     */
    private void updateState() {

        if (commitPendingChange()) {
            return;
        }

        if (this.pendingChange != null) {
            this.refreshRunnable.schedule();
            return;
        }

        if (this.state == State.IDLE) {
            this.stopListener.onHide();
            this.busyShown = false;
            this.statusListener.unregister();
        }
    }

    /**
     * Returns true only when a value was handed to applyChange. Example: while a task runs,
     * dragging to 30, 45 and 60 leaves only 60 pending and releasing leaves the state pending; at
     * the next call with no task running the state becomes IDLE, 60 is promoted from
     * lastPendingChange and applied animated with isTracking false.
     */
    private boolean commitPendingChange() {

        if (isUserInteracting()) {
            return false;
        }

        if (this.state == State.PENDING_STOP_TRACKING_EVENT) {
            this.state = State.IDLE;
            this.pendingChange = this.lastPendingChange;
            this.lastPendingChange = null;
        }

        if (this.pendingChange == null) {
            return false;
        }

        applyChange(this.pendingChange.value, this.pendingChange.animated);
        this.pendingChange = null;
        return true;
    }

    /**
     * Tracking is sampled when the value is applied, not when it was queued, so a value queued
     * mid-drag but committed after release is reported as not tracking.
     */
    private void applyChange(final int progress, final boolean animated) {

        final boolean isTracking = this.isTracking();
        this.onProgressChanged(progress, animated, isTracking);
    }

    /**
     * Hook for subclasses that does nothing here; animated is false for values set by code and
     * true for user and zero-button changes.
     */
    protected void onProgressChanged(
            final int progress, final boolean animated, final boolean isTracking) {}

    /**
     * While this is true, commitPendingChange keeps changes queued; subclasses may widen or narrow
     * what counts as busy.
     */
    protected boolean isUserInteracting() {

        return BeautifierManager.getInstance().isTaskRunning();
    }

    public void setMax(final int max) {

        this.seekBar.setMax(max);
    }

    protected void setProgressText(int progressValue) {

        if (hasProgressText) {
            progressText.setText(String.valueOf(progressValue));
        }
    }

    private void setProgressTextVisibility(int visibility) {

        if (hasProgressText) {
            progressText.setVisibility(visibility);
        }
    }

    public void setZeroTextColor(@ColorInt final int LensColor) {

        if (this.zeroText == null) {
            return;
        }
        this.zeroText.setTextColor(LensColor);
    }

    /**
     * Shows the zero button and restyles the bar in the given color. A click moves the bar to the
     * progress for slider value 0 and also queues that value as an animated change, opening the
     * busy indicator and registering the observer so updateState later commits it and closes the
     * indicator.
     */
    public void setZeroTextVisible(final int color) {

        this.zeroText.setVisibility(View.VISIBLE);
        this.zeroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                final int Lens = SliderValueConverter.toProgress(0);

                setProgressValue(Lens);
                statusListener.register();
                if (!busyShown) stopListener.onShow();
                busyShown = true;
                lastPendingChange = pendingChange = new PendingChange(Lens, true);
                refreshRunnable.schedule();
            }
        });

        styleSeekBar(this.seekBar, color);
    }

    /**
     * Needs a progress drawable that is a LayerDrawable with progress and background ids. The
     * progress layer becomes the level-driven fill stacked under a round thumb t5dp square, and
     * the background becomes a thin track in the given color.
     */
    public static void styleSeekBar(final SeekBar seekBar, final int color) {

        final int dimension = ResourceUtils.getDimensionPixelSize(R.dimen.t5dp);
        final LayerDrawable thumb =
                new LayerDrawable(new Drawable[] {
                        createProgressDrawable(),
                        createThumbDrawable(dimension, dimension, color) });

        LayerDrawable layers = (LayerDrawable)seekBar.getProgressDrawable();
        layers.setDrawableByLayerId(android.R.id.progress, thumb);
        layers.setDrawableByLayerId(android.R.id.background, createTrackDrawable(color));
        seekBar.setProgressDrawable(layers);

        // Raising max and restoring it leaves the value unchanged but makes the bar refresh its
        // progress, so the new layers receive the current level and are redrawn.
        seekBar.setMax(seekBar.getMax() + 1);
        seekBar.setMax(seekBar.getMax() - 1);
    }

    /**
     * Rectangle whose width follows its bounds but whose height is fixed at t2dp and centered
     * vertically.
     */
    private static Drawable createTrackDrawable(final int color) {

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape()) {
            private final int height = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);

            @Override
            public void setBounds(int left, int top, int right, int bottom) {

                // middleY is twice the centre: bounds from 0 to 40 with a height of 4 give top (40
                // - 4) / 2 = 18 and bottom (40 + 4) / 2 = 22.
                int middleY = (top + bottom);
                super.setBounds(left, (middleY - getIntrinsicHeight()) / 2, right, (middleY + getIntrinsicHeight()) / 2);
            }

            @Override
            public int getIntrinsicWidth() {

                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {

                return this.height;
            }
        };

        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }

    /**
     * Fill drawable, centered like the track, that swaps its child at the midpoint of the 0 to
     * 10000 level range the progress bar drives.
     */
    private static LevelListDrawable createProgressDrawable() {

        final LevelListDrawable drawable = new LevelListDrawable() {
            private final int height = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);

            @Override
            public void setBounds(int left, int top, int right, int bottom) {

                int middleY = (top + bottom);
                super.setBounds(left, (middleY - getIntrinsicHeight()) / 2, right, (middleY + getIntrinsicHeight()) / 2);
            }

            @Override
            public int getIntrinsicWidth() {

                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {

                return this.height;
            }
        };
        // Levels 0 to 5000 use the left-aligned half inside ReverseClipDrawable; 5001 and above
        // use the right-aligned half inside a ClipDrawable anchored left, which shows level/10000
        // of the width, so level 7500 shows the left three quarters.
        drawable.addLevel(0, 5000, new ReverseClipDrawable(new HalfColorDrawable(ColorUtils.getColorCompat(R.color.seek_bar_progress), HalfColorDrawable.Align.LEFT), ReverseClipDrawable.Orientation.HORIZONTAL));
        drawable.addLevel(5001, 10000, new ClipDrawable(new HalfColorDrawable(
                ColorUtils.getColorCompat(R.color.seek_bar_progress), HalfColorDrawable.Align.RIGHT), Gravity.LEFT, ClipDrawable.HORIZONTAL));

        return drawable;
    }

    /**
     * Oval of fixed size centered in whatever bounds it gets: bounds 0 to 100 wide with width 10
     * give left 0 + (100 - 10) / 2 = 45 and right 55.
     */
    private static Drawable createThumbDrawable(
            final int width, final int height, final int color) {

        final ShapeDrawable shape = new ShapeDrawable(new OvalShape()) {
            @Override
            public void setBounds(int left, int top, int right, int bottom) {

                left = left + (right - left - getIntrinsicWidth()) / 2;
                top = top + (bottom - top - getIntrinsicHeight()) / 2;
                super.setBounds(left, top, left + getIntrinsicWidth(), top + getIntrinsicHeight());
            }

            @Override
            public int getIntrinsicWidth() {

                return width;
            }

            @Override
            public int getIntrinsicHeight() {

                return height;
            }
        };

        shape.getPaint().setColor(color);
        return shape;
    }

    public enum Flag {
        MODE_COLOR_PICKER,
        MODE_FORCE_HIDE;
    }

    /**
     * TRACKING while a finger is on the bar; PENDING_STOP_TRACKING_EVENT from a release that
     * changed the value until a commit runs with no task busy.
     */
    private enum State {
        IDLE,
        TRACKING,
        PENDING_STOP_TRACKING_EVENT;
    }

    /**
     * While a post is queued, schedule does nothing; the flag is cleared only after the commit
     * attempt, and a commit that fails is not re-posted here but retried from updateState.
     */
    private class RefreshRunnable implements Runnable {
        private boolean scheduled;

        private void schedule() {

            if (this.scheduled) {
                return;
            }

            SeekBarUnit.this.seekBar.post(this);
            this.scheduled = true;
        }

        @Override
        public void run() {

            commitPendingChange();
            this.scheduled = false;
        }
    }

    /**
     * Holds the unit weakly so that registration with StatusManager does not keep it alive; once
     * the unit is collected, the next callback unregisters the observer. Only curView buffer
     * updates reach updateState.
     */
    private static class ViewStatusListener implements StatusManager.BufferObserver {
        private final WeakReference<SeekBarUnit> unitRef;

        private ViewStatusListener(@NonNull final SeekBarUnit unit) {

            this.unitRef = new WeakReference<>(unit);
        }

        @Override
        public void onBuffer(ImageLoader.BufferName bufferName) {

            final SeekBarUnit unit = this.unitRef.get();
            if (unit == null) {
                this.unregister();
                return;
            }

            if (bufferName == ImageLoader.BufferName.curView) {
                unit.updateState();
            }
        }

        void register() {

            StatusManager.getInstance().addBufferObserver(this);
        }

        void unregister() {

            StatusManager.getInstance().removeBufferObserver(this);
        }
    }

    /**
     * A queued value together with whether the subclass should animate it.
     */
    private static class PendingChange {
        private final int value;
        private final boolean animated;

        private PendingChange(final int value, final boolean animated) {

            this.value = value;
            this.animated = animated;
        }
    }

    public static class FirstSeekBarUnit extends SeekBarUnit{

        public FirstSeekBarUnit(final View rootView){
            super(rootView, R.id.seek_bar_unit_1);
        }
    }

    public static class SecondSeekBarUnit extends SeekBarUnit{

        public SecondSeekBarUnit(final View rootView){
            super(rootView, R.id.seek_bar_unit_2);
        }
    }

    /**
     * The layout must contain firstTitle and secondTitle; both are tinted with the given color at
     * construction.
     */
    public static class TwoTitleSeekBarUnit extends SeekBarUnit {
        private final TextView firstTitleText;
        private final TextView secondTitleText;

        public TwoTitleSeekBarUnit(final View rootView, final int layoutID, final int color) {
            super(rootView, layoutID);

            this.firstTitleText = (TextView)this.rootView.findViewById(R.id.firstTitle);
            this.secondTitleText = (TextView)this.rootView.findViewById(R.id.secondTitle);
            this.firstTitleText.setTextColor(color);
            this.secondTitleText.setTextColor(color);
        }

        public void setTitles(@NonNull final String first, @NonNull final String second){

            this.firstTitleText.setText(first);
            this.secondTitleText.setText(second);
        }

        public final void setContentDescriptions(@NonNull final String first, @NonNull final String second){

            this.firstTitleText.setContentDescription(first);
            this.secondTitleText.setContentDescription(second);
        }
    }

    @Deprecated
    public static class LooksSeekBarUnit extends SeekBarUnit{

        public LooksSeekBarUnit(final View rootView){
            super(rootView, R.id.seek_bar_unit_looks);
        }
    }
}
