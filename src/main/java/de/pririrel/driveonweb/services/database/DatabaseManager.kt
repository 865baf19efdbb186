/*
 * Stores one user's app data in SQLite: a "last opened" list of id|date strings, mappings from
 * cloud sync folders to local folders, and records of uploaded files keyed by their path. A
 * companion singleton creates the helper on first use, naming the database file after the current
 * user. getAllSyncItems reads the folder and file tables and hands both maps to the
 * DatabaseCallbacks listener, which updateCallbackListener can replace at any time. onCreate
 * builds the version 2 schema, and onUpgrade brings version 1 files to the same columns. Some
 * methods close the shared connection after a write, and the next writableDatabase or
 * readableDatabase call opens it again.
 */
package de.pririrel.driveonweb.services.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import android.widget.Toast
import de.pririrel.driveonweb.main.models.cloudSettings.SyncFileItem
import de.pririrel.driveonweb.main.models.cloudSettings.SyncFolderItem
import de.pririrel.driveonweb.main.models.cloudSettings.SyncLocalFolderItem
import de.pririrel.driveonweb.services.DowApplication
import java.util.Date

/**
 * databaseName is the file name passed to SQLiteOpenHelper, and callbackEvent is the only receiver
 * of getAllSyncItems results.
 */
class DatabaseManager(context: Context, databaseName: String, private var callbackEvent: DatabaseCallbacks): SQLiteOpenHelper(context, databaseName, null, DATABASE_VERSION) {

    private val TABLE_CLOUDSYNC_LOCALFOLDERS = "cloudSync_LocalFolders"
    private val TABLE_LASTOPENED = "last_opened"
    private val TABLE_CLOUDSYNC_FILES = "cloudSync_Files"
    private val ATTRIBUTE_ID = "id"
    private val DOW_ID = "dowID"
    /**
     * In last_opened this column holds the file id split off by setLastOpened, despite the
     * "filepath" name.
     */
    private val ATTRIBUTE_FILEID = "filepath"
    private val ATTRIBUTE_CLOUDFOLDERID = "cloudFolderID"
    private val ATTRIBUTE_SYNCFOLDERNAME = "cloudFolderName"
    private val ATTRIBUTE_LOCALFOLDERPATH = "localFolderPath"
    private val ATTRIBUTE_UPLOADEDFILEPATH = "uploadedFilePath"
    private val ATTRIBUTE_UPLOADEDDATE = "uploadedDate"
    /**
     * onCreate and onUpgrade spell this column as the literal "createdDate", so the two must stay
     * in step.
     */
    private val ATTRIBUTE_CREATEDDATE = "createdDate"


    /**
     * Only later getAllSyncItems calls reach the new listener; nothing already delivered is sent
     * again.
     */
    fun updateCallbackListener(callbackEvent: DatabaseCallbacks) {
        this.callbackEvent = callbackEvent
    }
    /**
     * Runs only when the database file does not exist yet. Any exception is swallowed, so if one
     * statement fails, the tables after it are never created.
     */
    override fun onCreate(db: SQLiteDatabase) {
        try {
            // The file id is the primary key, so each id has at most one row, and the date is
            // stored as text.
            db.execSQL("CREATE TABLE " + TABLE_LASTOPENED + "(" + ATTRIBUTE_FILEID + " TEXT PRIMARY KEY NOT NULL, " + ATTRIBUTE_UPLOADEDDATE + " TEXT NOT NULL);")

            // localFolderPath is UNIQUE, so a local folder can be mapped only once, while several
            // rows may share one cloudFolderID.
            db.execSQL("CREATE TABLE " + TABLE_CLOUDSYNC_LOCALFOLDERS + "(" +
                    ATTRIBUTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ATTRIBUTE_LOCALFOLDERPATH + " TEXT UNIQUE, " +
                    ATTRIBUTE_CLOUDFOLDERID + " TEXT NOT NULL, " +
                    ATTRIBUTE_SYNCFOLDERNAME + " TEXT NOT NULL);")
            db.execSQL("CREATE INDEX ind ON " + TABLE_CLOUDSYNC_LOCALFOLDERS + "(" + ATTRIBUTE_ID + ");")


            // The uploaded path is the key, and id points at the cloudSync_LocalFolders row the
            // file belongs to. dowID and createdDate match the two columns onUpgrade adds, so
            // fresh and upgraded files expose the same columns.
            db.execSQL("CREATE TABLE " + TABLE_CLOUDSYNC_FILES + "(" +
                    ATTRIBUTE_ID + " INTEGER, " +
                    DOW_ID + " INTEGER, createdDate LONG, "+
                    ATTRIBUTE_UPLOADEDFILEPATH + " TEXT PRIMARY KEY NOT NULL, " +
                    ATTRIBUTE_UPLOADEDDATE + " TEXT NOT NULL, " +
                    "FOREIGN KEY (" + ATTRIBUTE_ID + ") REFERENCES " + TABLE_CLOUDSYNC_LOCALFOLDERS + "(" + ATTRIBUTE_ID + "));")
        } catch (e: Exception) {
        }
    }

