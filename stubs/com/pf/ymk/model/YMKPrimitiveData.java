// Stand-in for the maker's com.pf.ymk.model.YMKPrimitiveData: the makeup data model (colors, color
// samples of palettes, patterns, looks, masks) that panels and the engine pass around. Holds and hands
// back what it is given.
package com.pf.ymk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.pf.ymk.template.NameTemplate;

/**
 * Nested value types hold and return what their constructors and setters receive, and several of
 * them turn a null string into an empty one. Color's copy constructors copy every field except the
 * color value where one is passed in. When the source is a ColorSample, ColorSample's copy
 * constructor also takes its palette fields and fresh copies of its lists. ColorSample's getGuid
 * returns the palette guid. Color equality ignores guids and textures. The name lookups of
 * LipstickType and Style ignore case and fall back to NONE. Many getters of Pattern and
 * EyebrowMode return fixed values.
 */
public final class YMKPrimitiveData {
    /** Color shown where a palette has none. */
    public static final int DEFAULT_COLOR = 0xFFC0384B;
    private static final String GLOSS_MASK_PATH = "assets://lipstick/gloss_mask.png";

    private YMKPrimitiveData() {
    }

    public static boolean isHolographic(String patternId) {
        return LipstickType.fromName(patternId) == LipstickType.HOLOGRAPHIC;
    }

    public static String getGlossMaskPath() {
        return GLOSS_MASK_PATH;
    }

    public enum SourceType { DEFAULT, DOWNLOAD, CUSTOM, SKU, MAKEUP_COLLECTION, MAKEUP_PREMIUM }

    public enum WigModelMode { NORMAL, COLORED }

    public enum TextureSupportedMode { ALL, TWO_D, THREE_D }

    public enum FoundationIntensityMode {
        NORMAL;

        // Only NORMAL is known here: no enhanced mode.
        public boolean isEnhanced() {
            return this != NORMAL;
        }
    }

    public enum HiddenInRoom { NO, YES }

    public enum LookType { NONE, APPLIED }

    /** Eyebrow modes with the engine's default mask and intensity values of each. */
    public enum EyebrowMode {
        ORIGINAL(0, 50, 50),
        ART_DESIGN(1, 60, 60);

        private final int mode;
        private final int colorIntensity;
        private final int shapeIntensity;

        EyebrowMode(int mode, int colorIntensity, int shapeIntensity) {
            this.mode = mode;
            this.colorIntensity = colorIntensity;
            this.shapeIntensity = shapeIntensity;
        }

        public int getMode() {
            return mode;
        }

        public int getColorIntensity() {
            return colorIntensity;
        }

        public int getShapeIntensity() {
            return shapeIntensity;
        }

        public int getIntensity() {
            return colorIntensity;
        }

        public int getPositionX() {
            return 0;
        }

        public int getPositionY() {
            return 0;
        }

        public int getWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }

        public int getThickness() {
            return 0;
        }

        public int getDefaultArch() {
            return 0;
        }

        public int getDefaultLeftRight() {
            return 0;
        }

        public int getDefaultTopBottom() {
            return 0;
        }

        public int getDefaultBrowOffset() {
            return 0;
        }

        public int getDefaultEyebrowMode() {
            return mode;
        }

        public int getDefaultIntensity() {
            return getIntensity();
        }

        public int getDefaultPositionX() {
            return getPositionX();
        }

        public int getDefaultPositionY() {
            return getPositionY();
        }

        public int getDefaultWidth() {
            return getWidth();
        }

        public int getDefaultHeight() {
            return getHeight();
        }

