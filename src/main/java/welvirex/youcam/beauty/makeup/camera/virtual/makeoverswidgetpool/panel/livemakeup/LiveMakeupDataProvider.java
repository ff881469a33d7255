/*
 * Turns the live makeup state held by the LiveLookManager singleton into DataEditCenter edit
 * objects, one builder per beauty mode, and getCurrentMakeupData assembles them all into one
 * snapshot. The SKU metadata picked for each mode and sub type sits in a static cache with one map
 * per manager object. putSku and putSkuOfType fill that map, getSku and getSkuOfType read it, and
 * the builders attach the SKU they read to each edit item. clearCurrentSkus and retainCurrentSkus
 * reset the cache together with the manager, so the two stay in step.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import com.pf.common.checks.Checks;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.EyeShadowState;
import com.pf.makeupcam.camera.HairDyeState;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.MakeupColorSet;
import com.pf.makeupcam.camera.MakeupState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PatternQuery;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EarringsSettings;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EyeContactData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EyeShadowData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EyeWearSettings;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EyebrowData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.FaceContourData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.HairBandSettings;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.HatSettings;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.LipstickItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.LipstickTextureData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.NecklaceSettings;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.SkinTonerData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

public class LiveMakeupDataProvider {
	/**
	 * The key is the manager object that getInstance or getDefault returns. The value maps a mode
	 * to a map from sub type to SKU, and both levels are EnumMaps. getCurrentSkuMap creates
	 * entries on first use.
	 */
	private static final Map<LiveLookManager, Map<BeautyMode, Map<ItemSubType, SkuMetadata>>> skuCache = new HashMap<>();

	/**
	 * Empties only the current instance's SKU map, creating an empty one first if none existed,
	 * and then clears the manager's state. Maps held for other manager instances are kept.
	 */
	public static void clearCurrentSkus() {
		getCurrentSkuMap().clear();
		LiveLookManager.getInstance().clear();
	}

	// Drops every cached SKU map except the one of the default manager.
	public static void retainCurrentSkus() {
		// The default map is read before the cache is cleared, because clearing would lose it. It
		// is put back only when it existed, so no empty entry is added. restoreDefault runs after
		// the cache work.
		Map<BeautyMode, Map<ItemSubType, SkuMetadata>> currentSkuMap = skuCache.get(LiveLookManager.getDefault());
		skuCache.clear();
		if (currentSkuMap != null) {
			skuCache.put(LiveLookManager.getDefault(), currentSkuMap);
		}
		LiveLookManager.restoreDefault();
	}

	/**
	 * Returns null when eye shadow has no colors or when its state is not an EyeShadowState.
	 * Otherwise the SKU stored under the NONE sub type is paired with the converted color items.
	 */
	public static EyeShadowData getEyeShadowData() {
		if(LiveLookManager.getInstance().getColors(BeautyMode.EYE_SHADOW) == null){
			return null;
		}
		if(!(LiveLookManager.getInstance().getMakeupState(BeautyMode.EYE_SHADOW) instanceof EyeShadowState)){
			return null;
		}
		// Lists.transform returns a lazy view. Each color item is converted when it is read, and
		// the view follows later changes to the backing list rather than being a copy.
		List<EyeShadowData.Item> items = Lists.transform(((EyeShadowState)LiveLookManager.getInstance().getMakeupState(BeautyMode.EYE_SHADOW)).getColorItems(), item -> toEyeShadowItem(item));
		return new EyeShadowData(getSku(BeautyMode.EYE_SHADOW), items);
	}


	/**
	 * Copies the pattern, palette, colors, intensity, shimmer and color id of one live color item.
	 * The guard stops a null item before its fields are read.
	 */
	private static EyeShadowData.Item toEyeShadowItem(EyeShadowState.ColorItem item) {
		Checks.checkNotNull(item);
		return new EyeShadowData.Item(item.getPatternId(), item.getPaletteId(), item.getColors(), item.getIntensity(), item.getShimmer(), item.getColorId());
	}

	public static DataEditItem getEyeLinesData() {
		return getMakeupData(BeautyMode.EYE_LINES);
	}

	public static DataEditItem getEyeLashesData() {
		return getMakeupData(BeautyMode.EYE_LASHES);
	}

	public static DataEditItem getBlushData() {
		return getMakeupData(BeautyMode.BLUSH);
	}

	/**
	 * Builds the same kind of data as getMakeupData, and adds palette details read from the
	 * database: the lipstick type name and texture values turned into strings.
	 */
	public static LipstickItem getLipstickData() {
		List<YMKPrimitiveData.Color> intensityList = new ArrayList<>();

		List<YMKPrimitiveData.Color> colorIntensityList = LiveLookManager.getInstance().getColors(BeautyMode.LIP_STICK);
		if (colorIntensityList != null) {
			// Copying into a fresh list means the item never shares the manager's list. A null
			// list gives an empty one.
			intensityList.addAll(colorIntensityList);
		}

		int shineFinishId;
		// The shine finish comes from the first color and falls back to the mode default when
		// there are no colors. A first color that reports -1 is also replaced with the default
		// further down.
		if(!CollectionUtils.isEmpty(colorIntensityList)) {
			shineFinishId = colorIntensityList.get(0).getShineFinishId();
		} else {
			shineFinishId = LiveLookManager.getDefaultShineFinish(BeautyMode.LIP_STICK);
		}

		String patternId = LiveLookManager.getInstance().getPatternGuid(BeautyMode.LIP_STICK);
		String paletteId = LiveLookManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK);
		// The pattern and palette guids select the palette row. Its lipstick type index is mapped
		// through LipstickType.fromIndex, and its texture id, gloss and shimmer fields are each
		// passed on as strings.
		PanelDataState.PaletteInfo paletteInfo = PatternQuery.getPaletteInfo(YmkDatabaseHelper.getReadableDatabase2(),
				patternId, paletteId);

		return new LipstickItem(
				getSku(BeautyMode.LIP_STICK),
				patternId,
				paletteId,
				getLipstickStyleId(BeautyMode.LIP_STICK, LiveLookManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)),
				intensityList,
				shineFinishId == -1 ? LiveLookManager.getDefaultShineFinish(BeautyMode.LIP_STICK) : shineFinishId,
				YMKPrimitiveData.LipstickType.fromIndex(paletteInfo.getLipstickType()).getTypeName(),
				new LipstickTextureData(String.valueOf(paletteInfo.getTextureId()), String.valueOf(paletteInfo.getGloss()), String.valueOf(paletteInfo.getShimmerColor()), String.valueOf(paletteInfo.getShimmerIntensity())));
	}

	/**
	 * Shared builder for most modes. It returns the SKU, the pattern, palette and SKU item guids,
	 * a copied color list (empty when the manager has none) and the shine finish. For example, a
	 * first color with shine finish -1 ends up with getDefaultShineFinish(mode).
	 */
	private static DataEditItem getMakeupData(BeautyMode mode) {
		List<YMKPrimitiveData.Color> intensityList = new ArrayList<>();

		List<YMKPrimitiveData.Color> colorIntensityList = LiveLookManager.getInstance().getColors(mode);
		if (colorIntensityList != null) {
			intensityList.addAll(colorIntensityList);
		}

		int shineFinishId;
		if(!CollectionUtils.isEmpty(colorIntensityList)) {
			shineFinishId = colorIntensityList.get(0).getShineFinishId();
		} else {
			shineFinishId = LiveLookManager.getDefaultShineFinish(mode);
		}

		return new DataEditItem(getSku(mode),
			LiveLookManager.getInstance().getPatternGuid(mode),
			LiveLookManager.getInstance().getPaletteGuid(mode),
			LiveLookManager.getInstance().getSkuItemGuid(mode),
			getLipstickStyleId(mode, LiveLookManager.getInstance().getPaletteGuid(mode)),
			intensityList,
			shineFinishId == -1 ? LiveLookManager.getDefaultShineFinish(mode) : shineFinishId);
	}

	/**
	 * A style guid exists only for LIP_STICK. Every other mode, and any palette without a lipstick
	 * style, gives null.
	 */
	private static String getLipstickStyleId(BeautyMode mode, String palId) {
		if(mode != BeautyMode.LIP_STICK){
			return null;
		}
		YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(palId);
		if (lipstickStyle != null) {
			return lipstickStyle.getGuid();
		}
		return null;
	}

	/**
	 * Reuses the generic eyebrow item and adds the manager's eyebrow setting object as it is.
	 */
	public static EyebrowData getEyeBrowData() {
		DataEditItem createInfo = getMakeupData(BeautyMode.EYE_BROW);
		return new EyebrowData(createInfo.getSku(), createInfo.getPatternGuid(), createInfo.getPaletteGuid(),
			createInfo.getColors(), createInfo.getShineFinish(), LiveLookManager.getInstance().getEyebrowSetting());
	}

	/**
	 * The live eyebrow as an edit setting: its SKU, pattern, palette and colors, with the shape
	 * values the live manager stores (shape, thickness, position, intensity); none stored leaves them 0.
	 */
	public static DataEditCenter.MakeupSetting getEyebrowSetting() {
		// Shape values are rounded half up, so a thickness of 2.5 becomes 3 and a position of -2.5
		// becomes -2. The shape itself is passed to setArch without rounding.
		DataEditItem item = getMakeupData(BeautyMode.EYE_BROW);
		com.pf.makeupcam.camera.EyebrowSetting live = LiveLookManager.getInstance().getEyebrowSetting();
		DataEditCenter.MakeupSetting setting = new DataEditCenter.MakeupSetting(item.getSku(), item.getPatternGuid(),
			item.getPaletteGuid(), item.getColors(), live == null ? 0 : live.intensity, 0);
		if (live != null) {
			setting.setArch(live.shape);
			setting.setThickness(Math.round(live.thickness));
			setting.setBrowLeftRight(Math.round(live.positionX));
			setting.setBrowTopBottom(Math.round(live.positionY));
		}
		return setting;
	}

	public static EyeContactData getEyeContactData() {
		DataEditItem createInfo = getMakeupData(BeautyMode.EYE_CONTACT);
		// Colors are copied from createInfo, where a null color list for eye contact becomes an
		// empty list.
		return new EyeContactData(createInfo.getSku(), createInfo.getPatternGuid(), createInfo.getPaletteGuid(),
			new ArrayList<>(createInfo.getColors()),
			createInfo.getShineFinish(), LiveLookManager.getInstance().getEyeContactSetting());
	}

	/**
	 * Skin toner keeps only the palette guid, with no pattern guid. Its intensity mode is always
	 * NORMAL.
	 */
	public static SkinTonerData getSkinTonerData() {
		DataEditItem skinRecolorData = getMakeupData(BeautyMode.SKIN_TONER);
		return new SkinTonerData(skinRecolorData.getSku(),
			skinRecolorData.getPaletteGuid(),
			skinRecolorData.getColors(),
			skinRecolorData.getShineFinish(), YMKPrimitiveData.FoundationIntensityMode.NORMAL);
	}

	/**
	 * Adds the pattern guid of each mode given. The caller passes a HashSet, so the order in which
	 * face art layers are added is not fixed.
	 */
	private static DataEditCenter.FaceArtData buildSkuCollection(Iterable<BeautyMode> modes) {
		DataEditCenter.FaceArtData skuCollection = new DataEditCenter.FaceArtData();
		for (BeautyMode mode : modes) {
			skuCollection.addPatternId(LiveLookManager.getInstance().getPatternGuid(mode));
		}
		return skuCollection;
	}

	/**
	 * Accessory builders such as this one pass on only the SKU and the pattern guid. The remaining
	 * constructor arguments are fixed values: null and false here.
	 */
	private static EyeWearSettings getEyeWearData() {
		DataEditItem eyeWearData = getMakeupData(BeautyMode.EYE_WEAR);
		return new EyeWearSettings(
			eyeWearData.getSku(),
			eyeWearData.getPatternGuid(),
			null,
			false);
	}

	private static HairBandSettings getHairBandData() {
		DataEditItem hairBandData = getMakeupData(BeautyMode.HAIR_BAND);
		return new HairBandSettings(
			hairBandData.getSku(),
			hairBandData.getPatternGuid(),
			null,
			false);
	}

	private static NecklaceSettings getNecklaceData() {
		DataEditItem necklaceData = getMakeupData(BeautyMode.NECKLACE);
		return new NecklaceSettings(
			necklaceData.getSku(),
			necklaceData.getPatternGuid(),
			null,
			false);
	}

	/**
	 * Earrings take two nulls, two false flags and two true flags after the SKU and pattern guid.
	 */
	private static EarringsSettings getEarringsData() {
		DataEditItem earringsData = getMakeupData(BeautyMode.EARRINGS);
		return new EarringsSettings(
			earringsData.getSku(),
			earringsData.getPatternGuid(),
			null,
			null,
			false,
			false,
			true,
			true);
	}

	private static HatSettings getHatData() {
		DataEditItem hatData = getMakeupData(BeautyMode.HAT);
		return new HatSettings(
			hatData.getSku(),
			hatData.getPatternGuid(),
			null,
			false);
	}

	/**
	 * Returns null unless the manager's hair dye state is a HairDyeState. If it is, the generic
	 * item and that state are wrapped together.
	 */
	public static DataEditCenter.HairDyeEditData getHairDyeData() {
		DataEditItem hairDyeItem = getMakeupData(BeautyMode.HAIR_DYE);
		Object rawData = LiveLookManager.getInstance().getMakeupState(BeautyMode.HAIR_DYE);
		if(!(rawData instanceof HairDyeState)) {
			return null;
		}

		HairDyeState hairDyeData = (HairDyeState)rawData;
		return new DataEditCenter.HairDyeEditData(hairDyeItem, hairDyeData);
	}

	/**
	 * HIGHLIGHT reads the highlight region, and every other sub type reads the contour region.
	 * Returns null when the state is not a MakeupState or the chosen region is missing. The SKU is
	 * looked up per sub type, and NO_SKU_METADATA replaces a missing one.
	 */
	public static FaceContourData getFaceContourData(ItemSubType type) {
		DataEditItem faceContourItem = getMakeupData(BeautyMode.FACE_CONTOUR);
		Object rawData = LiveLookManager.getInstance().getMakeupState(BeautyMode.FACE_CONTOUR);
		if(!(rawData instanceof MakeupState)) {
			return null;
		}

		MakeupState makeupState = (MakeupState)rawData;
		MakeupState.MakeupRegion region;
		if (type == ItemSubType.HIGHLIGHT) {
			region = makeupState.getHighlightRegion();
		} else {
			region = makeupState.getContourRegion();
		}
		// Worked cases for an unset -1 shape or blend index: a highlight gives 0, a contour with
		// one color gives 0, and a contour with two colors gives 1. A contour with no colors also
		// gives 1, because only a size of exactly one yields 0.
		if (region == null) {
			return null;
		}

		// An unset (-1) index becomes 1 only for a contour region with more than one color.
		return new FaceContourData(
			getSkuOfType(BeautyMode.FACE_CONTOUR, type) == null ? SkuManager2.NO_SKU_METADATA : getSkuOfType(
				BeautyMode.FACE_CONTOUR, type),
			region.getPatternGuid(),
			region.getPaletteGuid(),
			region.getColors(),
			faceContourItem.getShineFinish(),
			makeupState.getContourMode(),
			region.getShapeIndex() == -1 ? (type == ItemSubType.HIGHLIGHT || region.getColors().size() == 1 ? 0 : 1) : region.getShapeIndex(),
			region.getBlendIndex() == -1 ? (type == ItemSubType.HIGHLIGHT || region.getColors().size() == 1 ? 0 : 1) : region.getBlendIndex()
		);
	}


	/**
	 * These modes are read by intensity or by dedicated state, so getCurrentMakeupData keeps them
	 * even when they have no pattern guid.
	 */
	private static boolean isAdjustmentMode(BeautyMode mode) {
		switch (mode) {
			case FACE_RESHAPER:
			case EYE_ENLARGER:
			case SKIN_TONER:
			case HAIR_DYE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The snapshot starts with the custom level from preferences, if one is set. A disabled
	 * manager returns the snapshot with only that level filled in.
	 */
	public static DataEditCenter getCurrentMakeupData() {
		DataEditCenter data = new DataEditCenter();
		if (PreferenceHelper.hasCustomLevel()) {
			data.setLevel((float) PreferenceHelper.getCustomLevel());
		}

		if (LiveLookManager.getInstance().disabled) {
			return data;
		}

		if(!TextUtils.isEmpty(LiveLookManager.getInstance().getLookGuid())) {
			data.setLookGuid(LiveLookManager.getInstance().getLookGuid());
		}
		// When the manager is enabled, its level replaces any custom level set above.
		data.setLevel(LiveLookManager.getInstance().getLevel());
		data.setSecondaryLevel(LiveLookManager.getInstance().getSecondaryLevel());
		data.setHasLookType(LiveLookManager.getInstance().getLookType() != YMKPrimitiveData.LookType.NONE);
		data.setLookSetting(LiveLookManager.getInstance().getLookSetting());

		// Both face art layers are collected here and then merged into one FaceArtData after the
		// loop.
		Collection<BeautyMode> faceArts = new HashSet<>();
		for (BeautyMode mode : BeautyMode.values()) {
			if (!LiveLookManager.getInstance().isEnabled(mode)) {
				continue;
			}
			// A mode without a pattern guid is skipped, except adjustment modes and FACE_CONTOUR,
			// whose guids are kept per region.
			if (!isAdjustmentMode(mode) &&
				LiveLookManager.getInstance().getPatternGuid(mode) == null &&
				mode != BeautyMode.FACE_CONTOUR) {
				continue;
			}

			switch (mode) {
				case FACE_RESHAPER:
					data.setFaceReshaperIntensity(LiveLookManager.getInstance().getIntensity(BeautyMode.FACE_RESHAPER));
					break;

				case EYE_ENLARGER:
					data.setEyeEnlargerIntensity(LiveLookManager.getInstance().getIntensity(BeautyMode.EYE_ENLARGER));
					break;

				case SKIN_TONER:
					data.setColorItem(getSkinTonerData());
					break;

				case HAIR_DYE:
					data.setHairDyeData(getHairDyeData());
					break;

				case EYE_SHADOW:
					data.setEyeShadow(getEyeShadowData());
					break;

				case EYE_LINES:
					// Eye lines are stored through setCurrentItem rather than through a setter
					// named for the mode.
					data.setCurrentItem(getEyeLinesData());
					break;

				case EYE_LASHES:
					data.setEyeLashes(getEyeLashesData());
					break;

				case BLUSH:
					data.setBlush(getBlushData());
					break;

				case LIP_STICK:
					data.setLipstickItem(getLipstickData());
					break;

				case EYE_BROW:
					data.setEyebrow(getEyeBrowData());
					break;

				case EYE_CONTACT:
					data.setEyeContact(getEyeContactData());
					break;
				case FACE_ART:
				case FACE_ART_LAYER_2:
					faceArts.add(mode);
					break;

				case EYE_WEAR:
					data.setEyeWear(getEyeWearData());
					break;

				case HAIR_BAND:
					data.setHairBand(getHairBandData());
					break;

				case NECKLACE:
					data.setNecklace(getNecklaceData());
					break;

				case EARRINGS:
					data.setEarrings(getEarringsData());
					break;

				case HAT:
					data.setHat(getHatData());
					break;

				case FACE_CONTOUR:
					// Both sub types are always requested, and either result may be null.
					data.setHighlightItem(getFaceContourData(ItemSubType.HIGHLIGHT));
					data.setContourItem(getFaceContourData(ItemSubType.CONTOUR));
					break;

				default:
					break;
			}
		}

		// Face art is set only when at least one face art layer is enabled and has a pattern guid.
		if (!faceArts.isEmpty()) {
			data.setFaceArt(buildSkuCollection(faceArts));
		}
		return data;
	}

	/**
	 * The map is created on first access, so even a read through getSkuOfType leaves an empty
	 * entry for the current instance.
	 */
	private static Map<BeautyMode, Map<ItemSubType, SkuMetadata>> getCurrentSkuMap() {
		Map<BeautyMode, Map<ItemSubType, SkuMetadata>> result = skuCache.get(LiveLookManager.getInstance());
		if (result == null) {
			result = new EnumMap<>(BeautyMode.class);
			skuCache.put(LiveLookManager.getInstance(), result);
		}
		return result;
	}

	public static void putSku(BeautyMode beautyMode, SkuMetadata sku) {
		putSkuOfType(beautyMode, sku, ItemSubType.NONE);
	}

	/**
	 * Replaces any SKU already stored for the same mode and sub type. Putting the sub map back is
	 * needed only when it was newly created, and has no effect otherwise.
	 */
	public static void putSkuOfType(BeautyMode beautyMode, SkuMetadata sku, ItemSubType subType) {
		Map<ItemSubType, SkuMetadata> subSkuMap = getCurrentSkuMap().get(beautyMode);
		if (subSkuMap == null) {
			subSkuMap = new EnumMap<>(ItemSubType.class);
		}
		subSkuMap.put(subType, sku);
		getCurrentSkuMap().put(beautyMode, subSkuMap);
	}

	/** The guid of the SKU the live mode's sub type is edited with; "" when none is stored. */
	public static String getEditId(BeautyMode beautyMode, ItemSubType subType) {
		SkuMetadata sku = getSkuOfType(beautyMode, subType);
		return sku == null ? "" : sku.getGuid();
	}

	/**
	 * The live eye shadow as an edit bundle: one entry per item of its applied colour set; null
	 * when no colour set is applied.
	 */
	public static DataEditCenter.DataEditBundle getCurrentBundle() {
		// The bundle's edit id comes from the eye shadow SKU stored under NONE, and is "" when
		// none is stored.
		MakeupColorSet colorSet = LiveLookManager.getInstance().getColorSet(BeautyMode.EYE_SHADOW);
		if (colorSet == null) {
			return null;
		}
		List<DataEditCenter.DataEditBundle.Entry> entries = new ArrayList<>();
		for (MakeupColorSet.Item item : colorSet.getItems()) {
			entries.add(new DataEditCenter.DataEditBundle.Entry(item.getPatternId(), item.getPaletteId(),
					item.getColorIndex(), item.getKey(), item.getColors()));
		}
		return new DataEditCenter.DataEditBundle(getEditId(BeautyMode.EYE_SHADOW, ItemSubType.NONE), entries);
	}

	public static SkuMetadata getSku(BeautyMode beautyMode) {
		return getSkuOfType(beautyMode, ItemSubType.NONE);
	}

	/**
	 * There is no fallback to the NONE sub type. For example, after putSku(FACE_CONTOUR, s), a
	 * call to getSkuOfType(FACE_CONTOUR, HIGHLIGHT) still returns null.
	 */
	public static SkuMetadata getSkuOfType(BeautyMode beautyMode, ItemSubType subType) {
		Map<ItemSubType, SkuMetadata> subSkuMap = getCurrentSkuMap().get(beautyMode);
		if (subSkuMap == null) {
			return null;
		}
		return subSkuMap.get(subType);
	}
}
