/*
 * Watermark picker panel for the edit screen, plus the static state that decides which watermark
 * is drawn and where. The toolbar inflates its layout, wires the back, save and close buttons, and
 * fills a RecyclerView through WatermarkViewAdapter. Tapping an item stores its index in
 * WatermarkState, persists it with PreferenceHelper and invalidates the host's image viewer so the
 * preview redraws. WatermarkState is static and shared, so the selection, the enable flags and a
 * one-entry bitmap cache outlive any toolbar instance until reset is called.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

public class WatermarkToolbar extends EditViewActivity.EditViewHost {
    /**
     * One-shot flag: the back button sets it, and consumeBackRequest reads it and clears it.
     */
    private boolean backRequested;
    private RecyclerView recyclerView;
    private View rootView;
    private WatermarkViewAdapter watermarkAdapter;

    private static class WatermarkViewAdapter extends RecyclerView.Adapter<WatermarkViewAdapter.WatermarkViewHolder> {
        /**
         * Static, so every adapter instance shares one selection; each constructor reloads it from
         * preferences.
         */
        private static int selectedPosition = 0;
        private final EditViewActivity.EditViewHost host;
        private final List<Integer> items;

        /**
         * Constant order matters: getItemViewType returns an ordinal, and onCreateViewHolder
         * indexes values() with that number.
         */
        enum ViewType implements ItemEventAdapter.ViewTypeFactory<WatermarkViewHolder> {
            NONE {
                public WatermarkViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new WatermarkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_watermark_none, parent, false));
                }

                @Override
                public WatermarkViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }
            },
            WATERMARK {
                public WatermarkViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new WatermarkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_watermark, parent, false));
                }

                @Override
                public WatermarkViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }
            }
        }

        static class WatermarkViewHolder extends RecyclerView.ViewHolder {
            private final ImageView thumbnail;

            public WatermarkViewHolder(View itemView) {
                super(itemView);
                this.thumbnail = (ImageView) itemView.findViewById(R.id.watermarkThumb);
            }

            public void setThumbnail(int resId) {
                this.thumbnail.setImageResource(resId);
            }

            public void setSelectedState(int position) {
                // Compares against the adapter's static selection, so a holder's highlight is only
                // as current as its last bind.
                if (position == WatermarkViewAdapter.selectedPosition) {
                    this.itemView.setSelected(true);
                } else {
                    this.itemView.setSelected(false);
                }
            }
        }

        public WatermarkViewAdapter(EditViewActivity.EditViewHost host) {
            this.host = host;
            this.items = WatermarkState.getOptions();
            selectedPosition = WatermarkState.getSavedSelection();
            // Written directly rather than through setSelectedIndex, so the index just read is not
            // written back to preferences.
            WatermarkState.selectedIndex = selectedPosition;
        }

        @Override
        public WatermarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ViewType.values()[viewType].createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(WatermarkViewHolder holder, final int position) {
            holder.itemView.setOnClickListener(wrapClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the item that is already selected does nothing; otherwise the new
                    // index is stored and notifyDataSetChanged rebinds every row so the old
                    // highlight clears.
                    if (WatermarkViewAdapter.selectedPosition != position) {
                        WatermarkViewAdapter.this.selectItem(position);
                        WatermarkViewAdapter.this.notifyDataSetChanged();
                    }
                }
            }));
            holder.setSelectedState(position);
            // position 0 is the "none" item and has no thumbnail
            if (position != 0) {
                // items holds drawable ids, and the -1 entry at index 0 is not a resource id.
                holder.setThumbnail(this.items.get(position).intValue());
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ViewType.NONE.ordinal();
            }
            return ViewType.WATERMARK.ordinal();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        private OnClickListener wrapClickListener(OnClickListener listener) {
            // Item taps go through the host's click handler, the same wrapper the toolbar's save
            // and close buttons use.
            return this.host.getClickHandler().wrap(listener);
        }

        private void selectItem(int position) {
            selectedPosition = position;
            // The state and the preference are written before the viewer is invalidated, so the
            // redraw reads the new selection.
            WatermarkState.setSelectedIndex(position);
            refreshPreview();
        }

        private void refreshPreview() {
            this.host.getImageViewer().invalidate();
        }
    }

    public static class WatermarkState {
        private static final Paint paint = new Paint();
        private static boolean alwaysShow = false;
        /**
         * Holds at most one bitmap; see loadBitmap.
         */
        private static final Map<Integer, Bitmap> bitmapCache = new HashMap();
        private static int selectedIndex = 0;
        private static boolean watermarkEnabled = false;
        /**
         * Maps each option to the drawable drawn on the image: -1 stays -1 (nothing is shown, see
         * isHidden), the thumbnail maps to a separate live drawable, and the logo maps to itself.
         */
        private static final Map<Integer, Integer> previewIcons = ((ImmutableMap.Builder) ImmutableMap.builder().put(Integer.valueOf(-1), Integer.valueOf(-1))).put(Integer.valueOf(R.drawable.btn_none_logo_n), Integer.valueOf(R.drawable.btn_none_logo_n)).put(Integer.valueOf(R.drawable.watermark_thumb_00), Integer.valueOf(R.drawable.watermark_live_video)).build();
        /**
         * Picker entries by position: index 0 is -1, index 1 is the watermark thumbnail and index
         * 2 is the logo. These positions are the values held in selectedIndex and saved in
         * preferences.
         */
        private static final List<Integer> options = ImmutableList.<Integer>builder().add(Integer.valueOf(-1)).add(Integer.valueOf(R.drawable.watermark_thumb_00)).add(Integer.valueOf(R.drawable.btn_none_logo_n)).build();

        public static List<Integer> getOptions() {
            return options;
        }

        public static int getSavedSelection() {
            return PreferenceHelper.getWatermarkIndex();
        }

        public static void setSelectedIndex(int position) {
            selectedIndex = position;
            PreferenceHelper.setWatermarkIndex(position);
        }

        public static boolean isNoneSelected() {
            // True only when index 2, the btn_none_logo_n entry in options, is selected.
            return 2 == selectedIndex;
        }

        public static int getSelectedResId() {
            // Two lookups: selectedIndex picks an option, and previewIcons turns that option into
            // the drawable to draw. For example, index 1 gives watermark_thumb_00 and then
            // watermark_live_video. selectedIndex must be 0 to 2 or options.get throws, and
            // checkNotNull throws if an option has no previewIcons entry.
            return Preconditions.checkNotNull(previewIcons.get((Integer) options.get(selectedIndex))).intValue();
        }

        public static boolean shouldShow() {
            // alwaysShow overrides every condition checked in isHidden.
            return alwaysShow || !isHidden();
        }

        public static boolean isHidden() {
            // Shown only when all three hold: enabled here, a real drawable selected (index 0 maps
            // to -1), and the user preference switched on.
            if (!watermarkEnabled || getSelectedResId() == -1 || !PreferenceHelper.isWatermarkEnabled()) {
                return true;
            }
            return false;
        }

        public static void setEnabled(boolean enabled) {
            watermarkEnabled = enabled;
        }

        public static void setAlwaysShow(boolean alwaysShow) {
            WatermarkState.alwaysShow = alwaysShow;
        }

        public static void draw(Canvas canvas, RectF region) {
            int resId = getSelectedResId();
            Bitmap bitmap = loadBitmap(resId);
            // The same id again, so the loadBitmap call inside computeBounds hits the entry the
            // line above just cached.
            RectF drawableRegion = computeBounds(region, getSelectedResId());
            if (resId == R.drawable.btn_none_logo_n) {
                // translucent dark circle behind the logo
                float radius = (((float) bitmap.getWidth()) / 154.0f) * 98.0f;
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(-16777216);
                // Alpha 63 of 255, roughly a quarter opacity.
                paint.setAlpha(63);
                canvas.drawCircle(drawableRegion.centerX(), drawableRegion.centerY(), (radius * (drawableRegion.width() / ((float) bitmap.getWidth()))) / 2.0f, paint);
            }
            // The bitmap is stretched to drawableRegion; its aspect ratio holds only because
            // computeBounds scales width and height by the same factor.
            canvas.drawBitmap(bitmap, null, drawableRegion, null);
        }

        /**
         * Places the watermark in the bottom-right corner of region. The drawn width is
         * heightRatio × region width, the height follows the bitmap's aspect ratio, and the
         * margins, given in bitmap pixels, are scaled by the same factor. For example, with a
         * region 1000 wide and a 200×100 bitmap on the default branch: scale = 0.238 × 1000 / 200
         * = 1.19, giving a 238×119 rect flush with region.right and 47.6 above region.bottom.
         */
        private static RectF computeBounds(RectF region, int resId) {
            float heightRatio;
            float xMarginRatio;
            float yMarginRatio;
            Bitmap bitmap = loadBitmap(resId);
            if (resId == R.drawable.btn_none_logo_n) {
                heightRatio = 0.12f;
                xMarginRatio = 6.0f;
                yMarginRatio = 15.0f;
            } else {
                heightRatio = 0.238f;
                xMarginRatio = 0.0f;
                yMarginRatio = 40.0f;
            }
            float w = (float) bitmap.getWidth();
            float h = (float) bitmap.getHeight();
            float scale = (region.width() * heightRatio) / w;
            float yMargin = scale * yMarginRatio;
            float xMargin = scale * xMarginRatio;
            RectF rectF = new RectF();
            rectF.left = (region.right - (scale * w)) - xMargin;
            rectF.top = (region.bottom - (scale * h)) - yMargin;
            rectF.right = region.right - xMargin;
            rectF.bottom = region.bottom - yMargin;
            return rectF;
        }

        /**
         * Always measured with the watermark_thumb_00 bitmap, whatever option is selected; loading
         * it evicts any other bitmap from the cache.
         */
        public static RectF computeDefaultBounds(RectF region) {
            return computeBounds(region, R.drawable.watermark_thumb_00);
        }

        // keeps only the most recently used bitmap
        private static Bitmap loadBitmap(int resId) {
            // A miss clears the map before decoding, so alternating between two drawables decodes
            // again on every switch.
            if (!bitmapCache.containsKey(Integer.valueOf(resId))) {
                bitmapCache.clear();
                bitmapCache.put(Integer.valueOf(resId), BitmapFactory.decodeResource(Globals.getInstance().getResources(), resId));
            }
            return bitmapCache.get(Integer.valueOf(resId));
        }

        /**
         * Clears the cache and both flags but keeps selectedIndex, so the last choice survives a
         * reset.
         */
        public static void reset() {
            bitmapCache.clear();
            watermarkEnabled = false;
            alwaysShow = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.toolbar_watermark, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findViews must run before setUpRecycler, which sets the adapter on recyclerView. All
        // three steps need the view built in onCreateView, because findView throws without it.
        bindButtons();
        findViews();
        setUpRecycler();
    }

    private void bindButtons() {
        findView(R.id.watermarkToolBarBackBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before goBack, so consumeBackRequest returns true once for this press.
                WatermarkToolbar.this.backRequested = true;
                WatermarkToolbar.this.goBack();
            }
        });
        findView(R.id.watermarkToolBarSaveBtn).setOnClickListener(getClickHandler().wrap(new OnClickListener() {
            @Override
            public void onClick(View view) {
                WatermarkToolbar.this.saveWatermark();
            }
        }));
        findView(R.id.watermarkToolBarCloseBtn).setOnClickListener(getClickHandler().wrap(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WatermarkToolbar.this.close();
            }
        }));
    }

    private void goBack() {
        getEditViewActivity().onBackPressed();
    }

    private void saveWatermark() {
        getSaveController().save();
    }

    private void close() {
        getEditViewActivity().closeFeaturePanel();
    }

    private void findViews() {
        this.recyclerView = (RecyclerView) findView(R.id.watermarkRecyclerView);
    }

    private void setUpRecycler() {
        this.watermarkAdapter = new WatermarkViewAdapter(this);
        this.recyclerView.setAdapter(this.watermarkAdapter);
    }

    public final void closeToolbar() {
        close();
    }

    public final boolean consumeBackRequest() {
        boolean requested = this.backRequested;
        if (requested) {
            this.backRequested = false;
        }
        return requested;
    }

    public final <V extends View> V findView(int id) {
        // Throws NullPointerException if called before onCreateView has produced a view or after
        // that view is gone.
        return Preconditions.checkNotNull(getView()).findViewById(id);
    }
}
