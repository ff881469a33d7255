/*
 * Builds and shows a list of accessory patterns, with a default entry first and then one item per
 * pattern unit in input order. loadItems builds the list on the database query scheduler and
 * passes it to setItems on the main thread. The default position gets the NONE layout, whose
 * holder ignores name calls. Every other position gets the PATTERN layout with a name view. On
 * bind, the name is hidden on an activated row whose pattern offers color, size or style options.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

final class AccessoryPatternAdapter extends FragmentSkuListAdapter<AccessoryPatternAdapter.PatternItemHolder, AccessoryPatternAdapter.ItemViewHolder> {
    AccessoryPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    /**
     * The list is built on the database scheduler and committed on the scheduler from AndroidSchedulers.mainThread(). The
     * returned u does nothing until it is subscribed.
     */
    Single<List<PatternItemHolder>> loadItems(final List<SkuUnit2.Pattern2> units) {
        // A new list is made for each loadItems call and captured by both lambdas. The callable
        // returns this same list, so the success result and items are one object. Subscribing the
        // returned Single a second time appends onto this list again.
        final List items = new ArrayList();
        return Single.fromCallable((Callable<List<PatternItemHolder>>) ()->buildItems(items, units)).subscribeOn(YmkDatabaseHelper.queryScheduler).observeOn(AndroidSchedulers.mainThread()).doOnSuccess( result -> {
            commitItems(items);
        });
    }

    private List buildItems(List items, List units) throws Exception {
        // The default item always comes before every unit. With an empty units list, the result
        // holds only the default item.
        items.add(this.defaultItem);
        Iterator iterator = units.iterator();

        while(iterator.hasNext()) {
            // Each element is cast to Pattern2, so any other element type throws
            // ClassCastException inside the callable and fails the Single.
            SkuUnit2.Pattern2 unit = (SkuUnit2.Pattern2)iterator.next();
            items.add(this.createItem(unit));
        }

        return items;
    }

    private void commitItems(List items) throws Exception {
        this.setItems(items);
    }

    @Override
    protected PatternItemHolder createItem(SkuUnit2.Pattern2 unit) {
        return new PatternItemHolder(unit);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        PatternItemHolder item = this.getItem(position);
        holder.setThumbnail(item.getThumbnail());
        holder.setName(item.getName());
        // The name shows only when it is non-empty and either the row is not activated or the
        // pattern has none of the three option kinds. For example, an empty name is always GONE.
        // Name "A" on an inactive row is VISIBLE. Name "A" on an activated row whose pattern has
        // color options is GONE.
        holder.setNameVisibility(!TextUtils.isEmpty(item.getName()) && (!holder.itemView.isActivated() || !item.getPattern().hasColorOptions() && !item.getPattern().hasSizeOptions() && !item.getPattern().hasStyleOptions()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // The base decides which position is the default one. That position gets the NONE layout.
        return this.isDefaultPosition(position) ? ViewType.NONE.ordinal() : ViewType.PATTERN.ordinal();
    }

    /**
     * The base holder's setName and setNameVisibility do nothing. This lets onBindViewHolder call
     * them on NONE rows without effect.
     */
    static class ItemViewHolder extends PatternItemSource.PatternViewHolder {
        ItemViewHolder(View itemView) {
            super(itemView);
        }

        public void setName(String name) {
        }

        public void setNameVisibility(int visibility) {
        }

        private static final class NameViewHolder extends ItemViewHolder {
            private final TextView nameView;

            NameViewHolder(View itemView) {
                super(itemView);
                this.nameView = (TextView)itemView.findViewById(R.id.panel_beautify_template_name);
            }

            @Override
            public void setNameVisibility(int visibility) {
                // The visibility change is skipped when the layout has no view with this id.
                if (this.nameView != null) {
                    this.nameView.setVisibility(visibility);
                }

            }

            @Override
            public void setName(String name) {
                this.nameView.setText(name);
            }
        }
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<ItemViewHolder> {
        NONE {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                // NONE inflates with the supplied inflater, while PATTERN builds one from root's
                // context. Both pass false so the RecyclerView attaches the view.
                return new ItemViewHolder(inflater.inflate(R.layout.item_color_feature_none, root, false));
            }
        },
        PATTERN {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                View view = LayoutInflater.from(root.getContext()).inflate(R.layout.item_pattern_accessory, root, false);
                return new ItemViewHolder.NameViewHolder(view);
            }
        };

        private ViewType() {
        }
    }

    /**
     * Wraps one Pattern2 unit. Thumbnail, name and pattern come from the inherited PatternItem.
     */
    public static class PatternItemHolder extends PatternItemSource.PatternItem {
        PatternItemHolder(SkuUnit2.Pattern2 unit) {
            super(unit);
        }
    }
}
