/*
 * Keeps image upload records in a local SQLite database with three tables. The first holds image
 * rows keyed by an autoincrement id. The second is a reference table linking those ids to a
 * database path string. The third holds recorded-vehicle rows with a file path and an entry time.
 * Callers construct it with a Context, call open() to get a writable database, use the insert,
 * query, update and delete methods, then call close(); every method reads ourDatabase, so none
 * works before open().
 */
package versionx.parking.OfflineDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import versionx.parking.GetterSetter.ImagePath;
import versionx.parking.GetterSetter.RecordedVehicle;

public class FirebaseImagePath {
    /**
     * Column names for the three tables; KEY_ROWID and KEY_FILEPATH appear in both the image table
     * and the recorded-vehicle table.
     */
    private static final String KEY_ROWID = "_id";
    private static final String KEY_HIS_KEY = "his_key";
    private static final String KEY_STORAGE_PATH = "storage_path";
    private static final String KEY_FILEPATH = "file_path";
    private static final String KEY_SESSIONURI = "session_uri";
    private static final String KEY_DataBase_REF = "database_ref";
    /**
     * Reference-table column holding an image row id; it is not a primary key, so several
     * reference rows may share one id.
     */
    private static final String KEY_ROWID_REF = "id";
    private static final String KEY_POSITION = "POS";
    private static final String KEY_TIME_STAMP = "time_stamp";
    private static final String KEY_COLLECTION_NAME = "key_collection_name";
    /**
     * Holds 1 for rows written by createCustomImageEntry; createEntry leaves it at the column
     * default of 0.
     */
    private static final String KEY_IS_CUSTOM = "is_custom";
    private static final String KEY_IN_TIME = "in_time";

    private  static final String DATABASE_NAME = "ImagePathStorage";
    private  static final String DATABASE_TABLE = "ImagePath";
    private  static final String DATABASE_TABLE_REF = "RefTable";
    private static final String TABLE_RECORDED_VEHICLES = "RecordedVehicles";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases instead of
     * onCreate.
     */
    private  static final int DATABASE_VERSION = 3;

    private DbHelper ourHelper;
    private final Context ourContext;
    private SQLiteDatabase ourDatabase;
    /**
     * Result list of getData and getAllData; each call assigns a fresh list, so a list returned
     * earlier is not altered by later calls.
     */
    private ArrayList<ImagePath> imgList;

