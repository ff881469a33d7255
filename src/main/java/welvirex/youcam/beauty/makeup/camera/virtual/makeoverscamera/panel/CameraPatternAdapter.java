/*
 * Feeds pattern thumbnails for a camera makeup panel into a RecyclerView, with one nested adapter
 * per feature: face contour, lipstick, eye color, eyebrow and two generic pattern lists. Each
 * adapter picks its row layouts through its own ViewType enum. loadPatterns wraps each
 * SkuUnit2.Pattern2 in a PatternItem on the database query scheduler and passes the list to
 * setItems on the main thread once the returned Single is subscribed. The eye color and eyebrow
 * variants put the base class's defaultItem first and hand their list over in doFinally instead.
 * The static videoMode flag, set by every constructor, chooses several layouts, and each bound row
 * gets the touch listener the panel sets.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.ViewTypeFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

/**
 * Abstract base for the nested adapters; each subclass supplies getDefaultViewType and
 * getItemViewType, both returning ordinals of its own ViewType enum.
 */
@SuppressWarnings("WeakerAccess")
abstract class CameraPatternAdapter extends FragmentSkuListAdapter<PatternItemSource.PatternItem, CameraPatternAdapter.PatternViewHolder>
{
    /**
     * Static, so one value is shared by every subclass and every ViewType factory: the most
     * recently built adapter decides it, and holders of any adapter created later read that value.
     */
    private static boolean videoMode = false;

    /**
     * Private, so only the nested adapters in this class can extend it; each passes the values of
     * its own ViewType enum in declaration order, matching the ordinals its getItemViewType
     * returns.
     */
    private CameraPatternAdapter(Fragment fragment, RecyclerView view, List<? extends ViewTypeFactory<PatternViewHolder>> types, boolean isVideo)
    {
        super(fragment, view, types);
        // Video layouts are chosen either when the caller asks for video or when video
        // consultation is enabled, even if isVideo is false.
        videoMode = isVideo || VideoConsultationUtility.isEnabled();
    }

    /**
     * Builds the items on the database query scheduler, then hands them to the adapter with
     * setItems in the success step, which runs after the switch back to the main-thread
     * scheduler; a failed or disposed load hands nothing over. Nothing is shown until the
     * returned object is subscribed.
     */
    public io.reactivex.Single<List<PatternItemSource.PatternItem>> loadPatterns(final List<SkuUnit2.Pattern2> patterns)
    {
        // Filled on the query thread and read in the success step. The same list object is
        // passed to setItems, so it must not be changed after the load finishes.
        final List<PatternItemSource.PatternItem> patternItems = new ArrayList<>();
        // fromCallable runs collectPatterns on the query scheduler when subscribed; an exception
        // from createItem fails the Single, so doOnSuccess and setItems are skipped and the
        // adapter keeps its old items.
        return io.reactivex.Single.<List<PatternItemSource.PatternItem>>fromCallable(() -> collectPatterns(patterns, patternItems))
                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(items -> applyPatterns(patternItems));
    }

    /**
     * Raw List types: the cast assumes every element is a SkuUnit2.Pattern2. Items are appended in
     * input order, so item i wraps pattern i, and the same list is returned as the Single's value.
     */
    private List collectPatterns(List patterns, List patternItems) throws Exception
    {
        for (SkuUnit2.Pattern2 pattern : ((List<SkuUnit2.Pattern2>) patterns))
            patternItems.add(createItem(pattern));

        return patternItems;
    }

    /**
     * Runs on the main thread because it is called after observeOn; the throws clause lets it be
     * called from the Rx consumer lambda.
     */
    private void applyPatterns(List patternItems) throws Exception
    {
        setItems(patternItems);
    }

    /**
     * One PatternItem per pattern, with no filtering; the base loadPatterns and the eyebrow
     * adapter build their rows through this method.
     */
    @NonNull
    @Override
    protected PatternItemSource.PatternItem createItem(SkuUnit2.Pattern2 pattern)
    {
        return new PatternItemSource.PatternItem(pattern);
    }

