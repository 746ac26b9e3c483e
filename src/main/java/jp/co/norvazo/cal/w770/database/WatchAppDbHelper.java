/*
 * Creates and upgrades the app's SQLite schema through one shared SQLiteOpenHelper, and can load
 * demo rows from bundled asset files. getInstance returns a single instance per process, and the
 * framework calls onCreate when the database file is new and onUpgrade when the stored version is
 * below DB_VERSION. onCreate builds thirteen tables and four lliDate indexes, and onUpgrade from
 * version 1 rebuilds twitter_friends so that it matches the onCreate definition. insertDemoData
 * reads two asset files line by line and inserts them in batches of up to 100 rows, with each file
 * in its own transaction. setDemoBdAddress stores a placeholder device through SharedPrefs.
 */
package jp.co.norvazo.cal.w770.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.norvazo.cal.w770.model.BondedDevice;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 *  DB動作クラス
 */
public class WatchAppDbHelper extends SQLiteOpenHelper {

    //バージョン
    private static final int DB_VERSION = 2;
    //DB名
    private static final String DB_NAME = "watchapp.db";
    //インスタンス
    private static WatchAppDbHelper mInstance = null;
    /**
     * Context from the first getInstance call, kept so that insertDemoData can open asset files.
     */
    private Context con;

    /** コンストラクタ
     * @param context
     */
    private WatchAppDbHelper(Context context) {
        // A null CursorFactory selects the default cursors, and with DB_VERSION at 2 opening a
        // version-1 file leads the framework to call onUpgrade(db, 1, 2).
        super(context, DB_NAME, null, DB_VERSION);
        this.con = context;
    }

    /**
     * インスタンスを取得
     * @param context context
     * @return WatchAppDbHelper
     */
    public static synchronized WatchAppDbHelper getInstance( Context context ) {
        // Only the first caller's context is used; later calls get the same object whatever
        // context they pass, and synchronized stops two threads from both constructing one.
        if (null == mInstance) {
            mInstance = new WatchAppDbHelper(context);
        }
        return mInstance;
    }