        public int getDefaultThickness() {
            return getThickness();
        }
    }

    /** Lipstick finishes, keyed by the pattern guid (type name) that selects them. */
    public enum LipstickType {
        NONE("", "None", 0, false, false, false),
        GLOSS("lipstick_gloss", "Gloss", 1, true, false, false),
        HOLOGRAPHIC("lipstick_holographic", "Holographic", 1, true, true, true);

        private final String typeName;
        private final String name;
        private final int defaultPosition;
        private final boolean gloss;
        private final boolean shimmer;
        private final boolean transparency;

        LipstickType(String typeName, String name, int defaultPosition, boolean gloss, boolean shimmer, boolean transparency) {
            this.typeName = typeName;
            this.name = name;
            this.defaultPosition = defaultPosition;
            this.gloss = gloss;
            this.shimmer = shimmer;
            this.transparency = transparency;
        }

        public static LipstickType fromName(String typeName) {
            for (LipstickType type : values()) {
                if (type != NONE && type.typeName.equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return NONE;
        }

        public static LipstickType fromIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : NONE;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getName() {
            return name;
        }

        public int getDefaultPosition() {
            return defaultPosition;
        }

        public String getThumbnailPath() {
            return this == NONE ? "" : "assets://lipstick/" + typeName + ".png";
        }

        public boolean hasGloss() {
            return gloss;
        }

        public boolean hasShimmer() {
            return shimmer;
        }

        public boolean hasTransparency() {
            return transparency;
        }
    }

    public static class LipstickStyle {
        private final String guid;
        private final Style style;

        public LipstickStyle(String guid, Style style) {
            this.guid = guid == null ? "" : guid;
            this.style = style;
        }

        public String getGuid() {
            return guid;
        }

        public Style getStyle() {
            return style;
        }

        public String getStyleName() {
            return style.name();
        }

        public enum Style {
            NONE, OMBRE, UPPER_LOWER;

            /** One colour all over: no gradient between the palette's colours. */
            public boolean isSolid() {
                return this == NONE;
            }

            public boolean isUpperLower() {
                return this == UPPER_LOWER;
            }

            public static Style fromName(String name) {
                for (Style s : values()) {
                    if (s.name().equalsIgnoreCase(name)) {
                        return s;
                    }
                }
                return NONE;
            }
        }
    }

    /** One makeup color: ARGB value, intensity, shimmer and shine. */
    public static class Color {
        private int color;
        private int intensity = 50;
        private int alpha = 255;
        private int shimmer = -1;
        private boolean shimmerEnabled;
        private int shineIntensity = -1;
        private String guid = "";
        private String textureGuid = "";
        private String textureName = "";
        private String thumbnailUrl = "";
        private int shineFinishId;
        private boolean active = true;
        private int serial;
        private String serialNumber = "";
        private int texture;
        private String texturePath = "";
        private String imageId = "";
        private String imageSource = "";

        public Color(int color) {
            this.color = color;
        }

        public Color(Color other) {
            this(other, other.color);
        }

        /** Copy of {@code other} with another color value. */
        public Color(Color other, int color) {
            this.color = color;
            this.intensity = other.intensity;
            this.alpha = other.alpha;
            this.shimmer = other.shimmer;
            this.shimmerEnabled = other.shimmerEnabled;
            this.shineIntensity = other.shineIntensity;
            this.guid = other.guid;
            this.textureGuid = other.textureGuid;
            this.textureName = other.textureName;
            this.thumbnailUrl = other.thumbnailUrl;
            this.shineFinishId = other.shineFinishId;
            this.active = other.active;
            this.serial = other.serial;
            this.serialNumber = other.serialNumber;
            this.texture = other.texture;
            this.texturePath = other.texturePath;
            this.imageId = other.imageId;
            this.imageSource = other.imageSource;
        }

        /** The colour's swatch image (of a SKU set palette): its id and where it comes from. */
        public String getImageId() {
            return imageId;
        }

        public String getImageSource() {
            return imageSource;
        }

        public int getSerial() {
            return serial;
        }

        public void setSerial(int serial) {
            this.serial = serial;
        }

        /** The colour's printed serial number (shade code). */
        public String getSerialNumber() {
            return serialNumber;
        }

        /** The finish texture the colour is drawn with (0: none). */
        public int getTexture() {
            return texture;
        }

        /** Folder of the colour's texture image; getTextureName() is the file in it. */
        public String getTexturePath() {
            return texturePath;
        }

        public String getTextureGuid() {
            return textureGuid;
        }

        public String getTextureName() {
            return textureName;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public int getShineFinishId() {
            return shineFinishId;
        }

        public boolean isActive() {
            return active;
        }

        public int getColor() {
            return color;
        }

        public int getRed() {
            return android.graphics.Color.red(color);
        }

        public int getGreen() {
            return android.graphics.Color.green(color);
        }

        public int getBlue() {
            return android.graphics.Color.blue(color);
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public int getShimmer() {
            return shimmer;
        }

        public void setShimmer(int shimmer) {
            this.shimmer = shimmer;
        }

        public boolean isShimmer() {
            return shimmerEnabled;
        }

        public void setShimmerEnabled(boolean enabled) {
            this.shimmerEnabled = enabled;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        public void setShineIntensity(int shineIntensity) {
            this.shineIntensity = shineIntensity;
        }

        public String getGuid() {
            return guid;
        }

        public void setGuid(String guid) {
            this.guid = guid == null ? "" : guid;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Color)) {
                return false;
            }
            Color c = (Color) o;
            return color == c.color && intensity == c.intensity && alpha == c.alpha && shimmer == c.shimmer
                    && shimmerEnabled == c.shimmerEnabled && shineIntensity == c.shineIntensity;
        }

        @Override
        public int hashCode() {
            return ((color * 31 + intensity) * 31 + alpha) * 31 + shimmer;
        }
    }

    /** A color sample of a palette: one color of the palette plus the palette it belongs to. */
    public static class ColorSample extends Color {
        public static final ColorSample EMPTY = new ColorSample("", 0);

        private String paletteGuid = "";
        private String skuGuid = "";
        private String name = "";
        private SourceType sourceType = SourceType.DEFAULT;
        private HiddenInRoom hiddenInRoom = HiddenInRoom.NO;
        private int colorCount = 1;
        private int colorIntensity = 50;
        private int shimmerIntensity = -1;
        private List<Color> colors = new ArrayList<>();
        private List<Integer> intensities = new ArrayList<>();
        private List<Integer> colorIndexes = new ArrayList<>();
        private List<Integer> alphas = new ArrayList<>();
        private List<Integer> subPaletteIndices = new ArrayList<>();
        private String skuItemId = "";
        private final Attributes attributes = new Attributes(true);

        public ColorSample(String paletteGuid, int color) {
            super(color);
            this.paletteGuid = paletteGuid == null ? "" : paletteGuid;
        }

        public ColorSample(Color color) {
            super(color);
            if (color instanceof ColorSample) {
                ColorSample s = (ColorSample) color;
                paletteGuid = s.paletteGuid;
                skuGuid = s.skuGuid;
                name = s.name;
                sourceType = s.sourceType;
                hiddenInRoom = s.hiddenInRoom;
                colorCount = s.colorCount;
                colorIntensity = s.colorIntensity;
                shimmerIntensity = s.shimmerIntensity;
                colors = new ArrayList<>(s.colors);
                intensities = new ArrayList<>(s.intensities);
                colorIndexes = new ArrayList<>(s.colorIndexes);
                alphas = new ArrayList<>(s.alphas);
                subPaletteIndices = new ArrayList<>(s.subPaletteIndices);
                skuItemId = s.skuItemId;
            }
        }

        public List<Integer> getAlphas() {
            return alphas;
        }

        public void setAlphas(List<Integer> alphas) {
            this.alphas = new ArrayList<>(alphas);
        }

        public List<Integer> getSubPaletteIndices() {
            return subPaletteIndices;
        }

        public void setSubPaletteIndices(List<Integer> subPaletteIndices) {
            this.subPaletteIndices = new ArrayList<>(subPaletteIndices);
        }

        public String getSkuItemId() {
            return skuItemId;
        }

        public Attributes getAttributes() {
            return attributes;
        }

        /** What the palette lets the user change. */
        public static final class Attributes {
            private final boolean adjustable;

            public Attributes(boolean adjustable) {
                this.adjustable = adjustable;
            }

            public boolean isAdjustable() {
                return adjustable;
            }
        }

        @Override
        public String getGuid() {
            return paletteGuid;
        }

        public String getPaletteId() {
            return paletteGuid;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public void setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid == null ? "" : skuGuid;
        }

        public String getName() {
            return name;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public HiddenInRoom getHiddenInRoom() {
            return hiddenInRoom;
        }

        public int getColorCount() {
            return Math.max(colorCount, colors.size());
        }

        public int getColorIntensity() {
            return colorIntensity;
        }

        public void setColorIntensity(int colorIntensity) {
            this.colorIntensity = colorIntensity;
        }

        public int getShimmerIntensity() {
            return shimmerIntensity;
        }

        public void setShimmerIntensity(int shimmerIntensity) {
            this.shimmerIntensity = shimmerIntensity;
        }

        public List<Color> getColors() {
            return colors;
        }

        public void setColors(List<? extends Color> colors) {
            this.colors = new ArrayList<>(colors);
        }

        public List<Integer> getIntensities() {
            return intensities;
        }

        public void setIntensities(List<Integer> intensities) {
            this.intensities = new ArrayList<>(intensities);
        }

        public List<Integer> getColorIndexes() {
            return colorIndexes;
        }

        public void setColorIndexes(List<Integer> colorIndexes) {
            this.colorIndexes = new ArrayList<>(colorIndexes);
        }

        public String getThumbnailPath() {
            return "";
        }
    }

    /** A makeup pattern (shape/mask set) of a feature. */
    public static class Pattern {
        public static final Pattern EMPTY = new Pattern("");
        public static final Pattern DEFAULT = new Pattern("default_pattern");

        private final String guid;
        private String name = "";
        private String thumbnail = "";
        private String skuGuid = "";
        private SourceType sourceType = SourceType.DEFAULT;
        private HiddenInRoom hiddenInRoom = HiddenInRoom.NO;
        private int ombreRange = -1;
        private int ombreLineOffset = -1;
        private final Addable addable = Addable.NO;

        public Pattern(String guid) {
            this.guid = guid == null ? "" : guid;
        }

        public Pattern(String guid, String skuGuid, SourceType sourceType) {
            this(guid);
            this.skuGuid = skuGuid == null ? "" : skuGuid;
            this.sourceType = sourceType;
        }

        /** A pattern with the name and thumbnail (an image file) its template gave it. */
        public Pattern(String guid, String skuGuid, SourceType sourceType, String name, String thumbnail) {
            this(guid, skuGuid, sourceType);
            this.name = name == null ? "" : name;
            this.thumbnail = thumbnail == null ? "" : thumbnail;
        }

        public String getGuid() {
            return guid;
        }

        public String getPatternId() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public HiddenInRoom getHiddenInRoom() {
            return hiddenInRoom;
        }

        public int getOmbreRange() {
            return ombreRange;
        }

        public int getOmbreLineOffset() {
            return ombreLineOffset;
        }

        public String getThumbnailPath() {
            return thumbnail;
        }

        public boolean isNew() {
            return false;
        }

        public boolean isSkuNamed() {
            return !skuGuid.isEmpty();
        }

        /** A pattern of the user's own brand (a custom one); its brand is its SKU. */
        public Boolean isCustomBrand() {
            return sourceType == SourceType.CUSTOM;
        }

        public String getBrandId() {
            return skuGuid;
        }

        public WigModelMode getWigModelMode() {
            return WigModelMode.NORMAL;
        }

        public EyebrowMode getEyebrowMode() {
            return EyebrowMode.ORIGINAL;
        }

        public Eyebrow3d getEyebrow3d() {
            return eyebrow3d;
        }

        public LipstickInfo getLipstickInfo() {
            return lipstickInfo;
        }

        public ShadeInfo getShadeInfo() {
            return null;
        }

        public Status getStatus() {
            return Status.AVAILABLE;
        }

        public Info getInfo() {
            return new Info(this == DEFAULT || guid.equals(DEFAULT.guid), guid); // a built-in pattern's name is the app's string of its guid
        }

        /** Whether a pattern that the list does not show is kept selected. */
        public Addable getAddable() {
            return addable;
        }

        public enum Addable { NO, YES }

        private final Eyebrow3d eyebrow3d = new Eyebrow3d(false);
        private final LipstickInfo lipstickInfo = new LipstickInfo("");

        public static final class Info {
            private final boolean isDefault;
            private final String nameKey;

            public Info(boolean isDefault, String nameKey) {
                this.isDefault = isDefault;
                this.nameKey = nameKey;
            }

            /** The key of the pattern's name among the app's strings. */
            public String getNameKey() {
                return nameKey;
            }

            /** The feature's default pattern, not one the user picked. */
            public boolean isDefault() {
                return isDefault;
            }
        }

        public static final class Eyebrow3d {
            private final boolean enabled;

            public Eyebrow3d(boolean enabled) {
                this.enabled = enabled;
            }

            public boolean isEnabled() {
                return enabled;
            }
        }

        public static final class LipstickInfo {
            private final String finishType;

            public LipstickInfo(String finishType) {
                this.finishType = finishType;
            }

            public String getFinishType() {
                return finishType;
            }
        }

        public static final class ShadeInfo {
            private final String name;

            public ShadeInfo(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }

        public enum Status {
            AVAILABLE, UNAVAILABLE;

            public boolean isAvailable() {
                return this == AVAILABLE;
            }
        }
    }

    /** A look: a named set of effects. */
    public static class Look {
        public static final Look EMPTY = new Look("");

        private final String guid;
        private String thumbnail = "";
        private String preview = "";
        private String detail = "";
        private Object attributes;
        private NameTemplate nameTemplate;
        private SourceType sourceType = SourceType.DEFAULT;
        private boolean locked;
        private boolean downloaded;
        private boolean enabled = true;
        private boolean favorite;
        private String rawMetadata;

        public Look(String guid) {
            this.guid = guid == null ? "" : guid;
        }

        public Look(String guid, String thumbnail, String preview, String detail, Object attributes,
                NameTemplate nameTemplate, SourceType sourceType, boolean locked) {
            this(guid);
            this.thumbnail = thumbnail;
            this.preview = preview;
            this.detail = detail;
            this.attributes = attributes;
            this.nameTemplate = nameTemplate;
            this.sourceType = sourceType;
            this.locked = locked;
        }

        public String getGuid() {
            return guid;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getPreview() {
            return preview;
        }

        public String getDetail() {
            return detail;
        }

        public Object getAttributes() {
            return attributes;
        }

        public NameTemplate getNameSource() {
            return nameTemplate;
        }

        public void setNameTemplate(NameTemplate nameTemplate) {
            this.nameTemplate = nameTemplate;
        }

        public String getName() {
            return nameTemplate == null ? "" : nameTemplate.getName();
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public boolean isLocked() {
            return locked;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public void setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public void setFavorite(Boolean favorite) {
            this.favorite = Boolean.TRUE.equals(favorite);
        }

        public String getRawMetadata() {
            return rawMetadata;
        }

        public void setRawMetadata(String rawMetadata) {
            this.rawMetadata = rawMetadata;
        }

        public boolean isSkuLook() {
            return rawMetadata != null;
        }

        public boolean isInplaceLook() {
            return sourceType == SourceType.MAKEUP_COLLECTION;
        }

        public boolean isDownloadable() {
            return sourceType == SourceType.DOWNLOAD || sourceType == SourceType.MAKEUP_COLLECTION;
        }

        public boolean needsUpdate() {
            return false;
        }

        public boolean isPremium() {
            return sourceType == SourceType.MAKEUP_PREMIUM;
        }

        public boolean isDeletable() {
            return sourceType == SourceType.DOWNLOAD || sourceType == SourceType.CUSTOM;
        }
    }

    /** A mask of a pattern, with the eyebrow mask values where it is one. */
    public static class Mask {
        private final String guid;
        private Position position = Position.NONE;
        private int eyebrowMode;
        private int positionX;
        private int positionY;
        private int width;
        private int height;
        private int thickness;
        private int intensity;
        private String path = "";
        private int shape = -1;
        private int arch = -1000;
        private int leftRight = -1000;
        private int topBottom = -1000;
        private int browLeftRight = -1000;
        private int browTopBottom = -1000;
        private boolean colorLocked;
        private boolean patternLocked;

        public Mask(String guid) {
            this.guid = guid == null ? "" : guid;
        }

        public String getGuid() {
            return guid;
        }

        public Position getPosition() {
            return position;
        }

        public int getEyebrowMode() {
            return eyebrowMode;
        }

        public int getPositionX() {
            return positionX;
        }

        public int getPositionY() {
            return positionY;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getThickness() {
            return thickness;
        }

        public int getIntensity() {
            return intensity;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /** The template mask's position attribute ("highlight", "contour"); any other value is NONE. */
        public void setPosition(String position) {
            this.position = "highlight".equalsIgnoreCase(position) ? Position.HIGHLIGHT
                    : "contour".equalsIgnoreCase(position) ? Position.CONTOUR : Position.NONE;
        }

        public int getShape() {
            return shape;
        }

        public int getArch() {
            return arch;
        }

        public int getLeftRight() {
            return leftRight;
        }

        public int getTopBottom() {
            return topBottom;
        }

        public int getBrowLeftRight() {
            return browLeftRight;
        }

        public int getBrowTopBottom() {
            return browTopBottom;
        }

        public boolean isColorLocked() {
            return colorLocked;
        }

        public boolean isPatternLocked() {
            return patternLocked;
        }

        public enum Position { NONE, HIGHLIGHT, CONTOUR }

        public enum FaceContourLayerType { HIGHLIGHT, CONTOUR }
    }

    /** Item data of accessories and wigs: a pattern that is an item. */
    /** One effect of a look: a feature with its palette and pattern. */
    public static class Effect {
        private final BeautyMode beautyMode;
        private final String paletteGuid;
        private final String patternGuid;

        public Effect(BeautyMode beautyMode, String paletteGuid, String patternGuid) {
            this.beautyMode = beautyMode;
            this.paletteGuid = paletteGuid;
            this.patternGuid = patternGuid;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }
    }

    /** The palette, pattern and colors that one feature applies. */
    public static class Primitive {
        private final ColorSample palette;
        private final Pattern pattern;
        private final List<Color> colors;

        public Primitive(ColorSample palette, Pattern pattern, List<? extends Color> colors) {
            this.palette = palette;
            this.pattern = pattern;
            this.colors = colors == null ? Collections.<Color>emptyList() : new ArrayList<Color>(colors);
        }

        public ColorSample getPalette() {
            return palette;
        }

        public Pattern getPattern() {
            return pattern;
        }

        public List<Color> getColors() {
            return colors;
        }
    }

    public static class PanelData {
        private final List<Look> looks;

        public PanelData(List<Look> looks) {
            this.looks = looks;
        }

        public List<Look> getLooks() {
            return looks;
        }
    }

    public static class ColorGroup {
        private final String guid;
        private final List<Color> colors;

        public ColorGroup(String guid, List<Color> colors) {
            this.guid = guid;
            this.colors = colors;
        }

        public String getGuid() {
            return guid;
        }

        public List<Color> getColors() {
            return colors;
        }

        /** The group's own colour strength; -1 when the group sets none. */
        public float getColorIntensity() {
            return colorIntensity;
        }

        /** The group's own shine strength; -1 when the group sets none. */
        public float getShineIntensity() {
            return shineIntensity;
        }

        private float colorIntensity = -1;
        private float shineIntensity = -1;
    }

    /** Base of the engine's data responses. */
    public static class BaseResponse {
        private final String id;
        private final String path;
        private final SourceType sourceType;
        private final boolean locked;
        private final Object value;
        private boolean favorite;

        public BaseResponse(String id, String path, SourceType sourceType, boolean locked, Object value) {
            this.id = id == null ? "" : id;
            this.path = path == null ? "" : path;
            this.sourceType = sourceType;
            this.locked = locked;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        /** Path of the item's image. */
        public String getPath() {
            return path;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public boolean isLocked() {
            return locked;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        /** The data the response carries (a look, a palette...). */
        public Object getValue() {
            return value;
        }
    }
}
