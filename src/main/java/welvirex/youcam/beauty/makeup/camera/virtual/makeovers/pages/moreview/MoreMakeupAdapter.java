/*
 * Turns a list of makeup categories into rows for a sectioned list: optional headers and a
 * premium-collections entry, then one row per category. Each row is a CategoryItem tagged with a
 * ViewType. getItemViewType returns that type's ordinal, the enum constant creates the matching
 * holder, and the holder's bind fills it from the item. buildItems rebuilds the whole row list on
 * every call, so setItems replaces rows rather than appending them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.ViewTypeFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter.ListItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupCategory;

public class MoreMakeupAdapter extends ItemListAdapter<MoreMakeupAdapter.CategoryItem,MoreMakeupAdapter.ItemViewHolder> {




    /**
     * Shows the item's title text, which is an empty string when no title was set.
     */
    static class TitleViewHolder extends ItemViewHolder {
        final TextView titleView;

        TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) findView(R.id.title);
        }

        @Override
        public void bind(MoreMakeupAdapter.CategoryItem itemConvertData) {
            itemView.setVisibility(View.VISIBLE);
            titleView.setText(itemConvertData.getTitle());
        }
    }

    static class PremiumViewHolder extends ItemViewHolder {
        final ImageView newIconView;

        PremiumViewHolder(View itemView) {
            super(itemView);
            newIconView = (ImageView) findView(R.id.categoryNewIcon);
        }

        @Override
        public void bind(MoreMakeupAdapter.CategoryItem itemConvertData) {
            // The new icon stays visible until PreferenceHelper reports that premium collections
            // were visited.
            newIconView.setVisibility(PreferenceHelper.isPremiumCollectionsVisited() ? View.GONE : View.VISIBLE);
        }

    }

    static class CategoryViewHolder extends ItemViewHolder {
        MakeupCategory category;
        final ImageView imageView;
        final TextView nameView;
        final ImageView newIconView;

        CategoryViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) findView(R.id.categoryImage);
            nameView = (TextView) findView(R.id.categoryName);
            newIconView = (ImageView) findView(R.id.categoryNewIcon);
        }


        @Override
        public void bind(MoreMakeupAdapter.CategoryItem itemConvertData) {
            // category is non-null here because only the two category view types create this
            // holder, and only the category constructor sets it.
            category = itemConvertData.getCategory();
            // A hidden category keeps its row but collapses it with GONE. The new icon uses
            // INVISIBLE instead, so its space stays in the layout.
            itemView.setVisibility(category.isVisible() ? View.VISIBLE : View.GONE);
            imageView.setImageDrawable(ResourceUtils.getDrawable(category.getImage()));
            nameView.setText(category.getName());
            newIconView.setVisibility(category.isNew() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Base holder whose empty bind leaves rows without data unchanged.
     */
    static class ItemViewHolder extends ItemEventAdapter.BaseViewHolder {

        ItemViewHolder(final View itemView) {
            super(itemView);
        }

        public void bind(MoreMakeupAdapter.CategoryItem itemConvertData) {
        }

    }

    /**
     * Each item carries its ViewType. title is set only for TITLE items and category only for the
     * two category types; the other field stays null.
     */
    public static class CategoryItem implements ListItem {

        private final ViewType type;
        private String title;
        private MakeupCategory category;

        private CategoryItem(ViewType type) {
            this.type = type;
        }

        private CategoryItem(ViewType type, String title) {
            this.type = type;
            this.title = title;
        }

        private CategoryItem(ViewType type, MakeupCategory category) {
            this.type = type;
            this.category = category;
        }



        public String getTitle() {
            // Never returns null; a null or empty title becomes "".
            return TextUtils.isEmpty(title) ? "" : title;
        }

        public MakeupCategory getCategory() {
            return category;
        }

    }


    public MoreMakeupAdapter(Activity activity, List<MakeupCategory> items) {
        // Every ViewType is registered with the superclass in values() order, which equals ordinal
        // order, matching what getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));
        buildItems(items);
    }

    public void setItems(Iterable<MakeupCategory> items) {
        buildItems(items);
    }

    private void buildItems(Iterable<MakeupCategory> items) {

        final List<CategoryItem> listItems = new ArrayList<>();
        // Header and premium rows are added only outside the China store and outside consultation
        // mode; otherwise the list starts with the categories.
        if (!StoreProvider.CURRENT.isChina() && !QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            listItems.add(new CategoryItem(ViewType.TITLE, AppContext.getContext().getString(R.string.premium_collections)));
            listItems.add(new CategoryItem(ViewType.PREMIUM_COLLECTIONS));
            listItems.add(new CategoryItem(ViewType.TITLE, AppContext.getContext().getString(R.string.free_template)));
        }

        for (MakeupCategory category : items) {
            // The category with this id gets the one-column type. Both category types inflate the
            // same layout and holder, so only the view type differs.
            if(category.getId() == 1420059L) {
                listItems.add(new CategoryItem(ViewType.ONE_COLUMN_CATEGORY, category));
            }else{
                listItems.add(new CategoryItem(ViewType.TWO_COLUMN_CATEGORY, category));
            }
        }

        // Resolves to the inherited setItems, because a List<CategoryItem> is not an
        // Iterable<MakeupCategory> and the overload above cannot take it.
        setItems(listItems);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The superclass bind runs first, then the holder's own bind, and the position is stored
        // as the row's tag.
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type.ordinal();
    }


    /**
     * Each constant inflates its layout from the parent's context and does not use the inflater
     * argument.
     */
    public enum ViewType implements ViewTypeFactory<ItemViewHolder> {
        ONE_COLUMN_CATEGORY {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false);
                return new CategoryViewHolder(view);
            }
        },
        TWO_COLUMN_CATEGORY {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater,  ViewGroup parent){
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false);
                return new CategoryViewHolder(view);
            }
        },
        PREMIUM_COLLECTIONS() {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_premium_collection_view, parent, false);
                return new MoreMakeupAdapter.PremiumViewHolder(view);
            }
        },
        TITLE() {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_title_view, parent, false);
                return new MoreMakeupAdapter.TitleViewHolder(view);
            }
        },

    }
}
