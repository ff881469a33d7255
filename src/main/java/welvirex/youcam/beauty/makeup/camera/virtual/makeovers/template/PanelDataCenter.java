package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.pf.common.AppContext;
import com.pf.common.gson.GsonHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.MakeupColorSet;
import com.pf.makeupcam.camera.MakeupState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.NameTemplate;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.collection.CollectionInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.collection.CollectionSubItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.collection.MakeupCollectionDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.EventTemplateDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.favorite.FavoriteLookRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.look.LookInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.look.LookInfoDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSet;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.collageBasicView.CollageTemplateSource;

/**
 * The looks, patterns and palettes of the imported makeup templates, as the panels read them.
 * A template is a folder holding makeup_template.xml:
 * {@code <template><look guid name thumbnail support_mode><effect feature pattern palette
 * intensity/></look><pattern guid feature sku_guid thumbnail><pattern_mask><mask src/></pattern_mask>
 * <palettes><palette_guid>palette guid</palette_guid></palettes><name><enu>text</enu>...</name>
 * <is_premium>true</is_premium></pattern><palette guid feature sku_guid
 * color intensity/></template>} (a pattern as template.model.MakeupTemplate reads it); a mask's src is a
 * file of the template's folder.
 */
public final class PanelDataCenter {

    private static final String TAG = "PanelDataCenter";
    private static final String TEMPLATE_FILE = "makeup_template.xml";
    private static final Set<String> knownIds = Collections.synchronizedSet(new HashSet<String>());

    private PanelDataCenter() {
    }

    public enum LookType {
        NONE, NATURAL, COSTUME, PREMIUM, USERMADE, BC_DOWNLOAD;

        public String getKey() {
            return name().toLowerCase(Locale.US);
        }

        public static LookType fromName(String name) {
            for (LookType type : values())
                if (type.getKey().equalsIgnoreCase(name))
                    return type;
            return NONE;
        }
    }

    public enum SupportMode {
        ALL, LIVE, EDIT
    }

    /** Which image of a makeup item to show: its thumbnail or its in-place preview. */
    public enum ImageType {
        THUMBNAIL, INPLACE
    }

    /** Loads the GUIDs of every look, pattern and palette that the database holds. */
    public static void initialize(SQLiteDatabase database) {
        if (database == null)
            database = YmkDatabaseHelper.getReadableDatabase2();
        Set<String> ids = new HashSet<>();
        for (String table : new String[]{"Look", "Pattern", "Palette"})
            ids.addAll(queryStrings(database, "SELECT GUID FROM " + table, new String[0]));
        synchronized (knownIds) {
            knownIds.clear();
            knownIds.addAll(ids);
        }
    }

    /** A GUID (a look, pattern or palette one, a saved panel state's key) that the templates hold. */
    public static boolean hasKey(String key) {
        return !TextUtils.isEmpty(key) && knownIds.contains(key);
    }

    /** A saved panel state's value is a palette GUID that the templates hold. */
    public static boolean isValid(String value) {
        return !TextUtils.isEmpty(value) && knownIds.contains(value);
    }

    static void removeStalePanelData(SQLiteDatabase database) {
        initialize(database);
        List<String> keys = queryStrings(database, "SELECT Key FROM PanelData", new String[0]);
        for (String key : keys)
            if (!hasKey(key))
                database.delete(YmkDatabaseHelper.queryString(database, "PanelData"), "Key=?", new String[]{key});
    }

    /** Imports every template folder under the folder into the live tables as downloaded. */
    public static void importFromFolder(SQLiteDatabase database, String folderPath) {
        File[] folders = new File(folderPath).listFiles();
        if (folders == null)
            return;
        for (File folder : folders) {
            File file = new File(folder, TEMPLATE_FILE);
            if (!file.isFile())
                continue;
            ProcessHolder holder = new ProcessHolder();
            long[] lastIds = lastRowIds(database);
            insertTemplate(database, file, YMKPrimitiveData.SourceType.DOWNLOAD, holder.result);
            if (holder.result.getError() != null) {
                Log.e(TAG, "importFromFolder " + file, holder.result.getError());
                deleteRowsAfter(database, lastIds);
            }
        }
        initialize(database);
    }

    private static final String[] TEMPLATE_TABLES = {"Look", "LookEffect", "Pattern", "PatternMask", "PatternPalette", "Palette"};

    /**
     * The last row id of each table a template fills. A failed import's rows, those after these ids, are deleted in the
     * caller's transaction, where a nested transaction that fails would roll back the caller's whole transaction.
     */
    private static long[] lastRowIds(SQLiteDatabase database) {
        long[] ids = new long[TEMPLATE_TABLES.length];
        for (int i = 0; i < ids.length; i++)
            ids[i] = DatabaseUtils.longForQuery(database,
                    "SELECT IFNULL(MAX(_id), 0) FROM " + YmkDatabaseHelper.queryString(database, TEMPLATE_TABLES[i]), null);
        return ids;
    }

    private static void deleteRowsAfter(SQLiteDatabase database, long[] ids) {
        for (int i = 0; i < ids.length; i++)
            database.delete(YmkDatabaseHelper.queryString(database, TEMPLATE_TABLES[i]), "_id>?", new String[]{String.valueOf(ids[i])});
    }

    /**
     * Imports one template file into the live tables in one transaction. A failure leaves the
     * database as it was and is handed back in the result.
     */
    public static TemplateUtils.ProcessResult insertTemplateToDb(String folderPath, String fileName,
            final YMKPrimitiveData.SourceType source, YMKDbTransaction.Source transactionSource) {
        final TemplateUtils.ProcessResult result = new TemplateUtils.ProcessResult();
        final File file = new File(folderPath, fileName);
        final SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
        try {
            CursorHelper.runInTransaction(database, new Runnable() {
                @Override
                public void run() {
                    insertTemplate(database, file, source, result);
                    if (result.error != null)
                        throw new IllegalStateException(result.error);
                }
            }, transactionSource);
            initialize(database);
        } catch (Throwable e) {
            Log.e(TAG, "insertTemplateToDb " + file, e);
            result.lookInfos.clear();
            result.paletteInfos.clear();
            result.patternInfos.clear();
            result.error = result.error != null ? result.error : e;
        }
        return result;
    }

    private static final class ProcessHolder {
        final TemplateUtils.ProcessResult result = new TemplateUtils.ProcessResult();
    }

