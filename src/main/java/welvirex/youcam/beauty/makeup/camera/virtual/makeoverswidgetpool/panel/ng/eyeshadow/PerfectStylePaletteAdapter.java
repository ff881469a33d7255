/*
 * Adapts a list of eye-shadow palettes to RecyclerView rows. Each row is either a NONE entry or a
 * palette with its own color chooser and favorite button. Every PaletteItem carries an
 * EyeShadowPaletteController.PaletteState holding its colors and selected index. When a parent
 * adapter is given, new items copy the state and favorite flags of the parent row with the same
 * guid. Row clicks, color clicks and favorite clicks go back through the adapter's
 * EyeShadowPaletteController. The adapter's selected position decides which row is active, and
 * only the active row takes color clicks or enables its favorite button.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Palette;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.ColorChooserPanel;

final class PerfectStylePaletteAdapter extends DefaultColorListAdapter<PerfectStylePaletteAdapter.PaletteItem, PerfectStylePaletteAdapter.PaletteViewHolder>
{
    private final EyeShadowPaletteController controller;
    /**
     * May be null, in which case every item starts from a fresh state.
     */
    private final PerfectStylePaletteAdapter parent;

    PerfectStylePaletteAdapter(@NonNull final Activity activity, final EyeShadowPaletteController controller, final PerfectStylePaletteAdapter parent)
    {
        // View type ordinals index this list, so the order of the ViewType constants must match
        // what getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));
        this.controller = controller;
        this.parent = parent;
    }

    @Override
    public void onBindViewHolder(final PaletteViewHolder viewHolder, final int position)
    {
        super.onBindViewHolder(viewHolder, position);
        // Only the row at the selected position is bound as enabled.
        final boolean enable = position == getSelectedPosition();
        viewHolder.bind(this, getItem(position), enable);
    }

    @Override
    protected PaletteItem bindItem(@Nullable final Palette data)
    {
        return createPaletteItem(data);
    }

    /**
     * An item becomes a PALETTE row unless data is the Palette.NONE instance itself; the check
     * compares identity, not equal contents.
     */
    protected PaletteItem createPaletteItem(@Nullable final Palette data)
    {
        final PaletteItem parentItem;
        final int parentIndex;

        // Take over the state of the same palette in the parent adapter, if there is one
        if (parent != null && (parentIndex = parent.indexOfSku(data.getGuid())) >= 0)
            parentItem = parent.getItem(parentIndex);
        else
            parentItem = null;

        return new PaletteItem(data, data != Palette.NONE ? ViewType.PALETTE : ViewType.NONE, parentItem);
    }

    @Override
    public int getItemViewType(final int position)
    {
        // The ordinal picks the factory from the list given to the super constructor: NONE is 0
        // and PALETTE is 1.
        return getItem(position).type.ordinal();
    }

    /**
     * Commits every item's state and then redraws all rows.
     */
    void resetAll()
    {
        for (final PaletteItem item : items)
            item.commitState();

        notifyItemsChanged();
    }

    /**
     * Searches the selected palette in each row's state, not the row's own palette. The anonymous
     * list reads items lazily on each call and copies nothing.
     */
    @Override
    public int indexOfSelectedSku(@Nullable final String guid)
    {
        return SkuUnit2.indexOf(new AbstractList<Palette>()
        {
            @Override
            public int size()
            {
                return PerfectStylePaletteAdapter.this.getItemCount();
            }

            @Override
            public Palette get(int i)
            {
                return getItem(i).state.getSelectedPalette();
            }
        }, guid);
    }

    /**
     * Matches the guid against each row's own palette, which is what a child adapter uses to find
     * a parent row in createPaletteItem.
     */
    int indexOfSku(@Nullable final String guid)
    {
        return SkuUnit2.indexOf(new AbstractList<Palette>()
        {
            @Override
            public int size()
            {
                return PerfectStylePaletteAdapter.this.getItemCount();
            }

            @Override
            public Palette get(int i)
            {
                return getItem(i).getPalette();
            }
        }, guid);
    }

    void resetItem(int position) {
        // Positions outside the list are ignored, so a stale index causes no error.
        if (position >= 0 && position < getItemCount()) {
            final PaletteItem item = getItem(position);
            item.resetState();
            notifyItemChanged(position);
        }
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PaletteViewHolder>
    {
        NONE
                {
                    @Override
                    @NonNull
                    public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final Context context = parent.getContext();
                        // The passed inflater is not used; a new one is taken from the parent's
                        // context.
                        final View itemView = LayoutInflater.from(context).inflate(R.layout.item_color_feature_none, parent, false);
                        return new PaletteViewHolder.NoneViewHolder(itemView);
                    }
                },
        PALETTE
                {
                    @Override
                    @NonNull
                    public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final Context context = parent.getContext();
                        final View itemView = LayoutInflater.from(context).inflate(R.layout.item_palette_color_chooser_perfect_style_with_favorite, parent, false);
                        return new PaletteViewHolder.FavoriteViewHolder(itemView);
                    }
                }
    }

    abstract static class PaletteViewHolder extends ColorListAdapter.ColorViewHolder
    {
        public PaletteViewHolder(@NonNull final View itemView) {
            super(itemView);
        }

        abstract void bind(final PerfectStylePaletteAdapter adapter, final PaletteItem item, final boolean enable);

        /**
         * NONE rows show their selection only through the activated state of the item view.
         */
        static final class NoneViewHolder extends PaletteViewHolder
        {
            public NoneViewHolder(@NonNull final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final PerfectStylePaletteAdapter adapter, final PaletteItem item, final boolean enable)
            {
                itemView.setActivated(enable);
            }
        }

        static final class FavoriteViewHolder extends PaletteViewHolder
        {
            private final View coverView;
            private final View favoriteView;
            private ColorChooserPanel colorController;
            private PaletteItem item;
            private PerfectStylePaletteAdapter parentAdapter;
            /**
             * Set from bind; color clicks on rows that are not selected are ignored.
             */
            private boolean selected;

            public FavoriteViewHolder(@NonNull final View itemView)
            {
                super(itemView);
                coverView = findView(R.id.colorChooserCover);
                favoriteView = findView(R.id.favoriteButton);

                coverView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // Ignores clicks that arrive before the first bind or after the holder has
                        // left the list.
                        if (parentAdapter == null || getItemPosition() < 0)
                            return;

                        final int position = getItemPosition();
                        // Runs the base item click before the adapter's selection changes, and the
                        // controller is told last, once the new position is set.
                        FavoriteViewHolder.super.onItemClick();
                        parentAdapter.setSelectedPosition(position);

                        final EyeShadowPaletteController controller = parentAdapter.controller;
                        controller.onPaletteSelected();
                    }
                });

                favoriteView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // Flips the button first, so the controller and the item both see the new
                        // favorite value.
                        v.setActivated(!v.isActivated());

                        if (parentAdapter != null) {
                            final EyeShadowPaletteController controller = parentAdapter.controller;
                            controller.onFavoriteClick(v, item);
                        }

                        // Writing the flag back keeps it when the row is rebound.
                        if (item != null)
                            item.setFavorite(v.isActivated());
                    }
                });
            }

            /**
             * Builds the chooser once per holder. It reads parentAdapter's drawables, so it must
             * run after bind has set parentAdapter.
             */
            private void initColorController()
            {
                if (colorController != null)
                    return;

                final ColorChooserPanel.OnColorClickListener listener = new ColorChooserPanel.OnColorClickListener()
                {
                    @Override
                    public void onColorClick(final int index, final boolean selected)
                    {
                        if (!FavoriteViewHolder.this.selected || getItemPosition() < 0 || parentAdapter == null || item == null)
                            return;

                        // A click on an unselected color selects it and shows its indicator, with
                        // enable = true. A click on the color that is already selected reports
                        // enable = false and leaves the visuals alone.
                        boolean enable = !selected;
                        if (enable) {
                            colorController.selectItem(index);
                            colorController.showIndicator(index);
                        }

                        final EyeShadowPaletteController controller = parentAdapter.controller;
                        controller.onColorSelected(index, enable);
                    }
                };

                colorController = new ColorChooserPanel.Builder(itemView)
                        .setListener(listener)
                        .setNormalDrawable(parentAdapter.controller.normalDrawable)
                        .setActiveDrawable(parentAdapter.controller.activeDrawable)
                        .setIndicatorIds(Collections.<Integer>emptyList())
                        .build();
            }

            @Override
            void bind(final PerfectStylePaletteAdapter parentAdapter, final PaletteItem item, final boolean enable)
            {
                this.parentAdapter = parentAdapter;
                this.item = item;
                // The item view itself never shows as activated; selection is shown on coverView.
                itemView.setActivated(false);

                initColorController();

                // setSelected resets the chooser before bindColors runs, so the colors and
                // selected index set there are applied last.
                setSelected(enable);
                bindColors();
                bindFavorite(enable);
            }

            private void setSelected(final boolean selected)
            {
                this.selected = selected;
                coverView.setActivated(selected);
                // The cover takes clicks only on unselected rows, so tapping the active row
                // reaches its colors instead of reselecting it.
                coverView.setClickable(!selected);
                colorController.reset();
            }

            private void bindColors()
            {
                colorController.setColors(item.state.getColors());
                // A negative index means no color is chosen, and no item is selected.
                if (item.getIndex() >= 0)
                    colorController.selectItem(item.getIndex());
            }

            private void bindFavorite(final boolean enable)
            {
                favoriteView.setVisibility(item.favoriteVisibility);
                favoriteView.setActivated(item.favorite);
                // The favorite button can be pressed only on the active row, though its visibility
                // and state show on every row.
                favoriteView.setEnabled(enable);
            }
        }

    }

    /**
     * One adapter row, holding its palette, its view type, its editable PaletteState and its
     * favorite flags.
     */
    static final class PaletteItem extends ColorListAdapter.ColorItem
    {
        private final ViewType type;
        private EyeShadowPaletteController.PaletteState state;
        private boolean favorite;
        // Visibility of the favorite button, hidden (View.GONE) by default
        private int favoriteVisibility = View.GONE;

        public PaletteItem(@Nullable final Palette item, @NonNull final ViewType type, @Nullable final PaletteItem parent)
        {
            super(item);
            this.type = type;

            if (parent != null) {
                // A child row starts from a committed copy of the parent row's state, so later
                // edits do not touch the parent.
                state = new EyeShadowPaletteController.PaletteState(parent.state);
                state.commit();
                favoriteVisibility = parent.favoriteVisibility;
                favorite = parent.favorite;
            }
            else
                resetState();
        }

        void resetState()
        {
            // The palette is given as both arguments, so a reset row starts from its own palette.
            state = new EyeShadowPaletteController.PaletteState(getPalette(), getPalette());
            favoriteVisibility = View.GONE;
            favorite = false;
        }

        void setState(final EyeShadowPaletteController.PaletteState state)
        {
            // Stores a copy, and a null argument becomes the shared EMPTY state.
            this.state = state != null ? new EyeShadowPaletteController.PaletteState(state) : EyeShadowPaletteController.PaletteState.EMPTY;
        }

        EyeShadowPaletteController.PaletteState copyState()
        {
            // Returns a copy, so the caller cannot change this row's state through it.
            return new EyeShadowPaletteController.PaletteState(state);
        }

        void bindItem(final Palette data)
        {
            // Builds a new state from this row's palette, the incoming data and the previous
            // state.
            state = new EyeShadowPaletteController.PaletteState(getPalette(), data, state);
        }

        void commitState()
        {
            state.commit();
        }

        int getIndex()
        {
            return state.getSelectedIndex();
        }

        /** The row's choice, as the panel reads it. */
        EyeShadowPaletteController.PaletteState getSelection()
        {
            // Returns the live state object, unlike copyState, so changes made through it affect
            // this row.
            return state;
        }

        void setFavoriteVisibility(final int favoriteVisibility)
        {
            this.favoriteVisibility = favoriteVisibility;
        }

        void setFavorite(final boolean favorite)
        {
            this.favorite = favorite;
        }

        @Override
        public boolean isCheckable()
        {
            // Rows are never checkable; selection comes from the adapter's selected position.
            return false;
        }
    }
}
