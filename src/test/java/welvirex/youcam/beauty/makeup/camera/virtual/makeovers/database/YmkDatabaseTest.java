/*
 * Builds a database file at the previous schema version and checks that opening the union database
 * upgrades it. It then imports a SKU template written to disk and reads back the template's look,
 * pattern, mask, palette and colour through PanelDataCenter. It also adds a favourite look and
 * deletes the SKU's templates. A second test imports two downloaded templates in one
 * construct-data transaction, where one of them cannot be parsed, and checks which looks remain.
 * Both tests share the database that YmkDatabaseHelper opens, so the imports and queries depend on
 * the upgrade having run first.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.Contract;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;

/**
 * Opens the union database over a live database of the previous schema version, which the
 * upgrade brings up to date, then imports a SKU template and reads its look and pattern back.
 */
@RunWith(RobolectricTestRunner.class)
public class YmkDatabaseTest {

    @Test
    public void upgradesThenImportsAndQueriesTemplate() throws Exception {
        // The live file holds only the EventTemplate table, so every other table that later
        // queries need must come from opening the union database.
        File liveFile = RuntimeEnvironment.getApplication().getDatabasePath("youcammakeup-live.sqlite");
        liveFile.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(liveFile, null);
        old.execSQL(Contract.DatabaseTable.EVENT_TEMPLATE.createTableCommand);
        // (1 << 16) | 23 is 65536 + 23 = 65559. The final assertion expects the low part to move
        // to 24 while the high part stays 1.
        old.setVersion((1 << 16) | 23);
        old.close();

        // Opening the writable union database is what runs the upgrade on the live file. The
        // following query expects EventTemplate to exist with no rows.
        SQLiteDatabase union = YmkDatabaseHelper.getWritableDatabase2();
        assertEquals(0, union.rawQuery("SELECT * FROM EventTemplate", null).getCount());

        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sku/S1");
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, "makeup_template.xml"))) {
            // The template has look L1 with a lipstick effect that points at pattern P1 and
            // palette C1. P1 belongs to SKU S1, has mask m1.png, lists palette C1, has the English
            // name Ruby and is premium. C1 has colour ff0000.
            writer.write("<template><look guid=\"L1\" name=\"Red\"><effect feature=\"LIP_STICK\" pattern=\"P1\""
                    + " palette=\"C1\" intensity=\"80\"/></look><pattern guid=\"P1\" feature=\"LIP_STICK\" sku_guid=\"S1\"><pattern_mask><mask src=\"m1.png\"/></pattern_mask>"
                    + "<palettes><palette_guid>C1</palette_guid></palettes><name><enu>Ruby</enu></name><is_premium>true</is_premium></pattern>"
                    + "<palette guid=\"C1\" feature=\"LIP_STICK\" sku_guid=\"S1\" color=\"ff0000\"/></template>");
        }
        TemplateUtils.ProcessResult result = PanelDataCenter.insertTemplateToDb(folder.getPath(), "makeup_template.xml",
                YMKPrimitiveData.SourceType.SKU, YMKDbTransaction.Source.ADD_SKU_TEMPLATE);

        assertNull(result.getError());
        assertEquals("S1", result.patternInfos.get(0).skuGuid);
        // L1 is expected under the NATURAL look type and the ALL support mode, restricted to
        // SKU-sourced looks.
        assertEquals(Collections.singletonList("L1"), PanelDataCenter.getLookGuids(
                Collections.singletonList(PanelDataCenter.LookType.NATURAL.getKey()),
                Collections.singletonList(PanelDataCenter.SupportMode.ALL.name()), YMKPrimitiveData.SourceType.SKU));
        assertEquals(Collections.singletonList("P1"), PanelDataCenter.getPatternIds(BeautyMode.LIP_STICK, YMKPrimitiveData.SourceType.SKU));
        assertEquals("Red", PanelDataCenter.getLook("L1").getName());
        assertEquals("C1", PanelDataCenter.getEffectsOfLook(PanelDataCenter.getLook("L1")).get(0).getPaletteGuid());
        assertEquals("S1", PanelDataCenter.getPattern("P1").getSkuGuid());
        // The mask's src "m1.png" is expected to be resolved against the template's folder, so the
        // path becomes folder + "/m1.png".
        assertEquals(new File(folder, "m1.png").getPath(), PanelDataCenter.getMasks("P1").get(0).getPath());
        assertEquals(Collections.singletonList("P1"), PanelDataCenter.getPatternIdsForColorSample("C1", YMKPrimitiveData.SourceType.SKU));
        assertEquals("Ruby", new PanelDataCenter.LocaleText(PanelDataSource.PanelInfoRepository.get(union, "P1").getName()).localeText);
        assertEquals(true, PanelDataSource.PanelInfoRepository.get(union, "P1").isPaid());
        // The six-digit colour "ff0000" is expected to come back with full alpha added, which
        // gives 0xFFFF0000.
        assertEquals(0xFFFF0000, PanelDataCenter.getColors(PanelDataCenter.getPalette("C1")).get(0).getColor());
        // blockingGet waits until the favourite is stored, so the read that follows sees it.
        PanelDataCenter.addFavoriteLook("L1").blockingGet();
        assertEquals(Collections.singletonList("L1"), PanelDataCenter.getFavoriteLooks(
                Collections.singletonList(YMKPrimitiveData.SourceType.SKU.name())).blockingGet());
        assertEquals(true, PanelDataCenter.deleteSkuTemplates(union, Collections.singletonList("S1"), Collections.<String>emptyList()));
        // After S1's templates are deleted, a lookup of P1 is expected to return the EMPTY pattern
        // rather than null.
        assertEquals(YMKPrimitiveData.Pattern.EMPTY, PanelDataCenter.getPattern("P1"));
        assertEquals((1 << 16) | 24, SQLiteDatabase.openDatabase(liveFile.getPath(), null, SQLiteDatabase.OPEN_READONLY).getVersion());
    }

    /**
     * The download folder's templates are imported in the database construct's transaction (initData): one that fails
     * partway leaves no look behind, and the others stay.
     */
    @Test
    public void failedDownloadedTemplateLeavesNoLookAndKeepsTheOthers() throws Exception {
        // Each template gets its own subfolder under the download folder's "makeup" folder, and
        // the import walks that folder.
        File makeup = new File(DownloadFolderHelper.getDownloadFolder(), "makeup");
        // Each row holds a folder name, a look guid and an effect intensity. "fifty" is not a
        // number, so the "bad" template is the one expected to fail partway.
        String[][] templates = {{"good", "L2", "50"}, {"bad", "L3", "fifty"}};
        for (String[] template : templates) {
            new File(makeup, template[0]).mkdirs();
            try (FileWriter writer = new FileWriter(new File(makeup, template[0] + "/makeup_template.xml"))) {
                writer.write("<template><look guid=\"" + template[1] + "\" name=\"" + template[0] + "\"><effect feature=\"LIP_STICK\""
                        + " pattern=\"P1\" palette=\"C1\" intensity=\"" + template[2] + "\"/></look></template>");
            }
        }
        SQLiteDatabase union = YmkDatabaseHelper.getWritableDatabase2();
        // Both imports run inside one construct-data transaction. The failed template must not
        // take the "good" template's look down with it.
        CursorHelper.runInTransaction(union, () -> PanelDataCenter.importFromFolder(union, makeup.getPath()),
                YMKDbTransaction.Source.CONSTRUCT_DATA);

        assertEquals("good", PanelDataCenter.getLook("L2").getName());
        // A lookup of L3, which was never kept, is expected to return a look that carries no guid.
        assertEquals("", PanelDataCenter.getLook("L3").getGuid());
    }
}
