package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.template.Contract;

import java.util.Collections;
import java.util.List;

/** The steps that bring a live database of an older schema version up to the current one. */
final class DatabaseUpgradeHelper {

    private DatabaseUpgradeHelper() {
    }

    abstract static class DatabaseUpgradeStep {
        private final int version;

        DatabaseUpgradeStep(int version) {
            this.version = version;
        }

        int getVersion() {
            return version;
        }

        abstract void upgrade(SQLiteDatabase database);
    }

    /** Version 1.24 creates every table of the Contract, with its indexes, that the database lacks. */
    private static final DatabaseUpgradeStep CREATE_MISSING_TABLES = new DatabaseUpgradeStep(DatabaseOpenHelper.combineVersion(1, 24)) {
        @Override
        void upgrade(SQLiteDatabase database) {
            for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
                if (DatabaseUtils.queryNumEntries(database, "sqlite_master", "type='table' AND name=?", new String[]{table.tableName}) > 0)
                    continue;
                database.execSQL(table.createTableCommand);
                for (String indexCreateCommand : table.createIndexCommand)
                    database.execSQL(indexCreateCommand);
            }
        }
    };

    static List<DatabaseUpgradeStep> getUpgradeSteps() {
        return Collections.singletonList(CREATE_MISSING_TABLES);
    }
}