    /**
     * Only version 1 files are altered. Any other oldVersion passes through without schema
     * changes.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        when(oldVersion) {
            1-> {
                db.execSQL("ALTER TABLE " + TABLE_CLOUDSYNC_FILES + " ADD " + DOW_ID + " INTEGER")
                db.execSQL("ALTER TABLE " + TABLE_CLOUDSYNC_FILES + " ADD createdDate LONG")
            }
        }
    }

    /**
     * Each item has the form "id|date" and is split at the last "|", so "a|b|123" becomes id "a|b"
     * and date "123". An item with no "|" puts the whole string in both columns.
     */
    fun setLastOpened(mutableSet: Set<String>) {
        for (item in mutableSet) {
            try {
                val db: SQLiteDatabase = this@DatabaseManager.writableDatabase
                val cv = ContentValues()
                val fileID = item.substringBeforeLast("|")
                cv.put(ATTRIBUTE_FILEID, fileID)
                cv.put(ATTRIBUTE_UPLOADEDDATE, item.substringAfterLast("|"))
                // insert returns -1 when the id already exists as the primary key, and the update
                // then overwrites that row's date, so a repeated id acts as an upsert.
                val entryID = db.insert(TABLE_LASTOPENED, null, cv)
                if (entryID < 0) db.update(TABLE_LASTOPENED, cv, "$ATTRIBUTE_FILEID=?", arrayOf(fileID))
            } catch (e: SQLiteException) {
                Log.e("setLastOpened", e.toString())
            }
        }
    }

    /**
     * Reads every stored entry, recovers the id in the same way setLastOpened split it, and
     * deletes rows one by one. The connection is closed after each removal.
     */
    fun clearLastOpened() {
        val lastOpenedSet = getLastOpened()
        for (item in lastOpenedSet) {
            val db: SQLiteDatabase = this@DatabaseManager.writableDatabase
            try {
                removeLastOpened(item.substringBeforeLast("|"))
            } catch (e: SQLiteException) { } finally {
                db.close() // Closing database connection
            }
        }
    }
    /**
     * The id is bound as a parameter, an id with no row deletes nothing, and SQLite errors are
     * ignored.
     */
    fun removeLastOpened(id: String) {
        val db: SQLiteDatabase = this@DatabaseManager.writableDatabase
        try {
            db.execSQL("DELETE FROM " + TABLE_LASTOPENED + " WHERE " + ATTRIBUTE_FILEID + " = ?", arrayOf(id))
        } catch (e: SQLiteException) { } finally {
            db.close() // Closing database connection
        }
    }
    /**
     * Rebuilds the "id|date" strings in the format setLastOpened accepts, and LinkedHashSet keeps
     * the cursor's row order.
     */
    fun getLastOpened(): MutableSet<String> {
        var MutableSet: MutableSet<String>
        val selectQuery = "SELECT " + ATTRIBUTE_FILEID + ", " + ATTRIBUTE_UPLOADEDDATE + " FROM " + TABLE_LASTOPENED
        val db = this.readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        try {
            MutableSet = LinkedHashSet()
            // looping through all rows and adding "id|date" entries to the set
            cursor.moveToFirst()
            // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and the set stays empty.
            while (!cursor.isAfterLast) {
                val indexID = cursor.getColumnIndex(ATTRIBUTE_FILEID)
                val indexDate = cursor.getColumnIndex(ATTRIBUTE_UPLOADEDDATE)
                MutableSet.add(cursor.getString(indexID) + "|" + cursor.getString(indexDate))
                cursor.moveToNext()
            }
        } catch (e: Exception) {
            // Any read error returns an empty set rather than partial results.
            MutableSet = LinkedHashSet()
        } finally {
            // Closing Cursor
            cursor.close()
        }
        return MutableSet
    }

