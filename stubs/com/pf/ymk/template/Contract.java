// Stand-in for the maker's com.pf.ymk.template.Contract: the YMK database tables the app's DAOs read,
// with their create commands (src/main/assets/makeup/youcammakeup.sqlite holds the same tables).
package com.pf.ymk.template;

public final class Contract {
    private Contract() {
    }

    public enum DatabaseTable {
        MAKEUP_COLLECTION("MakeupCollection", MakeupCollection.getAllColumns(), "CollectionGUID"),
        EVENT_TEMPLATE("EventTemplate", EventTemplateTable.getProjection(), "EventId"),
        LOOK("Look", new String[] {"GUID", "Name", "Thumbnail", "Type", "SupportMode", "Source", "MakeupItemId"}, "GUID"),
        LOOK_EFFECT("LookEffect", new String[] {"LookGUID", "Feature", "PatternGUID", "PaletteGUID", "Intensity"}, "LookGUID"),
        PATTERN("Pattern", new String[] {"GUID", "Feature", "SkuGUID", "Thumbnail", "Source", "Name", "is_premium"}, "GUID"),
        PALETTE("Palette", new String[] {"GUID", "Feature", "SkuGUID", "Color", "Intensity", "Source", "Style"}, "GUID"),
        PATTERN_PALETTE("PatternPalette", new String[] {"PatternGUID", "PaletteGUID", "Source"}, "PaletteGUID"),
        PANEL_DATA("PanelData", new String[] {"Key", "Value"}, "Key"),
        FAVORITE_LOOK("FavoriteLook", new String[] {"LookGUID"}, "LookGUID"),
        PATTERN_MASK("PatternMask", new String[] {"PatternGUID", "Path", "Position"}, "PatternGUID"),
        MAKEUP_ITEM("MakeupItem", new String[] {"ItemId", "GUID", "Metadata"}, "ItemId"),
        SKU_SET("SkuSet", new String[] {"SkuSetId", "Type", "Name", "Thumbnail", "ShoppingUrl", "Vendor", "CustomerId", "MakeupVersion", "LastModified"}, "SkuSetId"),
        SKU_SET_ITEM("SkuSetItem", new String[] {"SkuSetId", "SkuGUID", "ItemGUID"}, "SkuSetId"),
        SKU_SET_PATTERN("SkuSetPattern", new String[] {"SkuSetId", "PatternGUID", "Thumbnail", "OmbreRange", "OmbreLineOffset", "ColorReferences"}, "SkuSetId"),
        CACHED_JSON("CachedJson", new String[] {"Kind", "GroupKey", "Position", "ItemId", "Json"}, "Kind"),
        ACCOUNT_MAKEUP("AccountMakeup", new String[] {"ContestId", "ContestGUID", "ContestEndDate", "JsonString", "Ext_1", "Ext_2"}, "ContestGUID");

        public final String tableName;
        public final String createTableCommand;
        public final String[] createIndexCommand;

        DatabaseTable(String tableName, String[] columns, String indexColumn) {
            this.tableName = tableName;
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String column : columns) {
                sql.append(", ").append(column).append(column.startsWith("is_") ? " INTEGER DEFAULT 0" : " TEXT");
            }
            this.createTableCommand = sql.append(')').toString();
            this.createIndexCommand = new String[] {
                    "CREATE INDEX IF NOT EXISTS " + tableName + "_" + indexColumn + " ON " + tableName + " (" + indexColumn + ")"};
        }
    }

    public static final class MakeupCollection {
        private MakeupCollection() {
        }

        public static String[] getAllColumns() {
            return new String[] {"CollectionGUID", "CollectionMeta", "is_read"};
        }
    }

    public static final class EventTemplateTable {
        private EventTemplateTable() {
        }

        public static String[] getProjection() {
            return new String[] {"EventId", "TemplateGUID"};
        }
    }
}
