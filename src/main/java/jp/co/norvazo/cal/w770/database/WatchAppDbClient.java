/*
 * Stores and reads the watch app's SQLite data. That data covers bonded device records, address
 * triples, social-network friend names, battery readings, and LLI values at minute, hour, day and
 * per-day drawing granularity. Each writer opens the writable database from the shared helper and
 * wraps its work in a transaction that commits only if no exception escapes; failures are logged,
 * not rethrown. Readers map cursor rows to model objects and close the cursor in finally, so an
 * error yields a partial or empty list. Time-based writers shift a UTC or device calendar by the
 * home offset from shared preferences and store "yyyy-MM-dd HH:mm:ss" strings, which the LIKE/GLOB
 * lookups later match by exact value or prefix. Rows written with sendFlag 0 come back through the
 * getUnsent methods, and updateLLIValueToSended flags them afterwards; minute and daily-hour
 * inserts finish by recomputing the day's total through updateLLIDrawMonth.
 */
package jp.co.norvazo.cal.w770.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.norvazo.cal.w770.model.BatteryBd;
import jp.co.norvazo.cal.w770.model.BatteryVoltage;
import jp.co.norvazo.cal.w770.model.BondedDevice;
import jp.co.norvazo.cal.w770.model.DailyLLI;
import jp.co.norvazo.cal.w770.model.LLIValue;
import jp.co.norvazo.cal.w770.model.LLIValueHour;
import jp.co.norvazo.cal.w770.model.RelationalAddress;
import jp.co.norvazo.cal.w770.model.SNSFriend;
import jp.co.norvazo.cal.w770.model.WeeklyLLI;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * DBClient
 */
public class WatchAppDbClient {
	/**
	 * Rounding step for minute LLI timestamps in insertLLIValue. The derived ROUND_TOTAL_SEC below
	 * is half of this step in seconds, (5 * 60) / 2 = 150, and is the threshold that decides
	 * between rounding down and rounding up.
	 */
	public static final int ROUND_MINUTES = 5;
    
    /** 丸め時間(sec) */
    private final int ROUND_TOTAL_SEC = (ROUND_MINUTES * 60) / 2;
	/**
	 * 999 is SQLite's default ceiling on bound parameters in one statement; updateLliToSend keeps
	 * each batch at 997 parameters so it stays under this ceiling.
	 */
	public static final int SQLITE_MAX_VARIABLE_NUMBER = 999;
	
	/** Context */
	private Context mContext;

	/** アプリDBヘルパー (WatchAppDbHelper) */
	private WatchAppDbHelper mDbHelper;
	
	/**
	 * Keeps the context because the shared preferences calls (connected address, home offset) need
	 * it, and takes the helper from WatchAppDbHelper.getInstance so every method here opens
	 * databases through that one helper.
	 */
	public WatchAppDbClient(Context context) {
		mContext = context;
		mDbHelper = WatchAppDbHelper.getInstance(mContext);
	}
	