    /**
     * Creates the schema on first open and migrates older databases; the open helper runs these
     * callbacks from getWritableDatabase.
     */
    private static class  DbHelper extends SQLiteOpenHelper
    {
        public DbHelper(Context context)
        {
           super (context , DATABASE_NAME , null , DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Fresh installs get the full version-3 image table, including the collection-name
            // column that onUpgrade adds for older databases.
            db.execSQL  ( "CREATE TABLE " + DATABASE_TABLE + " ( " + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_HIS_KEY + " TEXT NOT NULL, " + KEY_STORAGE_PATH + " TEXT NOT NULL, "
                    + KEY_FILEPATH + " TEXT NOT NULL, " + KEY_SESSIONURI + " TEXT , " + KEY_POSITION + " TEXT NOT NULL, "
                    + KEY_TIME_STAMP + " INTEGER ," + KEY_COLLECTION_NAME  + " TEXT , " + KEY_IS_CUSTOM  + " INTEGER DEFAULT 0 );"); // v3 added KEY_COLLECTION_NAME .
            db.execSQL( "CREATE TABLE " + DATABASE_TABLE_REF + " ( " + KEY_ROWID_REF + " INTEGER NOT NULL, " +
                    KEY_DataBase_REF + " TEXT NOT NULL" + " );");
            db.execSQL( "CREATE TABLE " + TABLE_RECORDED_VEHICLES + " ( " + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_FILEPATH + " TEXT NOT NULL," + KEY_IN_TIME + " INTEGER" + " );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Only a step from version 2 to 3 changes the schema. The new column is nullable, so
            // existing rows stay valid with NULL collection names. Any other version pair leaves
            // the tables as they are.
            if (oldVersion == 2 && newVersion == 3)  db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "+ KEY_COLLECTION_NAME  + " TEXT ");

        }
    }

    public FirebaseImagePath (Context context)
    {
        ourContext = context;
    }

    /**
     * Must run before any other method. It builds the helper, which creates or upgrades the file,
     * and returns this so construction and opening can be chained.
     */
    public FirebaseImagePath open() throws SQLException
    {
        ourHelper = new DbHelper(ourContext);
        ourDatabase = ourHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        // Closes the database opened by open(); the instance needs open() again before further
        // queries.
        ourHelper.close();
    }

    /**
     * Returns position and local path for every row whose is_custom value is 0, in cursor order.
     */
    public ArrayList<ImagePath> getAllImage(String docID) {
        ArrayList<ImagePath> imgListTemp = new ArrayList<>();
        String[] columns = new String[]{
                KEY_ROWID,
                KEY_HIS_KEY,
                KEY_STORAGE_PATH,
                KEY_FILEPATH,
                KEY_SESSIONURI,
                KEY_POSITION,
                KEY_IS_CUSTOM
        };

        String whereClause = KEY_IS_CUSTOM + " = ? ";
        // Selecting on 0 excludes rows saved by createCustomImageEntry, which set is_custom to 1.
        String[] whereArgs = new String[]{"0"};

        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, whereClause, whereArgs, null, null, null);
        int  filePath_index = c.getColumnIndex(KEY_FILEPATH);
        int  position_index = c.getColumnIndex(KEY_POSITION);
        int hisKey_index = c.getColumnIndex(KEY_HIS_KEY);

        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                // The ImagePath is built from position first, then file path.
                imgListTemp.add( new ImagePath(c.getString(position_index) , c.getString(filePath_index) ));
            }
        }
        c.close();
        return imgListTemp;
    }

    /**
     * Inserts a non-custom image row unless a row with the same local path already exists. Returns
     * the new row id, 0 when the path was already stored, or the -1 that insert gives on failure;
     * time stamp and session URI stay NULL.
     */
    public long createEntry(ImagePath title)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_HIS_KEY , title.getHisKey());
        cv.put(KEY_STORAGE_PATH ,title.getStoragePath());
        cv.put(KEY_FILEPATH, title.getLocalPath());
        cv.put(KEY_POSITION, title.getKey());
        cv.put(KEY_COLLECTION_NAME, title.getDatabaseCollNm()); // v3 added.

        // Duplicates are judged on file path only, so a second image with the same local path but
        // a different history key is not stored.
        if (! checkPathExists(title.getLocalPath())){
            return ourDatabase.insert(DATABASE_TABLE, null, cv);
         }
        return 0;
    }

    /**
     * Upserts a custom image keyed on the pair of history key and position. An existing row is
     * overwritten with the new values; otherwise a row is inserted and a reference row pointing to
     * it is added.
     */
    public void createCustomImageEntry(ImagePath imagePath) {
        long rowId = 0;
        ContentValues cv = new ContentValues();
        cv.put(KEY_HIS_KEY, imagePath.getHisKey());
        cv.put(KEY_STORAGE_PATH, imagePath.getStoragePath());
        cv.put(KEY_FILEPATH, imagePath.getLocalPath());
        cv.put(KEY_POSITION, imagePath.getKey());
        cv.put(KEY_TIME_STAMP, imagePath.getMonth());
        cv.put(KEY_IS_CUSTOM, 1 ); // set 1 for custom image, KEY_TIME_STAMP is used for saving timestamp.
       // checking if already exists , if exists update, else insert.
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_HIS_KEY + " = ? AND " + KEY_POSITION + " = ?",
                new String[]{String.valueOf(imagePath.getHisKey()), String.valueOf(imagePath.getKey())});
        // The count is read before the transaction opens, so the insert-or-update choice rests on
        // this snapshot.
        int count = c.getCount();
        ourDatabase.beginTransactionNonExclusive();
        try {
            if (count > 0) {
                if (c.moveToFirst()) {
                    ourDatabase.update(DATABASE_TABLE, cv,   KEY_HIS_KEY + " = ? AND " + KEY_POSITION + " = ? ", new String[]{imagePath.getHisKey(), imagePath.getKey()});
                }
            } else {
                rowId = ourDatabase.insert(DATABASE_TABLE, null, cv);
            }
            c.close();
            // rowId stays 0 on the update branch and is -1 if insert fails, so a reference row is
            // added only after a successful insert. For example, inserting row 12 stores 12 with
            // the image's database path in the reference table.
            if (rowId > 0) {
                imagePath.setRowId(String.valueOf(rowId));
                createEntryRef(imagePath);
            }
            // Reached only if nothing threw. Otherwise endTransaction rolls back both the image
            // and the reference insert, and the exception is not passed to the caller.
            ourDatabase.setTransactionSuccessful();
        } catch (Exception ignore) {
        } finally {
            ourDatabase.endTransaction();
        }
    }

    /**
     * Looks up rows by local file path and returns at most one ImagePath, carrying only the first
     * match's row id; no match gives an empty list.
     */
    public ArrayList<ImagePath> getRowDataByFilePath ( String path) {
        ArrayList<ImagePath> dataList = new ArrayList<>();
        ImagePath storeData = new ImagePath();
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_FILEPATH + " = ?", new String[]{String.valueOf(path)});
        int rowId_index = c.getColumnIndex(KEY_ROWID);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                storeData.setRowId(c.getString(rowId_index));
                dataList.add(storeData);
            }
        }
        c.moveToNext();
        c.close();
        return dataList;
    }

    /**
     * Reads only the first row of the image table, filling every stored field including time stamp
     * and collection name. The list is empty when the table is empty and never holds more than one
     * entry.
     */
    public ArrayList<ImagePath> getData()
    {
        imgList = new ArrayList<>();
        imgList.clear();
        ImagePath data = new ImagePath();
        String[] columns = new String[]{
                KEY_ROWID,
                KEY_HIS_KEY,
                KEY_STORAGE_PATH,
                KEY_FILEPATH,
                KEY_SESSIONURI,
                KEY_POSITION,
                KEY_TIME_STAMP,
                KEY_COLLECTION_NAME // v3 added.
            };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, null, null, null, null, null);
        int rowId_index = c.getColumnIndex(KEY_ROWID);
        int storagePath_index = c.getColumnIndex(KEY_STORAGE_PATH);
        int filePath_index = c.getColumnIndex(KEY_FILEPATH);
        int hisKey_index = c.getColumnIndex(KEY_HIS_KEY);
        int sessionUri_index = c.getColumnIndex(KEY_SESSIONURI);
        int position_index = c.getColumnIndex(KEY_POSITION);
        int timeStamp_index = c.getColumnIndex(KEY_TIME_STAMP);
        // On a database upgraded from version 2 this column exists but is NULL for old rows, so
        // getString returns null there.
        int collection_index = c.getColumnIndex(KEY_COLLECTION_NAME); // v3 added.

        if (c.getCount() > 0)
        {
            if  (c.moveToFirst()) {
                data.setRowId(c.getString(rowId_index));
                data.setHisKey(c.getString(hisKey_index));
                data.setStoragePath(c.getString(storagePath_index));
                data.setLocalPath(c.getString(filePath_index));
                data.setKey(c.getString(position_index));
                data.setSessionUri(c.getString(sessionUri_index));
                data.setMonth(c.getString(timeStamp_index)); // timestamp saved.
                data.setDatabaseCollNm(c.getString(collection_index)); //  v3 added.
                imgList.add(data);
            }
        }
        c.close();
        return imgList;
    }

    /**
     * Sets the session URI on the row with the given id; an id that matches no row changes
     * nothing.
     */
    public void addSessionUri(String rowID , String sessionUri)
    {
        ContentValues update = new ContentValues();
        update.put(KEY_SESSIONURI, sessionUri);
        ourDatabase.update(DATABASE_TABLE, update, KEY_ROWID + " = ?" , new String[]{String.valueOf(rowID)});
    }

    /**
     * Returns the first row for a history key with its row id, local path and position, or an
     * empty list if none matches.
     */
    public ArrayList<ImagePath> getRowData( String key) {
        ArrayList<ImagePath> dataList = new ArrayList<>();
        ImagePath storeData = new ImagePath();
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_HIS_KEY + " = ?", new String[]{String.valueOf(key)});
        int rowId_index = c.getColumnIndex(KEY_ROWID);
        int filePath_index = c.getColumnIndex(KEY_FILEPATH);
        int position = c.getColumnIndex(KEY_POSITION);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                storeData.setRowId(c.getString(rowId_index));
                storeData.setLocalPath(c.getString(filePath_index));
                storeData.setKey(c.getString(position));
                dataList.add(storeData);
            }
        }
        c.moveToNext();
        c.close();
        return dataList;
    }

    /**
     * Deletes the image row with this id and returns the id it was given, not the number of rows
     * removed; its reference rows are left in place.
     */
    public long deleteStoragePath ( long lRowId) throws SQLException {
        ourDatabase.delete(DATABASE_TABLE,  KEY_ROWID + "=" +  lRowId , null);
        return  lRowId;
    }

    /**
     * Links an image row id to a database path in the reference table. The row id comes from the
     * ImagePath, so callers set it first, as createCustomImageEntry does after its insert.
     */
    public long createEntryRef(ImagePath title) throws SQLException
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROWID_REF , title.getRowId());
        cv.put(KEY_DataBase_REF , title.getDatabasePath());
        return ourDatabase.insert(DATABASE_TABLE_REF, null, cv);
    }

    /**
     * True when at least one image row has this exact local path; createEntry relies on it to skip
     * duplicates.
     */
    public boolean checkPathExists (String filePath){
        String Query = "select * from " + DATABASE_TABLE + " where " + KEY_FILEPATH + "=?";
        Cursor cursor = ourDatabase.rawQuery(Query, new String[]{String.valueOf(filePath)});
        int i = cursor.getCount();
        cursor.close();
        return i >= 1;
    }

    /**
     * Returns the first reference row for an image row id, or an empty list.
     */
    public ArrayList<ImagePath> getDataRef( String key)
    {
        ArrayList<ImagePath> dataList = new ArrayList<>();
        ImagePath data = new ImagePath();
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE_REF + " WHERE " + KEY_ROWID_REF + " = ?", new String[]{String.valueOf(key)});
        int row_index = c.getColumnIndex(KEY_ROWID_REF);
        int imgRef_index = c.getColumnIndex(KEY_DataBase_REF);

        if (c.getCount() > 0)
        {
            if (c.moveToFirst()) {
                data.setRowId(c.getString(row_index));
                data.setDatabasePath(c.getString(imgRef_index));
                dataList.add(data);
            }
        }
        c.close();
        return dataList;
    }

    /**
     * Returns every reference row in cursor order, one new ImagePath per row holding only row id
     * and database path.
     */
    public ArrayList<ImagePath> getAllDataRef()
    {
        ArrayList<ImagePath> dataList = new ArrayList<>();
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE_REF, null);
        int row_index = c.getColumnIndex(KEY_ROWID_REF);
        int imgRef_index = c.getColumnIndex(KEY_DataBase_REF);
        if (c.getCount() > 0)
        {
            if (c.moveToFirst()) {
                do {
                    ImagePath data = new ImagePath();
                    data.setRowId(c.getString(row_index));
                    data.setDatabasePath(c.getString(imgRef_index));
                    dataList.add(data);
                } while (c.moveToNext());
            }
        }
        c.close();
        return dataList;
    }

    /**
     * Returns every image row with id, history key, storage path, local path, position and session
     * URI; unlike getData it leaves time stamp and collection name unset.
     */
    public ArrayList<ImagePath> getAllData()
    {
        imgList = new ArrayList<>();
        imgList.clear();
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE , null);
        int rowId_index = c.getColumnIndex(KEY_ROWID);
        int storagePath_index = c.getColumnIndex(KEY_STORAGE_PATH);
        int filePath_index = c.getColumnIndex(KEY_FILEPATH);
        int hisKey_index = c.getColumnIndex(KEY_HIS_KEY);
        int sessionUri_index = c.getColumnIndex(KEY_SESSIONURI);
        int position_index = c.getColumnIndex(KEY_POSITION);

        if (c.getCount() > 0)
        {
            if  (c.moveToFirst()) {
                do {
                    ImagePath data = new ImagePath();
                    data.setRowId(c.getString(rowId_index));
                    data.setHisKey(c.getString(hisKey_index));
                    data.setStoragePath(c.getString(storagePath_index));
                    data.setLocalPath(c.getString(filePath_index));
                    data.setKey(c.getString(position_index));
                    data.setSessionUri(c.getString(sessionUri_index));
                    imgList.add(data);
                } while (c.moveToNext());
            }
        }
        c.close();
        return imgList;
    }

    /**
     * Removes every reference row for that image id, since the id column is not unique, and
     * returns the id passed in.
     */
    public long deleteDatabasePath ( long lRowId) throws SQLException {
        ourDatabase.delete(DATABASE_TABLE_REF ,  KEY_ROWID_REF + "=" +  lRowId, null);
        return  lRowId;
    }

    /**
     * Returns the local path of the first row matching history key and position, or null when none
     * matches; custom and non-custom rows match alike.
     */
    public String getCustomImagePath(String posx, String hisKey) {
        SQLiteDatabase db = this.ourDatabase;
        String query = "SELECT " + KEY_FILEPATH + " FROM " + DATABASE_TABLE + " WHERE " + KEY_HIS_KEY + " = ? AND " + KEY_POSITION + " = ?";

        // Bind order follows the WHERE clause, history key then position, which is the reverse of
        // the parameter order.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(hisKey), String.valueOf(posx)});
        String imagePath = null;

        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(KEY_FILEPATH);
            imagePath = cursor.getString(columnIndex);
        }
        if (cursor != null) {
            cursor.close();
        }
        return imagePath;
    }

    /**
     * Inserts a recorded vehicle and returns the new row id, or -1 when the insert fails.
     */
    public long createRecordEntry (RecordedVehicle vehicle) {
        {
            ContentValues cv = new ContentValues();
            cv.put(KEY_FILEPATH, vehicle.getFile_path());
            cv.put(KEY_IN_TIME, vehicle.getIn_time());
            return ourDatabase.insert(TABLE_RECORDED_VEHICLES, null, cv);
        }
    }

    /**
     * Returns all recorded vehicles with file path and entry time; the row id column is not read.
     */
    public List<RecordedVehicle> getRecordedVehicles() {
        List<RecordedVehicle> RecordedVehicleList = new ArrayList<>();
        String[] columns = {
                KEY_FILEPATH,
                KEY_IN_TIME
        };
        Cursor cursor = ourDatabase.query(TABLE_RECORDED_VEHICLES, columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                RecordedVehicle recordedVehicle = new RecordedVehicle();
                recordedVehicle.setFile_path(cursor.getString(cursor.getColumnIndex(KEY_FILEPATH)));
                recordedVehicle.setIn_time(cursor.getLong(cursor.getColumnIndex(KEY_IN_TIME)));
                RecordedVehicleList.add(recordedVehicle);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return RecordedVehicleList;
    }

    /**
     * Deletes every recorded vehicle whose entry time equals in_time, so two records sharing one
     * time are both removed.
     */
    public void deleteRecordEntry(long in_time){
        ourDatabase.delete(TABLE_RECORDED_VEHICLES, KEY_IN_TIME + " = " + in_time, null);
        // The broadcast goes out whether or not a row was removed, so receivers of this action
        // hear of every call.
        Intent storageIntent = new Intent("recorded_vehicle_delete_action");
        ourContext.sendBroadcast(storageIntent);
    }
}
