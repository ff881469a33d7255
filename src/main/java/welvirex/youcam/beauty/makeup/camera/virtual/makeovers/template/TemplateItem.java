/*
 * Wraps several sources of a makeup selection behind one TemplateInfo view: a download-use
 * template, an SKU try-it URL, color-picker deep-link params, an editing session's DataEditCenter,
 * and the live camera look manager. Static factories pick the concrete nested class. BaseItem
 * stores the wrapped source and supplies getSource, getItemSubType, toString and the isColorPicker
 * default. Each subclass maps its source's data to pattern, palette, color and SKU ids. For face
 * contour, eye shadow and hair dye, the matched id is resolved by blocking on PanelDataCenter
 * lookups.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.StringUtils;
import com.pf.makeupcam.camera.EyeShadowState;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.MakeupState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;

/**
 * Every concrete item extends this through BaseItem, and the private constructor keeps all
 * subclasses inside this class.
 */
public abstract class TemplateItem implements TemplateInfo {

    /**
     * Checks the activity's launch data in a fixed priority: download-use template, then SKU
     * try-it URL, then color-picker deep-link params. The first non-null source wins, so an
     * activity carrying more than one yields only the earliest. Returns null when none is present,
     * so callers must check for null.
     */
    public static TemplateItem fromActivity(Activity activity) {
        DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(activity);
        if (useTemplate != null) {
            return new DownloadUseItem(useTemplate);
        }
        SkuTemplateUtils.SkuTryItUrl skuTryItUrl = SkuTemplateUtils.getSkuTryItUrl(activity);
        if (skuTryItUrl != null) {
            return new SkuTryItItem(skuTryItUrl);
        }
        ColorPickerUnit.DeepLinkParams deepLinkParams = ColorPickerUnit.getDeepLinkParams(activity);
        if (deepLinkParams != null) {
            return new ColorPickerItem(deepLinkParams);
        }
        return null;
    }

    public static TemplateItem fromSkuTryIt(SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        return new SkuTryItItem(skuTryItUrl);
    }

    /**
     * Only FACE_CONTOUR keeps the subtype, because its session item picks the highlight or contour
     * edit item by subtype. Any other mode falls through to fromSession and drops subType, so for
     * example a HIGHLIGHT subtype on another mode still reads that mode's general color.
     */
    public static TemplateItem fromSessionSubType(SessionState sessionState,
                                                  BeautyMode beautyMode,
                                                  ItemSubType subType)
    {
        if (beautyMode == BeautyMode.FACE_CONTOUR) {
            return new SessionItem(sessionState, beautyMode, subType);
        }
        return fromSession(sessionState, beautyMode);
    }

    /**
     * The two-argument session item leaves subType as NONE and reads the mode's general color
     * item.
     */
    public static TemplateItem fromSession(SessionState sessionState, BeautyMode beautyMode) {
        return new SessionItem(sessionState, beautyMode);
    }

    public static TemplateItem fromLiveSetting(LiveLookManager liveSettingManager,
                                               BeautyMode beautyMode,
                                               ItemSubType subType) {
        return new LiveSettingItem(liveSettingManager, beautyMode, subType);
    }

    /**
     * True only when a pattern id is set and the palette id is not; TextUtils.isEmpty treats null
     * and "" alike. For example, pattern "p1" with palette null gives true, while pattern "p1"
     * with palette "q1" gives false.
     */
    public boolean hasPatternOnly() {
        return !TextUtils.isEmpty(getPatternId()) && TextUtils.isEmpty(getPaletteId());
    }

    private TemplateItem() {}

    /**
     * Reads the live camera look for one mode. Pattern, palette and color getters return null
     * whenever isAvailable reports that the mode is disabled on the manager; the SKU getter
     * returns its placeholder instead.
     */
    private static class LiveSettingItem extends BaseItem<LiveLookManager> {
        final BeautyMode mMode;
        /**
         * Defaults to NONE, but the constructor always overwrites it with the caller's value.
         */
        ItemSubType subType = ItemSubType.NONE;

        LiveSettingItem(LiveLookManager source, BeautyMode mode, ItemSubType subType) {
            super(source);
            mMode = mode;
            this.subType = subType;
        }