    /**
     * Returns the row ids of every local folder mapped to the given cloud folder id. An unknown id
     * or a read error gives an empty list.
     */
    fun getForeignKeyByID(synchFolderID: String): ArrayList<Int> {
        val selectQuery = "SELECT " + ATTRIBUTE_ID + " FROM " + TABLE_CLOUDSYNC_LOCALFOLDERS + " WHERE " + ATTRIBUTE_CLOUDFOLDERID + " = ?"
        var list: ArrayList<Int>
        val db = this.readableDatabase
        val cursor = db.rawQuery(selectQuery, arrayOf(synchFolderID))
        try {
            list = ArrayList()
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                list.add(cursor.getInt(0))
                cursor.moveToNext()
            }
        } catch (e: Exception) {
            list = ArrayList()
        } finally {
            cursor.close()
        }
        return list
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example because localFolderPath
     * already exists under the UNIQUE constraint.
     */
    fun addSyncFolderAndLocalFolder(syncFolderId: String, syncFolderName: String, localFolderPath: String): Long {
        val db: SQLiteDatabase = this@DatabaseManager.writableDatabase
        val cv = ContentValues()
        cv.put(ATTRIBUTE_CLOUDFOLDERID, syncFolderId)
        cv.put(ATTRIBUTE_SYNCFOLDERNAME, syncFolderName)
        cv.put(ATTRIBUTE_LOCALFOLDERPATH, localFolderPath)
        return db.insert(TABLE_CLOUDSYNC_LOCALFOLDERS, null, cv)
    }

    /**
     * Deletes all rows in both sync tables, not a single folder. The Toast needs a thread with a
     * Looper, and only the file table delete has its errors caught.
     */
    fun removeSyncFolder() {
        val db: SQLiteDatabase = this@DatabaseManager.writableDatabase
        db.execSQL("DELETE FROM $TABLE_CLOUDSYNC_LOCALFOLDERS")
        Toast.makeText(DowApplication.applicationContext(), "SyncFolder removed", Toast.LENGTH_LONG).show()
        try {
            db.execSQL("DELETE FROM $TABLE_CLOUDSYNC_FILES")
        } catch (e: SQLiteException) { }
    }

