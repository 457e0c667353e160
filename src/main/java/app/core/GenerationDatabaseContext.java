/*
 * Redirects a context's files, no-backup and database paths into one data directory, and reports
 * each such access to an optional callback. Database names must be plain file names under
 * dataDir/databases. Outside a build, a name listed as published must already exist before it is
 * opened. Opening always uses read-write and create flags with a CorruptionHandler, and deletion
 * also removes companion files. The preferences name "balance_data" is mapped from baseName; other
 * names go unchanged to the base context.
 */
package app.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.HashSet;

public final class GenerationDatabaseContext extends ContextWrapper
{
 public final Context baseContext;public final File dataDir;
 public final String baseName;public final boolean building;
 public final GenerationCallback callback;
 public final HashSet publishedNames;
 public GenerationDatabaseContext(Context context,File dataDirectory,String base,boolean building,GenerationCallback callback,HashSet publishedNames)
 {super(context);baseContext=context;dataDir=dataDirectory;baseName=base;
 this.building=building;this.callback=callback;this.publishedNames=publishedNames;}
 public final void notifyAccess(){if(callback!=null)callback.onAccess();}
 /**
  * Returns this wrapper instead of the real application context, so code that asks for the
  * application context still resolves paths through these overrides.
  */
 @Override public final Context getApplicationContext(){notifyAccess();return this;}
 @Override public final File getNoBackupFilesDir(){notifyAccess();return new File(dataDir,"no_backup");}
 @Override public final File getFilesDir(){notifyAccess();return new File(dataDir,"files");}
 /**
  * A name fails if its last path element differs from the whole string: "sub/a.db" yields "a.db"
  * and is rejected. "." and ".." are also rejected, so the result always sits directly inside the
  * databases directory.
  */
 @Override public final File getDatabasePath(String name){notifyAccess();if(name==null||name.isEmpty()||
     !new File(name).getName().equals(name)
 ||".".equals(name)||"..".equals(name))throw new IllegalArgumentException(
     "invalid generation database name");return new File(new File(dataDir,"databases"),name);}
 @Override public final SQLiteDatabase openOrCreateDatabase(String name,int mode,
                                                      SQLiteDatabase.CursorFactory cursorFactory,DatabaseErrorHandler handler){notifyAccess();
    File file=getDatabasePath(name);
    if(!building&&publishedNames.contains(name)&&!file.isFile())throw new SQLiteException(
        "published generation database is missing");ContextHelper.ensureDirectory(file.getParentFile());
    int flags=(mode & MODE_ENABLE_WRITE_AHEAD_LOGGING)!=0?SQLiteDatabase.OPEN_READWRITE
        |SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
        :SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY;
    if((mode&MODE_NO_LOCALIZED_COLLATORS)!=0)flags|=SQLiteDatabase.NO_LOCALIZED_COLLATORS;
                                                     return SQLiteDatabase.openDatabase(file.getPath(),
        cursorFactory,flags,new CorruptionHandler(2));}
 @Override public final SQLiteDatabase openOrCreateDatabase(String name,int mode,
                                                      SQLiteDatabase.CursorFactory cursorFactory){return openOrCreateDatabase(name,mode,
     cursorFactory,new CorruptionHandler(2));}
 @Override public final boolean deleteDatabase(String name){notifyAccess();File databasePath=
     getDatabasePath(name);File []files=ContextHelper.databaseFiles(databasePath);
 // Exactly four entries from databaseFiles are checked. An existing file that cannot be removed
 // returns false at once. Otherwise the result is true if anything was deleted or the main
 // database file is absent.
 boolean deleted=false;for(int index=0;index<4;index++){File file=files[index];
 if(!file.exists())continue;if(file.delete()||!file.exists()){deleted=true;}
 else return false;}return deleted||!databasePath.exists();}
 @Override public final SharedPreferences getSharedPreferences(String name,int mode){notifyAccess();
     if("balance_data".equals(name))name=ContextHelper.preferencesName(baseName);
 return getBaseContext().getSharedPreferences(name,mode);}
}