        @Override
        public String getPatternId() {
            if (isAvailable()) {
                // FACE_CONTOUR state keeps separate highlight and contour regions, so the id must
                // be chosen between them; other modes keep one pattern guid per mode on the
                // manager.
                if (mMode == BeautyMode.FACE_CONTOUR) {
                    return choosePatternId(getSource().getMakeupState(mMode));
                } else {
                    return getSource().getPatternGuid(mMode);
                }
            }

            return null;
        }

        /**
         * If both region ids are non-empty and equal, that shared id is returned whatever the
         * subType. Otherwise subType picks: HIGHLIGHT returns the highlight id, CONTOUR the
         * contour id, each only if non-empty. Example: highlight "a", contour "b", subType CONTOUR
         * gives "b"; the same with NONE gives null. The argument is cast to MakeupState, so any
         * other object type throws ClassCastException.
         */
        private String choosePatternId(Object makeupState) {
            if (makeupState != null) {
                MakeupState state = (MakeupState) makeupState;
                String highlightPatternId = null;
                String  contourPatternId = null;
                // A missing region leaves its id null, which the emptiness checks below treat as
                // unset.
                if (state.getHighlightRegion() != null) highlightPatternId = state.getHighlightRegion().getPatternGuid();
                if (state.getContourRegion() != null) contourPatternId = state.getContourRegion().getPatternGuid();
                if (!StringUtils.isEmpty(highlightPatternId)
                        && !TextUtils.isEmpty(contourPatternId)) {
                    if (highlightPatternId.equals(contourPatternId)) {
                        return highlightPatternId;
                    } else if (subType == ItemSubType.HIGHLIGHT
                            && !TextUtils.isEmpty(highlightPatternId)) {
                        return highlightPatternId;
                    } else if (subType == ItemSubType.CONTOUR
                            && !TextUtils.isEmpty(contourPatternId)) {
                        return contourPatternId;
                    }
                } else {
                    if (subType == ItemSubType.HIGHLIGHT
                            && !TextUtils.isEmpty(highlightPatternId)) {
                        return highlightPatternId;
                    } else if (subType == ItemSubType.CONTOUR
                            && !TextUtils.isEmpty(contourPatternId)) {
                        return contourPatternId;
                    }
                }
            }
            return null;
        }

        @Override
        public String getPaletteId() {
            if (isAvailable()) {
                if (mMode == BeautyMode.FACE_CONTOUR) {
                    return choosePaletteId(getSource().getMakeupState(mMode));
                } else {
                    return getSource().getPaletteGuid(mMode);
                }
            }

            return null;
        }

        @Override
        public String getColorId() {
            if (isAvailable()) {
                // Unlike pattern and palette, the color id is not split by region for
                // FACE_CONTOUR; it is the manager's SKU item guid for the mode.
                return getSource().getSkuItemGuid(mMode);
            }

            return null;
        }

        /**
         * Applies the same rule as choosePatternId to palette guids: a palette shared by both
         * regions wins, else subType picks one region, else null.
         */
        private String choosePaletteId(Object makeupState) {
            if (makeupState != null) {
                MakeupState state = (MakeupState) makeupState;
                String highlightPaletteId = null;
                String  contourPaletteId = null;
                if (state.getHighlightRegion() != null) highlightPaletteId = state.getHighlightRegion().getPaletteGuid();
                if (state.getContourRegion() != null) contourPaletteId = state.getContourRegion().getPaletteGuid();
                if (!StringUtils.isEmpty(highlightPaletteId)
                        && !TextUtils.isEmpty(contourPaletteId)) {
                    if (highlightPaletteId.equals(contourPaletteId)) {
                        return highlightPaletteId;
                    } else if (subType == ItemSubType.HIGHLIGHT
                            && !TextUtils.isEmpty(highlightPaletteId)) {
                        return highlightPaletteId;
                    } else if (subType == ItemSubType.CONTOUR
                            && !TextUtils.isEmpty(contourPaletteId)) {
                        return contourPaletteId;
                    }
                } else {
                    if (subType == ItemSubType.HIGHLIGHT
                            && !TextUtils.isEmpty(highlightPaletteId)) {
                        return highlightPaletteId;
                    } else if (subType == ItemSubType.CONTOUR
                            && !TextUtils.isEmpty(contourPaletteId)) {
                        return contourPaletteId;
                    }
                }
            }
            return null;
        }