    /**
     * dowId is an Int, so only digits are placed inside the quotes. A value is returned only when
     * exactly one row matches; no match, several matches or an error give null.
     */
    fun getCreatedDateByDowId(dowId: Int): Long? {
        var cursor: Cursor? = null
        val db = this.readableDatabase
        try {
            val selectQuery = "SELECT $ATTRIBUTE_CREATEDDATE FROM $TABLE_CLOUDSYNC_FILES WHERE $DOW_ID = '$dowId'"
            cursor = db.rawQuery(selectQuery, null)
            if (cursor.count == 1) {
                cursor.moveToFirst()
                val createdDateIndex = cursor.getColumnIndex(ATTRIBUTE_CREATEDDATE)
                val createdDate = cursor.getLong(createdDateIndex)
                cursor.close()
                return createdDate
            }
        } catch (e: Exception) {
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Upserts the row for path and stamps uploadedDate with the current time in milliseconds.
     */
    fun updateFile(indexId: Int, path: String, dowId: Int, createdDate: Long) {
        val db: SQLiteDatabase = this.writableDatabase
        val cv = ContentValues()
        cv.put(ATTRIBUTE_ID, indexId)
        cv.put(ATTRIBUTE_UPLOADEDFILEPATH, path)
        cv.put(ATTRIBUTE_UPLOADEDDATE, getCurrentDate())
        cv.put(DOW_ID, dowId)
        cv.put(ATTRIBUTE_CREATEDDATE, createdDate)
        // CONFLICT_IGNORE returns -1 when the path already exists, and the update then replaces
        // every column of that row. A second call for "/a" with a new dowId therefore rewrites the
        // existing row instead of adding one.
        val entryID = db.insertWithOnConflict(TABLE_CLOUDSYNC_FILES, null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        if (entryID == -1L) db.update(TABLE_CLOUDSYNC_FILES, cv, "$ATTRIBUTE_UPLOADEDFILEPATH=?", arrayOf(path))
    }

    /**
     * Groups local folder rows by cloud folder name. The first row seen for a name supplies the
     * item's id and cloud folder id, and later rows only add a local path. Rows
     * (1,"/a","X","Docs") and (2,"/b","X","Docs") give one "Docs" entry with id 1 and two paths.
     * Two cloud folders that share a name merge under whichever row comes first.
     */
    fun getAllSyncFolders(): HashMap<String, SyncFolderItem> {
        val selectQuery = "SELECT* FROM $TABLE_CLOUDSYNC_LOCALFOLDERS"
        val db = this.readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        var syncFolderItem: SyncFolderItem?
        val syncFolderList = HashMap<String, SyncFolderItem>()
        // looping through all rows and grouping local folders by cloud folder name
        if (cursor.count >= 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val cloudFolderName = cursor.getString(cursor.getColumnIndex(ATTRIBUTE_SYNCFOLDERNAME))
                syncFolderItem = syncFolderList[cloudFolderName]
                val indexId = cursor.getColumnIndex(ATTRIBUTE_ID)
                val indexLFPath = cursor.getColumnIndex(ATTRIBUTE_LOCALFOLDERPATH)
                val indexLFId = cursor.getColumnIndex(ATTRIBUTE_CLOUDFOLDERID)
                if (syncFolderItem == null) {
                    // Each SyncLocalFolderItem gets the cloud folder id from the cloudFolderID
                    // column and the local path from localFolderPath.
                    syncFolderList[cloudFolderName] = SyncFolderItem(cursor.getInt(indexId), cursor.getString(indexLFId), cloudFolderName, arrayListOf(SyncLocalFolderItem(cursor.getString(indexLFId), cursor.getString(indexLFPath))))
                } else {
                    syncFolderItem.localPaths.add(SyncLocalFolderItem(cursor.getString(indexLFId), cursor.getString(indexLFPath)))
                }
                cursor.moveToNext()
            }
            // Closing Cursor
            cursor.close()
        }
        cursor.close()
        return syncFolderList
    }

    /**
     * Runs synchronously and passes both maps to the current listener. With the listener the
     * companion getter installs, the result is discarded until updateCallbackListener is called.
     */
    fun getAllSyncItems() {
        val allSyncFolders: HashMap<String, SyncFolderItem> = getAllSyncFolders()
        val allSyncFiles = getAllSyncFiles()
        callbackEvent.listOfSyncFolder(allSyncFolders, allSyncFiles)
    }

    /**
     * Keyed by uploaded path. dowID and createdDate are read as strings and uploadedDate as a
     * long, and only an SQLiteException falls back to an empty map.
     */
    fun getAllSyncFiles(): HashMap<String, SyncFileItem> {
        val db = this.readableDatabase
        return try {
            val selectQuery = "SELECT* FROM $TABLE_CLOUDSYNC_FILES"
            val cursor = db.rawQuery(selectQuery, null)
            val syncFilesList = HashMap<String, SyncFileItem>()
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val uploadedFilePath = cursor.getString(cursor.getColumnIndex(ATTRIBUTE_UPLOADEDFILEPATH))
                val indexId = cursor.getColumnIndex(ATTRIBUTE_ID)
                val dowIndex = cursor.getColumnIndex(DOW_ID)
                val createdDate = cursor.getColumnIndex(ATTRIBUTE_CREATEDDATE)
                val indexUploadedDate = cursor.getColumnIndex(ATTRIBUTE_UPLOADEDDATE)
                if (uploadedFilePath != null) {
                    syncFilesList[uploadedFilePath] = SyncFileItem(cursor.getInt(indexId), cursor.getString(dowIndex), cursor.getLong(indexUploadedDate), cursor.getString(createdDate))
                }
                cursor.moveToNext()
            }
            // Closing Cursor
            cursor.close()
            syncFilesList
        } catch (e: SQLiteException) {
            HashMap()
        }
    }

    /**
     * The path is the primary key, so at most one row can match. No row or a read error returns
     * null.
     */
    fun getFileByPath(path: String): SyncFileItem? {
        val selectQuery = "SELECT * FROM $TABLE_CLOUDSYNC_FILES WHERE $ATTRIBUTE_UPLOADEDFILEPATH = ?"
        val db = this.readableDatabase
        val cursor = db.rawQuery(selectQuery, arrayOf(path))
        return try {
            if (cursor.count == 1) {
                cursor.moveToFirst()
                val indexId = cursor.getColumnIndex(ATTRIBUTE_ID)
                val dowIndex = cursor.getColumnIndex(DOW_ID)
                val createdDate = cursor.getColumnIndex(ATTRIBUTE_CREATEDDATE)
                val indexUploadedDate = cursor.getColumnIndex(ATTRIBUTE_UPLOADEDDATE)
                val uploadedFile = SyncFileItem(cursor.getInt(indexId), cursor.getString(dowIndex), cursor.getLong(indexUploadedDate), cursor.getString(createdDate))
                cursor.close()
                return uploadedFile
            }
            cursor.close()
            null
        } catch (e: Exception) {
            cursor.close()
            null
        }
    }

    /**
     * Receives the folder map keyed by cloud folder name and the file map keyed by uploaded path.
     */
    interface DatabaseCallbacks {
        fun listOfSyncFolder(allSyncFolders: HashMap<String, SyncFolderItem>, allSyncFiles: HashMap<String, SyncFileItem>)
    }

    companion object {
        /**
         * Holds the one shared helper returned by databaseManager.
         */
        private var instance: DatabaseManager? = null
        private const val DATABASE_VERSION = 2
        /**
         * Milliseconds since the epoch, or -1 if reading the clock throws.
         */
        fun getCurrentDate(): Long {
            val date: Long = try {
                Date().time
            } catch (e: Exception) {
                e.printStackTrace()
                -1
            }
            return date
        }

        /**
         * Setting replaces the shared helper, and getting builds one on first use if none is set.
         */
        var databaseManager: DatabaseManager?
            set(value) {
                instance = value
            }
            get() {
                if(instance == null) {
                    // The database file is named after the user id plus ".db", giving each user a
                    // separate file. MainActivity sets a new instance for each user who logs in.
                    var userId = ".db"
                    // The name includes the user id only if this callback runs before the
                    // constructor below. Otherwise the file is named ".db".
                    SharedPreferencesService.getUserData { uId: String, _: String, _: String, _: String, _: String, _: String, _: String, _: String ->
                        userId = uId + userId
                    }

                    instance = DatabaseManager(DowApplication.applicationContext(), userId, object: DatabaseCallbacks {
                        override fun listOfSyncFolder(allSyncFolders: HashMap<String, SyncFolderItem>, allSyncFiles: HashMap<String, SyncFileItem>) {
                        }
                    })
                }
                // instance is non-null here because it either existed or was just assigned.
                return instance!!
            }

        /**
         * Closes the open connection but keeps the helper, so the next access through
         * databaseManager reopens the same file.
         */
        fun close() {
            instance?.close()
        }
    }
}
