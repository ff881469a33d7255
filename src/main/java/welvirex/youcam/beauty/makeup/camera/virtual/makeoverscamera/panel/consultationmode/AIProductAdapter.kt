/*
 * Shows a list of suggested makeup products, each with a thumbnail, a name and one to three colour
 * swatches or a lipstick mask. Each AIProductItem picks its layout through viewType, which returns
 * a ViewType ordinal, and each ViewType constant inflates its own layout into a ProductViewHolder.
 * On bind, the adapter works out a selection background shape from whether the neighbouring
 * positions are selected. It then passes the item, the shared colorMap and an ImageLoader2 to
 * ProductViewHolder.bind. For holographic lipsticks, the holder gets the tint colour from a Guava
 * cache backed by PaletteInfoLoader and falls back to a default colour when that lookup fails.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.makeramen.roundedimageview.RoundedImageView
import com.pf.common.glide.transformation.CropRatioTransformation
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.ConsultationModePanel.PaletteHelper
import widget.RoundedColorView
import widget.TintableImageView

/**
 * colorMap is keyed by the hex strings that PaletteHelper.colorHex returns. bindColor reads it
 * only to decide whether to show the shimmer overlay, and a missing key hides the overlay.
 */
class AIProductAdapter(
    activity: Activity,
    items: List<AIProductItem>,
    private var colorMap: HashMap<String, YMKPrimitiveData.Color>
) : ItemListAdapter<AIProductAdapter.AIProductItem, AIProductAdapter.ProductViewHolder>(activity, ViewType.values().toList()) {
    init {
        // Items are set once here, and the view types handed to the base adapter are
        // ViewType.values() in declaration order.
        setItems(items)
    }

    /**
     * Each constant ignores the given inflater and inflates from parent.context. The ordinals are
     * what AIProductItem.viewType returns, and they match the order of the list given to the base
     * adapter, so reordering or inserting constants changes which layout an item gets.
     */
    enum class ViewType : ItemEventAdapter.ViewTypeFactory<ProductViewHolder> {
        ONE_COLOR {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color, parent, false)
                return ProductViewHolder(itemView)
            }
        },
        /**
         * The three eye-shadow layouts are sized for one, two and three swatches, and the item's
         * colour count chooses between them.
         */
        MULTI_COLOR_1 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color_eyeshadow_1_color, parent, false)
                return ProductViewHolder(itemView)
            }
        },
        MULTI_COLOR_2 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color_eyeshadow_2_color, parent, false)
                return ProductViewHolder(itemView)
            }
        },
        MULTI_COLOR_3 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color_eyeshadow_3_color, parent, false)
                return ProductViewHolder(itemView)
            }
        }
    }

    /**
     * The layout is chosen from the item's own data rather than from its position.
     */
    override fun getItemViewType(position: Int) = getItem(position).viewType

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Activated and selected both come from the same selection check, so a layout selector
        // that reacts to either state follows the selection.
        holder.itemView.isActivated = isSelectedPosition(position)
        holder.itemView.isSelected = isSelectedPosition(position)

        val backgroundType = position.backgroundType()
        val item = getItem(position)
        holder.bind(item, backgroundType, colorMap, ImageLoader2.with(activity))
    }

    // Picks the selection background shape from whether the neighbouring items are selected too
    private fun Int.backgroundType(): BackgroundType {
        // Example: with positions 2, 3 and 4 selected, 2 gets LEFT, 3 gets MIDDLE and 4 gets
        // RIGHT. A selected position with no selected neighbours falls to the else branch and gets
        // SINGLE, as does any unselected position. Neighbour indices of -1 or past the end are
        // passed unchanged to isSelectedPosition.
        val prev = this - 1
        val next = this + 1
        return when {
            !isSelectedPosition(this) -> {
                BackgroundType.SINGLE
            }
            isSelectedPosition(prev) && isSelectedPosition(next) -> {
                BackgroundType.MIDDLE
            }
            isSelectedPosition(prev) && !isSelectedPosition(next) -> {
                BackgroundType.RIGHT
            }
            !isSelectedPosition(prev) && isSelectedPosition(next) -> {
                BackgroundType.LEFT
            }
            else -> {
                BackgroundType.SINGLE
            }
        }
    }

    /**
     * Views common to every layout are looked up once here, while the swatch views are looked up
     * at bind time because the number present depends on the layout.
     */
    class ProductViewHolder(itemView: View) : ItemEventAdapter.BaseViewHolder(itemView) {
        private val seriesText = itemView.findViewById<TextView>(R.id.sku_series_text)
        private val seriesThumbnail = itemView.findViewById<ImageView>(R.id.sku_series_thumbnail_image)
        private val productItemView = itemView.findViewById<View>(R.id.productItem)
        private val colorItemMaskView = itemView.findViewById<TintableImageView>(R.id.colorItemMask)
        private val colorGlossMaskView = itemView.findViewById<View>(R.id.colorGlossMask)

        /**
         * Each holder has its own cache with no size or expiry limit. A miss calls
         * PaletteInfoLoader.apply with the palette id, and later binds with the same id reuse the
         * stored result.
         */
        private val paletteExtraCache =
            CacheBuilder.newBuilder().build<String, PanelDataState.PaletteInfo>(CacheLoader.from(PaletteInfoLoader))

        fun bind(
            item: AIProductItem,
            type: BackgroundType,
            colorMap: HashMap<String, YMKPrimitiveData.Color>,
            worker: ImageLoader2
        ) {
            // The background is reassigned on every bind because holders are recycled and the
            // shape depends on the neighbours' selection.
            when (type) {
                BackgroundType.SINGLE -> {
                    productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_1)
                }
                BackgroundType.LEFT -> {
                    productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_2)
                }
                BackgroundType.RIGHT -> {
                    productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_3)
                }
                BackgroundType.MIDDLE -> {
                    productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_4)
                }
            }

            seriesText.text = item.productName
            // Glide loads the thumbnail asynchronously, tied to itemView, and crops it with the
            // ratio from transformRatio.
            Glide.with(itemView)
                .load(item.imagePath)
                .apply(RequestOptions().transform(CropRatioTransformation(item.transformRatio)).format(DecodeFormat.PREFER_ARGB_8888))
                .into(seriesThumbnail)

            val colorSize = item.colorCodes.size
            // With no colour codes, only the name and thumbnail are updated, and none of the
            // swatch or mask views below are touched.
            if (colorSize <= 0) {
                return
            }

            when (item.beautyMode) {
                BeautyMode.EYE_SHADOW -> {
                    // These counts match the layouts that viewType picks. With four or more codes
                    // the item gets the one-swatch layout, but this branch only logs and binds no
                    // swatch.
                    when (colorSize) {
                        1 -> {
                            bindColor1(PaletteHelper.colorHex(item.colorCodes[0]), colorMap)
                        }
                        2 -> {
                            bindColor1(PaletteHelper.colorHex(item.colorCodes[0]), colorMap)
                            bindColor2(PaletteHelper.colorHex(item.colorCodes[1]), colorMap)
                        }
                        3 -> {
                            bindColor1(PaletteHelper.colorHex(item.colorCodes[0]), colorMap)
                            bindColor2(PaletteHelper.colorHex(item.colorCodes[1]), colorMap)
                            bindColor3(PaletteHelper.colorHex(item.colorCodes[2]), colorMap)
                        }
                        else -> {
                            Log.error("AIProductAdapter", "color size is unexpected!")
                        }
                    }
                }
                BeautyMode.LIP_STICK -> {
                    val colorItemColor = itemView.findViewById<View>(R.id.colorItemColor)
                    // The lipstick swatch uses only the first code, and Color.parseColor throws
                    // IllegalArgumentException if the string is not a valid colour.
                    colorItemColor.setBackgroundColor(Color.parseColor("#" + PaletteHelper.colorHex(item.colorCodes[0])))
                    val patternId = PaletteHelper.patternId(listOf(item))

                    // An empty pattern id gives a null path, and an empty path skips loading, so
                    // in either case bitmapDrawable ends up null.
                    val picType = if (!TextUtils.isEmpty(patternId)) {
                        YMKPrimitiveData.LipstickType.fromName(patternId).getThumbnailPath()
                    } else {
                        null
                    }
                    val bitmapDrawable = if (!TextUtils.isEmpty(picType)) {
                        worker.load(picType)
                    } else {
                        null
                    }

                    // The tinted mask and gloss are used only when the pattern is holographic and
                    // its thumbnail loaded; every other case goes to the plain-mask branch.
                    if (YMKPrimitiveData.isHolographic(patternId) && bitmapDrawable != null) {
                        val paletteInfo = loadPaletteInfo(item.paletteId, paletteExtraCache)
                        // loadPaletteInfo returns EMPTY on any lookup failure, so the mask is then
                        // tinted with DEFAULT_COLOR.
                        val color = if (paletteInfo != PanelDataState.EMPTY) {
                            paletteInfo.color
                        } else {
                            YMKPrimitiveData.DEFAULT_COLOR
                        }
                        colorItemMaskView.setImageBitmap(bitmapDrawable.bitmap)
                        colorItemMaskView.setColorFilter(ColorStateList.valueOf(color))

                        //gloss
                        val loadThumbnail =
                            ImageLoader2.with(colorGlossMaskView).load(YMKPrimitiveData.getGlossMaskPath())
                        // If the gloss image fails to load, the drawable wraps a null bitmap and
                        // draws nothing, while the view is still made visible.
                        colorGlossMaskView.background = BitmapDrawable(colorGlossMaskView.context.resources, loadThumbnail?.bitmap)
                        colorGlossMaskView.visibility = View.VISIBLE
                    } else {
                        // Hiding the gloss and clearing the tint removes holographic state that a
                        // recycled holder may still carry.
                        colorGlossMaskView.visibility = View.GONE

                        // When bitmapDrawable is null, an empty BitmapDrawable replaces the
                        // previous mask image.
                        colorItemMaskView.setImageDrawable(BitmapDrawable(colorItemMaskView.context.resources, bitmapDrawable?.bitmap))
                        colorItemMaskView.clearTint()
                    }

                }
                else -> {
                    // Other modes show the first code as a plain background colour.
                    val colorItemColor = itemView.findViewById<View>(R.id.colorItemColor)
                    colorItemColor.setBackgroundColor(Color.parseColor("#" + PaletteHelper.colorHex(item.colorCodes[0])))
                }
            }
        }

        /**
         * Guava wraps exceptions from the loader and also throws if the loader returns null.
         * Catching Throwable turns every such failure into EMPTY, so a palette lookup never makes
         * bind throw.
         */
        private fun loadPaletteInfo(
            paletteId: String,
            paletteExtraCache: LoadingCache<String, PanelDataState.PaletteInfo>
        ): PanelDataState.PaletteInfo {
            return try {
                paletteExtraCache.get(paletteId)
            } catch (e: Throwable) {
                PanelDataState.EMPTY
            }
        }

        /**
         * The thumbnail crop ratio passed to CropRatioTransformation is 0.7 for eye shadow and
         * 0.75 for every other mode.
         */
        private val AIProductItem.transformRatio: Double
            get() {
                return if (beautyMode == BeautyMode.EYE_SHADOW) {
                    0.7
                } else {
                    0.75
                }
            }

        /**
         * The ids are looked up inside the given container, so color1, color2 and color3 can each
         * hold their own colorView and shimmer image.
         */
        private fun bindColor(colorCode: String, colorContainer: View, colorMap: HashMap<String, YMKPrimitiveData.Color>) {
            val colorView = colorContainer.findViewById<RoundedColorView>(R.id.colorView)
            val textureShimmerImageView = colorContainer.findViewById<RoundedImageView>(R.id.textureShimmerImageView)

            val colorData = colorMap.get(colorCode)
            // The safe call plus == true makes a missing map entry hide the overlay, the same as a
            // colour without shimmer.
            if (colorData?.isShimmer() == true) {
                textureShimmerImageView.visibility = View.VISIBLE
            } else {
                textureShimmerImageView.visibility = View.GONE
            }
            // colorCode has no leading "#", so one is added before parsing.
            colorView.setColor(Color.parseColor("#$colorCode"))
        }

        /**
         * The color1, color2 and color3 containers come from the eye-shadow layouts, and bind
         * calls the second and third only when there are enough codes.
         */
        private fun bindColor1(colorCode: String, colorMap: HashMap<String, YMKPrimitiveData.Color>) {
            val color1 = itemView.findViewById<View>(R.id.color1)
            bindColor(colorCode, color1, colorMap)
        }

        private fun bindColor2(colorCode: String, colorMap: HashMap<String, YMKPrimitiveData.Color>) {
            val color2 = itemView.findViewById<View>(R.id.color2)
            bindColor(colorCode, color2, colorMap)
        }

        private fun bindColor3(colorCode: String, colorMap: HashMap<String, YMKPrimitiveData.Color>) {
            val color3 = itemView.findViewById<View>(R.id.color3)
            bindColor(colorCode, color3, colorMap)
        }
    }

    /**
     * Holds the data for one row; the order of colorCodes sets the swatch order, and outside eye
     * shadow only the first code is shown.
     */
    class AIProductItem(
        val paletteId: String,
        val productName: String,
        val imagePath: String,
        val colorCodes: List<String>,
        val beautyMode: BeautyMode
    ) : ItemListAdapter.ListItem {

        val viewType: Int
            get() {
                // Example: eye shadow with 2 codes gives MULTI_COLOR_2.ordinal, which is 2; with 0
                // or 4 or more codes it gives MULTI_COLOR_1, which is 1; any other mode gives
                // ONE_COLOR, which is 0.
                return if (beautyMode == BeautyMode.EYE_SHADOW) {
                    when (colorCodes.size) {
                        1 -> ViewType.MULTI_COLOR_1.ordinal
                        2 -> ViewType.MULTI_COLOR_2.ordinal
                        3 -> ViewType.MULTI_COLOR_3.ordinal
                        else -> ViewType.MULTI_COLOR_1.ordinal
                    }
                } else {
                    ViewType.ONE_COLOR.ordinal
                }
            }
    }

    /**
     * bind maps each shape to its own selector drawable: SINGLE for a lone or unselected item,
     * LEFT for the start of a selected run, RIGHT for its end and MIDDLE for the inside.
     */
    enum class BackgroundType {
        SINGLE, LEFT, RIGHT, MIDDLE
    }

    companion object
}