        @Override
        public String getSkuId() {
            // The SKU lookup runs before the availability check, so the data provider is queried
            // even for a disabled mode. The guid is used only when the mode is enabled and an SKU
            // was found; otherwise the fixed "NO_SKU_ID" is returned. FACE_CONTOUR looks up by
            // subtype because highlight and contour can carry different SKUs.
            SkuMetadata sku;
            if (mMode == BeautyMode.FACE_CONTOUR) {
                sku = LiveMakeupDataProvider.getSkuOfType(mMode, subType);
            } else {
                sku = LiveMakeupDataProvider.getSku(mMode);
            }
            return isAvailable() && sku != null ? sku.getGuid() : "NO_SKU_ID";
        }

        @Override
        public BeautyMode getBeautyMode() {
            return mMode;
        }

        /**
         * FACE_CONTOUR first tries the combined id of both regions when they share a palette, then
         * falls back to the selected region's own makeup id. EYE_SHADOW matches the joined color
         * ids of its layers. Every lookup waits on blockingGet, so the calling thread stalls until
         * PanelDataCenter answers. Every other mode returns null.
         */
        @Override
        public String getMatchedId() {
            switch (mMode) {
                case FACE_CONTOUR:
                    String makeiupId = null;
                    // if we choose the same palette for Highlight & Contour, match on both makeup ids
                    MakeupState state = ((MakeupState)getSource().getMakeupState(mMode));
                    if (state != null) {
                        if (state.getHighlightRegion() != null && state.getContourRegion() != null) {
                            // if both Highlight & Contour are not None
                            String highlightPatternId = state.getHighlightRegion().getPaletteGuid();
                            String contourPatternId = state.getContourRegion().getPaletteGuid();
                            // Despite their names, these hold palette guids. The combined lookup
                            // runs only when both are non-empty and equal and the highlight region
                            // has at least two colors.
                            if (!TextUtils.isEmpty(highlightPatternId)
                                    && !TextUtils.isEmpty(contourPatternId)
                                    && highlightPatternId.equals(contourPatternId)
                                    && state.getHighlightRegion().getColors().size() >= 2) {
                                // highlight & contour use the same palette with at least two colors
                                final int patternPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
                                // Filtered to the combined contour-plus-highlight position, so
                                // only entries registered for both regions come back.
                                List<String> makeupIds = PanelDataCenter.getMatchedIds(highlightPatternId, Collections.singletonList(patternPosition)).blockingGet();
                                // Highlight makeup id, a comma and space, then contour makeup id;
                                // for example 12 and 34 give "12, 34", which must appear verbatim
                                // in the returned list.
                                String matchedId = state.getHighlightRegion().getMakeupId() + ", " + state.getContourRegion().getMakeupId();
                                if (!CollectionUtils.isEmpty(makeupIds) && makeupIds.contains(matchedId)) {
                                    makeiupId = matchedId;
                                }

                            }

                        }
                        // Reached when no combined id matched. Any subType other than HIGHLIGHT,
                        // including NONE, uses the contour region.
                        if (TextUtils.isEmpty(makeiupId)) {
                            // otherwise match on the selected region's own makeup id
                            final MakeupState.MakeupRegion region = subType == ItemSubType.HIGHLIGHT? state.getHighlightRegion() : state.getContourRegion();
                            if (region != null && region.getColors().size() >= 2) {
                                int patternPosition = subType == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
                                final List<String> makeupIds = PanelDataCenter.getMatchedIds(region.getPaletteGuid(), Collections.singletonList(patternPosition)).blockingGet();
                                // The makeup id is compared as text via String.valueOf, so the
                                // list must hold its string form.
                                if (!CollectionUtils.isEmpty(makeupIds) && makeupIds.contains(String.valueOf(region.getMakeupId()))) {
                                    makeiupId = String.valueOf(region.getMakeupId());
                                }
                            }
                        }
                    }

                    return makeiupId;
                case EYE_SHADOW:
                    EyeShadowState eyeShadowState = (EyeShadowState) getSource().getMakeupState(mMode);

                    if (eyeShadowState != null) {
                        List<EyeShadowState.ColorItem> data = eyeShadowState.getColorItems();
                        if (!CollectionUtils.isEmpty(data)) {
                            // Color ids are joined with ", " in layer order; colors "c1" then "c2"
                            // give "c1, c2", so a palette entry matches only with the same ids in
                            // the same order.
                            String pattern = Joiner.on(", ").join(Lists.transform(data, EyeShadowState.ColorItem::getColorId));
                            // Looked up by the first layer's palette id, with a null position list
                            // meaning no position filter.
                            List<String> palettes = PanelDataCenter.getMatchedIds(data.get(0).getPaletteId(), (List<Integer>) null).blockingGet();
                            for (String palette : palettes) {
                                if (pattern.equals(palette)) {
                                    return palette;
                                }
                            }
                        }
                    }

                    return null;

                default:
                    return null;
            }
        }