    private static void insertTemplate(SQLiteDatabase database, File file, YMKPrimitiveData.SourceType source,
            TemplateUtils.ProcessResult result) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String lookGuid = null;
            String patternGuid = null;
            boolean inPattern = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && "pattern".equals(parser.getName()))
                    inPattern = false;
                if (event != XmlPullParser.START_TAG)
                    continue;
                String tag = parser.getName();
                if ("look".equals(tag)) {
                    lookGuid = attr(parser, "guid");
                    ContentValues values = new ContentValues();
                    values.put("GUID", lookGuid);
                    values.put("Name", attr(parser, "name"));
                    values.put("Thumbnail", attr(parser, "thumbnail"));
                    values.put("Type", LookType.fromName(attr(parser, "type")) == LookType.NONE
                            ? LookType.NATURAL.getKey() : LookType.fromName(attr(parser, "type")).getKey());
                    values.put("SupportMode", TextUtils.isEmpty(attr(parser, "support_mode"))
                            ? SupportMode.ALL.name() : attr(parser, "support_mode").toUpperCase(Locale.US));
                    values.put("Source", source.name());
                    values.put("MakeupItemId", 0);
                    insert(database, "Look", values);
                    result.lookInfos.add(new LookInfo(lookGuid, 0));
                } else if ("effect".equals(tag)) {
                    ContentValues values = new ContentValues();
                    values.put("LookGUID", lookGuid);
                    values.put("Feature", attr(parser, "feature"));
                    values.put("PatternGUID", attr(parser, "pattern"));
                    values.put("PaletteGUID", attr(parser, "palette"));
                    values.put("Intensity", intAttr(parser, "intensity"));
                    insert(database, "LookEffect", values);
                } else if ("pattern".equals(tag)) {
                    ContentValues values = new ContentValues();
                    values.put("GUID", attr(parser, "guid"));
                    values.put("Feature", attr(parser, "feature"));
                    values.put("SkuGUID", attr(parser, "sku_guid"));
                    // The thumbnail's file beside the template, as a mask's
                    values.put("Thumbnail", TextUtils.isEmpty(attr(parser, "thumbnail")) ? "" : new File(file.getParentFile(), attr(parser, "thumbnail")).getPath());
                    values.put("Source", source.name());
                    insert(database, "Pattern", values);
                    patternGuid = attr(parser, "guid");
                    inPattern = true;
                    result.patternInfos.add(new TemplateUtils.ItemInfo(attr(parser, "guid"), attr(parser, "feature"), attr(parser, "sku_guid")));
                } else if (inPattern && ("name".equals(tag) || "is_premium".equals(tag))) {
                    // A pattern's <name><enu>text</enu>...</name> and <is_premium>, as template.model.MakeupTemplate reads them
                    ContentValues values = new ContentValues();
                    if ("name".equals(tag)) {
                        JSONObject names = new JSONObject();
                        while (parser.nextTag() == XmlPullParser.START_TAG)
                            names.put(parser.getName(), parser.nextText().trim());
                        values.put("Name", names.toString());
                    } else {
                        values.put("is_premium", Boolean.parseBoolean(parser.nextText().trim()) ? 1 : 0);
                    }
                    database.update(YmkDatabaseHelper.queryString(database, "Pattern"), values, "GUID=?", new String[]{patternGuid});
                } else if ("mask".equals(tag)) {
                    ContentValues values = new ContentValues();
                    values.put("PatternGUID", patternGuid);
                    values.put("Path", new File(file.getParentFile(), attr(parser, "src")).getPath());
                    values.put("Position", attr(parser, "position"));
                    insert(database, "PatternMask", values);
                } else if ("palette_guid".equals(tag)) {
                    // <pattern><palettes><palette_guid>GUID</palette_guid></palettes></pattern>, as template.model.MakeupTemplate reads it
                    ContentValues link = new ContentValues();
                    link.put("PatternGUID", patternGuid);
                    link.put("PaletteGUID", parser.nextText().trim());
                    link.put("Source", source.name());
                    insert(database, "PatternPalette", link);
                } else if ("palette".equals(tag)) {
                    ContentValues values = new ContentValues();
                    values.put("GUID", attr(parser, "guid"));
                    values.put("Feature", attr(parser, "feature"));
                    values.put("SkuGUID", attr(parser, "sku_guid"));
                    values.put("Color", attr(parser, "color"));
                    values.put("Intensity", intAttr(parser, "intensity"));
                    values.put("Source", source.name());
                    values.put("Style", attr(parser, "style")); // a lipstick palette's colour style: "ombre", "upper_lower" (two colours)
                    insert(database, "Palette", values);
                    result.paletteInfos.add(new TemplateUtils.ItemInfo(attr(parser, "guid"), attr(parser, "feature"), attr(parser, "sku_guid")));
                }
            }
        } catch (Throwable e) {
            result.error = e;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception ignored) {
                }
        }
    }

    private static String attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : "";
    }

    private static int intAttr(XmlPullParser parser, String name) {
        String value = attr(parser, name);
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    private static void insert(SQLiteDatabase database, String table, ContentValues values) {
        if (database.insertOrThrow(YmkDatabaseHelper.queryString(database, table), null, values) < 0)
            throw new IllegalStateException("insert into " + table + " failed");
    }

    private static List<String> queryStrings(SQLiteDatabase database, String sql, String[] args) {
        List<String> list = new ArrayList<>();
        Cursor cursor = database.rawQuery(sql, args);
        try {
            while (cursor.moveToNext())
                list.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++)
            builder.append(i == 0 ? "?" : ",?");
        return builder.toString();
    }

    /** The GUIDs of the looks of the given types and support modes that came from the source. */
    public static List<String> getLookGuids(Collection<String> lookTypeKeys, Collection<String> supportModes,
            YMKPrimitiveData.SourceType source) {
        List<String> args = new ArrayList<>(lookTypeKeys);
        args.addAll(supportModes);
        args.add(source.name());
        return queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT GUID FROM Look WHERE Type IN (" + placeholders(lookTypeKeys.size()) + ") AND SupportMode IN ("
                        + placeholders(supportModes.size()) + ") AND Source=?",
                args.toArray(new String[0]));
    }

    public static Single<List<String>> queryLookGuids(final Collection<String> lookTypeKeys,
            final Collection<String> supportModes, final YMKPrimitiveData.SourceType source) {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return getLookGuids(lookTypeKeys, supportModes, source);
            }
        });
    }

    /**
     * Items that came with the app and have now been downloaded (a makeup collection) are downloaded items from
     * now on: the palettes', patterns' and the SKUs' items' source stop being default (a look's type is its tab,
     * whatever its source).
     */
    public static Completable unmarkDefaults(final List<String> lookGuids, final List<String> paletteGuids,
            final List<String> patternGuids, final List<String> skuGuids) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                ContentValues source = new ContentValues();
                source.put("Source", YMKPrimitiveData.SourceType.DOWNLOAD.name());
                String isDefault = YMKPrimitiveData.SourceType.DEFAULT.name();
                database.beginTransaction();
                try {
                    for (String guid : paletteGuids)
                        database.update(YmkDatabaseHelper.queryString(database, "Palette"), source, "GUID=? AND Source=?",
                                new String[]{guid, isDefault});
                    for (String guid : patternGuids)
                        database.update(YmkDatabaseHelper.queryString(database, "Pattern"), source, "GUID=? AND Source=?",
                                new String[]{guid, isDefault});
                    for (String guid : skuGuids)
                        for (String table : new String[]{"Pattern", "Palette"})
                            database.update(YmkDatabaseHelper.queryString(database, table), source, "SkuGUID=? AND Source=?",
                                    new String[]{guid, isDefault});
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        });
    }

    /** A downloaded item (palette or pattern) is deleted only after the user confirms it. */
    public static Observable<Boolean> shouldConfirmDelete(String itemGuid) {
        return hasItemOf(itemGuid, YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION,
                YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);
    }

    /** In the store, an item that its SKU brought is deleted only after the user confirms it. */
    public static Observable<Boolean> shouldConfirmStoreDelete(String itemGuid) {
        return hasItemOf(itemGuid, YMKPrimitiveData.SourceType.SKU);
    }

    private static Observable<Boolean> hasItemOf(final String itemGuid, final YMKPrimitiveData.SourceType... sources) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SQLiteDatabase database = YmkDatabaseHelper.getReadableDatabase2();
                for (String table : new String[]{"Palette", "Pattern"})
                    for (YMKPrimitiveData.SourceType source : sources)
                        if (!queryStrings(database, "SELECT GUID FROM " + table + " WHERE GUID=? AND Source=?",
                                new String[]{itemGuid, source.name()}).isEmpty())
                            return true;
                return false;
            }
        });
    }

    /**
     * Deletes an item (a palette or a pattern, with its masks and pairings). Deleted in the store, its SKU counts as
     * deleted from then on (getDeletedSkuIds). Emits whether the database held it.
     */
    public static Single<Boolean> deleteItem(final boolean storeMode, final String itemGuid) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                String[] guid = {itemGuid};
                List<String> skuGuids = queryStrings(database, "SELECT SkuGUID FROM Palette WHERE GUID=? UNION SELECT SkuGUID FROM Pattern WHERE GUID=?",
                        new String[]{itemGuid, itemGuid});
                int removed = database.delete(YmkDatabaseHelper.queryString(database, "Palette"), "GUID=?", guid)
                        + database.delete(YmkDatabaseHelper.queryString(database, "Pattern"), "GUID=?", guid);
                database.delete(YmkDatabaseHelper.queryString(database, "PatternPalette"), "PatternGUID=? OR PaletteGUID=?",
                        new String[]{itemGuid, itemGuid});
                database.delete(YmkDatabaseHelper.queryString(database, "PatternMask"), "PatternGUID=?", guid);
                if (storeMode && removed > 0) {
                    Set<String> deleted = new HashSet<>(deletedSkus().getStringSet("IDS", Collections.<String>emptySet()));
                    for (String skuGuid : skuGuids)
                        if (!TextUtils.isEmpty(skuGuid))
                            deleted.add(skuGuid);
                    deletedSkus().edit().putStringSet("IDS", deleted).apply();
                }
                initialize(database);
                return removed > 0;
            }
        });
    }

    /** The SKUs whose items the user deleted in the store. */
    public static ListenableFuture<Collection<String>> getDeletedSkuIds() {
        return Futures.<Collection<String>>immediateFuture(new ArrayList<>(deletedSkus().getStringSet("IDS", Collections.<String>emptySet())));
    }

    private static SharedPreferences deletedSkus() {
        return AppContext.getContext().getSharedPreferences("PanelDataCenter.DeletedSkus", Context.MODE_PRIVATE);
    }

    /** Keeps whether the look is enabled (the user may turn a downloaded one off); getLook reads it back. */
    public static void setLookEnabled(YMKPrimitiveData.Look look, boolean enabled) {
        Set<String> disabled = new HashSet<>(disabledLooks().getStringSet("IDS", Collections.<String>emptySet()));
        if (enabled)
            disabled.remove(look.getGuid());
        else
            disabled.add(look.getGuid());
        disabledLooks().edit().putStringSet("IDS", disabled).apply();
    }

    /** Keeps the selected (new) mark of a downloaded pattern, as PatternAdapter sets it on its item. */
    public static void setPatternSelected(String patternGuid, boolean selected) {
        SharedPreferences marks = AppContext.getContext().getSharedPreferences("PanelDataCenter.SelectedPatterns", Context.MODE_PRIVATE);
        Set<String> selectedIds = new HashSet<>(marks.getStringSet("IDS", Collections.<String>emptySet()));
        if (selected)
            selectedIds.add(patternGuid);
        else
            selectedIds.remove(patternGuid);
        marks.edit().putStringSet("IDS", selectedIds).apply();
    }

    private static SharedPreferences disabledLooks() {
        return AppContext.getContext().getSharedPreferences("PanelDataCenter.DisabledLooks", Context.MODE_PRIVATE);
    }

    public static LookType getLookType(String lookGuid) {
        List<String> types = queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT Type FROM Look WHERE GUID=?", new String[]{lookGuid});
        return types.isEmpty() ? LookType.NONE : LookType.fromName(types.get(0));
    }

    /** The GUIDs of the patterns of a feature that came from the source. */
    /** An accessory type of a template. */
    public interface TypeInfo {
        BeautyMode getBeautyMode();
    }

    /** The accessory type of a type guid; no template in the project names accessory types: none. */
    public static TypeInfo getTypeInfo(String typeGuid) {
        return null;
    }

    public static List<String> getPatternIds(BeautyMode beautyMode, YMKPrimitiveData.SourceType source) {
        return queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT GUID FROM Pattern WHERE Feature=? AND Source=?", new String[]{beautyMode.name(), source.name()});
    }

    private static YMKPrimitiveData.SourceType sourceOf(String name) {
        for (YMKPrimitiveData.SourceType type : YMKPrimitiveData.SourceType.values())
            if (type.name().equals(name))
                return type;
        return YMKPrimitiveData.SourceType.DEFAULT;
    }

    /** The look with this GUID, or Look.EMPTY when the database holds none. */
    public static YMKPrimitiveData.Look getLook(String lookGuid) {
        SQLiteDatabase database = YmkDatabaseHelper.getReadableDatabase2();
        Cursor cursor = database.rawQuery("SELECT Name, Thumbnail, Source FROM Look WHERE GUID=?", new String[]{lookGuid});
        try {
            if (!cursor.moveToFirst())
                return YMKPrimitiveData.Look.EMPTY;
            NameTemplate name = new NameTemplate();
            name.setName(cursor.getString(0));
            YMKPrimitiveData.Look look = new YMKPrimitiveData.Look(lookGuid, cursor.getString(1), "", "", null, name,
                    sourceOf(cursor.getString(2)), false);
            look.setFavorite(isFavorite(database, lookGuid));
            look.setEnabled(!disabledLooks().getStringSet("IDS", Collections.<String>emptySet()).contains(lookGuid));
            return look;
        } finally {
            cursor.close();
        }
    }

    /** The filter that goes with the look: no look in the database holds one, so none (""). */
    public static ListenableFuture<String> queryFilterGuid(String lookGuid) {
        return Futures.immediateFuture("");
    }

    /** The database holds the look. */
    public static boolean isLookInstalled(String lookGuid) {
        return getLook(lookGuid) != YMKPrimitiveData.Look.EMPTY;
    }

    /** The look's data is not all in the database (it is not installed), so it must be downloaded again. */
    public static boolean isLookIncomplete(String lookGuid) {
        return !isLookInstalled(lookGuid);
    }

    /** Whether a newer version of the look exists: the project keeps no per-look version, so none (false). */
    public static boolean isLookOutdated(YMKPrimitiveData.Look look) {
        return false;
    }

    /** Refreshes the installed looks' data: the project holds no newer look data to take, so a no-op. */
    public static void updateLooks(List<String> lookGuids) {
    }

    /** Files the look under a makeup collection: the project keeps no look-to-collection record, so it completes at once. */
    public static Completable updateLookCollection(String lookGuid, String collectionGuid) {
        return Completable.complete();
    }

    /** The panel data of the look: the look itself once installed; none when the database holds no such look. */
    public static Maybe<YMKPrimitiveData.PanelData> queryPanelData(final String lookGuid) {
        return Maybe.fromCallable(new Callable<YMKPrimitiveData.PanelData>() {
            @Override
            public YMKPrimitiveData.PanelData call() {
                YMKPrimitiveData.Look look = getLook(lookGuid);
                return look == YMKPrimitiveData.Look.EMPTY ? null : new YMKPrimitiveData.PanelData(Collections.singletonList(look));
            }
        });
    }

    /** The template version that the database's looks were imported under (kept by TemplateUtils.updateTemplates). */
    public static String getVersionData(YMKPrimitiveData.PanelData panelData) {
        return String.valueOf(TemplateUtils.getImportedVersion());
    }

    /** The GUIDs of the looks the user made. */
    public static Single<List<String>> getUserLookGuids() {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT GUID FROM Look WHERE Type=?",
                        new String[]{LookType.USERMADE.getKey()});
            }
        });
    }

    /**
     * Saves the effects as a look the user made (as TemplateUtils.saveTemplate does), named lookName, in the support
     * mode, with the bitmap as its thumbnail; the Look table has no column for the description. The future holds the
     * new look's GUID; notifyChange reloads what the panels know afterwards.
     */
    public static ListenableFuture<String> saveCustomLook(final String lookName, final String description, final android.graphics.Bitmap thumbnail,
                                                          final SupportMode supportMode, final List<YMKPrimitiveData.Effect> effects,
                                                          final boolean notifyChange) {
        final com.google.common.util.concurrent.SettableFuture<String> future = com.google.common.util.concurrent.SettableFuture.create();
        Single.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                String lookGuid = java.util.UUID.randomUUID().toString();
                TemplateFiles.prepareDirectory();
                String thumbnailPath = thumbnail != null ? TemplateFiles.saveSample(lookGuid, thumbnail) : "";
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                database.beginTransaction();
                try {
                    ContentValues look = new ContentValues();
                    look.put("GUID", lookGuid);
                    look.put("Name", lookName);
                    look.put("Thumbnail", thumbnailPath);
                    look.put("Type", LookType.USERMADE.getKey());
                    look.put("SupportMode", (supportMode != null ? supportMode : SupportMode.ALL).name());
                    look.put("Source", YMKPrimitiveData.SourceType.CUSTOM.name());
                    look.put("MakeupItemId", 0);
                    database.insertOrThrow(YmkDatabaseHelper.queryString(database, "Look"), null, look);
                    for (YMKPrimitiveData.Effect effect : effects) {
                        ContentValues values = new ContentValues();
                        values.put("LookGUID", lookGuid);
                        values.put("Feature", effect.getBeautyMode().name());
                        values.put("PatternGUID", effect.getPatternGuid());
                        values.put("PaletteGUID", effect.getPaletteGuid());
                        database.insertOrThrow(YmkDatabaseHelper.queryString(database, "LookEffect"), null, values);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                if (notifyChange)
                    TemplateUtils.notifyTemplatesChanged();
                return lookGuid;
            }
        }).subscribeOn(YmkDatabaseHelper.queryScheduler).subscribe(new Consumer<String>() {
            @Override
            public void accept(String guid) {
                future.set(guid);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                future.setException(t);
            }
        });
        return future;
    }

    public static void renameLook(String lookGuid, String name) {
        SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
        ContentValues values = new ContentValues();
        values.put("Name", name);
        database.update(YmkDatabaseHelper.queryString(database, "Look"), values, "GUID=?", new String[]{lookGuid});
    }

    /** The pattern with this GUID, or Pattern.EMPTY when the database holds none. */
    public static YMKPrimitiveData.Pattern getPattern(String patternGuid) {
        Cursor cursor = YmkDatabaseHelper.getReadableDatabase2().rawQuery("SELECT SkuGUID, Source, Name, Thumbnail FROM Pattern WHERE GUID=?",
                new String[]{patternGuid});
        try {
            if (!cursor.moveToFirst())
                return YMKPrimitiveData.Pattern.EMPTY;
            return new YMKPrimitiveData.Pattern(patternGuid, cursor.getString(0), sourceOf(cursor.getString(1)),
                    new LocaleText(cursor.getString(2)).localeText, cursor.getString(3));
        } finally {
            cursor.close();
        }
    }

    /** The patterns of the feature: the built-in ones, with the downloaded and custom ones too when asked. */
    public static List<String> getPatterns(BeautyMode beautyMode, boolean withAdded) {
        return withAdded
                ? queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT GUID FROM Pattern WHERE Feature=?", new String[]{beautyMode.name()})
                : getPatternIds(beautyMode, YMKPrimitiveData.SourceType.DEFAULT);
    }

    /** Emits whether a look's effect uses the pattern. */
    public static Single<Boolean> isPatternInUse(final String patternGuid) {
        return Single.fromCallable(() -> !queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT LookGUID FROM LookEffect WHERE PatternGUID=?", new String[]{patternGuid}).isEmpty())
                .subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    public static boolean hasPattern(String patternGuid) {
        return getPattern(patternGuid) != YMKPrimitiveData.Pattern.EMPTY;
    }

    /** The pattern is in the database, so the eyelashes list can show it. */
    public static boolean supportsEyelash(String patternGuid) {
        return hasPattern(patternGuid);
    }

    /** The palette has patterns in the database, so the mascara list can show it. */
    public static boolean supportsMascara(String paletteGuid) {
        return !PanelDataSource.PatternQuery.getPatternGuids(YmkDatabaseHelper.getReadableDatabase2(), paletteGuid,
                (YMKPrimitiveData.SourceType) null).isEmpty();
    }

    /** The patterns of the colour's palette. */
    public static List<YMKPrimitiveData.Pattern> getPatternsForColor(YMKPrimitiveData.ColorSample color) {
        final List<YMKPrimitiveData.Pattern> patterns = new ArrayList<>();
        for (String guid : PanelDataSource.PatternQuery.getPatternGuids(YmkDatabaseHelper.getReadableDatabase2(),
                color.getPaletteId(), (YMKPrimitiveData.SourceType) null)) {
            patterns.add(getPattern(guid));
        }
        return patterns;
    }

    private static boolean isFavorite(SQLiteDatabase database, String lookGuid) {
        return !queryStrings(database, "SELECT LookGUID FROM FavoriteLook WHERE LookGUID=?", new String[]{lookGuid}).isEmpty();
    }

    /** Adds the look to the favorites, once. */
    public static Single<FavoriteLookRecord> addFavoriteLook(final String lookGuid) {
        return Single.fromCallable(new Callable<FavoriteLookRecord>() {
            @Override
            public FavoriteLookRecord call() {
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                if (!isFavorite(database, lookGuid)) {
                    ContentValues values = new ContentValues();
                    values.put("LookGUID", lookGuid);
                    insert(database, "FavoriteLook", values);
                }
                LookInfo info = LookInfoDao.getByGuid(database, lookGuid);
                return new FavoriteLookRecord(info != null ? info : new LookInfo(lookGuid, 0));
            }
        });
    }

    /** Removes the look from the favorites: whether it was one, and whether it is a live look. */
    public static Single<Pair<Boolean, Boolean>> removeFavoriteLook(final String lookGuid) {
        return Single.fromCallable(new Callable<Pair<Boolean, Boolean>>() {
            @Override
            public Pair<Boolean, Boolean> call() {
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                int removed = database.delete(YmkDatabaseHelper.queryString(database, "FavoriteLook"), "LookGUID=?",
                        new String[]{lookGuid});
                return Pair.create(removed > 0, isLiveLook(database, lookGuid));
            }
        });
    }

    /**
     * Removes the look of that source, with its effects and favorite mark: whether it was there.
     * notifyChange tells the template listeners afterwards.
     */
    /** Deletes the looks (with their effects and favourite marks), whatever their source. */
    public static Completable deleteLooks(final List<String> lookGuids) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                database.beginTransaction();
                try {
                    for (String lookGuid : lookGuids) {
                        String[] guid = {lookGuid};
                        database.delete(YmkDatabaseHelper.queryString(database, "Look"), "GUID=?", guid);
                        database.delete(YmkDatabaseHelper.queryString(database, "LookEffect"), "LookGUID=?", guid);
                        database.delete(YmkDatabaseHelper.queryString(database, "FavoriteLook"), "LookGUID=?", guid);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                initialize(database);
            }
        });
    }

    public static Single<Boolean> deleteLook(final String lookGuid, final YMKPrimitiveData.SourceType source, final boolean notifyChange) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                int removed = database.delete(YmkDatabaseHelper.queryString(database, "Look"), "GUID=? AND Source=?",
                        new String[]{lookGuid, source.name()});
                if (removed > 0) {
                    database.delete(YmkDatabaseHelper.queryString(database, "LookEffect"), "LookGUID=?", new String[]{lookGuid});
                    database.delete(YmkDatabaseHelper.queryString(database, "FavoriteLook"), "LookGUID=?", new String[]{lookGuid});
                    initialize(database);
                }
                if (notifyChange)
                    TemplateUtils.notifyTemplatesChanged();
                return removed > 0;
            }
        });
    }

    private static boolean isLiveLook(SQLiteDatabase database, String lookGuid) {
        return !queryStrings(database, "SELECT GUID FROM Look WHERE GUID=? AND SupportMode IN (?,?)",
                new String[]{lookGuid, SupportMode.ALL.name(), SupportMode.LIVE.name()}).isEmpty();
    }

    public static Single<Boolean> isLiveLookSingle(final String lookGuid) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return isLiveLook(YmkDatabaseHelper.getReadableDatabase2(), lookGuid);
            }
        });
    }

    public static Single<Boolean> hasFavoriteLooks() {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT LookGUID FROM FavoriteLook",
                        new String[0]).isEmpty();
            }
        });
    }

    /** The favorite looks that came from one of the sources (SourceType names). */
    public static Single<List<String>> getFavoriteLooks(final List<String> sourceTypes) {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                        "SELECT GUID FROM Look WHERE GUID IN (SELECT LookGUID FROM FavoriteLook) AND Source IN ("
                                + placeholders(sourceTypes.size()) + ")", sourceTypes.toArray(new String[0]));
            }
        });
    }

    /** The GUIDs of the looks from the sources that support one of the modes. */
    public static List<String> getLookGuidsBySource(Collection<YMKPrimitiveData.SourceType> sources,
            Collection<SupportMode> supportModes) {
        List<String> args = new ArrayList<>();
        for (YMKPrimitiveData.SourceType source : sources)
            args.add(source.name());
        for (SupportMode mode : supportModes)
            args.add(mode.name());
        return queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT GUID FROM Look WHERE Source IN (" + placeholders(sources.size()) + ") AND SupportMode IN ("
                        + placeholders(supportModes.size()) + ")", args.toArray(new String[0]));
    }

    /** The makeup collections stored from the web store, on the database's query thread. */
    public static Single<Collection<CollectionInfo>> queryCollectionInfos() {
        return Single.fromCallable(new Callable<Collection<CollectionInfo>>() {
            @Override
            public Collection<CollectionInfo> call() {
                return MakeupCollectionDao.getAll(YmkDatabaseHelper.getReadableDatabase2());
            }
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    /** Whether the collection's look has been imported, so the app can apply it. */
    public static Single<Boolean> isCollectionSupported(final String guid) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return isLookInstalled(guid);
            }
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    /** The GUIDs of the looks from the sources (SourceType names). */
    public static Single<List<String>> queryLookGuidsBySource(final List<String> sourceTypes) {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT GUID FROM Look WHERE Source IN ("
                        + placeholders(sourceTypes.size()) + ")", sourceTypes.toArray(new String[0]));
            }
        });
    }

    /** The GUIDs of the makeup looks that the live camera lists: downloaded and default ones that support it. */
    public static Single<List<String>> getMakeupLookGUIDs() {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return getLookGuidsBySource(Arrays.asList(YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.DEFAULT),
                        Arrays.asList(SupportMode.ALL, SupportMode.LIVE));
            }
        });
    }

    /**
     * A text in several languages, as JSON from LocaleEnum names to texts; localeText is the one for
     * the device's language, else the default (def) one.
     */
    public static final class LocaleText {
        private static final String[][] LANGUAGES = {{"en", "enu"}, {"zh_TW", "cht"}, {"zh_HK", "cht"}, {"zh", "chs"},
                {"ja", "jpn"}, {"ko", "kor"}, {"de", "deu"}, {"es", "esp"}, {"fr", "fra"}, {"it", "ita"}, {"pl", "plk"},
                {"pt_BR", "ptb"}, {"pt", "prt"}, {"ru", "rus"}, {"nl", "nld"}, {"in", "idn"}, {"id", "idn"},
                {"ms", "mys"}, {"th", "tha"}, {"tr", "tur"}, {"fa", "fas"}};

        private final JSONObject texts;
        public final String localeText;

        public LocaleText() {
            this("");
        }

        public LocaleText(String json) {
            JSONObject parsed;
            try {
                parsed = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
            } catch (JSONException e) {
                parsed = new JSONObject();
            }
            texts = parsed;
            localeText = texts.optString(localeKey(Locale.getDefault()), texts.optString("def", ""));
        }

        private static String localeKey(Locale locale) {
            String language = locale.getLanguage();
            String full = language + "_" + locale.getCountry();
            for (String[] entry : LANGUAGES)
                if (entry[0].equals(full) || entry[0].equals(language))
                    return entry[1];
            return "def";
        }

        public JSONObject toJson() {
            try {
                return new JSONObject(texts.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The palette with this GUID, with its colors (the Color column holds them as RRGGBB, comma
     * separated), or ColorSample.EMPTY when the database holds none.
     */
    public static YMKPrimitiveData.ColorSample getPalette(String paletteGuid) {
        Cursor cursor = YmkDatabaseHelper.getReadableDatabase2().rawQuery("SELECT SkuGUID, Color, Intensity FROM Palette WHERE GUID=?",
                new String[]{paletteGuid});
        try {
            if (!cursor.moveToFirst())
                return YMKPrimitiveData.ColorSample.EMPTY;
            List<YMKPrimitiveData.Color> colors = new ArrayList<>();
            for (String rgb : TextUtils.split(cursor.getString(1) != null ? cursor.getString(1) : "", ",")) {
                YMKPrimitiveData.Color color = new YMKPrimitiveData.Color(0xFF000000 | Integer.parseInt(rgb.trim(), 16));
                color.setIntensity(cursor.getInt(2));
                colors.add(color);
            }
            YMKPrimitiveData.ColorSample sample = new YMKPrimitiveData.ColorSample(paletteGuid,
                    colors.isEmpty() ? YMKPrimitiveData.DEFAULT_COLOR : colors.get(0).getColor());
            sample.setSkuGuid(cursor.getString(0));
            sample.setColors(colors);
            sample.setColorIntensity(cursor.getInt(2));
            return sample;
        } finally {
            cursor.close();
        }
    }

    /** The GUIDs of the feature's palettes, in the order they were imported. */
    public static List<String> getPalettes(BeautyMode beautyMode) {
        return queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT GUID FROM Palette WHERE Feature=? ORDER BY _id", new String[]{beautyMode.name()});
    }

    /** The colours of the feature's palettes, palette by palette. */
    public static List<YMKPrimitiveData.Color> getMakeupColors(BeautyMode beautyMode) {
        List<YMKPrimitiveData.Color> colors = new ArrayList<>();
        for (String guid : queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT GUID FROM Palette WHERE Feature=? ORDER BY _id", new String[]{beautyMode.name()}))
            colors.addAll(getPalette(guid).getColors());
        return colors;
    }

    /** The palettes of a feature that hold the given number of colours (a hair dye's one- or two-colour group). */
    public static List<YMKPrimitiveData.ColorSample> getColorSamples(BeautyMode beautyMode, int colorCount) {
        List<YMKPrimitiveData.ColorSample> samples = new ArrayList<>();
        for (String guid : queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT GUID FROM Palette WHERE Feature=?", new String[]{beautyMode.name()})) {
            YMKPrimitiveData.ColorSample sample = getPalette(guid);
            if (sample.getColors().size() == colorCount)
                samples.add(sample);
        }
        return samples;
    }

    public static boolean hasColorSample(String paletteGuid) {
        return getPalette(paletteGuid) != YMKPrimitiveData.ColorSample.EMPTY;
    }

    /** The colors of the sample's palette as the database holds them; empty when it holds none. */
    public static List<YMKPrimitiveData.Color> getColors(YMKPrimitiveData.ColorSample sample) {
        List<YMKPrimitiveData.Color> colors = new ArrayList<>();
        for (YMKPrimitiveData.Color color : getPalette(sample.getGuid()).getColors())
            colors.add(new YMKPrimitiveData.Color(color));
        return colors;
    }

    /** The colors of every palette of the feature, palette by palette. */
    public static List<YMKPrimitiveData.Color> getColors(BeautyMode beautyMode) {
        List<YMKPrimitiveData.Color> colors = new ArrayList<>();
        for (String paletteGuid : queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT GUID FROM Palette WHERE Feature=?", new String[]{beautyMode.name()}))
            colors.addAll(getColors(getPalette(paletteGuid)));
        return colors;
    }

    /** Each colour of the sample's palette (getColors) as a sample of its own. */
    public static List<YMKPrimitiveData.ColorSample> getPaletteColors(YMKPrimitiveData.ColorSample sample) {
        List<YMKPrimitiveData.ColorSample> samples = new ArrayList<>();
        for (YMKPrimitiveData.Color color : getColors(sample))
            samples.add(new YMKPrimitiveData.ColorSample(color));
        return samples;
    }

    /** A two-colour palette as a colour group: its colours, under the first pattern that it goes with ("" when none). */
    public static ListenableFuture<YMKPrimitiveData.ColorGroup> getColorGroup(String paletteGuid) {
        List<String> patterns = getPatternIdsForColorSample(paletteGuid, null);
        return Futures.immediateFuture(new YMKPrimitiveData.ColorGroup(patterns.isEmpty() ? "" : patterns.get(0), getColors(getPalette(paletteGuid))));
    }

    /** The palette's colours as RRGGBB strings, in their order. */
    public static ListenableFuture<List<String>> getGroupColorIds(String paletteGuid) {
        List<String> ids = new ArrayList<>();
        for (YMKPrimitiveData.Color color : getPalette(paletteGuid).getColors())
            ids.add(String.format("%06X", color.getColor() & 0xFFFFFF));
        return Futures.immediateFuture(ids);
    }

    /** The palette's colours (getColors); the group and colour id do not narrow them, as no such link is stored. */
    public static ListenableFuture<List<YMKPrimitiveData.Color>> getPaletteColors(String groupGuid, String paletteGuid, String colorId) {
        return Futures.immediateFuture(getColors(getPalette(paletteGuid)));
    }

    /** The colour values of the palette's first colorCount colours, on the database's query thread. */
    public static Single<List<Integer>> getPaletteColors(String patternGuid, final String paletteGuid, final int colorCount) {
        return Single.fromCallable(new Callable<List<Integer>>() {
            @Override
            public List<Integer> call() {
                List<Integer> values = new ArrayList<>();
                for (YMKPrimitiveData.Color color : getPalette(paletteGuid).getColors())
                    if (values.size() < colorCount)
                        values.add(color.getColor());
                return values;
            }
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    public static Single<List<YMKPrimitiveData.Color>> queryColors(final YMKPrimitiveData.ColorSample sample) {
        return Single.fromCallable(new Callable<List<YMKPrimitiveData.Color>>() {
            @Override
            public List<YMKPrimitiveData.Color> call() {
                return getColors(sample);
            }
        });
    }

    /** The palette's colors as the database holds them (getColors); the pattern does not change them. */
    public static Single<List<YMKPrimitiveData.Color>> getColorsSingle(String patternGuid, final String paletteGuid) {
        return Single.fromCallable(new Callable<List<YMKPrimitiveData.Color>>() {
            @Override
            public List<YMKPrimitiveData.Color> call() {
                return getColors(getPalette(paletteGuid));
            }
        });
    }

    /** The palette itself when the database holds it, else none: no pattern positions are stored to narrow it. */
    public static Single<List<String>> getPaletteGuids(String paletteGuid, List<Integer> positions) {
        return Single.just(hasColorSample(paletteGuid) ? Collections.singletonList(paletteGuid) : Collections.<String>emptyList());
    }

    public static Single<YMKPrimitiveData.Look> queryLook(final String lookGuid) {
        return Single.fromCallable(new Callable<YMKPrimitiveData.Look>() {
            @Override
            public YMKPrimitiveData.Look call() {
                return getLook(lookGuid);
            }
        });
    }

    public static String getLookName(String lookGuid) {
        return getLook(lookGuid).getName();
    }

    /** The title a look's detail shows: its name as the database keeps it (a renamed look's new name), else the look's own. */
    public static String getTitleText(YMKPrimitiveData.Look look) {
        String name = getLookName(look.getGuid());
        return TextUtils.isEmpty(name) ? look.getName() : name;
    }

    /** The names of the looks from the source. */
    public static List<String> getLookNames(YMKPrimitiveData.SourceType source) {
        return queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT Name FROM Look WHERE Source=?",
                new String[]{source.name()});
    }

    public static LookInfo getLookInfo(String lookGuid) {
        return LookInfoDao.getByGuid(YmkDatabaseHelper.getReadableDatabase2(), lookGuid);
    }

    private static final String DEFAULT_ORIGINAL_LOOK = "default_original_looks";

    /** The look as the looks pages hold it; a look that the database lacks gives the default original look's. */
    public static YMKPrimitiveData.BaseResponse getLookData(String lookGuid) {
        YMKPrimitiveData.Look look = getLook(lookGuid);
        if (look == YMKPrimitiveData.Look.EMPTY)
            return new YMKPrimitiveData.BaseResponse(DEFAULT_ORIGINAL_LOOK, "", YMKPrimitiveData.SourceType.DEFAULT, false, look);
        return new YMKPrimitiveData.BaseResponse(lookGuid, look.getThumbnail(), look.getSourceType(), false, look);
    }

    public static Observable<YMKPrimitiveData.BaseResponse> getLookDataObservable(final String lookGuid) {
        return Observable.fromCallable(new Callable<YMKPrimitiveData.BaseResponse>() {
            @Override
            public YMKPrimitiveData.BaseResponse call() {
                return getLookData(lookGuid);
            }
        });
    }

    /** The title of the look that the data holds (getTitleText); empty for any other data. */
    public static String getTitle(YMKPrimitiveData.BaseResponse data) {
        return data.getValue() instanceof YMKPrimitiveData.Look ? getTitleText((YMKPrimitiveData.Look) data.getValue()) : "";
    }

    /** The look came with the app. */
    public static boolean isBuiltIn(YMKPrimitiveData.BaseResponse data) {
        return data.getSourceType() == YMKPrimitiveData.SourceType.DEFAULT;
    }

    /** The looks of the GUIDs that the database holds, in the GUIDs' order. */
    public static Observable<List<YMKPrimitiveData.Look>> queryLooks(final List<String> lookGuids) {
        return Observable.fromCallable(new Callable<List<YMKPrimitiveData.Look>>() {
            @Override
            public List<YMKPrimitiveData.Look> call() {
                List<YMKPrimitiveData.Look> looks = new ArrayList<>();
                for (String guid : lookGuids) {
                    YMKPrimitiveData.Look look = getLook(guid);
                    if (look != YMKPrimitiveData.Look.EMPTY)
                        looks.add(look);
                }
                return looks;
            }
        });
    }

    /** Stores the makeup collection bought in the web store (its payload as JSON), replacing the one stored before. */
    public static Completable saveCollection(final IAPWebStoreHelper.Payload payload) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                ContentValues values = new ContentValues();
                values.put("CollectionGUID", payload.collectionGUID);
                values.put("CollectionMeta", GsonHelper.GSON.toJson(payload));
                if (database.update(YmkDatabaseHelper.queryString(database, "MakeupCollection"), values, "CollectionGUID=?",
                        new String[]{payload.collectionGUID}) == 0) {
                    values.put("is_read", 0);
                    insert(database, "MakeupCollection", values);
                }
            }
        });
    }

    /**
     * Stores one downloaded item of a makeup collection: the stored collection keeps the items it
     * listed and gains the payload's item of the guid (a collection stored first this way lists that one).
     */
    public static Completable saveCollectionItem(final IAPWebStoreHelper.Payload payload, final String itemGuid) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                List<String> metas = queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                        "SELECT CollectionMeta FROM MakeupCollection WHERE CollectionGUID=?", new String[]{payload.collectionGUID});
                IAPWebStoreHelper.Payload saved = GsonHelper.GSON.fromJson(GsonHelper.GSON.toJson(payload), IAPWebStoreHelper.Payload.class);
                saved.subItems = metas.isEmpty() ? new ArrayList<IAPWebStoreHelper.SubItemInfo>()
                        : GsonHelper.GSON.fromJson(metas.get(0), IAPWebStoreHelper.Payload.class).subItems;
                boolean listed = false;
                for (IAPWebStoreHelper.SubItemInfo item : saved.subItems)
                    listed |= item.guid.equals(itemGuid);
                for (IAPWebStoreHelper.SubItemInfo item : payload.subItems)
                    if (!listed && item.guid.equals(itemGuid))
                        saved.subItems.add(item);
                saveCollection(saved).blockingAwait();
            }
        });
    }

    public static Completable deleteCollection(final String collectionGuid) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                database.delete(YmkDatabaseHelper.queryString(database, "MakeupCollection"), "CollectionGUID=?", new String[]{collectionGuid});
            }
        });
    }

    /** The items of every stored makeup collection, as their payloads list them. */
    public static Single<List<CollectionSubItem>> getCollectionSubItems() {
        return queryCollectionInfos().map(new Function<Collection<CollectionInfo>, List<CollectionSubItem>>() {
            @Override
            public List<CollectionSubItem> apply(Collection<CollectionInfo> infos) {
                List<CollectionSubItem> items = new ArrayList<>();
                for (CollectionInfo info : infos) {
                    IAPWebStoreHelper.Payload payload = GsonHelper.GSON.fromJson(info.getCollectionMeta(), IAPWebStoreHelper.Payload.class);
                    for (IAPWebStoreHelper.SubItemInfo item : payload.subItems)
                        items.add(new CollectionSubItem(info.getCollectionGuid(), item.apiType, item.type, item.guid, item.skuGUID, "", ""));
                }
                return items;
            }
        });
    }

    /** Deletes every stored makeup collection. */
    public static Completable deleteMakeupCollection() {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                database.delete(YmkDatabaseHelper.queryString(database, "MakeupCollection"), null, null);
            }
        });
    }

    /** Reads the GUIDs that the database holds again (initialize), the stored collections' looks among them. */
    public static Completable refreshCollection() {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                initialize(null);
            }
        });
    }

    /** The masks of the pattern (getMasks) on the database's query thread. */
    public static Single<List<YMKPrimitiveData.Mask>> queryMasks(final String patternGuid) {
        return Single.fromCallable(new Callable<List<YMKPrimitiveData.Mask>>() {
            @Override
            public List<YMKPrimitiveData.Mask> call() {
                return getMasks(patternGuid);
            }
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    /** The GUIDs of the palettes of a feature that hold the given number of colours (getColorSamples). */
    public static List<String> getFeatureIDs(BeautyMode beautyMode, int colorCount) {
        List<String> guids = new ArrayList<>();
        for (YMKPrimitiveData.ColorSample sample : getColorSamples(beautyMode, colorCount))
            guids.add(sample.getGuid());
        return guids;
    }

    /** Extra built-in lipstick palettes beyond the one-colour pages. The project holds none: empty. */
    public static List<String> getAllPerfectWoColorLipstickPalettes() {
        return new ArrayList<>();
    }

    /** The GUIDs of the palettes that the SKU brought. */
    public static List<String> getPaletteIds(String skuGuid, List<ItemSubType> subTypes) {
        return queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT GUID FROM Palette WHERE SkuGUID=?", new String[]{skuGuid});
    }

    /** The GUIDs of the patterns and palettes that the SKU brought. */
    public static List<String> getItemIds(String skuGuid, ItemSubType[] subTypes) {
        return queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT GUID FROM Pattern WHERE SkuGUID=? UNION SELECT GUID FROM Palette WHERE SkuGUID=?", new String[]{skuGuid, skuGuid});
    }

    /** Reads the look's type on the query threads and hands it to the consumer on the main thread. */
    public static Disposable observeLookType(final String lookGuid, Consumer<LookType> consumer) {
        return Single.fromCallable(new Callable<LookType>() {
            @Override
            public LookType call() {
                return getLookType(lookGuid);
            }
        }).subscribeOn(YmkDatabaseHelper.queryScheduler).observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Log.e(TAG, "observeLookType " + lookGuid, e);
                    }
                });
    }

    /** The patterns that the palette goes with, from the source. */
    public static List<String> getPatternIdsForColorSample(String paletteGuid, YMKPrimitiveData.SourceType source) {
        return PanelDataSource.PatternQuery.getPatternGuids(YmkDatabaseHelper.getReadableDatabase2(), paletteGuid, source);
    }

    /** getPatternIdsForColorSample on the database's query thread; a null source takes every source. */
    public static Single<List<String>> getPatternIdsSingle(final String paletteGuid, final YMKPrimitiveData.SourceType source) {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return getPatternIdsForColorSample(paletteGuid, source);
            }
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    /** Links the palette to another pattern (a lipstick finish: its type name) in place of the one it goes with. */
    public static Completable changePattern(final String patternGuid, final String paletteGuid, final String newPatternGuid) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                ContentValues values = new ContentValues();
                values.put("PatternGUID", newPatternGuid);
                database.update(YmkDatabaseHelper.queryString(database, "PatternPalette"), values, "PatternGUID=? AND PaletteGUID=?",
                        new String[]{patternGuid, paletteGuid});
            }
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    /** The palette data of the pattern's first palette (getDefaultPaletteGuid); ColorSample.EMPTY when it has none. */
    public static YMKPrimitiveData.ColorSample getPrimitiveData(String patternGuid) {
        return getPalette(getDefaultPaletteGuid(patternGuid));
    }

    /** The first palette that the pattern goes with, or an empty string when it has none. */
    public static String getDefaultPaletteGuid(String patternGuid) {
        List<String> guids = queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                "SELECT PaletteGUID FROM PatternPalette WHERE PatternGUID=? ORDER BY _id", new String[]{patternGuid});
        return guids.isEmpty() ? "" : guids.get(0);
    }

    /** The engine setting (MakeupState, MakeupColorSet...) that a panel's effect task carries; null when it carries none. */
    public static Object convertSetting(ApplyEffectCtrl.EffectTask setting) {
        return setting.getMakeupState();
    }

    /**
     * Keeps a mode's live setting as the live makeup state before the engine applies it, so a
     * callback or a reopened panel already reads the new selection.
     */
    public static void setLiveSetting(BeautyMode beautyMode, ApplyEffectCtrl.EffectTask setting) {
        LiveLookManager.getInstance().record(setting);
    }

    /** Keeps a mode's live makeup state (a face contour's MakeupState) before the engine applies it. */
    public static void setLiveSetting(BeautyMode beautyMode, MakeupState makeupState) {
        LiveLookManager.getInstance().setMakeupState(beautyMode, makeupState);
    }

    /** Keeps the pattern chosen for a mode as the live makeup state's. */
    public static void savePatternId(BeautyMode beautyMode, String patternGuid) {
        LiveLookManager.getInstance().setPatternGuid(beautyMode, patternGuid);
    }

    /** Keeps a mode's live setting (setLiveSetting) with the SKU set it came from. */
    public static void setLiveSetting(BeautyMode beautyMode, ApplyEffectCtrl.EffectTask setting, String skuSetGuid) {
        setLiveSetting(beautyMode, setting);
        LiveLookManager.getInstance().setSkuSetGuid(beautyMode, skuSetGuid);
    }

    /**
     * Keeps the colours picked for the palette, with the pattern, as the palette's saved info (its
     * other saved values stay), so the panel shows them when it opens again.
     */
    public static Completable applyCustomPalette(YMKPrimitiveData.ColorSample palette, YMKPrimitiveData.Pattern pattern,
            YMKPrimitiveData.Look look, BeautyMode beautyMode) {
        return applyCustomPalette(palette, pattern, look.getGuid(), beautyMode);
    }

    public static Completable applyCustomPalette(final YMKPrimitiveData.ColorSample palette, final YMKPrimitiveData.Pattern pattern,
            String lookGuid, BeautyMode beautyMode) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                storePickedColors(pattern.getGuid(), palette);
            }
        });
    }

    /** applyCustomPalette for a palette picked without a pattern: it is kept with the first pattern it goes with. */
    public static Completable applyColorSample(final YMKPrimitiveData.ColorSample palette, long imageId, BeautyMode beautyMode) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                List<String> patterns = getPatternIdsForColorSample(palette.getGuid(), null);
                storePickedColors(patterns.isEmpty() ? "" : patterns.get(0), palette);
            }
        });
    }

    public static Completable applyColorSample(YMKPrimitiveData.ColorSample palette, String lookGuid, BeautyMode beautyMode) {
        return applyColorSample(palette, 0L, beautyMode);
    }

    public static Completable applyColorSample(YMKPrimitiveData.ColorSample palette, YMKPrimitiveData.Look look, BeautyMode beautyMode) {
        return applyColorSample(palette, 0L, beautyMode);
    }

    /** The app's string that a pattern's name key names; a key naming none gets the empty string. */
    public static int getNameResId(String nameKey) {
        Context context = AppContext.getContext();
        int id = TextUtils.isEmpty(nameKey) ? 0 : context.getResources().getIdentifier(nameKey, "string", context.getPackageName());
        return id != 0 ? id : welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.empty_string;
    }

    /** The intensities of the palette's colours, in their order, as the database holds them. */
    public static List<Integer> getIntensities(String patternGuid, String paletteGuid) {
        List<Integer> intensities = new ArrayList<>();
        for (YMKPrimitiveData.Color color : getPalette(paletteGuid).getColors())
            intensities.add(color.getIntensity());
        return intensities;
    }

    /** The alphas of the palette's colours, colour by colour. */
    public static List<Integer> loadAlphas(String patternGuid, String paletteGuid) {
        List<Integer> alphas = new ArrayList<>();
        for (YMKPrimitiveData.Color color : getPalette(paletteGuid).getColors())
            alphas.add(color.getAlpha());
        return alphas;
    }

    /** getIntensities on the database's query thread. */
    public static Single<List<Integer>> queryIntensities(final String patternGuid, final String paletteGuid) {
        return Single.fromCallable(new Callable<List<Integer>>() {
            @Override
            public List<Integer> call() {
                return getIntensities(patternGuid, paletteGuid);
            }
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    /** The palette's intensity, or -1 when the database holds no such palette. */
    public static int getIntensity(String patternGuid, String paletteGuid) {
        List<String> intensities = queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT Intensity FROM Palette WHERE GUID=?",
                new String[]{paletteGuid});
        return intensities.isEmpty() || TextUtils.isEmpty(intensities.get(0)) ? -1 : Integer.parseInt(intensities.get(0));
    }

    /** The palette's place among the palettes that the pattern goes with, or -1 when it goes with none. */
    public static int findIndex(String patternGuid, String paletteGuid) {
        return PanelDataSource.PatternQuery.getPaletteGuids(YmkDatabaseHelper.getReadableDatabase2(), patternGuid, null).indexOf(paletteGuid);
    }

    private static void storePickedColors(String patternGuid, YMKPrimitiveData.ColorSample palette) {
        SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
        PanelDataSource.PanelDataState.PaletteInfo saved = PanelDataSource.PatternQuery.getPaletteInfo(database, patternGuid, palette.getGuid());
        List<YMKPrimitiveData.Color> colors = palette.getColors();
        String color = colors.isEmpty() ? "" : String.valueOf(colors.get(0).getColor());
        PanelDataSource.PatternQuery.savePaletteInfo(database, patternGuid, palette.getGuid(), saved.withColor(color));
    }

    /**
     * Deletes the patterns and palettes of the SKUs from the live tables, with their masks and links, except
     * the kept templates; false when the delete failed and nothing was deleted.
     */
    public static boolean deleteSkuTemplates(final SQLiteDatabase database, List<String> skuGuids, Collection<String> keptTemplateIds) {
        final List<String> guids = new ArrayList<>();
        for (String table : new String[]{"Pattern", "Palette"}) {
            List<String> args = new ArrayList<>(skuGuids);
            args.addAll(keptTemplateIds);
            guids.addAll(queryStrings(database, "SELECT GUID FROM " + YmkDatabaseHelper.queryString(database, table)
                    + " WHERE SkuGUID IN (" + placeholders(skuGuids.size()) + ") AND GUID NOT IN ("
                    + placeholders(keptTemplateIds.size()) + ")", args.toArray(new String[0])));
        }
        try {
            CursorHelper.runInTransaction(database, new Runnable() {
                @Override
                public void run() {
                    for (String guid : guids) {
                        String[] arg = new String[]{guid};
                        database.delete(YmkDatabaseHelper.queryString(database, "Pattern"), "GUID=?", arg);
                        database.delete(YmkDatabaseHelper.queryString(database, "Palette"), "GUID=?", arg);
                        database.delete(YmkDatabaseHelper.queryString(database, "PatternMask"), "PatternGUID=?", arg);
                        database.delete(YmkDatabaseHelper.queryString(database, "PatternPalette"), "PatternGUID=? OR PaletteGUID=?",
                                new String[]{guid, guid});
                    }
                }
            }, YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA_AND_TEMPLATE);
        } catch (RuntimeException e) {
            Log.e(TAG, "deleteSkuTemplates", e);
            return false;
        }
        initialize(database);
        return true;
    }

    /** The effects that make up the look: each feature with its palette and pattern, in their stored order. */
    public static List<YMKPrimitiveData.Effect> getEffectsOfLook(YMKPrimitiveData.Look look) {
        List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        Cursor cursor = YmkDatabaseHelper.getReadableDatabase2().rawQuery(
                "SELECT Feature, PaletteGUID, PatternGUID FROM LookEffect WHERE LookGUID=?", new String[]{look.getGuid()});
        try {
            while (cursor.moveToNext()) {
                BeautyMode mode;
                try {
                    mode = BeautyMode.valueOf(cursor.getString(0));
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "getEffectsOfLook: unknown feature " + cursor.getString(0));
                    continue;
                }
                effects.add(new YMKPrimitiveData.Effect(mode, cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return effects;
    }

    public static Single<Boolean> isFavoriteLook(final String lookGuid) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return isFavorite(YmkDatabaseHelper.getReadableDatabase2(), lookGuid);
            }
        });
    }

    /** Adds the look to the favorites or removes it. */
    public static void setLookFavorite(YMKPrimitiveData.Look look, boolean favorite) {
        if (favorite)
            addFavoriteLook(look.getGuid()).blockingGet();
        else
            removeFavoriteLook(look.getGuid()).blockingGet();
    }

    /** Keeps a downloaded look's flag as its favorite mark (table FavoriteLook), as LookEffectItem sets both. */
    public static void setLookDownloadable(YMKPrimitiveData.BaseResponse data, boolean downloadable) {
        if (downloadable)
            addFavoriteLook(data.getId()).blockingGet();
        else
            removeFavoriteLook(data.getId()).blockingGet();
    }

    /** The favorite looks that the makeup camera can apply (live looks). */
    public static Single<List<String>> getMakeupCamFavoriteLookGuids() {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                        "SELECT GUID FROM Look WHERE GUID IN (SELECT LookGUID FROM FavoriteLook) AND SupportMode IN (?,?)",
                        new String[]{SupportMode.ALL.name(), SupportMode.LIVE.name()});
            }
        });
    }

    /** The first pattern that the palette goes with, or Pattern.EMPTY when it goes with none. */
    public static Single<YMKPrimitiveData.Pattern> getPatternOfPalette(final String paletteGuid) {
        return Single.fromCallable(new Callable<YMKPrimitiveData.Pattern>() {
            @Override
            public YMKPrimitiveData.Pattern call() {
                List<String> patterns = PanelDataSource.PatternQuery.getPatternGuids(YmkDatabaseHelper.getReadableDatabase2(),
                        paletteGuid, null);
                return patterns.isEmpty() ? YMKPrimitiveData.Pattern.EMPTY : getPattern(patterns.get(0));
            }
        });
    }

    /**
     * The patterns that the palette goes with (table PatternPalette), from the source or from any when it is null.
     * The sub palette and the pattern positions are not stored by the templates, so they narrow nothing.
     */
    public static Single<List<String>> queryPatternGuids(final String paletteGuid, String subPaletteId, List<Integer> positions,
            final YMKPrimitiveData.SourceType source) {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return PanelDataSource.PatternQuery.getPatternGuids(YmkDatabaseHelper.getReadableDatabase2(), paletteGuid, source);
            }
        });
    }

    /** The intensities of the palette's colours: the templates keep no intensities per sub palette. */
    public static Single<List<Integer>> querySubPaletteIntensities(String patternGuid, String paletteGuid, String subPaletteId) {
        return queryIntensities(patternGuid, paletteGuid);
    }

    /** The makeup ids that a palette matches at the positions: no table holds them, so none. */
    public static Single<List<String>> getMatchedIds(String paletteGuid, List<Integer> positions) {
        return Single.just(Collections.<String>emptyList());
    }

    /** The makeup ids that a hair dye palette matches: no table holds them, so none. */
    public static Single<List<String>> getHairDyeMatchedIds(String paletteGuid) {
        return Single.just(Collections.<String>emptyList());
    }

    /** The name of a lipstick finish type: the project holds no finish names, so the empty string. */
    public static int getFinishTypeNameRes(String finishType) {
        return welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.empty_string;
    }

    /** The lipstick style of the palette, as its template or the built-in data gives it; null where it gives none. */
    public static YMKPrimitiveData.LipstickStyle getLipstickStyle(String paletteGuid) {
        final List<String> styles = TextUtils.isEmpty(paletteGuid) ? Collections.<String>emptyList()
                : queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT Style FROM Palette WHERE GUID=?", new String[]{paletteGuid});
        return styles.isEmpty() || TextUtils.isEmpty(styles.get(0)) ? null
                : new YMKPrimitiveData.LipstickStyle(styles.get(0), YMKPrimitiveData.LipstickStyle.Style.fromName(styles.get(0)));
    }

    /** The masks of the pattern, in their template order. */
    public static List<YMKPrimitiveData.Mask> getMasks(String patternGuid) {
        List<YMKPrimitiveData.Mask> masks = new ArrayList<>();
        try (Cursor cursor = YmkDatabaseHelper.getReadableDatabase2().rawQuery("SELECT Path, Position FROM PatternMask WHERE PatternGUID=?",
                new String[]{patternGuid})) {
            while (cursor.moveToNext()) {
                YMKPrimitiveData.Mask mask = new YMKPrimitiveData.Mask(patternGuid);
                mask.setPath(cursor.getString(0));
                mask.setPosition(cursor.getString(1)); // the region the mask paints (the face contour's sub type)
                masks.add(mask);
            }
        }
        return masks;
    }

    /** The palette info saved for the pattern and palette, or PanelDataState.EMPTY when none is. */
    public static PanelDataSource.PanelDataState.PaletteInfo getPaletteInfo(String patternGuid, String paletteGuid) {
        return PanelDataSource.PatternQuery.getPaletteInfo(YmkDatabaseHelper.getReadableDatabase2(), patternGuid, paletteGuid);
    }

    public static Completable updatePaletteInfo(final String patternGuid, final String paletteGuid,
                                                final PanelDataSource.PanelDataState.PaletteInfo info) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                PanelDataSource.PatternQuery.savePaletteInfo(YmkDatabaseHelper.getWritableDatabase2(), patternGuid, paletteGuid, info);
            }
        });
    }

    /** The palette info of the colours alone: the first colour's value; the other values stay unset. */
    public static PanelDataSource.PanelDataState.PaletteInfo createPaletteInfo(Iterable<? extends YMKPrimitiveData.Color> colors) {
        String color = "";
        for (YMKPrimitiveData.Color first : colors) {
            color = String.valueOf(first.getColor());
            break;
        }
        return new PanelDataSource.PanelDataState.PaletteInfo(color, "", "", "", "", "", "", "", "", "", "", "", "", "");
    }

    public static TemplateData getTemplateData(String patternGuid) {
        return new TemplateData(getMasks(patternGuid));
    }

    /** What a pattern's template holds for the panels: its masks. */
    public static final class TemplateData {
        private final List<YMKPrimitiveData.Mask> masks;

        TemplateData(List<YMKPrimitiveData.Mask> masks) {
            this.masks = masks;
        }

        public int getMaskCount() {
            return masks.size();
        }

        public YMKPrimitiveData.Mask getMask(int index) {
            return masks.get(index);
        }

        /** The colours of a mask (a colour set of the accessory). The templates name none for their masks: none. */
        public List<YMKPrimitiveData.Color> getColors(int index) {
            return Collections.emptyList();
        }
    }

    /** The engine parameters of an effect: its feature, pattern, SKU (set) and intensity. */
    public static EffectParams toEffectParams(ApplyEffectCtrl.EffectTask task) {
        return new EffectParams.Builder().setBeautyMode(task.getBeautyMode()).setPatternId(task.getPatternGuid())
                .setSkuId(task.getSkuSetGuid()).setIntensity(task.getIntensity()).build();
    }

    /** The colour set that the effect was built with (EffectBuilder.setItems or setColorSet). */
    public static MakeupColorSet createMakeupColorSet(ApplyEffectCtrl.EffectTask task) {
        return (MakeupColorSet) task.getMakeupState();
    }

    /** The downloaded collage templates of the event. */
    public static Collection<CollageTemplateSource.CollageTemplate> getEventCollageTemplates(String eventId) {
        return CollageTemplateSource.getInstance().getCollagesByIds(
                new ArrayList<>(EventTemplateDao.getTemplateGuids(YmkDatabaseHelper.getReadableDatabase2(), eventId)));
    }

    /** The SKU sets downloaded from the server: tables SkuSet, SkuSetItem and SkuSetPattern. */
    public static final class SkuSets {
        private static final Gson GSON = new Gson();
        private static final String[] SET_COLUMNS = {"SkuSetId", "Type", "Name", "Thumbnail", "ShoppingUrl", "Vendor",
                "CustomerId", "MakeupVersion", "LastModified"};

        private SkuSets() {
        }

        /** Stores the sets, each replacing its earlier rows. */
        public static Completable saveSkuSets(final List<SkuSetResponse.SkuSet2> skuSets) {
            return Completable.fromAction(new Action() {
                @Override
                public void run() {
                    SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                    database.beginTransaction();
                    try {
                        for (SkuSetResponse.SkuSet2 skuSet : skuSets)
                            save(database, skuSet);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
            });
        }

        private static void save(SQLiteDatabase database, SkuSetResponse.SkuSet2 skuSet) {
            String[] id = {skuSet.skuSetId};
            for (String table : new String[]{"SkuSet", "SkuSetItem", "SkuSetPattern"})
                database.delete(YmkDatabaseHelper.queryString(database, table), "SkuSetId=?", id);
            Object[] values = {skuSet.skuSetId, skuSet.type, skuSet.name, skuSet.thumbnail, skuSet.shoppingUrl,
                    skuSet.vendor, skuSet.customerId, skuSet.makeupVersion, skuSet.lastModified};
            ContentValues set = new ContentValues();
            for (int i = 0; i < SET_COLUMNS.length; i++)
                set.put(SET_COLUMNS[i], values[i] != null ? String.valueOf(values[i]) : null);
            insert(database, "SkuSet", set);
            for (SkuSetResponse.SkuItemKey item : skuSet.getItems()) {
                ContentValues row = new ContentValues();
                row.put("SkuSetId", skuSet.skuSetId);
                row.put("SkuGUID", item.skuGuid);
                row.put("ItemGUID", item.itemGuid);
                insert(database, "SkuSetItem", row);
            }
            for (SkuSetResponse.SupportedPattern pattern : skuSet.getSupportedPatterns()) {
                ContentValues row = new ContentValues();
                row.put("SkuSetId", skuSet.skuSetId);
                row.put("PatternGUID", pattern.patternGuid);
                row.put("Thumbnail", pattern.thumbnail);
                row.put("OmbreRange", String.valueOf(pattern.ombreRange));
                row.put("OmbreLineOffset", String.valueOf(pattern.ombreLineOffset));
                row.put("ColorReferences", GSON.toJson(pattern.getColorReferences()));
                insert(database, "SkuSetPattern", row);
            }
        }

        /** The sets of one feature type. */
        public static Single<List<SkuSet>> getSkuSets(final String type) {
            return Single.fromCallable(new Callable<List<SkuSet>>() {
                @Override
                public List<SkuSet> call() {
                    List<SkuSet> sets = new ArrayList<>();
                    Cursor cursor = YmkDatabaseHelper.getReadableDatabase2().query("SkuSet", SET_COLUMNS, "Type=?",
                            new String[]{type}, null, null, "_id");
                    try {
                        while (cursor.moveToNext())
                            sets.add(new SkuSet(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                                    Integer.parseInt(cursor.getString(7)), Long.parseLong(cursor.getString(8))));
                    } finally {
                        cursor.close();
                    }
                    return sets;
                }
            }).subscribeOn(YmkDatabaseHelper.queryScheduler);
        }

        public static Single<Collection<SkuSetItem>> getSkuSetItems(final String skuSetId) {
            return Single.fromCallable(new Callable<Collection<SkuSetItem>>() {
                @Override
                public Collection<SkuSetItem> call() {
                    List<SkuSetItem> items = new ArrayList<>();
                    Cursor cursor = YmkDatabaseHelper.getReadableDatabase2().query("SkuSetItem",
                            new String[]{"SkuGUID", "ItemGUID"}, "SkuSetId=?", new String[]{skuSetId}, null, null, "_id");
                    try {
                        while (cursor.moveToNext())
                            items.add(new SkuSetItem(skuSetId, cursor.getString(0), cursor.getString(1)));
                    } finally {
                        cursor.close();
                    }
                    return items;
                }
            }).subscribeOn(YmkDatabaseHelper.queryScheduler);
        }

        public static Single<Collection<SkuSetSupportedPattern>> getSupportedPatterns(final String skuSetId) {
            return Single.fromCallable(new Callable<Collection<SkuSetSupportedPattern>>() {
                @Override
                public Collection<SkuSetSupportedPattern> call() {
                    List<SkuSetSupportedPattern> patterns = new ArrayList<>();
                    Cursor cursor = YmkDatabaseHelper.getReadableDatabase2().query("SkuSetPattern",
                            new String[]{"PatternGUID", "Thumbnail", "OmbreRange", "OmbreLineOffset", "ColorReferences"},
                            "SkuSetId=?", new String[]{skuSetId}, null, null, "_id");
                    try {
                        while (cursor.moveToNext()) {
                            Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = new EnumMap<>(SkuSetSupportedPattern.MetadataKeys.class);
                            metadata.put(SkuSetSupportedPattern.MetadataKeys.THUMBNAIL, cursor.getString(1));
                            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, cursor.getString(2));
                            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, cursor.getString(3));
                            metadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, cursor.getString(4));
                            patterns.add(new SkuSetSupportedPattern.Builder(skuSetId).setPatternGuid(cursor.getString(0))
                                    .setMetadata(metadata).build());
                        }
                    } finally {
                        cursor.close();
                    }
                    return patterns;
                }
            }).subscribeOn(YmkDatabaseHelper.queryScheduler);
        }

        /** The SKU guids of the items of the sets. */
        public static Single<Set<String>> getSkuGuids(final List<String> skuSetIds) {
            return Single.fromCallable(new Callable<Set<String>>() {
                @Override
                public Set<String> call() {
                    return new HashSet<>(queryStrings(YmkDatabaseHelper.getReadableDatabase2(),
                            "SELECT SkuGUID FROM SkuSetItem WHERE SkuSetId IN (" + placeholders(skuSetIds.size()) + ")",
                            skuSetIds.toArray(new String[0])));
                }
            }).subscribeOn(YmkDatabaseHelper.queryScheduler);
        }
    }
    /** The patterns of the SKU sets as the hair panels edit them: table SkuSetPattern. */
    public static final class SkuSetPatterns {

        private SkuSetPatterns() {
        }

        /** The pattern's metadata with the given ombre settings and color references (JSON); its thumbnail is kept. */
        public static Map<SkuSetSupportedPattern.MetadataKeys, String> buildMetadata(SkuSetSupportedPattern pattern,
                String ombreRange, String ombreLineOffset, String colorReferences) {
            Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = new EnumMap<>(pattern.getMetadata());
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, ombreRange);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, ombreLineOffset);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, colorReferences);
            return metadata;
        }

        /** Writes the pattern's metadata over its stored row. */
        public static Completable update(final SkuSetSupportedPattern pattern) {
            return Completable.fromAction(new Action() {
                @Override
                public void run() {
                    Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = pattern.getMetadata();
                    ContentValues row = new ContentValues();
                    row.put("Thumbnail", metadata.get(SkuSetSupportedPattern.MetadataKeys.THUMBNAIL));
                    row.put("OmbreRange", metadata.get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE));
                    row.put("OmbreLineOffset", metadata.get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET));
                    row.put("ColorReferences", metadata.get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES));
                    SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                    database.update(YmkDatabaseHelper.queryString(database, "SkuSetPattern"), row, "SkuSetId=? AND PatternGUID=?",
                            new String[]{pattern.getSkuSetId(), pattern.getPatternGuid()});
                }
            }).subscribeOn(YmkDatabaseHelper.queryScheduler);
        }
    }

    // The eye shadow panel's palettes: the ones the user made (favorites), sub palettes and picked colours.

    /** Whether the feature has palettes of the source (custom ones once the user made one). */
    public static boolean isEnabled(BeautyMode beautyMode, YMKPrimitiveData.SourceType source) {
        return !queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT GUID FROM Palette WHERE Feature=? AND Source=?",
                new String[]{beautyMode.name(), source.name()}).isEmpty();
    }

    /** The palettes of the feature that the user made, oldest first. */
    public static List<String> getCustomPaletteGuids(BeautyMode beautyMode) {
        return queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT GUID FROM Palette WHERE Feature=? AND Source=? ORDER BY _id",
                new String[]{beautyMode.name(), YMKPrimitiveData.SourceType.CUSTOM.name()});
    }

    /** Whether the palette is one the user made. */
    public static boolean isCustomPalette(String paletteGuid) {
        return !queryStrings(YmkDatabaseHelper.getReadableDatabase2(), "SELECT GUID FROM Palette WHERE GUID=? AND Source=?",
                new String[]{paletteGuid, YMKPrimitiveData.SourceType.CUSTOM.name()}).isEmpty();
    }

    /** A sub palette's setting: the intensities of its colours (the templates keep none per sub palette, so the palette's). */
    public static SubPaletteSetting getSubPaletteSetting(String patternGuid, String paletteGuid, String subPaletteId) {
        return new SubPaletteSetting(getIntensities(patternGuid, paletteGuid));
    }

    public static final class SubPaletteSetting {
        private final List<Integer> intensities;

        SubPaletteSetting(List<Integer> intensities) {
            this.intensities = intensities;
        }

        public List<Integer> getIntensities() {
            return intensities;
        }
    }

    /**
     * Saves the colours as a new palette the user made from the palette, paired with the pattern;
     * its guid, or "" when it could not be saved.
     */
    public static String createCustomPalette(YMKPrimitiveData.ColorSample palette, YMKPrimitiveData.Pattern pattern,
            List<YMKPrimitiveData.Color> colors) {
        final String guid = java.util.UUID.randomUUID().toString();
        final SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
        try {
            final List<String> feature = queryStrings(database, "SELECT Feature FROM Palette WHERE GUID=?", new String[]{palette.getGuid()});
            ContentValues values = new ContentValues();
            values.put("GUID", guid);
            values.put("Feature", feature.isEmpty() ? BeautyMode.EYE_SHADOW.name() : feature.get(0));
            values.put("SkuGUID", palette.getSkuGuid());
            values.put("Color", toColorText(colors));
            values.put("Intensity", colors.isEmpty() ? 0 : colors.get(0).getIntensity());
            values.put("Source", YMKPrimitiveData.SourceType.CUSTOM.name());
            insert(database, "Palette", values);
            ContentValues link = new ContentValues();
            link.put("PatternGUID", pattern.getGuid());
            link.put("PaletteGUID", guid);
            link.put("Source", YMKPrimitiveData.SourceType.CUSTOM.name());
            insert(database, "PatternPalette", link);
            return guid;
        } catch (RuntimeException e) {
            Log.e("PanelDataCenter", "createCustomPalette", e);
            return "";
        }
    }

    /** The colours as the Color column holds them: RRGGBB, comma separated. */
    private static String toColorText(List<? extends YMKPrimitiveData.Color> colors) {
        final List<String> rgbs = new ArrayList<>();
        for (YMKPrimitiveData.Color color : colors)
            rgbs.add(String.format("%06X", color.getColor() & 0xFFFFFF));
        return TextUtils.join(",", rgbs);
    }

    /** Reads the palette again (after a download or delete): emits whether the database still holds it. */
    public static Observable<Boolean> refreshPalette(final String paletteGuid, boolean includeCustom) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasColorSample(paletteGuid);
            }
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    /** Copies of the colours. */
    public static List<YMKPrimitiveData.Color> toColorList(List<? extends YMKPrimitiveData.Color> colors) {
        final List<YMKPrimitiveData.Color> list = new ArrayList<>();
        for (YMKPrimitiveData.Color color : colors)
            list.add(new YMKPrimitiveData.Color(color));
        return list;
    }

    /** The palette's colours become these (the user's picked colours written back). */
    public static Completable updatePaletteColors(final String paletteGuid, String patternGuid, final List<YMKPrimitiveData.Color> colors) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("Color", toColorText(colors));
                SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
                database.update(YmkDatabaseHelper.queryString(database, "Palette"), values, "GUID=?", new String[]{paletteGuid});
            }
        });
    }

    /** Keeps the colours picked for the palette on the pattern (see applyCustomPalette) for the image's feature. */
    public static Completable savePalette(YMKPrimitiveData.ColorSample palette, YMKPrimitiveData.Pattern pattern, long imageId,
            BeautyMode beautyMode) {
        return applyCustomPalette(palette, pattern, "", beautyMode);
    }
}