	/**
	 * Bond済みデバイス情報を登録します。
	 * @param device : Bond済みデバイス情報
	 */
	public void insertBondedDevice(BondedDevice device) {
		// A null device or a null address skips the insert without logging; a null name is still
		// allowed and is stored as NULL.
		if (null == device || null == device.address)
			return;
		
		Logger.v("name: " + device.name + ", address: " + device.address);
		
		// DB更新
		SQLiteDatabase db = null;
		db = mDbHelper.getWritableDatabase();
		if (null != db) {
			db.beginTransaction();
			
			try {
				ContentValues values = new ContentValues();
				values.put("name", device.name);
				values.put("address", device.address);
				
				// SQLiteDatabase.insert reports a constraint failure by returning -1 rather than
				// throwing, so a rejected row still reaches setTransactionSuccessful and commits
				// nothing new.
				db.insert("BondedDevice", null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				if (null != db) {
					// Ending the transaction without setTransactionSuccessful having run rolls it
					// back, which is what happens when the insert throws.
					db.endTransaction();
				}
			}
		}
	}
	
	/**
	 * Bond済みデバイス情報を削除します。
	 * @param deviceAddress : 削除するデバイスのアドレス
	 */
	public void deleteBondedDevice(String deviceAddress) {
		// A null address returns at once; any non-null value, including an empty string, goes on
		// to the delete.
		if (null == deviceAddress)
			return;
		
		Logger.v("address: " + deviceAddress);
		
		// DB更新
		SQLiteDatabase db = null;
		db = mDbHelper.getWritableDatabase();
		if (null != db) {
			db.beginTransaction();
			
			try {
				// Deletes every BondedDevice row whose address equals the argument exactly; when
				// no row matches, the call has no effect and still commits.
				db.delete("BondedDevice", "address=?",
						  new String[] { deviceAddress });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				if (null != db) {
					db.endTransaction();
				}
			}
		}
	}
	
	/**
	 * Bond済みデバイスリストを取得します。
	 * @return Bond済みデバイスリスト
	 */
	public List<BondedDevice> getBondedDeviceList() {
		// Returns every BondedDevice row in table order. An exception part way through, such as a
		// missing column making getColumnIndex return -1, leaves the rows already added in the
		// returned list.
		List<BondedDevice> list = new ArrayList<BondedDevice>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		try {
			// Reads use getWritableDatabase as well, so they share the connection the writers use.
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("BondedDevice");
			
			cursor = db.rawQuery(sb.toString(), null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					BondedDevice device = new BondedDevice();
					device.name = cursor.getString(cursor.getColumnIndex("name"));
					device.address = cursor.getString(cursor.getColumnIndex("address"));
					
					list.add(device);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			// The cursor is closed here on both the normal and the exception path; the null check
			// covers a failure before rawQuery returned.
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/** ---------------------------------------------------------------------------------------------------------------- */
	/** RelationalAddress                                                                                                */
	/** ---------------------------------------------------------------------------------------------------------------- */

	/**
	 * 関連アドレスを登録します。
	 * @param address : 関連アドレス
	 */
	public void insertRelationalAddress(RelationalAddress address) {
		// All three addresses must be non-null or nothing is written; the isPaired values are ints
		// and have no such check.
		if (null == address || address.addressA == null || address.addressB == null || address.addressC == null)
			return;
		
		Logger.v("addressA: " + address.addressA + ", addressB: " + address.addressB + ", addressC: " + address.addressC);
		
		// DB更新
		SQLiteDatabase db = null;
		db = mDbHelper.getWritableDatabase();
		if (null != db) {
			db.beginTransaction();
			
			try {
				ContentValues values = new ContentValues();
				values.put("addressA", address.addressA);
				values.put("addressB", address.addressB);
				values.put("addressC", address.addressC);
				// The three paired flags are stored as the ints held by the model, and
				// getRelationalAddressList reads them back with getInt.
				values.put("isPairedAddressA", address.isPairedAddressA);
				values.put("isPairedAddressB", address.isPairedAddressB);
				values.put("isPairedAddressC", address.isPairedAddressC);
				
				db.insert("RelationalAddress", null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				if (null != db) {
					db.endTransaction();
				}
			}
		}
	}
	
	/**
	 * 関連アドレスを削除します。
	 * @param deviceAddress : 削除するデバイスのアドレス
	 */
	public void deleteRelationalAddress(String deviceAddress) {
		if (null == deviceAddress)
			return;
		
		Logger.v("address: " + deviceAddress);
		
		// DB更新
		SQLiteDatabase db = null;
		db = mDbHelper.getWritableDatabase();
		if (null != db) {
			db.beginTransaction();
			
			try {
				// Removes every row where the address appears in any of the three slots, so one
				// call can delete several triples; the same argument is bound three times, once
				// per placeholder.
				db.delete("RelationalAddress", "addressA=? OR addressB=? OR addressC=?",
						  new String[] { deviceAddress, deviceAddress, deviceAddress });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				if (null != db) {
					db.endTransaction();
				}
			}
		}
	}
	
	/**
	 * 関連アドレスリストを取得します。
	 * @return 関連アドレスリスト
	 */
	public List<RelationalAddress> getRelationalAddressList() {
		// Maps each RelationalAddress row back into the model, including the three paired-flag
		// ints.
		List<RelationalAddress> list = new ArrayList<RelationalAddress>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("RelationalAddress");
			
			cursor = db.rawQuery(sb.toString(), null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					RelationalAddress address = new RelationalAddress();
					address.addressA = cursor.getString(cursor.getColumnIndex("addressA"));
					address.addressB = cursor.getString(cursor.getColumnIndex("addressB"));
					address.addressC = cursor.getString(cursor.getColumnIndex("addressC"));
					address.isPairedAddressA = cursor.getInt(cursor.getColumnIndex("isPairedAddressA"));
					address.isPairedAddressB = cursor.getInt(cursor.getColumnIndex("isPairedAddressB"));
					address.isPairedAddressC = cursor.getInt(cursor.getColumnIndex("isPairedAddressC"));
					
					list.add(address);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/** ---------------------------------------------------------------------------------------------------------------- */
	/** DailyLLI                                                                                                         */
	/** ---------------------------------------------------------------------------------------------------------------- */

	/**
	 * 前日からの24時間分のLLIの平均値を登録します。
	 * @param dailyLLI	: DailyLLI
	 */
	public void insertDailyLLI(DailyLLI dailyLLI) {
		// A null argument returns before anything runs, and in that case lli_draw_month is not
		// updated either.
		if (null == dailyLLI)
			return;
		
		// The connected address is read once here and bound into all 24 rows; the draw-month
		// update in finally reads it again from preferences.
		final String bdAddress = SharedPrefs.getConnectedBdAddress(mContext);
		Logger.d("bd address test : [" + bdAddress + "]24h LLI insert");
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase(); 
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// calSrc keeps the unshifted UTC time of this call; it fills the device time column, which
		// is identical for every row written here.
		Calendar calSrc = (Calendar) cal.clone();

		if (db != null) {
			db.beginTransaction();
			try {
				// The offset string is read by position as "+HH:MM": character 0 is the sign, 1 to
				// 2 the hours and 4 to 5 the minutes. Any first character other than '+' counts as
				// negative. A string shorter than six characters or with non-digits throws; the
				// catch then skips the insert, but finally still updates lli_draw_month.
				String homeTimeOffset = SharedPrefs.getHomeTimeOffset(mContext);
				
				// 符号を解析、「+」の場合1　それ以外は-1　とする
				int sign = (homeTimeOffset.substring(
						0, 1).equals("+"))? 1: (homeTimeOffset.substring(
								0, 1).equals("-"))? -1: -1;
				// 時間抽出
				int offsetHour = Integer.parseInt(homeTimeOffset.substring(1, 3));
				// 分抽出
				int offsetMinute = Integer.parseInt(homeTimeOffset.substring(4, 6));
				// 時刻をオフセットする
				cal.add(Calendar.HOUR_OF_DAY, sign * offsetHour);
				// After both adds cal holds home time; for example 15:30 UTC with "+09:00" becomes
				// 00:30 of the following day, and with "-05:00" it becomes 10:30 of the same day.
				cal.add(Calendar.MINUTE, sign * offsetMinute);

				cal.get(Calendar.HOUR_OF_DAY);
				// Stepping back one day makes the first row the same hour yesterday, so the 24
				// rows cover the 24 hours ending with the current home-time hour's start.
				cal.add(Calendar.DAY_OF_MONTH, - 1);

				StringBuilder sb = new StringBuilder();
				// One multi-row INSERT OR IGNORE is built from SELECT groups of six placeholders
				// joined by UNION ALL. A row that conflicts with a uniqueness constraint of
				// lli_hour_infos is skipped, so a stored hour keeps its existing values.
				sb.append("INSERT OR IGNORE INTO "
						+ "lli_hour_infos"
						+ " SELECT ?, ?, ?, ?, ?, ?");
				for (int i = 0; i < 24; i++) {
					sb.append(" UNION ALL SELECT ?, ?, ?, ?, ?, ?");
				}
				// The values are bound by position, not by column name, so their order has to
				// follow the column order of lli_hour_infos.
				SQLiteStatement statement = db.compileStatement(sb.toString());
				try {
					for (int i = 0; i < 24; i++) {
						int index = i % 24;
						// Group i uses positions 6i+1 to 6i+6; for example i = 2 binds positions
						// 13 to 18.
						statement.bindString(index * 6 + 1, bdAddress);
						// The hour timestamp has zero minutes and seconds, the exact form that
						// getLLIValueInHour and getLLIPointHour look for in lli_hour_infos.
						statement.bindString(index * 6 + 2,
								String.format(Locale.US, "%04d-%02d-%02d %02d:00:00",
								cal.get(Calendar.YEAR), 
								cal.get(Calendar.MONTH) + 1,
								cal.get(Calendar.DAY_OF_MONTH),
								cal.get(Calendar.HOUR_OF_DAY)));
						// The average is chosen by the shifted hour of day, 0 to 23, so the value
						// stored for each row is the one DailyLLI holds for that home-time hour.
						statement.bindLong(index * 6 + 3, dailyLLI.getAverageLLIHour(
								cal.get(Calendar.HOUR_OF_DAY)));
						// Fourth value is always 0 here, whereas insertSendedHourLLI stores
						// sendFlag 1 for rows that came back from a send.
						statement.bindLong(index * 6 + 4, 0);
						// Signed offset in minutes; for example "+09:30" gives (9 * 60 + 30) * 1 =
						// 570 and "-05:00" gives -300.
						statement.bindLong(index * 6 + 5, (offsetHour * 60
														 + offsetMinute) * sign);
						statement.bindString(index * 6 + 6,
								String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
								calSrc.get(Calendar.YEAR), 
								calSrc.get(Calendar.MONTH) + 1,
								calSrc.get(Calendar.DAY_OF_MONTH),
								calSrc.get(Calendar.HOUR_OF_DAY),
								calSrc.get(Calendar.MINUTE),
								calSrc.get(Calendar.SECOND)));
						
						// Advancing one hour per row also carries over midnight and month ends.
						// After 24 steps cal is one day past the first row, that is, the current
						// home-time hour of today.
						cal.add(Calendar.HOUR_OF_DAY, 1);
					}
					// The whole statement runs once. If it fails, the error is logged, the
					// statement is still closed, and the outer code still marks the transaction
					// successful, committing whatever SQLite applied.
					statement.executeInsert();
				} catch (Exception e) {
					Logger.printStackTrace(e);
				} finally {
					statement.close();
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				// The draw-month recalculation runs after the transaction has ended, whether the
				// insert succeeded or not.
				db.endTransaction();

				// 本日分のlli_draw_monthを更新する
				cal.set(Calendar.HOUR, 0);
				// cal now points at today in home time (or at today UTC if the offset parse
				// threw). It is cloned because updateLLIDrawMonth resets it to midnight and
				// advances it 24 hours.
				final Calendar todayCal = (Calendar) cal.clone(); 
				updateLLIDrawMonth(SharedPrefs.getConnectedBdAddress(mContext), todayCal);

			}
		}
	}

	/**
	 * Stores hour rows that were already sent, so each gets sendFlag 1. A null or empty address,
	 * or a null or empty list, returns at once.
	 */
	public void insertSendedHourLLI(String strBdAddr, List<LLIValue> listLli) {
		if (null == strBdAddr || 0 >= strBdAddr.length()
				|| null == listLli || 0 >= listLli.size()) {
			return ;
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase(); 
		if (null != db) {
			db.beginTransaction();
			try {
				// sendFlagをtrueにして保存する
				final int valueSendFlag = 1;
				
				final int valuesCount = listLli.size();
				for (int i = 0; i < valuesCount; i++) {
					LLIValue lliValue = listLli.get(i);
					
					ContentValues values = new ContentValues();
					values.put("bdAddress", strBdAddr);
					values.put("lliDate", lliValue.dateTime);
					values.put("lliValue", lliValue.LLIValue);
					values.put("sendFlag", valueSendFlag);
					values.put("homeOffset", lliValue.homeOffset);
					values.put("deviceDatetime", lliValue.deviceDateTime);
					
					try {
						// CONFLICT_REPLACE deletes any stored row that conflicts on a uniqueness
						// constraint and writes this one. A failure on one row is logged and the
						// loop carries on, so the other rows still commit.
						db.insertWithOnConflict(
								"lli_hour_infos",
								null, values, SQLiteDatabase.CONFLICT_REPLACE);
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * DailyLLIリストを取得します。
	 * @return DailyLLIリスト
	 */
	public List<DailyLLI> getDailyLLIList() {
		// Reads every DailyLLI row and copies its 24 hourly averages into the model fields of the
		// same names.
		List<DailyLLI> list = new ArrayList<DailyLLI>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("DailyLLI");

			cursor = db.rawQuery(sb.toString(), null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					DailyLLI dailyLLI = new DailyLLI();
					dailyLLI.dateTime = cursor.getString(cursor.getColumnIndex("dateTime"));
					dailyLLI.averageLLI0 = cursor.getInt(cursor.getColumnIndex("averageLLI0"));
					dailyLLI.averageLLI1 = cursor.getInt(cursor.getColumnIndex("averageLLI1"));
					dailyLLI.averageLLI2 = cursor.getInt(cursor.getColumnIndex("averageLLI2"));
					dailyLLI.averageLLI3 = cursor.getInt(cursor.getColumnIndex("averageLLI3"));
					dailyLLI.averageLLI4 = cursor.getInt(cursor.getColumnIndex("averageLLI4"));
					dailyLLI.averageLLI5 = cursor.getInt(cursor.getColumnIndex("averageLLI5"));
					dailyLLI.averageLLI6 = cursor.getInt(cursor.getColumnIndex("averageLLI6"));
					dailyLLI.averageLLI7 = cursor.getInt(cursor.getColumnIndex("averageLLI7"));
					dailyLLI.averageLLI8 = cursor.getInt(cursor.getColumnIndex("averageLLI8"));
					dailyLLI.averageLLI9 = cursor.getInt(cursor.getColumnIndex("averageLLI9"));
					dailyLLI.averageLLI10 = cursor.getInt(cursor.getColumnIndex("averageLLI10"));
					dailyLLI.averageLLI11 = cursor.getInt(cursor.getColumnIndex("averageLLI11"));
					dailyLLI.averageLLI12 = cursor.getInt(cursor.getColumnIndex("averageLLI12"));
					dailyLLI.averageLLI13 = cursor.getInt(cursor.getColumnIndex("averageLLI13"));
					dailyLLI.averageLLI14 = cursor.getInt(cursor.getColumnIndex("averageLLI14"));
					dailyLLI.averageLLI15 = cursor.getInt(cursor.getColumnIndex("averageLLI15"));
					dailyLLI.averageLLI16 = cursor.getInt(cursor.getColumnIndex("averageLLI16"));
					dailyLLI.averageLLI17 = cursor.getInt(cursor.getColumnIndex("averageLLI17"));
					dailyLLI.averageLLI18 = cursor.getInt(cursor.getColumnIndex("averageLLI18"));
					dailyLLI.averageLLI19 = cursor.getInt(cursor.getColumnIndex("averageLLI19"));
					dailyLLI.averageLLI20 = cursor.getInt(cursor.getColumnIndex("averageLLI20"));
					dailyLLI.averageLLI21 = cursor.getInt(cursor.getColumnIndex("averageLLI21"));
					dailyLLI.averageLLI22 = cursor.getInt(cursor.getColumnIndex("averageLLI22"));
					dailyLLI.averageLLI23 = cursor.getInt(cursor.getColumnIndex("averageLLI23"));
					
					list.add(dailyLLI);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}

	/** ---------------------------------------------------------------------------------------------------------------- */
	/** WeeklyLLI																										 */
	/** ---------------------------------------------------------------------------------------------------------------- */

	/**
	 * 前週からの7日分のLLIの平均値を登録します。
	 * @param weeklyLLI	: WeeklyLLI
	 */
	public void insertWeeklyLLI(WeeklyLLI weeklyLLI) {
		// Same offset handling as insertDailyLLI, but the calendars are built inside the try. This
		// method does not trigger a draw-month recalculation.
		if (null == weeklyLLI){
			return;
		}
		
		final String bdAddress = SharedPrefs.getConnectedBdAddress(mContext);
		Logger.d("bd address test : [" + bdAddress + "]weekly LLI insert");
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase(); 
		if (db != null) {
			db.beginTransaction();
			try {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// Unshifted UTC time, written as the device time of all seven rows.
				Calendar calSrc = (Calendar) cal.clone();
				String homeTimeOffset = SharedPrefs.getHomeTimeOffset(mContext);
				// 符号を解析、「+」の場合1　それ以外は-1　とする
				int sign = (homeTimeOffset.substring(
						0, 1).equals("+"))? 1: (homeTimeOffset.substring(
								0, 1).equals("-"))? -1: -1;
				// 時間抽出
				int offsetHour = Integer.parseInt(homeTimeOffset.substring(1, 3));
				// 分抽出
				int offsetMinute = Integer.parseInt(homeTimeOffset.substring(4, 6));
				// 時刻をオフセットする
				cal.add(Calendar.HOUR_OF_DAY, sign * offsetHour);
				cal.add(Calendar.MINUTE, sign * offsetMinute);

	            // Moving back one week makes the first row seven days before today in home time,
	            // so the rows run from that day to yesterday.
	            cal.add(Calendar.WEEK_OF_YEAR, -1);

	            StringBuilder sb = new StringBuilder();
	            // SELECT groups of seven placeholders joined by UNION ALL. INSERT OR IGNORE keeps
	            // any stored day row that conflicts on a uniqueness constraint.
	            sb.append("INSERT OR IGNORE INTO " + "lli_day_infos" + " SELECT ?, ?, ?, ?, ?, ?, ?");
	            for (int i = 0; i < 7 ; i++) {
	            	sb.append(" UNION ALL SELECT ?, ?, ?, ?, ?, ?, ?");
	            }
	            
	            SQLiteStatement statement = db.compileStatement(sb.toString());
	            try{
	                for (int i = 0; i < 7 ; i++) {
	                	// The multiplication binds after the modulo, and for i below 7 the result
	                	// is 7i; for example i = 3 uses positions 22 to 28.
	                	int index = i % 7 * 7;
	                	statement.bindString(index + 1, bdAddress);
	                	// Day rows are keyed at midnight, the exact form getLLIValueInDay matches
	                	// and the prefix that getLLIValueListInMonth globs on.
	                	statement.bindString(index + 2,String.format(Locale.US, "%04d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)));
	                	// Calendar numbers the days of the week 1 for Sunday through 7 for
	                	// Saturday, and that number selects the weekday average in WeeklyLLI.
	                	statement.bindLong(index + 3,weeklyLLI.getAverageLLIWeek(cal.get(Calendar.DAY_OF_WEEK)));
	                	statement.bindLong(index + 4,0);
	                	statement.bindLong(index + 5,(offsetHour * 60 + offsetMinute) * sign);
	                	statement.bindString(index + 6,String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", calSrc.get(Calendar.YEAR), calSrc.get(Calendar.MONTH) + 1, calSrc.get(Calendar.DATE), calSrc.get(Calendar.HOUR_OF_DAY), calSrc.get(Calendar.MINUTE), calSrc.get(Calendar.SECOND)));
	                	// The seventh value is fixed at 1 for these generated rows, while
	                	// insertSendedDayLLI writes 1 or 0 from the value's commitFlag.
	                	statement.bindLong(index + 7,1);
	                	
	                	// Steps one calendar day, carrying into the next month or year as needed.
	                	cal.add(Calendar.DAY_OF_WEEK, 1);
					}
					statement.executeInsert();
				} catch (Exception e) {
					Logger.printStackTrace(e);
				} finally {
					statement.close();
				}
	            
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Writes sent day values with sendFlag 1 into lli_day_infos and also mirrors each one into
	 * lli_draw_month with rowFlag 1. Null or empty inputs return before the database is opened.
	 */
	public void insertSendedDayLLI(String strBdAddr, List<LLIValue> listLli) {
		if (null == strBdAddr || 0 >= strBdAddr.length()
				|| null == listLli || 0 >= listLli.size()) {
			return ;
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase(); 
		if (null != db) {
			db.beginTransaction();
			try {
				// sendFlagをtrueにして保存する
				final int valueSendFlag = 1;
				final int insertCount = listLli.size();
				final int popupStatus = 1;
				for (int i = 0; i < insertCount; i++) {
					LLIValue lliValue = listLli.get(i);
					
					ContentValues values = new ContentValues();
					values.put("bdAddress", strBdAddr);
					values.put("lliDate", lliValue.dateTime);
					values.put("lliValue", lliValue.LLIValue);
					values.put("sendFlag", valueSendFlag);
					values.put("homeOffset", lliValue.homeOffset);
					values.put("deviceDatetime", lliValue.deviceDateTime);
					// The boolean commitFlag is stored as 1 or 0, and
					// getUnsentLLIValueListEveryDay turns any non-zero value back into true.
					values.put("commitFlag", (lliValue.commitFlag)? 1: 0);
					
					try {
						db.insertWithOnConflict(
								"lli_day_infos",
								null, values, SQLiteDatabase.CONFLICT_REPLACE);
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
					
					{	// lli_draw_monthにもデータを登録する
						ContentValues drawValues = new ContentValues();
						drawValues.put("bdAddress", strBdAddr);
						drawValues.put("lliDate", lliValue.dateTime);
						drawValues.put("lliValue", lliValue.LLIValue);
						drawValues.put("rowFlag", popupStatus);
						
						try {
							// The draw-month insert has its own catch, so a day row can be stored
							// even when its draw row fails, and the reverse.
							db.insertWithOnConflict(
									"lli_draw_month",
									null, drawValues, SQLiteDatabase.CONFLICT_REPLACE);
						} catch (Exception e) {
							Logger.printStackTrace(e);
						}
					}
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Builds the same seven days as insertWeeklyLLI, from a week ago to yesterday in home time,
	 * but writes four-column rows into lli_draw_month.
	 */
	public void insertWeeklyLLIDrawMonth(WeeklyLLI weeklyLLI) {
		if (null == weeklyLLI){
			return;
		}
		
		final String bdAddress = SharedPrefs.getConnectedBdAddress(mContext);
		Logger.d("bd address test : [" + bdAddress + "]draw month LLI insert");
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase(); 
		if (db != null) {
			db.beginTransaction();
			try {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				String homeTimeOffset = SharedPrefs.getHomeTimeOffset(mContext);
				// 符号を解析、「+」の場合1　それ以外は-1　とする
				int sign = (homeTimeOffset.substring(
						0, 1).equals("+"))? 1: (homeTimeOffset.substring(
								0, 1).equals("-"))? -1: -1;
				// 時間抽出
				int offsetHour = Integer.parseInt(homeTimeOffset.substring(1, 3));
				// 分抽出
				int offsetMinute = Integer.parseInt(homeTimeOffset.substring(4, 6));
				// 差分を減算するためsignを掛ける
				offsetHour *= sign;
				// Folding the sign into both parts before adding gives the same shift as adding
				// sign times each part; for "-05:30" the adds are -5 hours and -30 minutes.
				offsetMinute *= sign;
				// 時刻をオフセットする
				cal.add(Calendar.HOUR_OF_DAY, offsetHour);
				cal.add(Calendar.MINUTE, offsetMinute);
				
	            cal.add(Calendar.WEEK_OF_YEAR, -1);

	            StringBuilder sb = new StringBuilder();
	            // INSERT OR IGNORE leaves any stored draw row for the same key untouched,
	            // including rows written by insertSendedDayLLI or updateLLIDrawMonth.
	            sb.append("INSERT OR IGNORE INTO " + "lli_draw_month" + " SELECT ?, ?, ?, ?");
	            for (int i = 0; i < 7 ; i++) {
	            	sb.append(" UNION ALL SELECT ?, ?, ?, ?");
	            }
	            
	            SQLiteStatement statement = db.compileStatement(sb.toString());
	            try{
	                for (int i = 0; i < 7 ; i++) {
	                	// Group i occupies positions 4i+1 to 4i+4; for example i = 6 uses 25 to
	                	// 28.
	                	int index = i % 7 * 4;
	                	statement.bindString(index + 1, bdAddress);
	                	statement.bindString(index + 2,String.format(Locale.US, "%04d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)));
	                	statement.bindLong(index + 3,weeklyLLI.getAverageLLIWeek(cal.get(Calendar.DAY_OF_WEEK)));
	                	// The fourth value, 1, is bound by position; insertSendedDayLLI writes the
	                	// same value into the named rowFlag column.
	                	statement.bindLong(index + 4, 1);
	                	
	                	cal.add(Calendar.DAY_OF_WEEK, 1);
					}
					statement.executeInsert();
				} catch (Exception e) {
					Logger.printStackTrace(e);
				} finally {
					statement.close();
				}
	            
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * WeeklyLLIリストを取得します。
	 * @return WeeklyLLIリスト
	 */
	public List<WeeklyLLI> getWeeklyLLIList() {
		// Reads each WeeklyLLI row, with its seven weekday averages and the todayLLI column, into
		// a model object.
		List<WeeklyLLI> list = new ArrayList<WeeklyLLI>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("WeeklyLLI");
			
			cursor = db.rawQuery(sb.toString(), null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					WeeklyLLI weeklyLLI = new WeeklyLLI();
					weeklyLLI.dateTime = cursor.getString(cursor.getColumnIndex("dateTime"));
					weeklyLLI.sundayLLI = cursor.getInt(cursor.getColumnIndex("sundayLLI"));
					weeklyLLI.mondayLLI = cursor.getInt(cursor.getColumnIndex("mondayLLI"));
					weeklyLLI.tuesdayLLI = cursor.getInt(cursor.getColumnIndex("tuesdayLLI"));
					weeklyLLI.wednesdayLLI = cursor.getInt(cursor.getColumnIndex("wednesdayLLI"));
					weeklyLLI.thursdayLLI = cursor.getInt(cursor.getColumnIndex("thursdayLLI"));
					weeklyLLI.fridayLLI = cursor.getInt(cursor.getColumnIndex("fridayLLI"));
					weeklyLLI.saturdayLLI = cursor.getInt(cursor.getColumnIndex("saturdayLLI"));
					weeklyLLI.todayLLI = cursor.getInt(cursor.getColumnIndex("todayLLI"));

					list.add(weeklyLLI);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/** ---------------------------------------------------------------------------------------------------------------- */
	/** SNS Friends                                                                                                      */
	/** ---------------------------------------------------------------------------------------------------------------- */
	
	/**
	 * 連携SNSのフレンドリストを登録します。
	 * @param snsFriends : 連携SNSのフレンドリスト
	 * @param kind : SNSの種類
	 */
	public void insertSnsFriends(List<String> snsFriends, int kind) {
		// Every name is inserted as a new row with notifyFlag 1 for the given kind. Earlier rows
		// of that kind are not removed here, so callers replace a kind by calling deleteSnsFriends
		// first. An empty list commits an empty transaction.
		if (null == snsFriends)
			return;
		
		Logger.v("size: " + snsFriends.size() + ", kind: " + kind);
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase(); 
		if (null != db) {
			db.beginTransaction();
			
			try {
				for (String name : snsFriends) {
					ContentValues values = new ContentValues();
					values.put("name", name);
					values.put("snsKind", kind);
					values.put("notifyFlag", 1);

					db.insert("SnsFriends", null, values);
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * 連携SNSのフレンドリストを削除します。
	 * @param kind : SNSの種類
	 */
	public void deleteSnsFriends(int kind) {
		Logger.v("kind: " + kind);
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase(); 
		if (null != db) {
			db.beginTransaction();
			
			try {
				// Deletes every friend row of the given kind; the kind is passed as its decimal
				// string.
				db.delete("SnsFriends", "snsKind=?",
						  new String[] { Integer.toString(kind) });

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * 連携SNSのフレンドリストを取得します。
	 * @param kind : SNSの種類
	 * @return 連携SNSのフレンドリスト
	 */
	public List<String> getSnsFriends(int kind) {
		List<String> list = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("SnsFriends");
			sb.append(" WHERE ").append("snsKind=?");

			// Returns only the name column of the rows of this kind, in table order.
			cursor = db.rawQuery(sb.toString(), new String[] { Integer.toString(kind) });
			if (null != cursor) {
				while (cursor.moveToNext()) {
					list.add(cursor.getString(cursor.getColumnIndex("name")));
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/** ---------------------------------------------------------------------------------------------------------------- */
	/** BatteryBd                                                                                                      */
	/** ---------------------------------------------------------------------------------------------------------------- */
	
	/**
	 * 無線統計バッテリ-情報を登録します。
	 * @param batteryBd : BatteryBd (無線統計バッテリ-情報)
	 */
	public void insertBatteryBd(BatteryBd batteryBd) {
		// Appends one BatteryBd row; a null argument is ignored.
		if (null == batteryBd)
			return;
		
		// DB更新
		SQLiteDatabase db = null;
		db = mDbHelper.getWritableDatabase();
		if (null != db) {
			db.beginTransaction();
			
			try {
				ContentValues values = new ContentValues();
				values.put("dateTime", batteryBd.dateTime);
				values.put("bdValue", batteryBd.bdValue);
				
				db.insert("BatteryBd", null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				if (null != db) {
					db.endTransaction();
				}
			}
		}
	}
	
	/**
	 * 無線統計バッテリ-リストを取得します。
	 * @return 無線統計バッテリ-リスト
	 */
	public List<BatteryBd> getBatteryBdList() {
		// Returns every BatteryBd row as dateTime and bdValue pairs, empty on failure.
		List<BatteryBd> list = new ArrayList<BatteryBd>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("BatteryBd");
			
			cursor = db.rawQuery(sb.toString(), null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					BatteryBd batteryBd = new BatteryBd();
					batteryBd.dateTime = cursor.getString(cursor.getColumnIndex("dateTime"));
					batteryBd.bdValue = cursor.getInt(cursor.getColumnIndex("bdValue"));
					
					list.add(batteryBd);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/** ---------------------------------------------------------------------------------------------------------------- */
	/** LLI                                                                                                              */
	/** ---------------------------------------------------------------------------------------------------------------- */

	/**
	 * 瞬時LLI値を登録します。
	 * @param lliValue : 瞬時LLI値
	 * @param deviceCalendar : LLIの日時
	 * @param btValue : 無線バッテリー状態
	 */
	public void insertLLIValue(LLIValue lliValue, Calendar deviceCalendar, int btValue) {
		// Only a null lliValue is checked. A null deviceCalendar throws from clone before the try,
		// so the exception reaches the caller.
		if (null == lliValue){
			return;
		}

		// DB更新
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		// The caller's calendar is cloned twice: calendar is shifted and rounded for the stored
		// key, while calSrc keeps the original device time.
		Calendar calendar = (Calendar) deviceCalendar.clone();
		Calendar calSrc = (Calendar) calendar.clone();
		if (null != db) {
			db.beginTransaction();
			
			try {
				// The same positional "+HH:MM" parse as the other writers. A malformed string
				// throws into the catch, and finally then updates lli_draw_month for the unshifted
				// device day.
				String homeTimeOffset = SharedPrefs.getHomeTimeOffset(mContext);
				
				// 符号を解析、「+」の場合1　それ以外は-1　とする
				int sign = (homeTimeOffset.substring(
						0, 1).equals("+"))? 1: (homeTimeOffset.substring(
								0, 1).equals("-"))? -1: -1;
				// 時間抽出
				int offsetHour = Integer.parseInt(homeTimeOffset.substring(1, 3));
				// 分抽出
				int offsetMinute = Integer.parseInt(homeTimeOffset.substring(4, 6));
				// 時刻をオフセットする
				calendar.add(Calendar.HOUR_OF_DAY, sign * offsetHour);
				calendar.add(Calendar.MINUTE, sign * offsetMinute);

				// DBへの挿入前に時刻を5分単位に丸め、秒を0にする
				final int MINUTE = calendar.get(Calendar.MINUTE);	// 分
				final int SECOND = calendar.get(Calendar.SECOND);	// 秒
				
				final int amari = MINUTE % ROUND_MINUTES;
				// Rounds to the nearest five minutes with 150 s as the midpoint. For 10:12:40 the
				// remainder is 2 and 2 * 60 + 40 = 160, so 3 minutes are added. For 10:12:20, 140
				// is below 150, so 2 minutes are taken off.
				if (amari * 60 + SECOND < ROUND_TOTAL_SEC) {
					calendar.add(Calendar.MINUTE, amari * -1);
				}
				else {
					// Reaching exactly 150 s rounds up; for example 10:57:30 becomes 11:00:30, and
					// the add carries into the next hour or day when needed.
					calendar.add(Calendar.MINUTE, ROUND_MINUTES - amari);
				}
				// Clearing the seconds finishes the rounding (10:12:40 ends as 10:15:00);
				// milliseconds are left alone but are not part of the formatted string.
				calendar.add(Calendar.SECOND, SECOND * -1);

				// 日時
				String dateTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
						calendar.get(Calendar.YEAR), 
						calendar.get(Calendar.MONTH) + 1,
						calendar.get(Calendar.DATE),
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE),
						calendar.get(Calendar.SECOND));
				Logger.d("lli test : insert minute lli → date = " + dateTime + ", lli = " + String.valueOf(lliValue.LLIValue) + ")");

				ContentValues values = new ContentValues();
				values.put("bdAddress", SharedPrefs.getConnectedBdAddress(mContext));
				values.put("lliDate", dateTime);
				values.put("lliValue", lliValue.LLIValue);
				// sendFlag 0 marks the row unsent, so getUnsentLLIValueList returns it until
				// updateLLIValueToSended sets the flag.
				values.put("sendFlag", 0);
				values.put("bdValue", btValue);
				// Signed offset in minutes, for example -(5 * 60 + 30) = -330 for "-05:30".
				values.put("homeOffset", (sign * (offsetHour * 60 + offsetMinute)));
				values.put("deviceDatetime", 
						String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
								calSrc.get(Calendar.YEAR), 
								calSrc.get(Calendar.MONTH) + 1,
								calSrc.get(Calendar.DATE),
								calSrc.get(Calendar.HOUR_OF_DAY),
								calSrc.get(Calendar.MINUTE),
								calSrc.get(Calendar.SECOND)));
				

				// With CONFLICT_REPLACE, a reading that conflicts with a stored row on a
				// uniqueness constraint replaces that row instead of failing.
				db.insertWithOnConflict("lli_minutes_infos", 
										 null, values, SQLiteDatabase.CONFLICT_REPLACE);
				db.setTransactionSuccessful();
				Logger.d("lli test : insert success");
				
			} catch (Exception e) {
				Logger.printStackTrace(e);
				Logger.d("lli test : insert failed(" + e.getMessage() + ")");
			} finally {
				if (null != db) {
					db.endTransaction();

					// lli_draw_monthについてもLLI値を更新する
					final Calendar localCalendar = (Calendar) calendar.clone(); 
					// Recalculates the draw-month total for the rounded home-time day, even if the
					// insert failed. A clone is passed because updateLLIDrawMonth rewrites the
					// calendar it receives.
					updateLLIDrawMonth(SharedPrefs.getConnectedBdAddress(mContext), localCalendar);
				}
			}
		}
	}
	
	/**
	 * Minute counterpart of insertSendedHourLLI: every value is stored with sendFlag 1 and with
	 * its own bdValue, offset and device time. Null or empty inputs return at once.
	 */
	public void insertSendedLLIValue(String strBdAddr, List<LLIValue> listLli) {
		if (null == strBdAddr || 0 >= strBdAddr.length()
				|| null == listLli || 0 >= listLli.size()) {
			return ;
		}
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase(); 
		if (null != db) {
			db.beginTransaction();
			
			try {
				// sendFlagをtrueにして保存する
				final int valueSendFlag = 1;
				final int listCount = listLli.size();
				
				for (int i = 0; i < listCount; i++) {
					LLIValue lliValue = listLli.get(i);
					
					ContentValues values = new ContentValues();
					values.put("bdAddress", strBdAddr);
					values.put("lliDate", lliValue.dateTime);
					values.put("lliValue", lliValue.LLIValue);
					values.put("sendFlag", valueSendFlag);
					values.put("bdValue", lliValue.bdValue);
					values.put("homeOffset", lliValue.homeOffset);
					values.put("deviceDatetime", lliValue.deviceDateTime);
					
					try {
						// A failing row is logged and skipped; the transaction still commits the
						// rows that succeeded.
						db.insertWithOnConflict("lli_minutes_infos", 
												 null, values, SQLiteDatabase.CONFLICT_REPLACE);
					} catch (Exception e) {
						Logger.printStackTrace(e);
					}
				}
				
				db.setTransactionSuccessful();
				Logger.d("lli test : insert success");
				
			} catch (Exception e) {
				Logger.printStackTrace(e);
				Logger.d("lli test : insert failed(" + e.getMessage() + ")");
			} finally {
				if (null != db) {
					db.endTransaction();
				}
			}
		}
	}

	/**
	 * 瞬時LLI値リストを取得します。
	 * @return 瞬時LLI値リスト
	 */
	public List<LLIValue> getLLIValueList() {
		// Reads the table named LLI, taking its dateTime and LLIValue columns, rather than any of
		// the lli_*_infos tables.
		List<LLIValue> list = new ArrayList<LLIValue>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("LLI");
			
			cursor = db.rawQuery(sb.toString(), null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LLIValue lliValue = new LLIValue();
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("dateTime"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("LLIValue"));
					
					list.add(lliValue);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/** ---------------------------------------------------------------------------------------------------------------- */
	/** BatteryVoltage                                                                                                      */
	/** ---------------------------------------------------------------------------------------------------------------- */
	
	/**
	 * 電池電圧情報を登録します。
	 * @param batteryVoltage : 電池電圧情報
	 */
	public void insertBatteryVoltage(BatteryVoltage batteryVoltage) {
		// Appends one BatteryVoltage row; a null argument is ignored.
		if (null == batteryVoltage)
			return;
		
		// DB更新
		SQLiteDatabase db = null;
		db = mDbHelper.getWritableDatabase();
		if (null != db) {
			db.beginTransaction();
			
			try {
				ContentValues values = new ContentValues();
				values.put("dateTime", batteryVoltage.dateTime);
				values.put("voltageValue", batteryVoltage.voltageValue);
				
				db.insert("BatteryVoltage", null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				if (null != db) {
					db.endTransaction();
				}
			}
		}
	}
	
	/**
	 * 電池電圧リストを取得します。
	 * @return 電池電圧リスト
	 */
	public List<BatteryVoltage> getBatteryVoltageList() {
		// Returns every BatteryVoltage row as dateTime and voltageValue pairs.
		List<BatteryVoltage> list = new ArrayList<BatteryVoltage>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("BatteryVoltage");
			
			cursor = db.rawQuery(sb.toString(), null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					BatteryVoltage batteryVoltage = new BatteryVoltage();
					batteryVoltage.dateTime = cursor.getString(cursor.getColumnIndex("dateTime"));
					batteryVoltage.voltageValue = cursor.getInt(cursor.getColumnIndex("voltageValue"));
					
					list.add(batteryVoltage);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/**
	 * LLI値リスト(分)を取得します。　（　特定の1時間分を取得）
	 * @param calendar 日時(年月日と時のみ使用)
	 * @return LLI値リスト(分)
	 */
	public List<LLIValue> getLLIValueListInHour(Calendar calendar) {
		List<LLIValue> list = new ArrayList<LLIValue>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// The prefix "yyyy-MM-dd HH:" plus a trailing % matches every minute row in that hour
			// for the connected address. Fields are read in the calendar's own time zone, so it
			// must carry the same home time the keys were stored in.
			String monthStr = String.format(Locale.US, "%04d-%02d-%02d %02d:", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY));
			cursor = db.rawQuery("SELECT * FROM lli_minutes_infos WHERE bdAddress = ? AND lliDate LIKE ?",
								 new String[]{
										 String.format(Locale.US, "%s", SharedPrefs.getConnectedBdAddress(mContext)),
										 String.format(Locale.US, "%s%%", monthStr)
								 });
			
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LLIValue lliValue = new LLIValue();
					lliValue.bdAddress = cursor.getString(cursor.getColumnIndex("bdAddress"));
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("lliDate"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("lliValue"));
					
					list.add(lliValue);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/**
	 * LLI値リスト(時間)を取得します。　（　特定の1日分を取得）
	 * @param calendar 日付(年月日のみ使用)
	 * @return LLI値リスト(時間)
	 */
	public List<LLIValue> getLLIValueListInDay(Calendar calendar) {
		List<LLIValue> list = new ArrayList<LLIValue>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// The trailing space after the day keeps the prefix from spanning other dates, so LIKE
			// "yyyy-MM-dd %" matches all hour rows of that one day.
			String monthStr = String.format(Locale.US, "%04d-%02d-%02d ", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
			cursor = db.rawQuery("SELECT * FROM lli_hour_infos WHERE bdAddress = ? AND lliDate LIKE ?",
								 new String[]{
										 String.format(Locale.US, "%s", SharedPrefs.getConnectedBdAddress(mContext)),
										 String.format(Locale.US, "%s%%", monthStr)
								 });
			
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LLIValue lliValue = new LLIValue();
					lliValue.bdAddress = cursor.getString(cursor.getColumnIndex("bdAddress"));
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("lliDate"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("lliValue"));
					
					list.add(lliValue);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/**
	 * LLI値リスト(日)を取得します。　（　特定の1ヶ月分を取得）
	 * @param calendar 日付(年月のみ使用)
	 * @return LLI値リスト(日)
	 */
	public List<LLIValue> getLLIValueListInMonth(Calendar calendar) {
		List<LLIValue> list = new ArrayList<LLIValue>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// GLOB is case-sensitive and uses * as its wildcard; the "yyyy-MM-" prefix selects
			// every day row of that month.
			String monthStr = String.format(Locale.US, "%04d-%02d-", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
			cursor = db.rawQuery("SELECT * FROM lli_day_infos WHERE bdAddress = ? AND lliDate GLOB ?",
								 new String[]{
										 String.format(Locale.US, "%s", SharedPrefs.getConnectedBdAddress(mContext)),
										 String.format(Locale.US, "%s*", monthStr)
								 });
			
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LLIValue lliValue = new LLIValue();
					lliValue.bdAddress = cursor.getString(cursor.getColumnIndex("bdAddress"));
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("lliDate"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("lliValue"));
					
					list.add(lliValue);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/**
	 * 1時間あたりのLLIを取得します。
	 * @param calendar 日時(年月日と時のみ使用)
	 * @return LLI値 (無ければ、-1)　(　データがない場合　：　-1 / データが1つでもあれば : LLI値)
	 */
	public LLIValue getLLIValueInHour(Calendar calendar) {
		// Starts at -1 so that "no row" can be told apart. If several rows match, the last one
		// read wins; with none, bdAddress and dateTime keep their defaults.
		LLIValue lliValue = new LLIValue();
		lliValue.LLIValue = -1;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			String monthStr = String.format(Locale.US, "%04d-%02d-%02d %02d:00:00", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY));
			// The pattern has no wildcard, so LIKE acts as an exact match on the midnight-free
			// hour key "yyyy-MM-dd HH:00:00".
			cursor = db.rawQuery("SELECT * FROM lli_hour_infos WHERE bdAddress = ? AND lliDate LIKE ?",
								 new String[]{
										 String.format(Locale.US, "%s", SharedPrefs.getConnectedBdAddress(mContext)),
										 String.format(Locale.US, "%s", monthStr)
								 });
			
			if (null != cursor) {
				while (cursor.moveToNext()) {
					lliValue.bdAddress = cursor.getString(cursor.getColumnIndex("bdAddress"));
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("lliDate"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("lliValue"));
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return lliValue;
	}
	
	/**
	 * 1日あたりのLLIを取得します。
	 * @param calendar 日付(年月日のみ使用)
	 * @return LLI値 (無ければ、-1)　(　データがない場合　：　-1 / データが1つでもあれば : LLI値)
	 */
	public LLIValue getLLIValueInDay(Calendar calendar) {
		// Same -1 default and last-row-wins rule as getLLIValueInHour, applied to the midnight key
		// of lli_day_infos.
		LLIValue lliValue = new LLIValue();
		lliValue.LLIValue = -1;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			String monthStr = String.format(Locale.US, "%04d-%02d-%02d 00:00:00", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
			cursor = db.rawQuery("SELECT * FROM lli_day_infos WHERE bdAddress = ? AND lliDate LIKE ?",
								 new String[]{
										 String.format(Locale.US, "%s", SharedPrefs.getConnectedBdAddress(mContext)),
										 String.format(Locale.US, "%s", monthStr)
								 });
			
			if (null != cursor) {
				while (cursor.moveToNext()) {
					lliValue.bdAddress = cursor.getString(cursor.getColumnIndex("bdAddress"));
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("lliDate"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("lliValue"));
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return lliValue;
	}
	
	/**
	 * 指定日のlli_draw_monthのLLI値を取得します。rowFlagが立っている行があればその行を返します。
	 * @param calendar 日付(年月日のみ使用)
	 * @return LLI値 (無ければ、-1)
	 */
	public LLIValue getLLIValueDrawMonth(Calendar calendar) {
		LLIValue lliValue = new LLIValue();
		lliValue.LLIValue = -1;
		Cursor cursor = null;
		SQLiteDatabase refDb = null;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// An extra reference keeps the database object open while the query runs; refDb
			// records that the reference was taken, so finally releases it only in that case.
			db.acquireReference();
			refDb = db;
			String monthStr = String.format(Locale.US, "%04d-%02d-%02d 00:00:00", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
			// Without wildcards, GLOB is an exact, case-sensitive match on the day's midnight key.
			cursor = db.rawQuery("SELECT * FROM lli_draw_month WHERE bdAddress = ? AND lliDate GLOB ?",
								 new String[]{
										 String.format(Locale.US, "%s", SharedPrefs.getConnectedBdAddress(mContext)),
										 String.format(Locale.US, "%s", monthStr)
								 });
			
			if (null != cursor) {
				while (cursor.moveToNext()) {
					lliValue.bdAddress = cursor.getString(cursor.getColumnIndex("bdAddress"));
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("lliDate"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("lliValue"));
					// rowFlag counts as true only when the stored value is exactly 1.
					lliValue.rowFlag = (cursor.getInt(cursor.getColumnIndex("rowFlag")) == 1);
					// The first row with rowFlag set is returned as soon as it is found; otherwise
					// the last matching row read is returned, with rowFlag false.
					if (lliValue.rowFlag){
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
			if (null != refDb) {
				refDb.releaseReference();
			}
		}
		
		return lliValue;
	}
	
	/**
	 * 指定日から3日分のlli_draw_monthのLLI値を取得します。
	 * ※引数のcalendarは2日進められる
	 * @param calendar 開始日
	 * @return LLIValueのMap	キー：日付文字列(00:00:00付の日時)
	 */
	public Map<String, LLIValue> getLLIValueListDrawMonth(Calendar calendar) {
		// Keys are the stored lliDate strings, so when two rows share a date the later one read
		// overwrites the earlier one in the map.
		Map<String, LLIValue> map = new HashMap<>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// 指定日から3日分の日付文字列を作成
			String monthStr1 = String.format(Locale.US, "%04d-%02d-%02d 00:00:00",
							   calendar.get(Calendar.YEAR),
							   calendar.get(Calendar.MONTH) + 1,
							   calendar.get(Calendar.DATE));
			// This advances the caller's calendar itself, two days in all. Month and year carry
			// over, so starting on the 30th of a 30-day month yields the 30th, the 1st and the
			// 2nd.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			String monthStr2 = String.format(Locale.US, "%04d-%02d-%02d 00:00:00",
							   calendar.get(Calendar.YEAR),
							   calendar.get(Calendar.MONTH) + 1,
							   calendar.get(Calendar.DATE));
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			String monthStr3 = String.format(Locale.US, "%04d-%02d-%02d 00:00:00",
							   calendar.get(Calendar.YEAR),
							   calendar.get(Calendar.MONTH) + 1,
							   calendar.get(Calendar.DATE));

			// The three LIKE patterns have no wildcards, so each one matches its day's midnight
			// key exactly; ORDER BY only sets the order in which rows reach the map.
			cursor = db.rawQuery("SELECT * FROM lli_draw_month WHERE bdAddress = ? AND ("
								 + "lliDate LIKE ? OR "
								 + "lliDate LIKE ? OR "
								 + "lliDate LIKE ?) ORDER BY "
								 + "lliDate",
								 new String[]{
										 SharedPrefs.getConnectedBdAddress(mContext),
										 monthStr1,
										 monthStr2,
										 monthStr3
								 });
			
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LLIValue lliValue = new LLIValue();
					lliValue.bdAddress = cursor.getString(cursor.getColumnIndex("bdAddress"));
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("lliDate"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("lliValue"));
					lliValue.rowFlag = (cursor.getInt(cursor.getColumnIndex("rowFlag")) == 1);
					
					map.put(lliValue.dateTime, lliValue);
				}
			}

		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return map;
	}

	/**
	 * 1時間あたりの獲得LLIポイントを取得します。
	 * @param calendar	： LLIポイントを算出したい開始日時(時間単位のみ有効)
	 * @return LLIポイント (無ければ、-1)
	 */
	public int getLLIPointHour(Calendar calendar) {
		// Scores one hour for the connected address. The minute-level score is used when the hour
		// has at least 12 minute rows; otherwise the hour row's score is used, and the result is
		// -1 when neither source has data.
		final String bdAddress = SharedPrefs.getConnectedBdAddress(mContext);
		Logger.d("bd address test : [" + bdAddress + "]24h LLI get");
		
		int totalLLIPoint = -1;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			StringBuilder sb = new StringBuilder();
			String hour = String.format(Locale.US, "%04d-%02d-%02d %02d:00:00", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY));
			String minute = String.format(Locale.US, "%04d-%02d-%02d %02d:", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY));
			sb.append("SELECT ");
			// The inner query aggregates without GROUP BY, so it always returns one row. With no
			// minute rows SUM is NULL and the count is 0, and this CASE then turns the total into
			// -1.
			sb.append(  "CASE WHEN m.LLIMinuteDataCount > 0 THEN m.LLIMinutePointTotal ELSE -1 END AS LLIMinutePointTotal ");
			sb.append(  ",m.LLIMinuteDataCount ");
			// A scalar subquery maps the hour row's LLI level to points, for example 9 gives 135
			// and 15 or more gives 1472. IFNULL yields -1 when no hour row exists or when the
			// level is below 0 and no branch matches.
			sb.append(  ",IFNULL((");
			sb.append(      " SELECT CASE ");
			sb.append(          "WHEN h.LLIValue >= 15 THEN 1472 ");
			sb.append(          "WHEN h.LLIValue >= 14 THEN 768 ");
			sb.append(          "WHEN h.LLIValue >= 13 THEN 543 ");
			sb.append(          "WHEN h.LLIValue >= 12 THEN 384 ");
			sb.append(          "WHEN h.LLIValue >= 11 THEN 271 ");
			sb.append(          "WHEN h.LLIValue >= 10 THEN 192 ");
			sb.append(          "WHEN h.LLIValue >= 9 THEN 135 ");
			sb.append(          "WHEN h.LLIValue >= 8 THEN 96 ");
			sb.append(          "WHEN h.LLIValue >= 7 THEN 76 ");
			sb.append(          "WHEN h.LLIValue >= 6 THEN 60 ");
			sb.append(          "WHEN h.LLIValue >= 5 THEN 48 ");
			sb.append(          "WHEN h.LLIValue >= 4 THEN 38 ");
			sb.append(          "WHEN h.LLIValue >= 3 THEN 30 ");
			sb.append(          "WHEN h.LLIValue >= 2 THEN 24 ");
			sb.append(          "WHEN h.LLIValue >= 1 THEN 12 ");
			sb.append(          "WHEN h.LLIValue >= 0 THEN 0 ");
			sb.append(      "END AS LLIHourPoint ");
			sb.append(      "FROM lli_hour_infos h ");
			sb.append(      "WHERE bdAddress = ? AND lliDate GLOB ? ");
			sb.append(      "LIMIT 1 ");
			sb.append(  "), -1) ");
			sb.append("FROM ( ");
			sb.append(  "SELECT ");
			sb.append(  "SUM ( ");
			sb.append(  "CASE ");
			// Minute points double per level from 2 at level 1 to 128 at level 7 and above. A
			// negative level matches no branch and is left out of the SUM.
			sb.append( "WHEN LLIValue >= 7 THEN 128 ");
			sb.append(  "WHEN LLIValue >= 6 THEN 64 ");
			sb.append(  "WHEN LLIValue >= 5 THEN 32 ");
			sb.append(  "WHEN LLIValue >= 4 THEN 16 ");
			sb.append(  "WHEN LLIValue >= 3 THEN 8 ");
			sb.append(  "WHEN LLIValue >= 2 THEN 4 ");
			sb.append(  "WHEN LLIValue >= 1 THEN 2 ");
			sb.append(  "WHEN LLIValue >= 0 THEN 0 ");
			sb.append(  "END ");
			sb.append(  ") AS LLIMinutePointTotal ");
			sb.append(  ",COUNT(*) AS LLIMinuteDataCount ");
			sb.append(  ",bdAddress ");
			sb.append(  "FROM lli_minutes_infos ");
			sb.append(  "WHERE bdAddress = ? AND lliDate GLOB ? ");
			sb.append(") m");
			// Positional parameters follow their order in the SQL text: the address and exact hour
			// key for the scalar subquery come first, then the address and the "yyyy-MM-dd HH:*"
			// pattern for the minute aggregate.
			cursor = db.rawQuery(sb.toString(), new String[]{bdAddress, hour, bdAddress, minute + "*"});
			if (null != cursor) {
				while (cursor.moveToNext()) {
					int livTotal = cursor.getInt(0);
					int livCount = cursor.getInt(1);
					int lihPoint = cursor.getInt(2);
					// For example, 5 minute rows with an hour row at level 9 give 135. Twelve
					// minute rows, all at level 3, give 12 * 8 = 96, because the hour branch is
					// skipped and the minute total fills the still-negative result.
					if (livCount < 12){
						// 分データが12件未満の場合は時間データのポイントを使用する
						totalLLIPoint = lihPoint;
					}
					// This also covers fewer than 12 minute rows with no usable hour row, where
					// the partial minute total is returned; with no minute rows at all that total
					// is -1.
					if (totalLLIPoint < 0){
						// ポイントが未取得の場合は分データの合計ポイントを使用する
						totalLLIPoint = livTotal;
					}
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return totalLLIPoint;
	}
	
	/**
	 * Returns every unsent minute row for all addresses, sorted by address so rows of one device
	 * come out together. Each row carries everything insertSendedLLIValue needs to store it again.
	 */
	public List<LLIValue> getUnsentLLIValueList(){
		List<LLIValue> list = new ArrayList<LLIValue>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM lli_minutes_infos WHERE sendFlag=0 ORDER BY bdAddress", null);
			
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LLIValue lliValue = new LLIValue();
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("lliDate"));
					lliValue.bdAddress = cursor.getString(cursor.getColumnIndex("bdAddress"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("lliValue"));
					lliValue.bdValue = cursor.getInt(cursor.getColumnIndex("bdValue"));
					lliValue.homeOffset = cursor.getInt(cursor.getColumnIndex("homeOffset"));
					lliValue.deviceDateTime = cursor.getString(cursor.getColumnIndex("deviceDatetime"));
					
					list.add(lliValue);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/**
	 * Unsent hour rows for all addresses, sorted by address; bdValue is not read because this
	 * table is never written with it here.
	 */
	public List<LLIValue> getUnsentLLIValueListEveryHour(){
		List<LLIValue> list = new ArrayList<LLIValue>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("lli_hour_infos");
			sb.append(" WHERE ").append("sendFlag").append("=0");
			sb.append(" ORDER BY ").append("bdAddress");
			
			cursor = db.rawQuery(sb.toString(), null);
			
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LLIValue lliValue = new LLIValue();
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("lliDate"));
					lliValue.bdAddress = cursor.getString(cursor.getColumnIndex("bdAddress"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("lliValue"));
					lliValue.homeOffset = cursor.getInt(cursor.getColumnIndex("homeOffset"));
					lliValue.deviceDateTime = cursor.getString(cursor.getColumnIndex("deviceDatetime"));
					
					list.add(lliValue);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	/**
	 * Unsent day rows, with commitFlag read back as true for any non-zero value.
	 */
	public List<LLIValue> getUnsentLLIValueListEveryDay(){
		List<LLIValue> list = new ArrayList<LLIValue>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("lli_day_infos");
			sb.append(" WHERE ").append("sendFlag").append("=0");
			sb.append(" ORDER BY ").append("bdAddress");

			cursor = db.rawQuery(sb.toString(), null);
			
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LLIValue lliValue = new LLIValue();
					lliValue.dateTime = cursor.getString(cursor.getColumnIndex("lliDate"));
					lliValue.bdAddress = cursor.getString(cursor.getColumnIndex("bdAddress"));
					lliValue.LLIValue = cursor.getInt(cursor.getColumnIndex("lliValue"));
					lliValue.homeOffset = cursor.getInt(cursor.getColumnIndex("homeOffset"));
					lliValue.deviceDateTime = cursor.getString(cursor.getColumnIndex("deviceDatetime"));
					lliValue.commitFlag = (0 != cursor.getInt(cursor.getColumnIndex("commitFlag")));
					
					list.add(lliValue);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return list;
	}
	
	
	/**
	 * 引数の分、時、日のLLIデータのうち、指定アドレスのデータを送信済みに更新する。
	 * @param strBdAddress 対象のBDアドレス
	 * @param listMinutes 分ごとのLLIデータ、List。
	 * @param listHour 	 時ごとのLLIデータ、List。
	 * @param listDay 	 日ごとのLLIデータ、List。
	 *
	 * @return　処理結果 true : 成功　/　false : 失敗
	 */
	public boolean updateLLIValueToSended(String strBdAddress,
										  List<LLIValue> listMinutes,
										  List<LLIValue> listHour,
										  List<LLIValue> listDay){
		// Since && binds tighter than ||, the early false return happens for a null or empty
		// address or when all three lists are empty. Once past it, every list must be non-null: a
		// null one throws inside the transaction, which rolls back, and false is returned.
		boolean bRet = false;
		if (null == strBdAddress || 0 >= strBdAddress.length()
				|| (listMinutes == null || listMinutes.size() <= 0)
				&& (listHour == null || listHour.size() <= 0)
				&& (listDay == null || listDay.size() <= 0)) {
			return bRet;
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// The reference taken here is released in finally after the transaction ends.
		db.acquireReference();
		if (null != db) {
			db.beginTransaction();
			try {
				// 分
				updateLliToSend(db, "lli_minutes_infos",
								strBdAddress, getLLIValueList(strBdAddress, listMinutes));
				
				// 時
				updateLliToSend(db, "lli_hour_infos",
								strBdAddress, getLLIValueList(strBdAddress, listHour));
				
				// 日
				updateLliToSend(db, "lli_day_infos",
								strBdAddress, getLLIValueList(strBdAddress, listDay));

				db.setTransactionSuccessful();
				bRet = true;
				Logger.d("updateLLIValueToSended : update success");
			} catch (Exception e) {
				Logger.printStackTrace(e);
				Logger.d("updateLLIValueToSended : update failed(" + e.getMessage() + ")");
			} finally {
				if (null != db) {
					db.endTransaction();
					db.releaseReference();
				}
			}
		}

		return bRet;
	}
	
	/**
	 * 引数のLLIデータリストを、指定したBDアドレスのデータのみにフィルターする。
	 * @param  strBdAddress	：対象のBDアドレス
	 * @param  listLli	：フィルターしたいLLIデータのリスト
	 * @return			：フィルター後のLLIデータのリスト
	 */
	private static List<LLIValue> getLLIValueList(String strBdAddress, List<LLIValue> listLli){
		// Keeps list order and drops values whose address differs other than by letter case. A
		// value with a null address never matches, because equalsIgnoreCase returns false for
		// null.
		List<LLIValue> listRet = new ArrayList<>();
		final int nCount = listLli.size();
		for (int i = 0; i < nCount; i++){
			if (strBdAddress.equalsIgnoreCase(listLli.get(i).bdAddress)){
				// 端末Bdアドレスが一致、OK
				listRet.add(listLli.get(i));
			}
		}
		return listRet;
	}
	
	/**
	 * 引数のLLIデータの日時に一致するレコードのsendFlagを送信済みに更新する。
	 * @param db 	 データベース
	 * @param strTbl 変更対象DBテーブル名
	 * @param bdAddress 対象のBDアドレス
	 * @param listLli 変更したいデータのリスト
	 * @return		 DBアップデートに成功したレコードの合計
	 */
	private static int updateLliToSend(SQLiteDatabase db, String strTbl, String bdAddress,
									   List<LLIValue> listLli){
		// Sets sendFlag to 1 on rows of the given address whose date is in the list and returns
		// the number of rows changed. Each statement binds the address followed by up to 996
		// dates, 997 parameters in total, which stays under SQLite's 999 limit.
		int nUpdateCount = 0;

		final int nCount = listLli.size();
		if (nCount > 0){
			// 変更を行う用のデータセット
			ContentValues valuesData = new ContentValues();
			// sendFlagのみをtrueに変更するので、この項目だけ変更する
			valuesData.put("sendFlag", 1);
			
			// 条件の数に制限がある為、一括で変更を行うのではなく一定の数ずつ編集をする。
			List<String> listDateRange = new ArrayList<>();
			listDateRange.clear();
			// The address is always parameter one of each batch, so UPDATE_LLI_TO_SENDED receives
			// the total count including it.
			listDateRange.add(bdAddress);
			for(LLIValue value : listLli){
				listDateRange.add(value.dateTime);
				
				// For example, 2000 values run as two full batches of 996 dates each, then a final
				// update with the remaining 8 dates and 9 parameters.
				if (listDateRange.size() == 997){
					// 制限ギリギリのレコード数に達したので一括編集を行う。
					nUpdateCount += db.update(strTbl, valuesData, 
											 WatchAppDbConstants.UPDATE_LLI_TO_SENDED(997),
											 listDateRange.toArray(new String[997]));
					// After each full batch the list is reset and seeded with the address again,
					// ready for the next batch.
					listDateRange.clear();
					listDateRange.add(bdAddress);
				}
			}
			
			// 最後の方で制限ギリギリのレコード数に達しなかったデータがまだ残っている可能性がある為、
			// 残りのデータでupdateを行う
			if (listDateRange.size() > 1){
				// bdAddress以上のデータを保持している場合、実行
				nUpdateCount
				+= db.update(strTbl, valuesData, 
							WatchAppDbConstants.UPDATE_LLI_TO_SENDED(listDateRange.size()),
							listDateRange.toArray(new String[listDateRange.size()]));

				listDateRange.clear();
			}
		}
		
		return nUpdateCount;
	}
	
	
	/** ---------------------------------------------------------------------------------------------------------------- */
	/** Twitterフレンド																									 */
	/** ---------------------------------------------------------------------------------------------------------------- */

	/**
	 * Twitterのフレンドリストを登録します。
	 * @param twitterFriends フォローしているユーザーのリスト
	 */
	public void insertTwitterFriends(List<SNSFriend> twitterFriends) {
		if (null == twitterFriends){
			return;
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase(); 
		if (null != db) {
			db.beginTransaction();

			try {
				// 前回取得分を削除する
				db.delete("twitter_friends", null, null);

				// 今回取得分を保存する
				for (SNSFriend friend : twitterFriends) {
					ContentValues values = new ContentValues();
					values.put("name", friend.name);
					// Each friend is stored with its name and network id, but getTwitterFriends
					// reads back only the names.
					values.put("twId", friend.snsId);

					db.insert("twitter_friends", null, values);
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 保存しておいたTwitterのフレンドリストを取得します。
	 * @return name : SNSフレンドリスト
	 */
	public List<String> getTwitterFriends() {
		// Returns only the stored names, in table order.
		List<String> list = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;

		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			sb.append("SELECT * FROM ").append("twitter_friends");

			cursor = db.rawQuery(sb.toString(), null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					list.add(cursor.getString(cursor.getColumnIndex("name")));
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}

		return list;
	}


	/**
	 * DBのlli_draw_monthのデータを更新する
	 * @param	bdAddress	： 対象の無線機のBDアドレス
	 * @param	calendar	： 変更したい日のデータを表すカレンダー
	 */
	public void updateLLIDrawMonth(final String bdAddress, Calendar calendar) {
		// Recomputes one day's total in lli_draw_month from 24 hourly points. The calendar passed
		// in is modified: it is set to midnight and ends at midnight of the following day, so
		// callers pass a copy.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		if (null != db) {
			db.beginTransaction();

			try {
				// Setting AM and a 12-hour HOUR of 0 gives hour of day 0 in the calendar's own
				// zone; for example 15:42:10.500 becomes 00:00:00.000 of the same date.
				calendar.set(Calendar.AM_PM, Calendar.AM);
				calendar.set(Calendar.HOUR, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				
				// 更新を行う用のデータセット
				ContentValues valuesData = new ContentValues();
				valuesData.put("bdAddress", bdAddress);
				// The key is the same midnight string that the day lookups and
				// getLLIValueDrawMonth match exactly.
				valuesData.put("lliDate",
						String.format(Locale.US, "%04d-%02d-%02d 00:00:00",
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1,
						calendar.get(Calendar.DATE)));

				int totalLLI = 0;
				boolean isLli = false;
				// 時間ごとのLLIポイントを合計する。-1(データなし)の時間は除く
				for(int i = 0; i < 24; i++){
					// Each hour's point comes from LLIValueHour for the current calendar hour;
					// negative points mean no data and are skipped, so hours of 40, -1 and 96 add
					// up to 136.
					final int lliPoint = LLIValueHour.getLLIValueHour(mContext, calendar).LLIPoint;
					if (lliPoint > -1){
						totalLLI += lliPoint;
						isLli = true;
					}
					// Adding to HOUR moves the time forward one hour, the same as HOUR_OF_DAY
					// would, and carries into the next day on the final step.
					calendar.add(Calendar.HOUR, 1);
				}
				
				valuesData.put("lliValue", totalLLI);
				// The row is always written with rowFlag 0. replace removes any stored row that
				// conflicts on a uniqueness constraint, including one that had rowFlag 1.
				valuesData.put("rowFlag", 0);
				
				// A day on which every hour returned -1 leaves any stored row as it was, instead
				// of writing a total of 0.
				if (isLli){
					// LLI値が一つでも取得できた場合のみ、DBアップデートを行う。	
					db.replace("lli_draw_month", null, valuesData);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				db.endTransaction();
			}
		}
	}
}