        public String toString() {
            return "LiveSetting [mMode=" + this.mMode + ", super={" + super.toString() + "}]";
        }

        /**
         * Enablement is tracked per mode on the live look manager.
         */
        private boolean isAvailable() {
            return getSource().isEnabled(mMode);
        }
    }

    /**
     * Reads the editing session. The edit item is captured once in the constructor and every id
     * getter reads that captured reference, while getMatchedId queries editCenter again on each
     * call.
     */
    private static class SessionItem extends BaseItem<SessionState> {
        final BeautyMode mMode;
        /**
         * Null when the session holds no item. The getters then return null, the "NO_SKU_ID"
         * placeholder, or UNDEFINED as the mode.
         */
        final DataEditCenter.DataEditItem generalColor;
        final DataEditCenter editCenter;
        ItemSubType subType = ItemSubType.NONE;

        SessionItem(SessionState source, BeautyMode mode) {
            super(source);
            mMode = mode;
            editCenter = source.getDataEditCenter();
            generalColor = source.getDataEditCenter().getGeneralColor(mode);
        }

        SessionItem(SessionState source, BeautyMode mode, ItemSubType subType) {
            super(source);
            mMode = mode;
            editCenter = source.getDataEditCenter();
            // Any subType other than HIGHLIGHT, including NONE, takes the contour item.
            generalColor = subType != ItemSubType.HIGHLIGHT ? source.getDataEditCenter().getContourItem() : source.getDataEditCenter().getHighlightItem();
            this.subType = subType;
        }

        @Override
        public String getPatternId() {
            return generalColor != null ? generalColor.getPatternGuid() : null;
        }

        @Override
        public String getPaletteId() {
            return generalColor != null ? generalColor.getPaletteGuid() : null;
        }

        @Override
        public String getColorId() {
            return generalColor != null ? generalColor.getItemGuid() : null;
        }

        @Override
        public String getSkuId() {
            return generalColor != null && generalColor.getSku() != null ? generalColor.getSku().getGuid() : "NO_SKU_ID";
        }

        @Override
        public BeautyMode getBeautyMode() {
            // Reports UNDEFINED when no edit item exists, so callers can tell an empty session
            // from one holding this mode.
            return generalColor != null ? mMode : BeautyMode.UNDEFINED;
        }