    /**
     * DB作成時に呼ばれる
     * @param db  DB Access Object
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        // Table names are local to onCreate, while onUpgrade and insertDemoData spell the same
        // names literally, so renaming a table means editing every place.
        final String BONDED_DEVICE = "BondedDevice";
        final String RELATIONAL_ADDRESS = "RelationalAddress";
        final String DAILY_LLI = "DailyLLI";
        final String WEEKLY_LLI = "WeeklyLLI";
        final String SNS_FRIENDS = "SnsFriends";
        final String BATTERY_BD = "BatteryBd";
        final String LLI = "LLI";
        final String BATTERY_VOLTAGE = "BatteryVoltage";
        final String LLI_MINUTES_INFOS = "lli_minutes_infos";
        final String LLI_HOUR_INFOS = "lli_hour_infos";
        final String LLI_DAY_INFOS = "lli_day_infos";
        final String LLI_DRAW_MONTH = "lli_draw_month";
        final String TWITTER_FRIENDS = "twitter_friends";

        //BondedDeviceテーブル作成
        sql = "CREATE TABLE " + BONDED_DEVICE + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "address TEXT NOT NULL" +
                ")";
        // Only address is NOT NULL here, so name may be stored as null.
        db.execSQL(sql);
        //RelationalAddressテーブル作成
        sql = "CREATE TABLE " + RELATIONAL_ADDRESS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "addressA TEXT NOT NULL, " +
                "addressB TEXT NOT NULL, " +
                "addressC TEXT NOT NULL, " +
                "isPairedAddressA INTEGER NOT NULL, " +
                "isPairedAddressB INTEGER NOT NULL, " +
                "isPairedAddressC INTEGER NOT NULL" +
                ")";
        db.execSQL(sql);
        //DailyLLIテーブル作成
        sql = "CREATE TABLE " + DAILY_LLI + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dateTime TEXT NOT NULL, " +
                "averageLLI0 INTEGER NOT NULL, " +
                "averageLLI1 INTEGER NOT NULL, " +
                "averageLLI2 INTEGER NOT NULL, " +
                "averageLLI3 INTEGER NOT NULL, " +
                "averageLLI4 INTEGER NOT NULL, " +
                "averageLLI5 INTEGER NOT NULL, " +
                "averageLLI6 INTEGER NOT NULL, " +
                "averageLLI7 INTEGER NOT NULL, " +
                "averageLLI8 INTEGER NOT NULL, " +
                "averageLLI9 INTEGER NOT NULL, " +
                "averageLLI10 INTEGER NOT NULL, " +
                "averageLLI11 INTEGER NOT NULL, " +
                "averageLLI12 INTEGER NOT NULL, " +
                "averageLLI13 INTEGER NOT NULL, " +
                "averageLLI14 INTEGER NOT NULL, " +
                "averageLLI15 INTEGER NOT NULL, " +
                "averageLLI16 INTEGER NOT NULL, " +
                "averageLLI17 INTEGER NOT NULL, " +
                "averageLLI18 INTEGER NOT NULL, " +
                "averageLLI19 INTEGER NOT NULL, " +
                "averageLLI20 INTEGER NOT NULL, " +
                "averageLLI21 INTEGER NOT NULL, " +
                "averageLLI22 INTEGER NOT NULL, " +
                "averageLLI23 INTEGER NOT NULL" +
                ")";
        // DailyLLI has 24 NOT NULL columns, averageLLI0 to averageLLI23, so every insert must
        // supply all of them.
        db.execSQL(sql);
        //WeeklyLLIテーブル作成
        sql = "CREATE TABLE " + WEEKLY_LLI + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dateTime TEXT NOT NULL, " +
                "sundayLLI INTEGER NOT NULL, " +
                "mondayLLI INTEGER NOT NULL, " +
                "tuesdayLLI INTEGER NOT NULL, " +
                "wednesdayLLI INTEGER NOT NULL, " +
                "thursdayLLI INTEGER NOT NULL, " +
                "fridayLLI INTEGER NOT NULL, " +
                "saturdayLLI INTEGER NOT NULL, " +
                "todayLLI INTEGER NOT NULL" +
                ")";
        db.execSQL(sql);
        //SnsFriendsテーブル作成
        sql = "CREATE TABLE " + SNS_FRIENDS + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "snsKind INTEGER NOT NULL, " +
                "notifyFlag INTEGER NOT NULL" +
                ")";
        db.execSQL(sql);
        //BatteryBdテーブル作成
        sql = "CREATE TABLE " + BATTERY_BD + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dateTime TEXT NOT NULL, " +
                "bdValue INTEGER NOT NULL" +
                ")";
        db.execSQL(sql);
        //LLIテーブル作成
        sql = "CREATE TABLE " + LLI + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dateTime TEXT NOT NULL, " +
                "LLIValue INTEGER NOT NULL" +
                ")";
        db.execSQL(sql);
        //BatteryVoltageテーブル作成
        sql = "CREATE TABLE " + BATTERY_VOLTAGE + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dateTime TEXT NOT NULL, " +
                "voltageValue INTEGER NOT NULL" +
                ")";
        // No _id column here; the composite key allows one row per bdAddress and lliDate pair, and
        // insertDemoData's INSERT OR IGNORE depends on this key to skip duplicates.
        db.execSQL(sql);
        //LliMinutesInfosテーブル作成
        sql = "CREATE TABLE " + LLI_MINUTES_INFOS + "(" +
                "bdAddress TEXT NOT NULL, " +
                "lliDate TEXT NOT NULL, " +
                "lliValue INTEGER NOT NULL, " +
                "sendFlag INTEGER NOT NULL, " +
                "bdValue INTEGER NOT NULL, " +
                "homeOffset INTEGER NOT NULL, " +
                "deviceDatetime TEXT NOT NULL, " +
                "PRIMARY KEY(bdAddress, lliDate)" +
                ")";
        db.execSQL(sql);
        //LliHourInfosテーブル作成
        sql = "CREATE TABLE " + LLI_HOUR_INFOS + "(" +
                "bdAddress TEXT NOT NULL, " +
                "lliDate TEXT NOT NULL, " +
                "lliValue INTEGER NOT NULL, " +
                "sendFlag INTEGER NOT NULL, " +
                "homeOffset INTEGER NOT NULL, " +
                "deviceDatetime TEXT NOT NULL, " +
                "PRIMARY KEY(bdAddress, lliDate)" +
                ")";
        db.execSQL(sql);
        //LliDayInfosテーブル作成
        sql = "CREATE TABLE " + LLI_DAY_INFOS + "(" +
                "bdAddress TEXT NOT NULL, " +
                "lliDate TEXT NOT NULL, " +
                "lliValue INTEGER NOT NULL, " +
                "sendFlag INTEGER NOT NULL, " +
                "homeOffset INTEGER NOT NULL, " +
                "deviceDatetime TEXT NOT NULL, " +
                "commitFlag INTEGER NOT NULL, " +
                "PRIMARY KEY(bdAddress, lliDate)" +
                ")";
        db.execSQL(sql);
        //LliDrawMonthテーブル作成
        sql = "CREATE TABLE " + LLI_DRAW_MONTH + "(" +
                "bdAddress TEXT NOT NULL, " +
                "lliDate TEXT NOT NULL, " +
                "lliValue INTEGER NOT NULL, " +
                "rowFlag INTEGER NOT NULL, " +
                "PRIMARY KEY(bdAddress, lliDate, rowFlag)" +
                ")";
        // The lli_draw_month key adds rowFlag, so the same device and date can hold one row for
        // each rowFlag value.
        db.execSQL(sql);
        //idxDate
        sql = "CREATE INDEX idxLliDateMinute " +
                "ON " + LLI_MINUTES_INFOS + "(lliDate)";
        // The primary keys lead with bdAddress, so these lliDate indexes serve lookups that filter
        // by date without a device.
        db.execSQL(sql);
        sql = "CREATE INDEX idxLliDateHour " +
                "ON " + LLI_HOUR_INFOS + "(lliDate)";
        db.execSQL(sql);
        sql = "CREATE INDEX idxLliDateDay " +
                "ON " + LLI_DAY_INFOS + "(lliDate)";
        db.execSQL(sql);
        sql = "CREATE INDEX idxLliDateDrawMonth " +
                "ON " + LLI_DRAW_MONTH + "(lliDate)";
        db.execSQL(sql);

        // Same definition onUpgrade produces, so fresh installs and databases upgraded from
        // version 1 end with identical twitter_friends tables.
        sql = "CREATE TABLE " + TWITTER_FRIENDS + "(" +
                "name TEXT NOT NULL, " +
                "twId TEXT NOT NULL, " +
                "PRIMARY KEY(name, twId)" +
                ")";
        db.execSQL(sql);
    }

    /**
     * DBバージョンが変わった時に呼ばれる
     * @param db  DB Access Object
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the step from version 1 is handled; onCreate already builds the version-2 schema,
        // so new databases never come through here.
        if ((oldVersion < newVersion) && oldVersion == 1) {
            // Rebuild runs as copy to temp table, drop, recreate, copy back; the framework wraps
            // onUpgrade in a transaction, so a failing statement rolls back the whole step.
            db.execSQL("CREATE TABLE tmp_twitter_friends" + "(" +
                    "name TEXT NOT NULL, " +
                    "twId TEXT NOT NULL, " +
                    "PRIMARY KEY(name, twId)" +
                    ")");

            // Copies only the old name column and fills twId with an empty string, so an old row
            // named Alice becomes (Alice, '').
            db.execSQL("INSERT INTO tmp_twitter_friends SELECT name, '' FROM twitter_friends");

            db.execSQL("DROP TABLE twitter_friends");

            db.execSQL("CREATE TABLE twitter_friends" + "(" +
                    "name TEXT NOT NULL, " +
                    "twId TEXT NOT NULL, " +
                    "PRIMARY KEY(name, twId)" +
                    ")");

            // SELECT * works because the temp table has the same two columns in the same order as
            // the new table.
            db.execSQL("INSERT INTO twitter_friends SELECT * FROM tmp_twitter_friends");

            db.execSQL("DROP TABLE tmp_twitter_friends");
        }

    }

    /**
     * Builds a BondedDevice with a placeholder address and name and hands it to
     * SharedPrefs.storeConnectedBdAddress; nothing is written to the database.
     */
    public void setDemoBdAddress(Context context){
        BondedDevice bondedDevice = new BondedDevice();
        bondedDevice.address = "00:00:00:00:00:00";
        bondedDevice.name = "test data";
        SharedPrefs.storeConnectedBdAddress(context, bondedDevice);
    }

