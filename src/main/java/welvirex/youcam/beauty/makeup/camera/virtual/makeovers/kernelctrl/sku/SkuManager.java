/*
 * Answers SKU queries by reading from a SkuCacheManager.SkuRepository. The single-value getters
 * each fetch a SkuInfo and return one of its properties, or a fallback when the info is absent.
 * The fallback is null for the title-like getters, "" for the text getters, and UNDEFINED for the
 * button getters. The choice lookups scan a metadata's SKU choices, and the list methods filter
 * metadata of one type and reduce it to distinct SkuStyle entries. The missingAllowed flag is
 * passed through unchanged to the repository. getSkuVendors and getDistinctSkuVendors both build
 * on getSkusWithFilter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuStyle;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

public class SkuManager {

    private final SkuCacheManager.SkuRepository repository;

    SkuManager(SkuCacheManager.SkuRepository repository) {
        // The repository is required at construction, so every getter can use it without a null
        // check.
        this.repository = Objects.requireNonNull(repository);
    }

    public SkuMetadata getSkuMetadata(String sku) {
        // missingAllowed is fixed to false for this plain lookup.
        return findSkuMetadata(sku, false);
    }

    public SkuMetadata findSkuMetadata(String sku, boolean missingAllowed) {
        return repository.getSkuMetadata(sku, missingAllowed);
    }

    public SkuMetadata findSkuMetadataInCollection(String typeId, String baseSkuStyleName, Collection<String> baseSkuMetadataCandidates) {
        return repository.findSkuMetadataInCollection(typeId, baseSkuStyleName, baseSkuMetadataCandidates);
    }

    public SkuMetadata.SkuChoice getSkuEntry(String sku, String name, boolean missingAllowed) {
        SkuMetadata metadata = repository.getSkuMetadata(sku, missingAllowed);
        // The perfect SKU is detected by identity against the shared PERFECT_SKU_METADATA instance
        // and has no choices to search.
        if (metadata == SkuManager2.PERFECT_SKU_METADATA) return null;

        // The first choice whose name equals the given name is returned. A null name never
        // matches, because equals(null) is false, so the result is null.
        for (SkuMetadata.SkuChoice skuEntry : metadata.getSkuChoices()) {
            if (skuEntry.getName().equals(name))
                return skuEntry;
        }
        return null;
    }

    public SkuMetadata.SkuChoice getSkuItem(String sku, String skuItemId, boolean missingAllowed) {
        SkuMetadata metadata = repository.getSkuMetadata(sku, missingAllowed);
        if (metadata == SkuManager2.PERFECT_SKU_METADATA) return null;

        for (SkuMetadata.SkuChoice skuItem : metadata.getSkuChoices()) {
            // Same scan as getSkuEntry, but matching on the choice guid instead of the name.
            if (skuItem.getGuid().equals(skuItemId))
                return skuItem;
        }
        return null;
    }

    public String getSkuTitle(String sku, boolean missingAllowed) {
        // This getter and the ones through getSkuBanner return null when the repository has no
        // SkuInfo; the getters from getSkuHint onward mostly return "" instead.
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getTitle() : null;
    }

    public String getSkuDescription(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getDescription() : null;
    }

    public String getSkuSubtitle(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getSubtitle() : null;
    }

    public PanelDataCenter.LocaleText getSkuThumbnail(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getThumbnail() : null;
    }

    public String getSkuTag(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getTag() : null;
    }

    public String getSkuIcon(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getIcon() : null;
    }

    public String getSkuLabel(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getLabel() : null;
    }

    public String getSkuColor(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getColor() : null;
    }

    public PanelDataCenter.LocaleText getSkuPanel(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getPanel() : null;
    }

    public PanelDataCenter.LocaleText getSkuBanner(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getBanner() : null;
    }

    public String getSkuHint(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        // An absent SKU gives an empty hint, not null, so callers can use the value directly as
        // text.
        return skuInfo != null ? skuInfo.getHint() : "";
    }

    public String getSkuDisplayName(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        if (skuInfo != null) {
            // A non-empty display name wins; otherwise the default name is used. A SKU without
            // info gives "".
            return !TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getDisplayName() : skuInfo.getDefaultName();
        } else {
            return "";
        }
    }

    public boolean hasSkuDisplayName(String sku, boolean missingAllowed){
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        // True only when the info exists and its display name is non-empty; a SKU that would fall
        // back to its default name gives false.
        return skuInfo != null && !TextUtils.isEmpty(skuInfo.getDisplayName());
    }

    public String getSkuDisplayTitle(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        if (skuInfo != null) {
            // Same rule as getSkuDisplayName, except that the fallback is the default title, not
            // the default name.
            return !TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getDisplayName() : skuInfo.getDefaultTitle();
        } else {
            return "";
        }
    }

    public String getSkuDetail(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getDetail() : "";
    }

    public String getSkuAttribute(String sku, String id, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        // Attributes and properties are separate lookups on SkuInfo, each keyed by id and each
        // giving "" when the SKU is absent.
        return skuInfo != null ? skuInfo.getAttribute(id) : "";
    }

    public String getSkuProperty(String sku, String id, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getProperty(id) : "";
    }

    public String getSkuStyleName(String sku, boolean missingAllowed) {
        // Perfect SKU ids return the localized style string without querying the repository at
        // all.
        if (SkuManager2.isPerfectSkuId(sku)) {
            return Globals.getInstance().getString(R.string.common_perfect_style);
        }

        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getStyleName() : "";
    }

    public String getSkuStyleDescription(String sku, boolean missingAllowed) {
        if (SkuManager2.isPerfectSkuId(sku)) {
            return Globals.getInstance().getString(R.string.common_perfect_style);
        }

        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getStyleDescription() : "";
    }

    public String getSkuResource(String sku, String name, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getResource(name) : "";
    }

    public String getSkuFileUrl(String sku, String name, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getFileUrl(name) : "";
    }

    public String getSkuImagePath(String sku, String imageName, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getImagePath(imageName) : "";
    }

    public String getSkuFallbackName(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        // Gives the same result as getSkuDisplayName: the display name if non-empty, else the
        // default name, else "".
        return skuInfo != null ? !TextUtils.isEmpty(skuInfo.getDisplayName()) ? skuInfo.getDisplayName() : skuInfo.getDefaultName() : "";
    }

    public SkuInfo.ButtonAction getSkuButtonAction(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        // An absent SKU gives ButtonAction.UNDEFINED rather than null, so callers can switch on
        // the value without a null check.
        return skuInfo != null ? skuInfo.getButtonAction() : SkuInfo.ButtonAction.UNDEFINED;
    }

    public SkuInfo.ButtonImage getSkuButtonImage(String sku, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null ? skuInfo.getButtonImage() : SkuInfo.ButtonImage.UNDEFINED;
    }

    public boolean hasSkuOption(String sku, String name, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null && skuInfo.hasOption(name);
    }

    public boolean hasSkuFeature(String sku, String name, boolean missingAllowed) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, missingAllowed);
        return skuInfo != null && skuInfo.hasFeature(name);
    }

    public boolean containsSku(String sku, boolean missingAllowed) {
        // Presence is judged by SkuInfo alone, so the answer depends on missingAllowed in the same
        // way as the getters.
        return repository.getSkuInfo(sku, missingAllowed) != null;
    }

    public List<SkuMetadata> getSkusWithFilter(SkuFilter skuFilter) {
        final List<SkuMetadata> ret = new ArrayList<>();
        final String typeId = skuFilter.typeId;
        final List<SupportedMode> supportedModes = skuFilter.supportedModes;
        final List<String> whiteListSkus = skuFilter.whiteList;
        final boolean includeNonDeletedSkus = skuFilter.includeNonDeletedSkus;
        final boolean useOnlyWhiteListSkus = skuFilter.useOnlyWhiteListSkus;
        // Candidates are all metadata of the filter's type, limited to its subtypes; the loop
        // below decides which of them are kept.
        Collection<SkuMetadata> skuMetadataInSameTypeList = repository.getSkuMetadataList(typeId, true, skuFilter.subTypes);

        ConsultationModeUnit.logConsultationEvent("SkuManager", "[getSkusWithFilter] all skus in type "+ typeId +" is " + Collections2.transform(skuMetadataInSameTypeList, toSkuString()));
        ConsultationModeUnit.logConsultationEvent("SkuManager", "[getSkusWithFilter] setting support mode " + supportedModes + " white list " + whiteListSkus + " includeNonDeletedSkus "+includeNonDeletedSkus + " useOnlyWhiteListSkus " + useOnlyWhiteListSkus);

        // The checks run in a fixed order: supported mode, empty choices, makeup collection,
        // whitelist, and last the deleted state. A SKU dropped by an earlier check is not rescued
        // by the whitelist.
        for (SkuMetadata skuMetadata : skuMetadataInSameTypeList) {
            if (!supportedModes.contains(SupportedMode.fromMetadata(skuMetadata))) {
                ConsultationModeUnit.logConsultationEvent("SkuManager", "[getSkusWithFilter] " + skuMetadata.getGuid() + " is filtered by SupportedMode, its SupportedMode=" + SupportedMode.fromMetadata(skuMetadata));
                continue;
            }

            // A SKU with no choices is dropped without a log entry, even when it is whitelisted.
            if (CollectionUtils.isEmpty(skuMetadata.getSkuChoices())) continue;

            if (!skuFilter.includeMakeupCollection) {
                // Unless the filter allows makeup collections, any SKU of type MAKEUP_COLLECTION
                // is excluded, whitelisted or not.
                if (TextUtils.equals("MAKEUP_COLLECTION", skuMetadata.getType())) continue;
            }

            // A whitelisted SKU is kept whatever its deleted state and whatever
            // useOnlyWhiteListSkus is set to.
            if (whiteListSkus.contains(skuMetadata.getGuid())) {
                ret.add(skuMetadata);
                continue;
            }

            // A SKU that is not whitelisted is kept only when useOnlyWhiteListSkus is false,
            // includeNonDeletedSkus is true and the SKU is not deleted. For example, a deleted SKU
            // outside the whitelist is always dropped, and with useOnlyWhiteListSkus true every
            // SKU outside the whitelist is dropped.
            if (!useOnlyWhiteListSkus && includeNonDeletedSkus && !skuMetadata.isDeleted()) {
                ret.add(skuMetadata);
            } else {
                ConsultationModeUnit.logConsultationEvent("SkuManager", "[getSkusWithFilter] " + skuMetadata.getGuid() + " is filtered, isDeleted=" + skuMetadata.isDeleted());
            }

        }
        ConsultationModeUnit.logConsultationEvent("SkuManager", "[getSkusWithFilter] return skus with size " + ret.size());
        return ret;
    }

    private static Function<SkuMetadata, String> toSkuString() {
        return new Function<SkuMetadata, String>() {
            @Override
            public String apply(SkuMetadata input) {
                // Null entries map to a placeholder so that the log line can be built even when
                // the list holds nulls.
                return input != null ? input.getGuid() : "NullMetadata";
            }
        };
    }

    public List<SkuStyle> getSkuVendors(SkuFilter skuFilter) {
        List<SkuStyle> ret = new ArrayList<>();
        ConsultationModeUnit.logConsultationEvent("SkuManager", "[getSkuVendors] filter setting " + skuFilter);
        List<SkuMetadata> allSkusWithFilter = getSkusWithFilter(skuFilter);
        //get only one sku per vendor display name
        for (SkuMetadata skuMetadata : allSkusWithFilter) {
            SkuStyle newVendor = new SkuStyle(skuMetadata);
            boolean foundVendorInRet = false;
            for (SkuStyle vendor : ret) {
                if (newVendor.getDisplayName().equals(vendor.getDisplayName())) {
                    foundVendorInRet = true;
                    break;
                }
            }
            if (!foundVendorInRet) {
                ret.add(newVendor);
            }
        }
        // The kept vendors are sorted by display name with String.compareTo, which is
        // case-sensitive: "Zeta" sorts before "alpha".
        Collections.sort(ret, new Comparator<SkuStyle>() {
            @Override
            public int compare(SkuStyle lhs, SkuStyle rhs) {
                return compareVendors(lhs, rhs);
            }
        });
        ConsultationModeUnit.logConsultationEvent("SkuManager", "[getSkuVendors] return with vendor size " + ret.size());
        return ret;
    }

    private static int compareVendors(SkuStyle lhs, SkuStyle rhs) {
        return lhs.getDisplayName().compareTo(rhs.getDisplayName());
    }

    /**
     * Builds its result in two groups with no sorting. SKUs that have a thumbnail are deduplicated
     * by thumbnail path; SKUs without one are deduplicated by order. The thumbnail group comes
     * first in the result.
     */
    public List<SkuStyle> getDistinctSkuVendors(SkuFilter skuFilter) {
        List<SkuStyle> ret = new ArrayList<>();
        List<SkuMetadata> missingThumbSkus = new ArrayList<>();
        ConsultationModeUnit.logConsultationEvent("SkuManager", "[getSkuVendors] filter setting " + skuFilter);
        List<SkuMetadata> allSkusWithFilter = getSkusWithFilter(skuFilter);
        List<SkuStyle> distinctThumbSkuList = new ArrayList<>();
        for (SkuMetadata skuMetadata : allSkusWithFilter) {
            // TextUtils.isEmpty treats both null and "" as missing, so both kinds of SKU go to the
            // order-based group.
            if (TextUtils.isEmpty(skuMetadata.getThumbnailPath())) {
                missingThumbSkus.add(skuMetadata);
            } else {
                SkuStyle newSkuVendor = new SkuStyle(skuMetadata);
                boolean foundSkuInDistinctThumbSkuList = false;
                for (SkuStyle distinctThumbSku : distinctThumbSkuList) {
                    // The path compared is taken from the SkuStyle built from the metadata, not
                    // from the metadata itself.
                    if (newSkuVendor.getThumbnailPath().equals(distinctThumbSku.getThumbnailPath())) {
                        foundSkuInDistinctThumbSkuList = true;
                        break;
                    }
                }
                if (!foundSkuInDistinctThumbSkuList) {
                    distinctThumbSkuList.add(newSkuVendor);
                }
            }
        }
        ret.addAll(distinctThumbSkuList);
        List<SkuStyle> distinctVendorList = new ArrayList<>();
        for (SkuMetadata skuMetadata : missingThumbSkus) {
            SkuStyle newSkuVendor = new SkuStyle(skuMetadata);
            boolean foundSkuInDistinctVendorList = false;
            for (SkuStyle distinctThumbSku : distinctVendorList) {
                // For SKUs without a thumbnail, a later SKU whose order equals, by ==, the order
                // of one already kept is dropped.
                if (newSkuVendor.getOrder() == distinctThumbSku.getOrder()) {
                    foundSkuInDistinctVendorList = true;
                    break;
                }
            }
            if (!foundSkuInDistinctVendorList) {
                distinctVendorList.add(newSkuVendor);
            }
        }
        ret.addAll(distinctVendorList);
        return ret;
    }

    public List<SkuMetadata> getSkusByType(String type, ItemSubType... subTypes) {
        // With no subtypes given, the varargs arrive as an empty list and are passed to the
        // repository as is.
        return repository.getSkuMetadataList(type, true, Arrays.asList(subTypes));
    }

    public String getSkuInfoValue(String sku, String property) {
        SkuInfo skuInfo = repository.getSkuInfo(sku, false);
        // Unlike the other getters, this one always asks with missingAllowed false, and it returns
        // "" when the SKU is absent.
        return skuInfo != null ? skuInfo.getInfoValue(property) : "";
    }
}