        /**
         * Follows the same matching scheme as the live item, but reads from DataEditCenter and
         * also handles HAIR_DYE. For FACE_CONTOUR, the combined id is tried only once isAvailable
         * confirms that both items exist with palettes. Lookups block on blockingGet.
         */
        @Override
        public String getMatchedId() {
            switch (mMode) {
                case FACE_CONTOUR:
                    if (editCenter == null) return null;
                    String makeiupId = null;
                    if (isAvailable()) {
                        String highlightPatternId = editCenter.getHighlightItem().getPaletteGuid();
                        String contourPatternId = editCenter.getContourItem().getPaletteGuid();
                        if (!TextUtils.isEmpty(highlightPatternId) && !TextUtils.isEmpty(contourPatternId)
                                && highlightPatternId.equals(contourPatternId)
                                && editCenter.getHighlightItem().getColors().size() >= 2) {
                            final int patternPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
                            List<String> makeupIds = PanelDataCenter.getMatchedIds(highlightPatternId, Collections.singletonList(patternPosition)).blockingGet();
                            String matchedId = editCenter.getHighlightItem().getMakeupId() + ", " + editCenter.getContourItem().getMakeupId();
                            if (!CollectionUtils.isEmpty(makeupIds) && makeupIds.contains(matchedId)) {
                                makeiupId = matchedId;
                            }

                        }
                    }

                    // Reached when no combined id matched; HIGHLIGHT selects the highlight item
                    // and every other subType selects the contour item.
                    if (TextUtils.isEmpty(makeiupId)) {
                        // otherwise match on the selected region's own makeup id
                        final DataEditCenter.ColorEditItem data = subType == ItemSubType.HIGHLIGHT ? editCenter.getHighlightItem() : editCenter.getContourItem();
                        if (data != null && data.getColors().size() >= 2) {
                            int patternPosition = subType == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
                            final List<String> makeupIds = PanelDataCenter.getMatchedIds(data.getPaletteGuid(), Collections.singletonList(patternPosition)).blockingGet();
                            if (!CollectionUtils.isEmpty(makeupIds) && makeupIds.contains(String.valueOf(data.getMakeupId()))) {
                                makeiupId = String.valueOf(data.getMakeupId());
                            }
                        }
                    }
                    return makeiupId;
                case EYE_SHADOW:
                    if (editCenter == null) return null;
                    DataEditCenter.EyeShadowData data = editCenter.getEyeShadow();
                    if (data != null && data.isApplied()) {
                        // Layer color ids are joined with ", " in order, and a palette entry must
                        // equal that text exactly.
                        String pattern = Joiner.on(", ").join(Lists.transform(data.getLayers(), DataEditCenter.EyeShadowData.Item::getColorId));
                        List<String> palettes = PanelDataCenter.getMatchedIds(data.getPaletteId(), (List<Integer>) null).blockingGet();
                        for (String palette : palettes) {
                            if (pattern.equals(palette)) {
                                return palette;
                            }
                        }
                    }
                    return null;
                case HAIR_DYE:
                    if (editCenter == null) return null;
                    DataEditCenter.HairDyeEditData hair_data = editCenter.getHairDyeData();
                    // Hair dye is matched only when it is applied with exactly two colors. The
                    // first id returned for its palette is used without further comparison.
                    if (hair_data != null && hair_data.isApplied() && !CollectionUtils.isEmpty(hair_data.getColors()) && hair_data.getColors().size() == 2) {
                        List<String> makeupIds = PanelDataCenter.getHairDyeMatchedIds(hair_data.getPaletteGuid()).blockingGet();
                        if (!CollectionUtils.isEmpty(makeupIds)) {
                            return makeupIds.get(0);
                        }
                    }
                    return null;
                default:
                    return null;
            }
        }

        public String toString() {
            return "Session [mMode=" + this.mMode + ", mGeneralColor=" + this.generalColor + ", super={" + super.toString() + "}]";
        }

        /**
         * Requires both highlight and contour items with non-empty palette guids. editCenter must
         * be non-null, which getMatchedId checks before calling this.
         */
        private boolean isAvailable() {
            return editCenter.getHighlightItem() != null && editCenter.getContourItem() != null
                    && !TextUtils.isEmpty(editCenter.getHighlightItem().getPaletteGuid()) && !TextUtils.isEmpty(editCenter.getContourItem().getPaletteGuid());
        }
    }

    /**
     * Passes the deep-link params straight through. It is the only item kind whose isColorPicker
     * returns true.
     */
    private static class ColorPickerItem extends BaseItem<ColorPickerUnit.DeepLinkParams> {
        ColorPickerItem(ColorPickerUnit.DeepLinkParams source) {
            super(source);
        }

        @Override
        public String getPatternId() {
            return getSource().getPatternId();
        }

        @Override
        public String getPaletteId() {
            return getSource().getPaletteId();
        }

