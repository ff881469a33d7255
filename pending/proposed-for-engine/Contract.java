// Proposed content for com.pf.ymk.template.Contract.DatabaseTable (engine helper): the YMK tables that the
// database code reads and writes; src/main/assets/makeup/youcammakeup.sqlite holds the same tables.
package com.pf.ymk.template;
public class Contract {
  public enum DatabaseTable {
    LOOK("Look", "CREATE TABLE Look (GUID TEXT NOT NULL, Name TEXT, Thumbnail TEXT, Type TEXT, SupportMode TEXT, Source TEXT, MakeupItemId INTEGER DEFAULT 0)", "CREATE INDEX Look_GUID ON Look (GUID)"),
    LOOK_EFFECT("LookEffect", "CREATE TABLE LookEffect (LookGUID TEXT NOT NULL, Feature TEXT, PatternGUID TEXT, PaletteGUID TEXT, Intensity INTEGER)", "CREATE INDEX LookEffect_LookGUID ON LookEffect (LookGUID)"),
    PATTERN("Pattern", "CREATE TABLE Pattern (GUID TEXT NOT NULL, Feature TEXT, SkuGUID TEXT, Thumbnail TEXT, Source TEXT)", "CREATE INDEX Pattern_GUID ON Pattern (GUID)"),
    PALETTE("Palette", "CREATE TABLE Palette (GUID TEXT NOT NULL, Feature TEXT, SkuGUID TEXT, Color TEXT, Intensity INTEGER, Source TEXT)", "CREATE INDEX Palette_GUID ON Palette (GUID)"),
    PATTERN_PALETTE("PatternPalette", "CREATE TABLE PatternPalette (PatternGUID TEXT NOT NULL, PaletteGUID TEXT NOT NULL, Source TEXT)", "CREATE INDEX PatternPalette_PaletteGUID ON PatternPalette (PaletteGUID)"),
    PANEL_DATA("PanelData", "CREATE TABLE PanelData (Key TEXT NOT NULL, Value TEXT)"),
    EVENT_TEMPLATE("EventTemplate", "CREATE TABLE EventTemplate (EventId TEXT NOT NULL, TemplateGUID TEXT NOT NULL)"),
    MAKEUP_COLLECTION("MakeupCollection", "CREATE TABLE MakeupCollection (CollectionGUID TEXT NOT NULL, CollectionMeta TEXT, is_read INTEGER DEFAULT 0)");
    public final String tableName; public final String createTableCommand; public final String[] createIndexCommand;
    DatabaseTable(String n, String c, String... i){ tableName=n; createTableCommand=c; createIndexCommand=i; }
  }
}
