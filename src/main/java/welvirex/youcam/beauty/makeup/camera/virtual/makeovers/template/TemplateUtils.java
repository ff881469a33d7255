package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlSerializer;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.NameTemplate;

import io.reactivex.Single;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.look.LookInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;

/** The template format version and the bookkeeping of template imports. */
public final class TemplateUtils {

    /** The version of the makeup template format that this app reads and asks the server for. */
    public static final float TEMPLATE_VERSION = 5.49f;

    /** The template API version that template downloads ask for when none is given. */
    public static final String DEFAULT_VERSION = String.valueOf(TEMPLATE_VERSION);

    private TemplateUtils() {
    }

    /** A name for a look saved from a one-on-one consultation: "One on One" and the first number no saved look's name has. */
    public static Single<String> generateOneOnOneLookName() {
        return Single.fromCallable(() -> {
            List<String> names = PanelDataCenter.getLookNames(YMKPrimitiveData.SourceType.CUSTOM);
            int number = 1;
            while (names.contains("One on One " + number)) {
                number++;
            }
            return "One on One " + number;
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    /** The position of the mask (same pattern and image) among the template's masks, or -1. */
    public static int findMaskIndex(PanelDataCenter.TemplateData data, YMKPrimitiveData.Mask mask) {
        for (int i = 0; i < data.getMaskCount(); i++) {
            if (data.getMask(i).getGuid().equals(mask.getGuid()) && data.getMask(i).getPath().equals(mask.getPath())) {
                return i;
            }
        }
        return -1;
    }

    /** A name for a look the user saves: "My Look" and the first number no saved look's name has. */
    public static String generateLookName() {
        List<String> names = PanelDataCenter.getLookNames(YMKPrimitiveData.SourceType.CUSTOM);
        int number = 1;
        while (names.contains("My Look " + number)) {
            number++;
        }
        return "My Look " + number;
    }

    /** What one template import put into the database, or the error that stopped it. */
    public static final class ProcessResult {
        public final List<LookInfo> lookInfos = new ArrayList<>();
        public final List<ItemInfo> paletteInfos = new ArrayList<>();
        public final List<ItemInfo> patternInfos = new ArrayList<>();
        Throwable error;

        public Throwable getError() {
            return error;
        }
    }

    /** A pattern or palette of a template: its GUID, feature and SKU. */
    public static final class ItemInfo {
        public final String guid;
        public final String feature;
        public final String skuGuid;

        ItemInfo(String guid, String feature, String skuGuid) {
            this.guid = guid;
            this.feature = feature;
            this.skuGuid = skuGuid;
        }
    }

    private static SharedPreferences preferences() {
        return Globals.getInstance().getSharedPreferences("TemplateUtils", Context.MODE_PRIVATE);
    }

    static float getImportedVersion() {
        return preferences().getFloat("IMPORTED_TEMPLATE_VERSION", 0f);
    }

    /** True while the templates in the database were imported under another format version. */
    public static boolean needsTemplateUpdate() {
        return getImportedVersion() != TEMPLATE_VERSION;
    }

    /** True when the live data was written by a newer template format, which this app can't read. */
    public static boolean needsDatabaseRebuild() {
        return getImportedVersion() > TEMPLATE_VERSION;
    }

    /** Loads what the panels need from the opened database. */
    public static void prepareTemplates(SQLiteDatabase database) {
        PanelDataCenter.initialize(database);
    }

    /** Drops saved panel states that point at templates the database no longer holds. */
    public static void updateTemplates(SQLiteDatabase database) {
        PanelDataCenter.removeStalePanelData(database);
        preferences().edit().putFloat("IMPORTED_TEMPLATE_VERSION", TEMPLATE_VERSION).commit();
    }

    /** The color as the templates write it: six hex digits, RRGGBB, without alpha. */
    public static String toRgb(int color) {
        return String.format(Locale.US, "%06X", color & 0xFFFFFF);
    }

    /** The look that a makeup item's metadata describes, before it is installed; locked as the item is. */
    public static YMKPrimitiveData.Look toLook(MakeupItemMetadata metadata) {
        return toSkuLook(metadata, metadata.isLocked());
    }

    /** The look that a makeup item's metadata describes, carrying the metadata, with the given lock. */
    public static YMKPrimitiveData.Look toSkuLook(MakeupItemMetadata metadata, boolean locked) {
        NameTemplate name = new NameTemplate();
        name.setName(metadata.getName());
        YMKPrimitiveData.Look look = new YMKPrimitiveData.Look(metadata.getGuid(), metadata.getThumbnailUri().toString(),
                metadata.getImageUri().toString(), "", null, name, YMKPrimitiveData.SourceType.DOWNLOAD, locked);
        look.setRawMetadata(metadata.getRawMetadata().toString());
        return look;
    }

    /** The cover look of a collection: the collection's guid with its first item's images and name (as the metadata gives them). */
    public static YMKPrimitiveData.Look toCollectionLook(IAPWebStoreHelper.Payload payload, MakeupItemMetadata metadata, boolean locked) {
        NameTemplate name = new NameTemplate();
        name.setName(metadata.getName());
        return new YMKPrimitiveData.Look(payload.collectionGUID, String.valueOf(metadata.getThumbnailUri()),
                String.valueOf(metadata.getImageUri()), "", null, name, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, locked);
    }

    /**
     * Saves the edit as a look the user made, in the support mode (all modes when null), with the sample image as
     * its thumbnail: one effect per edited feature (its pattern, palette and intensity; an eye shadow one per layer).
     * Returns the path of the new look's template zip (as createLookZip writes it), the look file that is shared.
     */
    public static String saveTemplate(DataEditCenter edit, PanelDataCenter.SupportMode supportMode, String samplePath)
            throws IOException {
        String lookGuid = UUID.randomUUID().toString();
        SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
        database.beginTransaction();
        try {
            ContentValues look = new ContentValues();
            look.put("GUID", lookGuid);
            look.put("Name", "");
            look.put("Thumbnail", samplePath);
            look.put("Type", PanelDataCenter.LookType.USERMADE.getKey());
            look.put("SupportMode", (supportMode != null ? supportMode : PanelDataCenter.SupportMode.ALL).name());
            look.put("Source", YMKPrimitiveData.SourceType.CUSTOM.name());
            look.put("MakeupItemId", 0);
            database.insertOrThrow(YmkDatabaseHelper.queryString(database, "Look"), null, look);
            for (String[] effect : effectsOf(edit)) {
                ContentValues values = new ContentValues();
                values.put("LookGUID", lookGuid);
                values.put("Feature", effect[0]);
                values.put("PatternGUID", effect[1]);
                values.put("PaletteGUID", effect[2]);
                values.put("Intensity", effect[3]);
                database.insertOrThrow(YmkDatabaseHelper.queryString(database, "LookEffect"), null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        notifyTemplatesChanged();
        return writeLookZip(lookGuid, edit, supportMode != null ? supportMode : PanelDataCenter.SupportMode.ALL, samplePath);
    }

    /** The edit's effects (an eye shadow gives one a layer). */
    public static List<YMKPrimitiveData.Effect> getEffects(DataEditCenter edit) {
        List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        for (String[] effect : effectsOf(edit))
            effects.add(new YMKPrimitiveData.Effect(BeautyMode.valueOf(effect[0]), effect[2], effect[1]));
        return effects;
    }

    /** The edit's effects, each {feature, pattern guid, palette guid, intensity}; an eye shadow gives one a layer. */
    private static List<String[]> effectsOf(DataEditCenter edit) {
        List<String[]> effects = new ArrayList<>();
        for (BeautyMode mode : BeautyMode.values()) {
            Object item = edit.getItem(mode);
            if (item instanceof DataEditCenter.EyeShadowData) {
                for (DataEditCenter.EyeShadowData.Item layer : ((DataEditCenter.EyeShadowData) item).getLayers())
                    effects.add(new String[]{mode.name(), layer.getPatternId(), layer.getPaletteId(), String.valueOf(layer.getIntensity())});
            } else if (item instanceof DataEditCenter.DataEditItem) {
                DataEditCenter.DataEditItem data = (DataEditCenter.DataEditItem) item;
                effects.add(new String[]{mode.name(), data.getPatternGuid(), data.getPaletteGuid(), String.valueOf(data.getIntensity())});
            }
        }
        return effects;
    }

    /**
     * The edit's look as a template zip to share: makeup_template.xml holding the look (a user-made one, in the
     * support mode) and its effects, as PanelDataCenter imports it; the sample image, when given, goes along as
     * its thumbnail. Returns the zip's path.
     */
    public static String createLookZip(DataEditCenter edit, PanelDataCenter.SupportMode supportMode, String samplePath)
            throws IOException {
        return writeLookZip(!TextUtils.isEmpty(edit.getLookGuid()) ? edit.getLookGuid() : UUID.randomUUID().toString(),
                edit, supportMode, samplePath);
    }

    /**
     * The edit's look file without a sample image (the template zip as createLookZip writes it), under the look
     * GUID given, or as createLookZip names it when none is given; in all modes when the support mode is null.
     */
    public static String buildLookPath(DataEditCenter edit, PanelDataCenter.SupportMode supportMode, String lookGuid)
            throws IOException {
        PanelDataCenter.SupportMode mode = supportMode != null ? supportMode : PanelDataCenter.SupportMode.ALL;
        return TextUtils.isEmpty(lookGuid) ? createLookZip(edit, mode, null) : writeLookZip(lookGuid, edit, mode, null);
    }

    private static String writeLookZip(String lookGuid, DataEditCenter edit, PanelDataCenter.SupportMode supportMode,
            String samplePath) throws IOException {
        File zip = new File(ContentZipPaths.getZipPath(lookGuid));
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            out.putNextEntry(new ZipEntry("makeup_template.xml"));
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "template").startTag(null, "look")
                    .attribute(null, "guid", lookGuid)
                    .attribute(null, "name", "")
                    .attribute(null, "thumbnail", samplePath != null ? new File(samplePath).getName() : "")
                    .attribute(null, "support_mode", supportMode.name())
                    .attribute(null, "type", PanelDataCenter.LookType.USERMADE.getKey());
            for (String[] effect : effectsOf(edit)) {
                xml.startTag(null, "effect");
                String[] names = {"feature", "pattern", "palette", "intensity"};
                for (int i = 0; i < names.length; i++)
                    xml.attribute(null, names[i], effect[i] != null ? effect[i] : "");
                xml.endTag(null, "effect");
            }
            xml.endTag(null, "look").endTag(null, "template").endDocument();
            out.closeEntry();
            if (samplePath != null) {
                out.putNextEntry(new ZipEntry(new File(samplePath).getName()));
                java.nio.file.Files.copy(new File(samplePath).toPath(), out);
                out.closeEntry();
            }
        } finally {
            out.close();
        }
        return zip.getPath();
    }

    /**
     * The SKU's patterns (with their masks) and palettes as a template zip to upload: makeup_template.xml in the
     * form PanelDataCenter imports, and the mask files. Returns the zip's path.
     */
    public static String exportSku(String skuGuid) throws IOException {
        SQLiteDatabase database = YmkDatabaseHelper.getReadableDatabase2();
        File folder = new File(Globals.getInstance().getCacheDir(), "sku_zip");
        folder.mkdirs();
        File zip = new File(folder, skuGuid + ".zip");
        Map<String, File> maskFiles = new LinkedHashMap<>();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            out.putNextEntry(new ZipEntry("makeup_template.xml"));
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "template");
            Cursor patterns = database.rawQuery("SELECT GUID, Feature, Thumbnail FROM Pattern WHERE SkuGUID=?", new String[]{skuGuid});
            try {
                while (patterns.moveToNext()) {
                    String patternGuid = patterns.getString(0);
                    xml.startTag(null, "pattern").attribute(null, "guid", patternGuid)
                            .attribute(null, "feature", String.valueOf(patterns.getString(1)))
                            .attribute(null, "sku_guid", skuGuid)
                            .attribute(null, "thumbnail", patterns.getString(2) != null ? patterns.getString(2) : "");
                    xml.startTag(null, "pattern_mask");
                    for (YMKPrimitiveData.Mask mask : PanelDataCenter.getMasks(patternGuid)) {
                        File file = new File(mask.getPath());
                        String entryName = file.getName();
                        for (int n = 1; maskFiles.containsKey(entryName) && !maskFiles.get(entryName).equals(file); n++)
                            entryName = n + "_" + file.getName();
                        maskFiles.put(entryName, file);
                        xml.startTag(null, "mask").attribute(null, "src", entryName).endTag(null, "mask");
                    }
                    xml.endTag(null, "pattern_mask").startTag(null, "palettes");
                    for (String paletteGuid : PanelDataSource.PatternQuery.getPaletteGuids(database, patternGuid, null))
                        xml.startTag(null, "palette_guid").text(paletteGuid).endTag(null, "palette_guid");
                    xml.endTag(null, "palettes").endTag(null, "pattern");
                }
            } finally {
                patterns.close();
            }
            Cursor palettes = database.rawQuery("SELECT GUID, Feature, Color, Intensity FROM Palette WHERE SkuGUID=?", new String[]{skuGuid});
            try {
                while (palettes.moveToNext()) {
                    xml.startTag(null, "palette").attribute(null, "guid", palettes.getString(0))
                            .attribute(null, "feature", String.valueOf(palettes.getString(1)))
                            .attribute(null, "sku_guid", skuGuid)
                            .attribute(null, "color", palettes.getString(2) != null ? palettes.getString(2) : "")
                            .attribute(null, "intensity", String.valueOf(palettes.getInt(3)))
                            .endTag(null, "palette");
                }
            } finally {
                palettes.close();
            }
            xml.endTag(null, "template").endDocument();
            out.closeEntry();
            for (Map.Entry<String, File> mask : maskFiles.entrySet()) {
                out.putNextEntry(new ZipEntry(mask.getKey()));
                java.nio.file.Files.copy(mask.getValue().toPath(), out);
                out.closeEntry();
            }
        } finally {
            out.close();
        }
        return zip.getPath();
    }

    /**
     * Uploads an exported SKU zip (exportSku) to the brand console; the project names no service
     * for it, so the upload always fails and the caller shows its failure dialog.
     */
    public static io.reactivex.Completable uploadSku(String zipPath) {
        return io.reactivex.Completable.error(new UnsupportedOperationException("No SKU upload service"));
    }

    /** Reloads what the panels know after templates were added or deleted elsewhere. */
    public static void notifyTemplatesChanged() {
        PanelDataCenter.initialize(null);
    }
}