    /** Set on every item view; the panel uses it to keep taps from clients in a consultation. */
    private View.OnTouchListener itemTouchListener;

    /**
     * Takes effect only for rows bound after the call, because the listener is attached in
     * onBindViewHolder; passing null clears it from rows on their next bind.
     */
    void setItemTouchListener(View.OnTouchListener listener)
    {
        itemTouchListener = listener;
    }

    /** The position of the pattern of the SKU item with this guid; -1 when there is none. */
    int indexOf(String skuGuid)
    {
        // Linear scan over the current items with equals, so the first matching row wins when
        // guids repeat; an empty adapter returns -1 at once.
        for (int position = 0; position < getItemCount(); position++)
        {
            if (getItem(position).getPattern().getSkuGuid().equals(skuGuid))
                return position;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position)
    {
        // Runs on every bind, including recycled holders, so the listener and the pattern are set
        // again each time instead of carrying over from an earlier position.
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnTouchListener(itemTouchListener);
        final PatternItemSource.PatternItem item = getItem(position);
        holder.bind(item.getPattern());
    }

    /**
     * Every row uses the face contour thumbnail layout; videoMode is never read here.
     */
    static class LiveContourPatternAdapter extends CameraPatternAdapter
    {
        LiveContourPatternAdapter(Fragment fragment, RecyclerView view, boolean isVideo)
        {
            super(fragment, view, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        protected int getDefaultViewType()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder>
        {
            PATTERN
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            // The interface method delegates to createHolder, which is declared
                            // only on this constant.
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            return new PatternViewHolder.PatternThumbHolder(inflater.inflate(R.layout.item_thumbnail_face_contour, parent, false));
                        }
                    }
        }
    }

    /**
     * Lipstick rows choose a video or camera layout by videoMode and, after the base bind, fill in
     * a label naming the pattern's finish type.
     */
    static class LipstickPatternAdapter extends CameraPatternAdapter
    {
        LipstickPatternAdapter(Fragment fragment, RecyclerView view, boolean isVideo)
        {
            super(fragment, view, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public void onBindViewHolder(PatternViewHolder holder, int position)
        {
            // The base bind runs first, so the touch listener and pattern are set before the
            // finish label.
            super.onBindViewHolder(holder, position);
            final PatternItemSource.PatternItem item = getItem(position);
            // Assumes every lipstick pattern wraps a YMKPrimitiveData.Pattern that has
            // lipstick info.
            final String finishType = item.getPattern().getData().getLipstickInfo().getFinishType();
            // Looked up on every bind rather than stored in the holder; both lipstick layouts must
            // contain this id or setText fails.
            final TextView textView = holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            // The finish type string is mapped to a string resource id through PanelDataCenter and
            // resolved through the application-wide Globals instance.
            textView.setText(Globals.getInstance().getString(PanelDataCenter.getFinishTypeNameRes(finishType)));
        }

        @Override
        protected int getDefaultViewType()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder>
        {
            PATTERN
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            // videoMode is read when the holder is created, so a later adapter
                            // that changes the flag affects only holders created after that.
                            int id = videoMode ? R.layout.item_pattern_lipstick_video : R.layout.item_pattern_lipstick;
                            return new PatternViewHolder.PatternThumbHolder(inflater.inflate(id, parent, false));
                        }
                    }
        }
    }

    /**
     * Eye color rows have a leading none row, and both the none row and the pattern rows switch
     * between built-in and SKU layouts.
     */
    static class CameraEyeColorPatternAdapter extends CameraPatternAdapter
    {
        /**
         * Set again at each load from the first pattern only; an empty list counts as not
         * built-in. It selects the layouts for every row.
         */
        private boolean builtIn;

        CameraEyeColorPatternAdapter(Fragment fragment, RecyclerView view, boolean isVideo)
        {
            super(fragment, view, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public final io.reactivex.Single<List<PatternItemSource.PatternItem>> loadPatterns(final List<SkuUnit2.Pattern2> patterns)
        {
            // Example: patterns [p0 built-in, p1] give builtIn true, so the default row uses
            // NONE_BUILT_IN and the others PATTERN_BUILT_IN; an empty list gives NONE_SKU for the
            // lone default row.
            builtIn = !patterns.isEmpty() && patterns.get(0).isBuiltIn();

            final List<PatternItemSource.PatternItem> patternItems = new ArrayList<>();
            // The default item is shown at once, before the query runs. A copy goes to setItems so
            // that appending patterns on the query thread does not touch the list the adapter
            // holds.
            patternItems.add(defaultItem);
            setItems(new ArrayList<>(patternItems));

            // The lambda calls this class's own static collectPatterns, not the base one, so
            // createItem overrides do not affect eye color items.
            return io.reactivex.Single.<List<PatternItemSource.PatternItem>>fromCallable(() -> collectPatterns(patterns, patternItems))
                    .subscribeOn(YmkDatabaseHelper.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> applyPatterns(patternItems));
        }

        /**
         * Appends after whatever is already in patternItems, here the default item, so pattern i
         * ends up at position i + 1.
         */
        private static List collectPatterns(List patterns, List patternItems) throws Exception
        {
            for (Object object : patterns)
            {
                final SkuUnit2.Pattern2 pattern = (SkuUnit2.Pattern2) object;
                patternItems.add(new PatternItemSource.PatternItem(pattern));
            }

            return patternItems;
        }

        /**
         * Passes the same list object that collectPatterns filled, not a copy.
         */
        private void applyPatterns(List patternItems) throws Exception
        {
            setItems(patternItems);
        }

        private int noneViewType()
        {
            return (builtIn ? ViewType.NONE_BUILT_IN : ViewType.NONE_SKU).ordinal();
        }

        @Override
        protected int getDefaultViewType()
        {
            return (builtIn ? ViewType.PATTERN_BUILT_IN : ViewType.PATTERN_MAIN_SKU).ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            // isDefaultPosition comes from the base class; the default row gets a none layout and
            // every other row the pattern layout, both chosen through builtIn.
            return isDefaultPosition(position) ? noneViewType() : getDefaultViewType();
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder>
        {
            NONE_BUILT_IN
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            // Of the eye color layouts, only the two none rows have video
                            // variants.
                            int id = videoMode ? R.layout.item_color_none_eye_color_video : R.layout.item_color_none_eye_color;
                            return new PatternViewHolder(inflater.inflate(id, parent, false));
                        }
                    },
            PATTERN_BUILT_IN
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            // The built-in pattern layout is the same in video and camera mode.
                            final int id = R.layout.item_camera_pattern_eye_color_pattern;
                            return new PatternViewHolder(inflater.inflate(id, parent, false));
                        }
                    },
            NONE_SKU
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            // In video mode this shares its layout with the eyebrow none row.
                            int id = videoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera;
                            return new PatternViewHolder(inflater.inflate(id, parent, false));
                        }
                    },
            PATTERN_MAIN_SKU
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            // SKU pattern rows use a single layout whatever videoMode is.
                            return new PatternViewHolder(inflater.inflate(R.layout.item_pattern_eye_color_pattern_camera, parent, false));
                        }
                    }
        }
    }

    /**
     * Eyebrow rows are a none row at position 0, an original row for the general style, and
     * pattern rows for everything else.
     */
    static class LiveEyebrowPatternAdapter extends CameraPatternAdapter
    {
        LiveEyebrowPatternAdapter(Fragment fragment, RecyclerView view, boolean isVideo)
        {
            super(fragment, view, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        protected int getDefaultViewType()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            try
            {
                // Position 0 is always the none row, matching collectPatterns, which puts
                // defaultItem first.
                if (position == 0)
                    return ViewType.NONE.ordinal();

                final String styleCode = getItem(position).getGuid();
                // Case is ignored, so an item whose guid is EYEBROW_GENERAL also gets the ORIGINAL
                // layout.
                return ("Eyebrow_general".equalsIgnoreCase(styleCode) ? ViewType.ORIGINAL : ViewType.PATTERN).ordinal();
            }
            catch (Exception e)
            {
                // Any exception from getItem or getGuid falls back to the pattern layout rather
                // than propagating.
                return ViewType.PATTERN.ordinal();
            }
        }

        @Override
        public final io.reactivex.Single<List<PatternItemSource.PatternItem>> loadPatterns(final List<SkuUnit2.Pattern2> patterns)
        {
            // Unlike the eye color adapter, nothing is shown until the query ends; the default
            // item is added on the query thread together with the patterns.
            final List<PatternItemSource.PatternItem> patternItems = new ArrayList<>();
            return io.reactivex.Single.<List<PatternItemSource.PatternItem>>fromCallable(() -> collectPatterns(patternItems, patterns))
                    .subscribeOn(YmkDatabaseHelper.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> applyPatterns(patternItems));
        }

        /**
         * Takes the target list first, the reverse of the base collectPatterns, and calls
         * createItem for each pattern.
         */
        private List collectPatterns(List patternItems, List patterns) throws Exception
        {
            patternItems.add(defaultItem);
            for (SkuUnit2.Pattern2 pattern : ((List<SkuUnit2.Pattern2>) patterns))
                patternItems.add(createItem(pattern));

            return patternItems;
        }

        private void applyPatterns(List patternItems) throws Exception
        {
            setItems(patternItems);
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder>
        {
            NONE
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            // Only the none row has a video variant; the original and pattern rows
                            // ignore videoMode.
                            int id = videoMode ? R.layout.item_color_none_video : R.layout.item_pattern_none;
                            return new PatternViewHolder.PatternThumbHolder(inflater.inflate(id, parent, false));
                        }
                    },
            ORIGINAL
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            final int id = R.layout.item_pattern_original_camera;
                            return new PatternViewHolder.PatternThumbHolder(inflater.inflate(id, parent, false));
                        }
                    },
            PATTERN
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            return new PatternViewHolder.PatternThumbHolder(inflater.inflate(R.layout.item_pattern_camera, parent, false));
                        }
                    }
        }
    }

    /**
     * Every row uses the extended pattern layout; videoMode is never read.
     */
    static class LivePatternExAdapter extends CameraPatternAdapter
    {
        LivePatternExAdapter(Fragment fragment, RecyclerView view, boolean isVideo)
        {
            super(fragment, view, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        protected int getDefaultViewType()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder>
        {
            PATTERN
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            return new PatternViewHolder.PatternThumbHolder(inflater.inflate(R.layout.item_pattern_ex_camera, parent, false));
                        }
                    }
        }
    }

    /**
     * Unlike the other nested adapters, it is protected and has a public constructor; every row
     * uses the same layout as eyebrow pattern rows.
     */
    protected static class LivePatternAdapter extends CameraPatternAdapter
    {
        public LivePatternAdapter(Fragment fragment, RecyclerView view, boolean isVideo)
        {
            super(fragment, view, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        protected int getDefaultViewType()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder>
        {
            PATTERN
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PatternViewHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                        {
                            return new PatternViewHolder.PatternThumbHolder(inflater.inflate(R.layout.item_pattern_camera, parent, false));
                        }
                    }
        }
    }

    /**
     * Adds nothing to the shared pattern holder; it and PatternThumbHolder give the ViewType
     * factories distinct holder classes to return.
     */
    static class PatternViewHolder extends PatternItemSource.PatternViewHolder
    {
        public PatternViewHolder(View itemView)
        {
            super(itemView);
        }

        /**
         * Created by the contour, lipstick, eyebrow and generic pattern factories; the eye color
         * factories use the plain PatternViewHolder.
         */
        private static class PatternThumbHolder extends PatternViewHolder
        {
            PatternThumbHolder(View itemView)
            {
                super(itemView);
            }
        }
    }
}
