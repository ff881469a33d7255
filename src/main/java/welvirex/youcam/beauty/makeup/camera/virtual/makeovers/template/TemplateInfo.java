package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

/**
 * MUST Always return the original source from getSource();
 */
public interface TemplateInfo {
    String getPatternId();
    String getPaletteId();
    String getColorId();
    String getSkuId();
    BeautyMode getBeautyMode();
    boolean isColorPicker();

    /**
     *   The Id of matching items, to mark the template as selected
     */
    String getMatchedId();
    /**
     * The wrapped source object, returned as it was given to the item.
     */
    Object getSource();
    ItemSubType getItemSubType();
}
