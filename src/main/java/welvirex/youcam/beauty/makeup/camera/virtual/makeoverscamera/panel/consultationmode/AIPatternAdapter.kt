/*
 * Shows YMK patterns as thumbnails in a list with a single view type. Each item wraps one Pattern.
 * On bind, the base class runs first. The row's activated and selected states are then set from
 * the selected position, and the thumbnail is loaded with Glide from either an asset URI or a
 * file.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.signature.ObjectKey
import com.pf.common.glide.module.GlideImageLoader
import com.pf.common.glide.module.GlideRequest
import com.pf.common.glide.module.GlideRequests
import com.pf.common.utility.AssetUtils
import com.pf.common.utility.ViewGroupUtils
import com.pf.ymk.model.YMKPrimitiveData
import java.io.File
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter

/**
 * The factory list passed to the base holds every ViewType constant in ordinal order.
 */
class AIPatternAdapter(activity: Activity, items: MutableList<PatternItem>) : ItemListAdapter<AIPatternAdapter.PatternItem, AIPatternAdapter.PatternViewHolder>(activity, listOf(*ViewType.values())) {

    enum class ViewType : ItemEventAdapter.ViewTypeFactory<AIPatternAdapter.PatternViewHolder> {
        PATTERN {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PatternViewHolder {
                // Inflates with the parent's context rather than the supplied inflater.
                // attachToRoot is false so the list can attach the row itself.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pattern, parent, false)
                return PatternViewHolder(view)
            }
        };
    }

    class PatternViewHolder(itemView: View) : ItemEventAdapter.BaseViewHolder(itemView) {
        private val thumbnailView: ImageView = itemView.findViewById(R.id.panel_beautify_template_button_image)
        private val newIconView: ImageView = itemView.findViewById(R.id.panel_beautify_template_new_icon)
        private val closeIconView: ImageView = itemView.findViewById(R.id.panel_beautify_template_close_icon)
        private val buttonContainer: View = itemView.findViewById(R.id.item_button_container)

        fun bind(item: PatternItem) {
            // The new icon, close icon and button container are hidden on every bind, so a reused
            // holder shows only the thumbnail.
            ViewGroupUtils.of(*arrayOf(newIconView, closeIconView, buttonContainer as View)).setVisibility(View.GONE)
            val manager: GlideRequests = GlideImageLoader.with(itemView)
            val path: String = item.getPattern().getThumbnailPath()
            val request: GlideRequest<Drawable>
            // Asset paths are loaded through their asset URI, and any other path is treated as a
            // file on disk.
            if (AssetUtils.isAsset(path)) {
                request = manager.load(Uri.parse(AssetUtils.getAssetUri(path)))
            } else {
                val imgDirectory: File = File(path)
                // Keying the signature on lastModified makes Glide treat a rewritten file as a new
                // image instead of reusing its cache. A missing file reports 0.
                request = manager.load(imgDirectory).signature(ObjectKey(imgDirectory.lastModified()))
            }

            request.into(thumbnailView)
        }
    }

    class PatternItem(private val pattern: YMKPrimitiveData.Pattern) : ItemListAdapter.ListItem {
        fun getPattern(): YMKPrimitiveData.Pattern = pattern

    }


    /**
     * The items are installed once the base adapter has been constructed.
     */
    init {
        setItems(items)
    }

    public override fun onBindViewHolder(holder: PatternViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Activated and selected both mirror the selection, so either drawable state can style the
        // chosen pattern.
        holder.itemView.setActivated(isSelectedPosition(position))
        holder.itemView.setSelected(isSelectedPosition(position))
        val item = getItem(position)
        holder.bind(item)
    }

    /**
     * Every position reports PATTERN, so all rows share one layout.
     */
    public override fun getItemViewType(position: Int): Int = ViewType.PATTERN.ordinal

}