        @Override
        public String getColorId() {
            return getSource().getColorId();
        }

        @Override
        public String getSkuId() {
            return getSource().getSkuId();
        }

        @Override
        public BeautyMode getBeautyMode() {
            return getSource().getMode();
        }

        @Override
        public String toString() {
            return "ColorPickerItem [" + super.toString() + "]";
        }

        @Override
        public String getMatchedId() {
            return getSource().getMatchedId();
        }

        @Override
        public boolean isColorPicker() {
            return true;
        }
    }

    /**
     * Passes try-it URL fields through. The SKU id comes from the skuGuid field, and the beauty
     * mode is translated from the type field by SkuTemplateUtils.
     */
    private static class SkuTryItItem extends BaseItem<SkuTemplateUtils.SkuTryItUrl> {
        SkuTryItItem(SkuTemplateUtils.SkuTryItUrl source) {
            super(source);
        }

        @Override
        public String getPatternId() {
            return getSource().getPatternId();
        }

        @Override
        public String getPaletteId() {
            return getSource().getPaletteId();
        }

        @Override
        public String getColorId() {
            return getSource().getColorId();
        }

        @Override
        public String getSkuId() {
            return getSource().skuGuid;
        }

        @Override
        public BeautyMode getBeautyMode() {
            return SkuTemplateUtils.toBeautyMode(getSource().type);
        }

        /**
         * Trims each id and joins the ids with ", "; [" a", "b "] gives "a, b". Because a
         * separator is added only once text has accumulated, leading ids that trim to empty
         * vanish: [" ", "b"] gives "b". A null or empty list gives null.
         */
        @Override
        public String getMatchedId() {
            if (CollectionUtils.isEmpty(getSource().getMatchedIds())) return null;
            String matchedId = "";
            for (String id : getSource().getMatchedIds()) {
                matchedId += (TextUtils.isEmpty(matchedId) ? id.trim() : ", " + id.trim());
            }
            return matchedId;
        }

        public String toString() {
            return "SkuTryIt [" + super.toString() + "]";
        }
    }

    /**
     * Takes pattern, palette and beauty mode from the template. It has no color id or matched id,
     * and its SKU id is a fixed literal.
     */
    private static class DownloadUseItem extends BaseItem<DownloadUseUtils.UseTemplate> {
        DownloadUseItem(DownloadUseUtils.UseTemplate source) {
            super(source);
        }

        @Override
        public String getPatternId() {
            return getSource().getPatternId();
        }

        @Override
        public String getPaletteId() {
            return getSource().getPaletteId();
        }

        @Override
        public String getColorId() {
            return null;
        }

        @Override
        public String getSkuId() {
            return "Perfect";
        }

        @Override
        public BeautyMode getBeautyMode() {
            return getSource().beautyMode;
        }

        @Override
        public String getMatchedId() {
            return null;
        }

        public String toString() {
            return "DownloadUse [" + super.toString() + "]";
        }
    }

    /**
     * Stores the wrapped source, and getSource returns that same reference.
     */
    private static abstract class BaseItem<T> extends TemplateItem {

        final T value;

        BaseItem(T source) {
            value = source;
        }

        @Override
        public T getSource() {
            return value;
        }

        @Override
        public ItemSubType getItemSubType() {
            // Looks up SKU metadata for getSkuId, passing the whitelist flag SkuUnit2 reports for
            // that id, then maps the SKU's subtype name within the item's beauty mode.
            SkuMetadata fake= SkuManager2.getInstance().getSku(getSkuId(), SkuUnit2.isWhiteListed(getSkuId()));
            return ItemSubType.fromName(getBeautyMode(), fake.getSubType());
        }

        /**
         * Calls every getter, including getItemSubType, so printing an item triggers SKU manager
         * lookups and, for live items, data provider queries.
         */
        public String toString() {
            return "PatternId=" + getPatternId() + ", PaletteId=" + getPaletteId() + ", SkuId=" + getSkuId() + ", BeautyMode=" + getBeautyMode() + ", ItemSubType=" + getItemSubType();
        }

        @Override
        public boolean isColorPicker() {
            return false;
        }
    }
}
