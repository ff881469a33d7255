/*
 * Lists a header row followed by one row per ResultItem, shifting adapter positions by one so
 * position n shows item n-1. The ViewType constants also serve as the view-holder factories handed
 * to ItemEventAdapter, whose onCreateViewHolder picks one by the ordinal that getItemViewType
 * returns. Binding first lets the base adapter apply the selection state and click wiring, then
 * fills similar-look rows with their similarity text and thumbnail.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.glide.module.GlideImageLoader;

import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

/**
 * The AI beauty advisor's result page: a title row, then one cell per similar look with its
 * thumbnail and similarity; the selected cell is highlighted.
 */
public class AiResultPageAdapter extends ItemEventAdapter<ItemEventAdapter.BaseViewHolder> {

    /**
     * Constant order matters: the base adapter indexes its factory list, built from values(), by
     * the ordinal getItemViewType returns, so the two must stay in step.
     */
    public enum ViewType implements ItemEventAdapter.ViewTypeFactory<ItemEventAdapter.BaseViewHolder> {
        HEADER {
            @Override
            public ItemEventAdapter.BaseViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemEventAdapter.BaseViewHolder(inflater.inflate(R.layout.item_ai_result_header, parent, false));
            }
        },
        SIMILAR_LOOK {
            @Override
            public ItemEventAdapter.BaseViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // A dedicated holder subclass lets onBindViewHolder tell similar-look rows from
                // the header with instanceof.
                return new SimilarLookHolder(inflater.inflate(R.layout.item_ai_result_similar_look, parent, false));
            }
        }
    }

    public static final class SimilarLookData {
        public final String lookId;
        public final int similarity;
        public final String thumbnailUrl;
        public final String postId;

        public SimilarLookData(String lookId, int similarity, String thumbnailUrl, String postId) {
            this.lookId = lookId;
            this.similarity = similarity;
            this.thumbnailUrl = thumbnailUrl;
            this.postId = postId;
        }
    }

    public static final class ResultItem {
        public final SimilarLookData similarLook;

        public ResultItem(SimilarLookData similarLook) {
            this.similarLook = similarLook;
        }
    }

    private final List<ResultItem> items;

    public AiResultPageAdapter(Activity activity, List<ResultItem> items) {
        // values() yields the constants in ordinal order, so factory index and view type agree.
        super(activity, Arrays.asList(ViewType.values()));
        this.items = items;
    }

    /** The item at an adapter position (the title row is position 0). */
    public ResultItem getItem(int position) {
        // Position 0 is the header, so adapter position 3 reads items[2]; passing 0 would ask for
        // index -1 and throw, which onBindViewHolder avoids by calling this only for similar-look
        // holders.
        return items.get(position - 1);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still gives a count of 1.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0 ? ViewType.HEADER : ViewType.SIMILAR_LOOK).ordinal();
    }

    @Override
    public void onBindViewHolder(ItemEventAdapter.BaseViewHolder holder, int position) {
        // Runs first so selection and click wiring are applied to every row, header included.
        super.onBindViewHolder(holder, position);
        // Header rows are plain BaseViewHolder instances and get no data.
        if (holder instanceof SimilarLookHolder) {
            ((SimilarLookHolder) holder).bind(getActivity(), getItem(position).similarLook);
        }
    }

    static final class SimilarLookHolder extends ItemEventAdapter.BaseViewHolder {
        private final ImageView thumbnail;
        private final TextView similarity;

        SimilarLookHolder(View itemView) {
            super(itemView);
            thumbnail = findView(R.id.aiResultLookThumbnail);
            similarity = findView(R.id.aiResultLookSimilarity);
        }

        void bind(Activity activity, SimilarLookData data) {
            // The similarity integer is passed as the format argument of the string resource.
            similarity.setText(activity.getString(R.string.ai_result_similarity, data.similarity));
            GlideImageLoader.with(activity).load(data.thumbnailUrl).into(thumbnail);
        }
    }
}
