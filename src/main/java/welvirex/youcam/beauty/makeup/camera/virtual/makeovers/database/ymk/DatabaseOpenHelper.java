/*
 * Manages the app's SQLite data as three helpers that share one retrying base class. The built-in
 * database is copied from a packaged asset, the live database is created from the Contract tables,
 * and the union helper opens an in-memory connection. On each open, the union helper waits for the
 * other two helpers to open, attaches both files as 'BuiltIn' and 'Live', and builds one temporary
 * view per table over them. Each helper caches a single open future under its lock. Its getters
 * allow one reset-and-retry per instance, controlled by the shared retried flag.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk;

import com.pf.common.utility.AssetUtils;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.FutureChain;
import com.pf.common.io.IO;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StatusLogger;
import com.pf.common.utility.StreamUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.template.Contract;
import com.pf.ymk.template.TemplateConsts;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;

import org.json.JSONObject;

/**
 * Subclasses supply createSchema, constructData, resetDatabase and getSchemaName. These abstract
 * methods are package-private and the constructor is private, so only the nested helpers can
 * extend this class.
 */
public abstract class DatabaseOpenHelper
		extends SQLiteOpenHelper
{
	private static final String TAG = "database.ymk.DatabaseOpenHelper";
	/**
	 * Read once when the class loads. It seeds simulateUpgradeFailure on every new instance.
	 */
	private static final boolean testUpgradeFailed = TestConfigHelper.getInstance().isTestUpgradeFailed();
	private static final StatusLogger statusLogger = new StatusLogger(TAG);
	/**
	 * Guards only the creation of openTask in getDatabaseAsync. The database getters synchronize
	 * on this instance instead, so the two monitors are separate.
	 */
	protected final Object lock = new Object();
	/**
	 * While true, both getters throw DBUpgradeException before opening, which drives them into the
	 * reset-and-retry path. forceRecreate clears it.
	 */
	protected boolean simulateUpgradeFailure = testUpgradeFailed;
	/**
	 * Holds the JSON records appended by recordStatus, joined with "===", with the newest record
	 * last.
	 */
	private String dbStatus;
	/**
	 * Set by onCreate and forceRecreate. onOpen reads it to decide whether an unexpected construct
	 * error is swallowed, and the union's initData reads the live helper's value.
	 */
	protected boolean newlyCreated;
	private boolean openSucceeded;
	/**
	 * Starts true, so a helper whose onCreate never ran reports success. onCreate sets it false on
	 * entry and true again only after the transaction has ended without throwing.
	 */
	private boolean createSucceeded = true;
	/**
	 * Never cleared, so only the first failure of a helper instance gets a reset and a second
	 * attempt. Later failures are rethrown at once.
	 */
	private boolean retried;
	/**
	 * Once set, every later call returns this same future, even if it completed with a failure.
	 */
	protected ListenableFutureTask<SQLiteDatabase> openTask;

	private DatabaseOpenHelper(Context context, String name, DatabaseErrorHandler errorHandler)
	{
		// version (1 << 16) | 24, see combineVersion
		super(context, name, null, 65560, errorHandler);
		Log.info(TAG, "TEST_UPGRADE_FAILED = " + testUpgradeFailed);
	}

	/**
	 * DataConstructException is rethrown unchanged. Any other error is wrapped unless this helper
	 * created the database in this session; in that case it is only logged and openSucceeded stays
	 * false. Exceptions that escape here reach the retry logic in the getters.
	 */
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		TraceLogger.TraceSection section = TraceLogger.begin(TAG,
				" - DatabaseOpenHelper - onOpen - " + getDatabaseName());

		Log.info(TAG, "Open database: " + getSchemaName());
		TraceLogger.TraceSection onOpenSection = TraceLogger.begin(TAG,
				" - onOpen - super.onOpen");
		super.onOpen(db);
		onOpenSection.close();
		try
		{
			TraceLogger.TraceSection constructDataSection = TraceLogger.begin(TAG,
					" - onOpen - constructData");
			constructData(db);
			constructDataSection.close();
			openSucceeded = true;
		}
		catch (DataConstructException e)
		{
			Log.error(TAG, "constructData failed", e);
			throw e;
		}
		catch (Throwable e)
		{
			Log.error(TAG, "", e);
			if (!newlyCreated)
			{
				throw new DataConstructException(e);
			}
		}

		// This section closes only when no exception escapes.
		section.close();
	}

	/**
	 * Runs on every open, after the platform's onOpen has finished.
	 */
	abstract void constructData(SQLiteDatabase database);

	/**
	 * The whole schema is built in one transaction. If createSchema throws,
	 * setTransactionSuccessful is skipped, so endTransaction rolls back, createSucceeded stays
	 * false and the exception propagates.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		newlyCreated = true;
		createSucceeded = false;
		TraceLogger.TraceSection section = TraceLogger.begin(TAG,
				" - DatabaseOpenHelper - onCreate - " + getDatabaseName());
		TraceLogger.TraceSection beginTransactionSection = TraceLogger.begin(TAG,
				" - DatabaseOpenHelper db.beginTransaction");


		// beginTime is taken before beginTransaction and updateTime after it. For example, begin
		// at 1000, acquired at 1005, work done at 1100 and end finished at 1120 give endTransUsed
		// 95 and transUsed 120.
		long beginTime = System.currentTimeMillis();
		db.beginTransaction();
		long updateTime = System.currentTimeMillis();

		beginTransactionSection.close();

		try
		{
			Log.info(TAG,
					"database " + getSchemaName() + " creating schema");
			TraceLogger.TraceSection createSchemaSection = TraceLogger.begin(TAG,
					" - DatabaseOpenHelper createSchema");
			createSchema(db);
			createSchemaSection.close();
			TraceLogger.TraceSection transactionSection = TraceLogger.begin(TAG,
					" - DatabaseOpenHelper db.setTransactionSuccessful");
			db.setTransactionSuccessful();
			transactionSection.close();
		}
		finally
		{
			Log.info(TAG, "end transaction");
			TraceLogger.TraceSection endTransactionSection = TraceLogger.begin(TAG,
					" - DatabaseOpenHelper db.endTransaction");

			long endTransUsed = System.currentTimeMillis() - updateTime;
			db.endTransaction();
			long transUsed = System.currentTimeMillis() - beginTime;
			endTransactionSection.close();

			// The report is sent from finally, so failed creations are reported too.
			new YMKDbTransaction(YMKDbTransaction.Source.ON_CREATE, "" + beginTime, "" +
					transUsed, "" + updateTime, "" + endTransUsed).send();
		}

		section.close();
		createSucceeded = true;
	}


	abstract void createSchema(SQLiteDatabase database);

	/**
	 * Adds the Live prefix only on a connection that has both BuiltIn and Live attached, which is
	 * the union connection. For example, "Foo" becomes "'Live'.Foo" there and stays "Foo" on the
	 * live helper's own connection.
	 */
	public static String qualifyLiveTable(SQLiteDatabase database, String s)
	{
		boolean flag = hasAttachedBuiltInAndLive(database);
		String s1;
		if (flag)
			s1 = (new StringBuilder()).append("'Live'.").append(s).toString();
		else
			s1 = s;
		return s1;
	}

	/**
	 * Collects the schema names (Pair.first) of every attached database and checks that both
	 * expected names are present.
	 */
	private static boolean hasAttachedBuiltInAndLive(SQLiteDatabase database)
	{
		Collection collection = new ArrayList();
		Iterator iterator = database.getAttachedDbs().iterator();
		boolean flag;
		do
		{
			if(!iterator.hasNext())
				break;
			Pair pair = (Pair)iterator.next();
			collection.add(pair.first);
		} while(true);
		flag = collection.contains("BuiltIn") && collection.contains("Live");
		return flag;
	}

	/**
	 * Downgrades do no schema work on the open connection; they only delete the database files.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.debug(TAG,
				"Downgrading database from version " + oldVersion + " to " + newVersion +
						", which will destroy all old data");
		deleteDatabaseFile();
	}

	/**
	 * Applies, in list order, each step whose version lies in (oldVersion, newVersion]. For
	 * example, going from combineVersion(1,22)=65558 to 65560 runs the steps for 65559 and 65560.
	 * Any failure skips setTransactionSuccessful, so the whole upgrade rolls back and the error is
	 * rethrown as DBUpgradeException.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.debug(TAG,
				"Upgrading database from version " + oldVersion + " to " + newVersion +
						", which will destroy all old data");

		long beginTime = System.currentTimeMillis();
		db.beginTransaction();
		long updateTime = System.currentTimeMillis();

		Log.info(TAG, "updating schema begin transaction");
		try
		{
			try
			{
				for (DatabaseUpgradeHelper.DatabaseUpgradeStep upgradeStep : DatabaseUpgradeHelper.getUpgradeSteps())
				{
					int version = upgradeStep.getVersion();
					if (version > oldVersion && version <= newVersion)
						upgradeStep.upgrade(db);
				}
				db.setTransactionSuccessful();
			}
			catch (Throwable e)
			{
				throw new DBUpgradeException(e);
			}
		}
		finally
		{
			Log.info(TAG, "updating schema end transaction");
			long endTransUsed = System.currentTimeMillis() - updateTime;
			db.endTransaction();
			long transUsed = System.currentTimeMillis() - beginTime;
			new YMKDbTransaction(YMKDbTransaction.Source.ON_UPGRADE, "" + beginTime, "" +
					transUsed, "" + updateTime, "" + endTransUsed).send();
		}

		Log.info(TAG, "Upgrading done.");
	}

	/**
	 * Called by the getters after the first failure and before the single retry.
	 */
	abstract void resetDatabase();

	/**
	 * After the first failure the helper is closed, marked as retried and reset, then opened once
	 * more; a second failure is rethrown unchecked. If retried is already set, the original error
	 * is rethrown without a reset.
	 */
	@Override
	public SQLiteDatabase getReadableDatabase()
	{
		synchronized (this)
		{
			try
			{
				if(simulateUpgradeFailure)
					throw new DBUpgradeException(new Throwable("test upgrade failed!"));
				else
					return super.getReadableDatabase();
			}
			catch (Throwable e)
			{
				close();
				if (retried)
				{
					Log.warn(TAG,
							"Database " + getSchemaName() + " still failed to open or create even " +
									"have a retry.", e);
					throw e;
				}
				retried = true;
				Log.error(TAG, "getReadableDatabase 1st time error", e);
				resetDatabase();
				try
				{
					return super.getReadableDatabase();
				}
				catch (Throwable e1)
				{
					close();
					Log.error(TAG, "getReadableDatabase 2nd time error", e1);
					throw ExceptionUtils.propagate(e1);
				}
			}
		}
	}

	/**
	 * Follows the same pattern as getReadableDatabase and shares the same retried flag, so reads
	 * and writes together get only one retry.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		synchronized (this)
		{
			try
			{
				if(simulateUpgradeFailure)
					throw new DBUpgradeException(new Throwable("test upgrade failed!"));
				return super.getWritableDatabase();
			}
			catch (Throwable e)
			{
				close();
				if (retried)
				{
					Log.warn(TAG,
							"Database " + getSchemaName() + "still failed to open or create even " +
									"have a retry.", e);
					throw e;
				}
				retried = true;
				Log.error(TAG, "getWritableDatabase 1st time error", e);
				resetDatabase();
				try
				{
					return super.getWritableDatabase();
				}
				catch (Throwable e1)
				{
					close();
					Log.error(TAG, "getWritableDatabase 2nd time error", e1);
					throw ExceptionUtils.propagate(e1);
				}
			}
		}
	}

	/**
	 * The task runs on the calling thread while the lock is held, so the returned future is
	 * already complete. Concurrent callers block until the open finishes. A status record is added
	 * only when the open succeeds.
	 */
	public ListenableFuture<SQLiteDatabase> getDatabaseAsync()
	{
		synchronized (lock)
		{
			if (openTask == null)
			{
				openTask = ListenableFutureTask.create(new Callable<SQLiteDatabase>()
				{
					@Override
					public SQLiteDatabase call() throws Exception
					{
						SQLiteDatabase database = getWritableDatabase();
						recordStatus();
						return database;
					}
				});
				openTask.run();
			}
			return openTask;
		}
	}

	/**
	 * getWritableDatabase and VACUUM run outside the try, so their failures reach the caller. File
	 * errors are only logged. VACUUM rebuilds the file before the main file alone is copied.
	 */
	public void exportTo(File dir)
	{
		getWritableDatabase().execSQL("VACUUM");

		InputStream in = null;
		OutputStream out = null;
		try
		{
			Context context = Globals.getInstance();
			File dbFile = context.getDatabasePath(getDatabaseName());
			if (!dbFile.exists())
				return;

			// The export keeps the database file's name, and FileOutputStream overwrites any file
			// already at that path.
			File exportFile = new File(dir, dbFile.getName());

			in = new FileInputStream(dbFile);
			out = new FileOutputStream(exportFile);
			IO.copy(in, out);
		}
		catch (Throwable e)
		{
			Log.error(TAG, "Can't export databases", e);
		}
		finally
		{
			IO.closeQuietly(in, out);
		}
	}

	public void exportToExternalStorage()
	{
		File dir = Environment.getExternalStorageDirectory();
		exportTo(dir);
	}

	/**
	 * Deletes the files so the next open runs onCreate. newlyCreated is set so that onOpen
	 * tolerates construct errors on the rebuilt database.
	 */
	public void forceRecreate()
	{
		simulateUpgradeFailure = false;
		newlyCreated = true;
		deleteDatabaseFile();
	}

	/**
	 * Parses the newest record, increments its count and overwrites the three flags, then appends
	 * the result as a new record. For example, an empty status becomes {"count":"1",...}, and the
	 * next call appends "===" followed by a record with count "2". Any failure, such as unparsable
	 * JSON, leaves dbStatus unchanged.
	 */
	protected void recordStatus()
	{
		String dbName = getSchemaName();

		try
		{
			String statusText = this.dbStatus;

			String[] statusLines;
			if (!TextUtils.isEmpty(statusText))
				statusLines = statusText.split("===");
			else
				statusLines = new String[0];

			JSONObject statusInfo;
			if (statusLines.length > 0)
				statusInfo = new JSONObject(statusLines[statusLines.length - 1]);
			else
				statusInfo = new JSONObject();

			int sum = 0;
			if (!TextUtils.isEmpty(statusInfo.optString("count")))
				sum = Integer.parseInt(statusInfo.optString("count"));

			sum++;
			statusInfo.put("count", sum + "");
			statusInfo.put("isNewCreate", newlyCreated + "");
			statusInfo.put("isCreateSuccess", createSucceeded + "");
			statusInfo.put("isOpenSuccess", openSucceeded + "");

			if (!TextUtils.isEmpty(statusText))
				statusText += "===" + statusInfo;
			else
				statusText = statusInfo.toString();

			this.dbStatus = statusText;
		}
		catch (Throwable e)
		{
			statusLogger.log(dbName, "");
			Log.error(TAG, "addDBStatus()", e);
		}
	}

	private void logStatus()
	{
		Log.verbose(TAG, getSchemaName() + " Database status: " + dbStatus);
	}

	/**
	 * Opens through getReadableDatabase, so it can trigger the retry path. Output has the form
	 * "name count(*): n", joined with ", ".
	 */
	private void logTableStatus()
	{
		try
		{
			SQLiteDatabase database = getReadableDatabase();
			String statusText = "";

			for (String tableName : CursorHelper.getTableNames(database))
			{
				String text = tableName + " count(*): " + CursorHelper.getRowCount(database, tableName);
				statusText = statusText + (TextUtils.isEmpty(statusText) ? text : ", " + text);
			}

			Log.verbose(TAG, getSchemaName() + " Table status: " + statusText);
		}
		catch (Throwable e)
		{
			Log.error(TAG, "logTableStatus()", e);
		}
	}

	public void logDiagnostics()
	{
		logStatus();
		logTableStatus();
	}

	abstract String getSchemaName();

	/**
	 * Resolves the path through the global context, not the context given to the constructor.
	 */
	protected File getDatabaseFile()
	{
		Context cxt = Globals.getInstance();
		return cxt.getDatabasePath(getDatabaseName());
	}

	/**
	 * Deletes files only; it does not close this helper.
	 */
	void deleteDatabaseFile()
	{
		File file = getDatabaseFile();
		Log.info(TAG, "Delete " + getSchemaName() + " database file!");

		deleteDatabaseFiles(file);
	}

	/**
	 * After forceRecreate or the corruption handler stores 0, this reports stale unless the parsed
	 * target is also 0.
	 */
	private static boolean isBuiltInVersionStale()
	{
		int targetVersion = TemplateConsts.parseVersion("54900");
		return QuickLaunchPreferenceHelper.getBuiltInDatabaseVersion() != targetVersion;
	}

	public static boolean needsBuiltInImport()
	{
		return isBuiltInVersionStale() || TemplateUtils.needsTemplateUpdate();
	}

	/**
	 * Removes the main file, its -journal, -shm and -wal siblings, and every file in the same
	 * folder whose name starts with the database name plus "-mj". It returns true if at least one
	 * deletion succeeded; files that are missing simply add false.
	 */
	static boolean deleteDatabaseFiles(File file)
	{
		if (file == null)
			throw new IllegalArgumentException("file must not be null");

		boolean deleted = false;
		deleted |= file.delete();
		deleted |= new File(file.getPath() + "-journal").delete();
		deleted |= new File(file.getPath() + "-shm").delete();
		deleted |= new File(file.getPath() + "-wal").delete();

		File dir = file.getParentFile();
		if (dir != null)
		{
			final String prefix = file.getName() + "-mj";
			File[] files = dir.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					String name = pathname.getName();
					return name.startsWith(prefix);
				}
			});

			if (files != null)
			{
				for (File otherFile : files)
					deleted |= otherFile.delete();
			}

		}

		return deleted;
	}

	/**
	 * The major value goes in the upper 16 bits and the minor in the lower 16. For example, (2, 3)
	 * gives 131075. A minor of 65536 or more would overlap the major bits.
	 */
	static int combineVersion(int major, int minor)
	{
		return (major << 16) | minor;
	}

	/**
	 * Its content comes from the packaged asset copy, so createSchema and constructData do
	 * nothing.
	 */
	private static final class BuiltInDatabaseHelper
			extends DatabaseOpenHelper
	{
		// Test setting that makes the first open fail the integrity check
		private boolean integrityCheckPending = (TestConfigHelper.getInstance().getDBIntegrity() == TestConfigHelper.DBIntegrity.BUILT_IN);

		BuiltInDatabaseHelper(Context context)
		{
			// The default handler deals with the corrupt file first. The stored version is then
			// zeroed and a fresh asset copy is written in its place.
			super(context, "youcammakeup.sqlite", new DatabaseErrorHandler()
			{
				private final DatabaseErrorHandler defaultHandler =
						new DefaultDatabaseErrorHandler();

				@Override
				public void onCorruption(SQLiteDatabase dbObj)
				{
					this.defaultHandler.onCorruption(dbObj);
					QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(0);
					importBuiltInDatabaseFile();
				}
			});
		}

		@Override
		void createSchema(SQLiteDatabase database)
		{
		}

		/**
		 * The file check runs synchronously on every call, then chains into the base
		 * implementation. Because the base caches openTask, the open itself happens only once. The
		 * file is imported when it is missing or an import is needed; otherwise a required rebuild
		 * deletes it and zeroes the stored version.
		 */
		@Override
		public ListenableFuture<SQLiteDatabase> getDatabaseAsync()
		{
			final ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>()
			{
				@Override
				public Void call()
				{
					File targetFile = getDatabaseFile();

					if ((targetFile.exists()) && (!DatabaseOpenHelper.needsBuiltInImport()))
					{
						boolean needsRecreate = TemplateUtils.needsDatabaseRebuild();
						if (needsRecreate)
							forceRecreate();
					}
					else
						importBuiltInDatabaseFile();

					return null;
				}
			});

			task.run();

			return FutureChain.of(task).thenAsync(new AsyncFunction<Void, SQLiteDatabase>()
			{
				@Override
				public ListenableFuture<SQLiteDatabase> apply(Void ignored) throws Exception
				{
					return BuiltInDatabaseHelper.super.getDatabaseAsync();
				}
			});
		}

		/**
		 * Zeroing the stored version makes needsBuiltInImport true, so the next check imports the
		 * asset again.
		 */
		@Override
		public void forceRecreate()
		{
			super.forceRecreate();
			QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(0);
		}

		/**
		 * The retry then opens a freshly copied asset instead of the file that failed.
		 */
		@Override
		void resetDatabase()
		{
			forceRecreate();
			importBuiltInDatabaseFile();
		}

		/**
		 * Old sibling files are deleted first so that a stale -wal or journal is never applied to
		 * the new copy. The stored version is written only after the copy completes, and copy
		 * errors are rethrown unchecked with the version left untouched.
		 */
		private static void importBuiltInDatabaseFile()
		{
			File targetFile = Globals.getInstance().getDatabasePath("youcammakeup.sqlite");
			DatabaseOpenHelper.deleteDatabaseFiles(targetFile);
			targetFile.getParentFile().mkdirs();
			Log.info(TAG, "importBuiltinDatabaseFile Target: " + targetFile.getPath());
			InputStream in = null;
			OutputStream out = null;
			try
			{
				// substring(9) strips the "assets://" scheme
				in = AssetUtils.openStream(Globals.getInstance(), "assets://makeup/".substring(9) +
						"youcammakeup.sqlite");
				out = new FileOutputStream(targetFile);
				StreamUtils.copy(in, out);
				QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(TemplateConsts.parseVersion("54900"));
			}
			catch (Throwable e)
			{
				throw ExceptionUtils.propagate(e);
			}
			finally
			{
				IO.closeQuietly(in, out);
			}
			Log.info(TAG, "copy default database successfully!");
		}

		@Override
		void constructData(SQLiteDatabase database)
		{
		}

		/**
		 * The integrity check runs after the base onOpen. The test flag fails only the first open,
		 * so the reimport-and-retry in the getters can then succeed. An exception thrown here goes
		 * into that retry path.
		 */
		@Override
		public void onOpen(SQLiteDatabase database)
		{
			super.onOpen(database);
			if (this.integrityCheckPending)
			{
				this.integrityCheckPending = false;
				throw new DBNotIntegrityException();
			}
			else if (!database.isDatabaseIntegrityOk())
			{
				throw new DBNotIntegrityException();
			}

		}

		@Override
		String getSchemaName()
		{
			return "BuiltIn";
		}
	}

	/**
	 * Created empty from the Contract tables by onCreate; it has no packaged copy.
	 */
	private static final class LiveDatabaseHelper
			extends DatabaseOpenHelper
	{
		// Test setting that makes the first open fail the integrity check
		private boolean integrityCheckPending =
				(TestConfigHelper.getInstance().getDBIntegrity() == TestConfigHelper.DBIntegrity.LIVE);

		LiveDatabaseHelper(Context context)
		{
			super(context, "youcammakeup-live.sqlite", null);
		}

		@Override
		void constructData(SQLiteDatabase database)
		{
		}

		/**
		 * For each table this runs its create command and then its index commands, all inside
		 * onCreate's transaction.
		 */
		@Override
		void createSchema(SQLiteDatabase database)
		{
			for (Contract.DatabaseTable table : Contract.DatabaseTable.values())
			{
				database.execSQL(table.createTableCommand);
				for (String indexCreateCommand : table.createIndexCommand)
					database.execSQL(indexCreateCommand);
			}
		}

		/**
		 * Only deletes the files, so the retry gets an empty schema through onCreate.
		 */
		@Override
		void resetDatabase()
		{
			forceRecreate();
		}

		@Override
		public void onOpen(SQLiteDatabase database)
		{
			super.onOpen(database);
			if (this.integrityCheckPending)
			{
				this.integrityCheckPending = false;
				throw new DBNotIntegrityException();
			}
			else if (!database.isDatabaseIntegrityOk())
			{
				throw new DBNotIntegrityException();
			}
		}

		@Override
		String getSchemaName()
		{
			return "Live";
		}
	}


	private static class DataConstructException extends DBException
	{
		DataConstructException(Throwable cause)
		{
			super("Database data construct failed!", cause);
		}

		@Override
		public void run()
		{
			// An integrity failure gets its own toast text so it can be told apart from other
			// construct failures. The text is chosen here from the cause, because run() may be
			// posted before the constructor has finished.
			if (getCause() instanceof DBNotIntegrityException)
				ToastUtils.show((CharSequence) "Database data construct failed! Database isn't integrity!");
			else
				ToastUtils.show((CharSequence) "Database data construct failed!");
		}
	}

	/**
	 * The toast is shown only when the test-upgrade flag is on; otherwise run does nothing.
	 */
	private static class DBUpgradeException extends DBException
	{
		DBUpgradeException(Throwable cause)
		{
			super("Database table upgrade failed!", cause);
		}

		@Override
		public void run()
		{
			if (TestConfigHelper.getInstance().isTestUpgradeFailed())
				ToastUtils.show((CharSequence) "Database table upgrade failed!");
		}
	}

	/**
	 * Its run is empty. When the union wraps it, the DataConstructException shows the message
	 * instead.
	 */
	private static class DBNotIntegrityException extends DBException
	{
		DBNotIntegrityException()
		{
			super("Database isn't integrity!");
		}

		@Override
		public void run()
		{
		}
	}

	// Posts itself to the main thread so the failure can be reported there
	private static abstract class DBException
			extends SQLiteException
			implements Runnable
	{
		/**
		 * Each construction posts a run call to the main thread, even if the exception is later
		 * caught. For example, a wrapped integrity failure posts twice: once for the no-op and
		 * once for the toast.
		 */
		DBException(String message)
		{
			super(message);
			new Handler(Looper.getMainLooper()).post(this);
		}

		DBException(String message, Throwable cause)
		{
			super(message, cause);
			new Handler(Looper.getMainLooper()).post(this);
		}
	}

	/**
	 * The single instance is built when the class loads. Its null name gives an in-memory main
	 * database, so onCreate runs on every open and the union views are rebuilt each time.
	 */
	public static class UnionDatabaseHelper
			extends DatabaseOpenHelper
	{
		public static final UnionDatabaseHelper instance;
		final BuiltInDatabaseHelper builtIn;
		final LiveDatabaseHelper live;

		/**
		 * Set by migrateLiveData inside the open task and read later in the same task by initData.
		 */
		boolean needsMigration;

		static
		{
			TraceLogger.TraceSection section = TraceLogger.begin(TAG, " - " +
					"construct Union INSTANCE");
			instance = new UnionDatabaseHelper(Globals.getInstance());
			section.close();
		}

		/**
		 * Both base flags are overridden: the test upgrade failure never applies here, and
		 * unexpected construct errors are logged rather than rethrown.
		 */
		UnionDatabaseHelper(Context context)
		{
			super(context, null, null);
			this.builtIn = new BuiltInDatabaseHelper(context);
			this.live = new LiveDatabaseHelper(context);
			simulateUpgradeFailure = false;
			newlyCreated = true;
		}

		// Attaches both databases and exposes every table as a union view of them
		@Override
		void constructData(final SQLiteDatabase database)
		{
			// A sub-database integrity failure is wrapped so that onOpen rethrows it with a toast.
			// Other failures reach onOpen's general catch, where this helper's newlyCreated being
			// set means they are only logged.
			try
			{
				waitForSubDatabases();
			}
			catch (DBNotIntegrityException e)
			{
				throw new DataConstructException(e);
			}

			// The schema names must match the strings used by buildSelect and qualifyLiveTable.
			attachDatabase(database, "youcammakeup.sqlite", "BuiltIn");
			attachDatabase(database, "youcammakeup-live.sqlite", "Live");

			for (Contract.DatabaseTable table : Contract.DatabaseTable.values())
				createUnionView(database, table.tableName);

			// initData runs inside a single transaction through CursorHelper.
			CursorHelper.runInTransaction(database, new Runnable()
			{
				@Override
				public void run()
				{
					initData(database);
				}
			}, YMKDbTransaction.Source.CONSTRUCT_DATA);
		}

		private static void attachDatabase(SQLiteDatabase database, String fileName, String schemaName)
		{
			database.execSQL("ATTACH DATABASE '" + Globals.getInstance().getDatabasePath(fileName) + "' AS " +
					"'" + schemaName + "'");
		}

		/**
		 * Blocks until the built-in helper opens, then the live helper. In both cases the open
		 * runs synchronously on this thread.
		 */
		void waitForSubDatabases()
		{
			AsyncHelper.getOrThrow(builtIn.getDatabaseAsync());
			AsyncHelper.getOrThrow(live.getDatabaseAsync());
		}

		/**
		 * Templates are prepared and then updated if a rebuild or update is needed. Migrated
		 * panels are restored, and downloaded makeup is imported only when the live database was
		 * newly created.
		 */
		void initData(SQLiteDatabase database)
		{
			TemplateUtils.prepareTemplates(database);

			if (TemplateUtils.needsDatabaseRebuild() || TemplateUtils.needsTemplateUpdate())
				TemplateUtils.updateTemplates(database);

			if (needsMigration)
				restorePanels(database);
			if (live.newlyCreated)
			{
				String filePath = DownloadFolderHelper.getDownloadFolder();
				filePath += "/makeup";
				PanelDataCenter.importFromFolder(database, filePath);
			}
		}

		/**
		 * Panel states are read before PanelDataCenter.initialize. Only states whose key is known
		 * and whose value is valid are written back.
		 */
		static void restorePanels(SQLiteDatabase database)
		{
			List<PanelDataSource.PanelDataState> panels = PanelDataSource.PatternQuery.queryAll(database);

			PanelDataCenter.initialize(database);
			for (PanelDataSource.PanelDataState state : panels)
				if ((PanelDataCenter.hasKey(state.getKey())) && (PanelDataCenter.isValid(state.getValue())))
					PanelDataSource.PatternQuery.restore(database, state);
		}

		/**
		 * Unlike the base class, the task runs on the AsyncTask thread pool, so the returned
		 * future may still be pending. Inside the task, migration comes first. Then the open runs
		 * onCreate, onOpen and constructData, which opens both sub-databases. Last, a status
		 * record is added.
		 */
		@Override
		public ListenableFuture<SQLiteDatabase> getDatabaseAsync()
		{
			synchronized (lock)
			{
				if (openTask == null)
				{
					openTask = ListenableFutureTask.create(new Callable<SQLiteDatabase>()
					{
						File databaseFile(String name)
						{
							return Globals.getInstance().getDatabasePath(name);
						}

						// Returns true when the source is absent or the rename succeeded. For
						// example, a missing "-wal" file counts as success.
						boolean renameIfExists(String from, String to)
						{
							File source = databaseFile(from);
							return (!source.exists()) || (source.renameTo(databaseFile(to)));
						}

						// Moves live data found under the old file name to the live database file
						void migrateLiveData()
						{
							File oldFile = databaseFile("youmakeup.sqlite");
							needsMigration = ((oldFile.exists()) && (!live.getDatabaseFile()
									.exists()));
							if (!needsMigration)
								return;
							List suffixes = Arrays.asList(new String[]{ "-journal", "-wal",
									"-shm", "" });
							try
							{
								Iterator suffixIterator;
								suffixIterator = suffixes.iterator();
								while (suffixIterator.hasNext())
								{
									String suffix = (String)suffixIterator.next();
									if (!renameIfExists("youmakeup.sqlite" + suffix, live.getDatabaseName() + suffix))
										throw new IOException();
								}
								Log.verbose(TAG, "migrateLiveData() OK");
							}
							catch (Throwable e)
							{
								Log.warn(TAG, "migrateLiveData() fail",
										e);
								Iterator iterator = suffixes.iterator();
								while (iterator.hasNext())
								{
									String suffix = (String)iterator.next();
									databaseFile("youmakeup.sqlite" + suffix).delete();
									databaseFile(live.getDatabaseName() + suffix).delete();
								}
							}
						}

						@Override
						public SQLiteDatabase call() throws Exception
						{
							TraceLogger.TraceSection section = TraceLogger.begin
									(TAG, " - Database - " +
											"DatabaseOpenHelper.Union.INSTANCE" +
											".initData");
							migrateLiveData();
							SQLiteDatabase database = getWritableDatabase();
							section.close();
							recordStatus();
							return database;
						}
					});

					AsyncTask.THREAD_POOL_EXECUTOR.execute(openTask);
				}

				return openTask;
			}
		}

		/**
		 * The union's own database is in memory, so only the two file-backed helpers are exported.
		 */
		@Override
		public void exportToExternalStorage()
		{
			builtIn.exportToExternalStorage();
			live.exportToExternalStorage();
		}

		/**
		 * The sub-helpers are closed before the union connection that has them attached.
		 */
		@Override
		public void close()
		{
			builtIn.close();
			live.close();
			super.close();
		}

		/**
		 * Only the live files are deleted; the built-in file and the in-memory union are left
		 * alone.
		 */
		@Override
		public void forceRecreate()
		{
			live.forceRecreate();
		}

		@Override
		public void logDiagnostics()
		{
			builtIn.logDiagnostics();
			live.logDiagnostics();
			super.logDiagnostics();
		}

		public DatabaseOpenHelper getLiveHelper()
		{
			return live;
		}

		/**
		 * The TEMP view is visible only on this connection and takes the table's own name. Live
		 * rows come first, and UNION ALL keeps duplicates. For example, "X" gives SELECT * FROM
		 * 'Live'.'X' UNION ALL SELECT * FROM 'BuiltIn'.'X', which needs the same columns in both
		 * schemas.
		 */
		private static void createUnionView(SQLiteDatabase database, String tableName)
		{
			database.execSQL("CREATE TEMP VIEW '" + tableName + "' AS " +
					buildSelect("Live", tableName) + " UNION ALL " +
					buildSelect("BuiltIn", tableName));
		}

		private static String buildSelect(String schemaName, String tableName)
		{
			return "SELECT * FROM '" + schemaName + "'.'" + tableName + "'";
		}

		@Override
		String getSchemaName()
		{
			return "Union";
		}

		/**
		 * Nothing is created here, because the views are built in constructData on each open.
		 */
		@Override
		void createSchema(SQLiteDatabase database)
		{
		}

		/**
		 * A no-op, so a failed first open is simply retried on the in-memory database.
		 */
		@Override
		void resetDatabase()
		{
		}
	}
}
