/*
 * Holds one item record read from JSON: string attributes such as guids, thumbnails, color and
 * shine intensities and a hair dye mode, plus several untyped lists. Every field is final and
 * starts as an empty string or an empty list, so no code here changes a value after construction.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.model;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

@JsonModel
public class ItemTemplate {
    /*sku guid*/
    public final String attr_sku_guid;
    public final String attr_guid;
    public final String attr_item_thumbnail;
    public final String attr_item_thumbnail_indexed;
    public final String attr_item_palette_thumbnail;
    public final String attr_color_number;
    public final String attr_color_intensities;
    public final String attr_shine_intensities;
    public final String attr_hair_dye_mode;

    /**
     * Each list starts as the shared immutable empty list, so reads see an empty list rather than
     * null and adding to it throws UnsupportedOperationException. Elements are typed Object, so
     * reading code must check or cast each one.
     */
    public final List<Object> patterns = Collections.emptyList();
    public final List<Object> colors = Collections.emptyList();
    public final List<Object> shimmer_intensities = Collections.emptyList();
    public final List<Object> color_is_shimmers = Collections.emptyList();
    public final List<Object> styles = Collections.emptyList();
    public final List<Object> supported_patterns = Collections.emptyList();
    public final List<Object> textures = Collections.emptyList();

    /**
     * A shared object built once when the class loads, with every string "" and every list empty.
     */
    public static final ItemTemplate instance = new ItemTemplate();

    // Assigned in the constructor so the fields are not compile-time constants and reads see deserialized values
    public ItemTemplate() {
        attr_sku_guid = "";
        attr_guid = "";
        attr_item_thumbnail = "";
        attr_item_thumbnail_indexed = "";
        attr_item_palette_thumbnail = "";
        attr_color_number = "";
        attr_color_intensities = "";
        attr_shine_intensities = "";
        attr_hair_dye_mode = "";
    }
}