    /**
     * Each line of the asset files is pasted verbatim after VALUES, so each must already be one
     * parenthesised tuple matching the column list, e.g. four values for lli_hour_infos. With 250
     * lines the batches are 100, 100 and 50, giving three execSQL calls.
     */
    public void insertDemoData(SQLiteDatabase db) {
        //テストデータを100行ずつまとめて投入
        InputStream inputStream1 = null;
        InputStream inputStream3 = null;
        BufferedReader bufferedReader1 = null;
        BufferedReader bufferedReader3 = null;
        String sql1 = null;
        String sql3 = null;
        String values1 = null;
        String values3 = null;
        int count1 = 0;
        int count3 = 0;
        try {
            // All batches of this file commit together only if setTransactionSuccessful is
            // reached; any exception skips it, so endTransaction rolls back every batch of the
            // file.
            db.beginTransaction();
            inputStream1 = con.getAssets().open("test/test-hour.txt");
            bufferedReader1 = new BufferedReader(new InputStreamReader(inputStream1));
            // The outer loop builds one multi-row INSERT per pass and the inner loop fills it; the
            // labelled break leaves both once the file ends.
            outer1:
            while(true){
                // The statement text is rebuilt on each outer pass, so each batch starts from the
                // bare INSERT prefix.
                sql1 = "INSERT OR IGNORE INTO lli_hour_infos (" +
                        "bdAddress, " +
                        "lliDate, " +
                        "lliValue, " +
                        "sendFlag" +
                        ") VALUES ";
                // Starts empty so the first tuple gets no leading comma; after one tuple it
                // becomes a comma separator.
                values1 = "";
                count1 = 0;
                while(true){
                    String tmp = bufferedReader1.readLine();
                    if (null != tmp) {
                        sql1 = sql1 + values1 + tmp;
                        values1 = ", ";
                        count1++;
                        // A batch is sent only when it reaches 100 tuples; smaller remainders wait
                        // for end of file.
                        if(count1 < 100) {
                            continue;
                        } else {
                            Logger.d("test data test-hour.txt insert(" + String.valueOf(count1) + ")");
                            db.execSQL(sql1);
                            // Leaves only the inner loop, so the outer loop starts a fresh batch
                            // with the counter reset.
                            break;
                        }
                    } else {
                        // Skips an empty batch, which would leave a statement ending in VALUES
                        // with no tuples; with exactly 200 lines both batches run inside the loop
                        // and this final pass has count 0.
                        if(count1 > 0){
                            Logger.d("test data test-hour.txt insert(" + String.valueOf(count1) + ")");
                            db.execSQL(sql1);
                        }
                        // Marked successful only at end of file, after every batch ran without
                        // throwing.
                        db.setTransactionSuccessful();
                        break outer1;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the day file below is still loaded even if the
            // hour file failed and was rolled back.
            Logger.printStackTrace(e);
        } finally {
            try{
                if( null != inputStream1) {
                    inputStream1.close();
                }
                if( null != bufferedReader1) {
                    bufferedReader1.close();
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            // Runs in finally so the transaction is always closed, committing when it was marked
            // successful and rolling back otherwise.
            db.endTransaction();
        }

        // Second pass repeats the same batching for test/test-day.txt into lli_draw_month, in its
        // own transaction independent of the first.
        try {
            db.beginTransaction();
            inputStream3 = con.getAssets().open("test/test-day.txt");
            bufferedReader3 = new BufferedReader(new InputStreamReader(inputStream3));
            outer3:
            while(true) {
                // Tuples in this file must give four values including rowFlag, which is part of
                // the primary key, so rows differing only in rowFlag are all kept.
                sql3 = "INSERT OR IGNORE INTO lli_draw_month (" +
                        "bdAddress, " +
                        "lliDate, " +
                        "lliValue, " +
                        "rowFlag" +
                        ") VALUES ";
                values3 = "";
                count3 = 0;
                while( true ) {
                    String tmp = bufferedReader3.readLine();
                    if (null != tmp) {
                        sql3 = sql3 + values3 + tmp;
                        values3 = ", ";
                        count3++;
                        if (count3 < 100) {
                            continue;
                        } else {
                            Logger.d("test data test-day.txt insert(" + String.valueOf(count3) + ")");
                            db.execSQL(sql3);
                            break;
                        }
                    } else {
                        // Same empty-batch guard as the hour file: a file whose line count is a
                        // multiple of 100 ends with count 0 here.
                        if(count3 > 0){
                            Logger.d("test data test-day.txt insert(" + String.valueOf(count3) + ")");
                            db.execSQL(sql3);
                        }
                        // Commit mark for the day file only; failures here do not affect hour rows
                        // already committed.
                        db.setTransactionSuccessful();
                        break outer3;
                    }
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            try{
                if( null != inputStream3) {
                    inputStream3.close();
                }
                if( null != bufferedReader3) {
                    bufferedReader3.close();
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            // Closes the day file's transaction whether it succeeded or failed, as the hour file's
            // finally block does.
            db.endTransaction();
        }
    }
}
