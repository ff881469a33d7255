/*
 * Describes one makeup template as read from JSON: guids, thumbnail, SKU, supported modes, wig and
 * layer attributes, enlarge values, a premium flag, and lists of localized names, masks, eyebrow
 * and lipstick types and palettes. Each nested static class models one level of that tree. The
 * pattern, tattoo and colored mask wrappers all hold MaskItem entries. Every object starts with ""
 * strings, empty lists and false for is_premium, and all fields are final, so nothing here changes
 * them after construction.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.model;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

@JsonModel
public class MakeupTemplate {
    public final String attr_guid;
    public final String attr_thumbnail;
    public final String attr_sku_guid;
    public final String attr_supported_mode;
    public final String attr_texture_supported_mode;
    /**
     * Holds LocalizedNames objects, which LocalizedNames.buildNameJson turns into a locale-keyed
     * JSON object. The list may hold several entries, and this class does not choose one.
     */
    public final List<LocalizedNames> name = Collections.emptyList();
    public final List<PatternMask> pattern_mask = Collections.emptyList();
    public final List<TattooMask> tattoo_mask = Collections.emptyList();
    public final List<ColoredMask> colored_mask = Collections.emptyList();
    public final List<EyebrowMode> eyebrow_mode = Collections.emptyList();
    public final List<EyebrowMode3d> eyebrow_mode_3d = Collections.emptyList();
    public final List<LipstickProfile> lipstick_profile = Collections.emptyList();
    public final String attr_wig_model_mode;
    public final String attr_wig_coloring_mode;
    public final String attr_hidden_in_room;
    public final String attr_face_art_layer2;
    /**
     * Each Palette holds PaletteColor entries, so colors are reached two lists deep: palettes,
     * then palette_guid.
     */
    public final List<Palette> palettes = Collections.emptyList();
    /**
     * Like the attr_ fields, these values are strings, so any numeric meaning is left to the code
     * that parses them, and "" is the constructor default.
     */
    public final String width_enlarge;
    public final String upper_enlarge;
    public final String lower_enlarge;
    /**
     * The only non-String scalar in the template; false is the constructor default.
     */
    public final boolean is_premium;

    /**
     * A shared template built once when the class loads, with every field at its default, so
     * callers can hold a non-null template whose lists are all empty.
     */
    public static final MakeupTemplate instance = new MakeupTemplate();

    // Assigned in the constructor so the fields are not compile-time constants and reads see deserialized values
    private MakeupTemplate() {
        // Each final field without an initializer must be assigned here; adding such a field
        // without an assignment fails to compile.
        attr_guid = "";
        attr_thumbnail = "";
        attr_sku_guid = "";
        attr_supported_mode = "";
        attr_texture_supported_mode = "";
        attr_wig_model_mode = "";
        attr_wig_coloring_mode = "";
        attr_hidden_in_room = "";
        attr_face_art_layer2 = "";
        width_enlarge = "";
        upper_enlarge = "";
        lower_enlarge = "";
        is_premium = false;
    }

    /**
     * Wraps the list of colors of a single palette.
     */
    @JsonModel
    public static class Palette {
        /**
         * The elements are PaletteColor objects, not guid strings.
         */
        public final List<PaletteColor> palette_guid = Collections.emptyList();

        private Palette() {}
    }

    @JsonModel
    public static class PaletteColor {
        /**
         * All three values are strings with "" as the default, so parsing intensity or radius is
         * left to the caller.
         */
        public final String attr_color_intensities;
        public final String attr_radius;
        public final String inner_text;

        private PaletteColor() {
            attr_color_intensities = "";
            attr_radius = "";
            inner_text = "";
        }
    }

    /**
     * ColoredMask, TattooMask and PatternMask have the same shape but are separate types, so a
     * list of one cannot be assigned to another's field.
     */
    @JsonModel
    public static class ColoredMask {
        public final List<MaskItem> mask = Collections.emptyList();

        private ColoredMask() {}
    }

    @JsonModel
    public static class TattooMask {
        public final List<MaskItem> mask = Collections.emptyList();

        private TattooMask() {}
    }

    /**
     * EyebrowMode, EyebrowMode3d and LipstickProfile each carry only a type string and are
     * likewise kept as distinct types.
     */
    @JsonModel
    public static class EyebrowMode {
        public final String attr_type;

        private EyebrowMode() {
            attr_type = "";
        }
    }

    @JsonModel
    public static class EyebrowMode3d {
        public final String attr_type;

        private EyebrowMode3d() {
            attr_type = "";
        }
    }

    @JsonModel
    public static class LipstickProfile {
        public final String attr_type;

        private LipstickProfile() {
            attr_type = "";
        }
    }

    @JsonModel
    public static class PatternMask {
        public final List<MaskItem> mask = Collections.emptyList();

        private PatternMask() {}
    }

    /**
     * One mask entry: image and shape sources, eye and brow anchor points, model anchors, blend
     * mode, intensity, side, position, colors and 3D brow and eye settings. Every scalar is a
     * String defaulting to "", so an absent attribute reads as "", never null, unless something
     * replaces it.
     */
    @JsonModel
    public static class MaskItem {
        public final String attr_src;
        public final String attr_imagesrc;
        public final String attr_shapesrc;
        public final String attr_eyebottom;
        public final String attr_eyeleft;
        public final String attr_eyeright;
        public final String attr_eyetop;
        public final String attr_eyeshadowside;
        public final String attr_blend_mode;
        public final String attr_intensity;
        public final String attr_side;
        public final String attr_position;
        public final String attr_defaultcolorguid;
        public final String attr_modelanchorlefteye;
        public final String attr_modelanchorleftface;
        public final String attr_modelanchorrighteye;
        public final String attr_modelanchorrightface;
        public final String attr_wigshadowstrength;
        public final String attr_basicbrowhead;
        public final String attr_basicbrowtail;
        public final String attr_basicbrowtop;
        public final String attr_basiceyehead;
        public final String attr_basiceyetail;
        public final String attr_basiceyetop;
        public final String attr_browhead;
        public final String attr_browtail;
        public final String attr_browtop;
        public final String attr_modelanchorleft;
        public final String attr_modelanchorright;
        public final String attr_eyewearwidth;
        public final String attr_modelanchorlefttop;
        public final String attr_modelanchorleftbottom;
        public final String attr_modelanchorrighttop;
        public final String attr_modelanchorrightbottom;
        public final String attr_defaultcolor;
        public final String attr_secondsrc;
        public final String attr_thumbnail;
        /**
         * The only list in MaskItem, unlike the other scalar color attributes such as
         * attr_defaultcolor; it starts as the immutable empty list, so callers must not add to it.
         */
        public final List<String> color = Collections.emptyList();
        public final String attr_hair_warping_strength;
        public final String attr_obb_path;
        public final String attr_occluder_path;
        public final String attr_browpositionx;
        public final String attr_browpositiony;
        public final String attr_browthickness;
        public final String attr_browcurvature;
        public final String attr_browdefinition;
        public final String attr_shapesrc3d;
        public final String attr_browhead3d;
        public final String attr_browtop3d;
        public final String attr_browtail3d;
        public final String attr_basicbrowhead3d;
        public final String attr_basicbrowtop3d;
        public final String attr_basicbrowtail3d;
        public final String attr_basiceyehead3d;
        public final String attr_basiceyetop3d;
        public final String attr_basiceyetail3d;
        public final String attr_oversizedratio;
        public final String attr_upperhead3d;
        public final String attr_uppermiddle3d;
        public final String attr_uppertail3d;
        public final String attr_lowerhead3d;
        public final String attr_lowermiddle3d;
        public final String attr_lowertail3d;
        public final String attr_feathersrc3d;
        public final String attr_browgoldenratio;
        public final String attr_browmatchthickness;
        public final String attr_browheadlocation;
        public final String attr_browtaillocation;

        /**
         * Assigns "" to every String field. Any new final field must get a matching assignment
         * here, or the class will not compile.
         */
        private MaskItem() {
            attr_src = "";
            attr_imagesrc = "";
            attr_shapesrc = "";
            attr_eyebottom = "";
            attr_eyeleft = "";
            attr_eyeright = "";
            attr_eyetop = "";
            attr_eyeshadowside = "";
            attr_blend_mode = "";
            attr_intensity = "";
            attr_side = "";
            attr_position = "";
            attr_defaultcolorguid = "";
            attr_modelanchorlefteye = "";
            attr_modelanchorleftface = "";
            attr_modelanchorrighteye = "";
            attr_modelanchorrightface = "";
            attr_wigshadowstrength = "";
            attr_basicbrowhead = "";
            attr_basicbrowtail = "";
            attr_basicbrowtop = "";
            attr_basiceyehead = "";
            attr_basiceyetail = "";
            attr_basiceyetop = "";
            attr_browhead = "";
            attr_browtail = "";
            attr_browtop = "";
            attr_modelanchorleft = "";
            attr_modelanchorright = "";
            attr_eyewearwidth = "";
            attr_modelanchorlefttop = "";
            attr_modelanchorleftbottom = "";
            attr_modelanchorrighttop = "";
            attr_modelanchorrightbottom = "";
            attr_defaultcolor = "";
            attr_secondsrc = "";
            attr_thumbnail = "";
            attr_hair_warping_strength = "";
            attr_obb_path = "";
            attr_occluder_path = "";
            attr_browpositionx = "";
            attr_browpositiony = "";
            attr_browthickness = "";
            attr_browcurvature = "";
            attr_browdefinition = "";
            attr_shapesrc3d = "";
            attr_browhead3d = "";
            attr_browtop3d = "";
            attr_browtail3d = "";
            attr_basicbrowhead3d = "";
            attr_basicbrowtop3d = "";
            attr_basicbrowtail3d = "";
            attr_basiceyehead3d = "";
            attr_basiceyetop3d = "";
            attr_basiceyetail3d = "";
            attr_oversizedratio = "";
            attr_upperhead3d = "";
            attr_uppermiddle3d = "";
            attr_uppertail3d = "";
            attr_lowerhead3d = "";
            attr_lowermiddle3d = "";
            attr_lowertail3d = "";
            attr_feathersrc3d = "";
            attr_browgoldenratio = "";
            attr_browmatchthickness = "";
            attr_browheadlocation = "";
            attr_browtaillocation = "";
        }
    }
}
