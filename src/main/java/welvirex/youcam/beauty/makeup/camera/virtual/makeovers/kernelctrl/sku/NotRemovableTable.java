package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/**
 * The SKUs (and their templates) that clearing the SKU data keeps: those the server marks for
 * default download, which the app's panels start from.
 */
final class NotRemovableTable {
    final Set<String> skuIds = new HashSet<>();
    final Set<String> templateIds = new HashSet<>();

    static NotRemovableTable load(SQLiteDatabase database) {
        final NotRemovableTable table = new NotRemovableTable();
        for (String language : SkuHelper.getSkuPreference().getLanguages()) {
            for (String guid : SkuDao.SkuMetadataQueries.getAllIds(database, language)) {
                final SkuMetadata metadata = SkuDao.SkuMetadataQueries.get(database, guid, language);
                if (metadata != null && metadata.isDefaultDownload()) {
                    table.skuIds.add(guid);
                    for (SkuMetadata.SkuChoice choice : metadata.getSkuChoices()) {
                        table.templateIds.add(choice.getGuid());
                    }
                }
            }
        }
        return table;
    }
}
