/*
 * Defines the SQLite table names, column names and SQL text for the watch app's database, plus one
 * helper that builds a parameterized where clause. Each CREATE and SELECT string is built by
 * joining the shared column constants, so renaming one constant changes every table and query that
 * uses it. The four per-device LLI tables (day, hour, minute, draw month) share the address, date
 * and value columns and are keyed by address plus date. Their SELECT strings take the address and
 * a date pattern as bound parameters. The unsent-row queries and UPDATE_LLI_TO_SENDED work
 * together to find rows whose send flag is 0 and to build the clause for updating them by address
 * and date.
 */
package jp.co.norvazo.cal.w770.database;

public class WatchAppDbConstants {

	// ================================================================================
	// Constants for debug
	// ================================================================================
	public static final boolean DEMO_DATA = false;

	// ================================================================================
	// Table name
	// ================================================================================
	public static final String TB_RELATIONAL_ADDRESS = "RelationalAddress";
	public static final String TB_BONDED_DEVICE = "BondedDevice";
	public static final String TB_LLI_VALUE = "LLI";

	public static final String TB_BATTERY_VOLTAGE = "BatteryVoltage";
	public static final String TB_WEEKLY_LLI = "WeeklyLLI";
	public static final String TB_DAILY_LLI = "DailyLLI";
	public static final String TB_BATTERY_BD = "BatteryBd";
	
	public static final String TB_SNS_FRIENDS = "SnsFriends";
	public static final String TB_TWITTER_FRIENDS = "twitter_friends";
	
	/**
	 * These four tables are keyed by (bdAddress, lliDate) rather than an autoincrement _id; draw
	 * month also adds rowFlag to its key.
	 */
	public static final String TB_LLI_DAY = "lli_day_infos";
	public static final String TB_LLI_MINUTE = "lli_minutes_infos";
	public static final String TB_LLI_HOUR= "lli_hour_infos";
	public static final String TB_LLI_DRAW_MONTH= "lli_draw_month";

	// ================================================================================
	// Column name
	// ================================================================================
	public static final String _ID = "_id";
	/**
	 * Used as a required TEXT column by LLI, BatteryVoltage, WeeklyLLI, DailyLLI and BatteryBd, so
	 * its stored form must sort and compare as text.
	 */
	public static final String DATE_TIME = "dateTime";

	/**
	 * Each address column has a matching IS_PAIRED flag, stored as a required INTEGER because
	 * SQLite has no boolean type.
	 */
	public static final String ADDRESS_A = "addressA";
	public static final String ADDRESS_B = "addressB";
	public static final String ADDRESS_C = "addressC";
	public static final String IS_PAIRED_ADDRESS_A = "isPairedAddressA";
	public static final String IS_PAIRED_ADDRESS_B = "isPairedAddressB";
	public static final String IS_PAIRED_ADDRESS_C = "isPairedAddressC";

	public static final String ADDRESS = "address";
	public static final String NAME = "name";
	public static final String TWID = "twId";

	/**
	 * Holds the column name "LLIValue" for the LLI table only; the per-device tables use LLI_V
	 * instead, and SQLite compares column names without regard to case.
	 */
	public static final String LLI_VALUE = "LLIValue";
	
	public static final String VOLTAGE_VALUE = "voltageValue"; 

	/**
	 * Seven weekday columns plus TODAY_LLI make up one WeeklyLLI row, all required integers.
	 */
	public static final String SUNDAY_LLI = "sundayLLI";
	public static final String MONDAY_LLI = "mondayLLI";
	public static final String TUESDAY_LLI = "tuesdayLLI";
	public static final String WEDNESDAY_LLI = "wednesdayLLI";
	public static final String THURSDAY_LLI = "thursdayLLI";
	public static final String FRIDAY_LLI = "fridayLLI";
	public static final String SATURDAY_LLI = "saturdayLLI";
	public static final String TODAY_LLI = "todayLLI";

	/**
	 * Twenty-four columns numbered 0 to 23 form one DailyLLI row; adding or removing one means
	 * editing both this list and CREATE_TABLE_DAILY_LLI.
	 */
	public static final String AVERAGE_LLI_0 = "averageLLI0";
	public static final String AVERAGE_LLI_1 = "averageLLI1";
	public static final String AVERAGE_LLI_2 = "averageLLI2";
	public static final String AVERAGE_LLI_3 = "averageLLI3";
	public static final String AVERAGE_LLI_4 = "averageLLI4";
	public static final String AVERAGE_LLI_5 = "averageLLI5";
	public static final String AVERAGE_LLI_6 = "averageLLI6";
	public static final String AVERAGE_LLI_7 = "averageLLI7";
	public static final String AVERAGE_LLI_8 = "averageLLI8";
	public static final String AVERAGE_LLI_9 = "averageLLI9";
	public static final String AVERAGE_LLI_10 = "averageLLI10";
	public static final String AVERAGE_LLI_11 = "averageLLI11";
	public static final String AVERAGE_LLI_12 = "averageLLI12";
	public static final String AVERAGE_LLI_13 = "averageLLI13";
	public static final String AVERAGE_LLI_14 = "averageLLI14";
	public static final String AVERAGE_LLI_15 = "averageLLI15";
	public static final String AVERAGE_LLI_16 = "averageLLI16";
	public static final String AVERAGE_LLI_17 = "averageLLI17";
	public static final String AVERAGE_LLI_18 = "averageLLI18";
	public static final String AVERAGE_LLI_19 = "averageLLI19";
	public static final String AVERAGE_LLI_20 = "averageLLI20";
	public static final String AVERAGE_LLI_21 = "averageLLI21";
	public static final String AVERAGE_LLI_22 = "averageLLI22";
	public static final String AVERAGE_LLI_23 = "averageLLI23";
	
	/**
	 * Shared by BatteryBd and the per-minute LLI table.
	 */
	public static final String BD_VALUE = "bdValue";
	
	public static final String SNS_KIND = "snsKind";
	public static final String NOTIFY_FLAG = "notifyFlag";
	
	/**
	 * Integer codes stored in the snsKind column and bound to the parameter of GET_SNS_FRIENDS;
	 * none of them uses 0.
	 */
	public static final int SNS_KIND_FACEBOOK = 1;
	public static final int SNS_KIND_FACEBOOK_MESSENGER = 2;
	public static final int SNS_KIND_TWITTER = 3;
	public static final int SNS_KIND_INSTAGRAM = 4;
	public static final int SNS_KIND_LINE = 5;
	
	public static final String LLI_BD_ADDRESS = "bdAddress";
	public static final String LLI_D = "lliDate";
	public static final String LLI_V = "lliValue";
	/**
	 * A value of 0 marks a row as unsent, which is the only value the GET_UNSENT queries select.
	 */
	public static final String LLI_SEND_FLAG = "sendFlag";
	public static final String HOME_OFFSET = "homeOffset";
	public static final String DEVICE_DATETIME = "deviceDatetime";
	/**
	 * Part of the draw-month primary key, so one address and date can appear once for each
	 * distinct rowFlag value.
	 */
	public static final String LLI_ROW_FLAG = "rowFlag";
	/**
	 * Appears only in the day table's schema.
	 */
	public static final String COMMIT_FLAG = "commitFlag";

	// ================================================================================
	// SQL
	// ================================================================================
	public static final String CREATE_TABLE_RELATIONAL_ADDRESS =
			"CREATE TABLE " +
			TB_RELATIONAL_ADDRESS + "(" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			ADDRESS_A + " TEXT NOT NULL, " +
			ADDRESS_B + " TEXT NOT NULL, " +
			ADDRESS_C + " TEXT NOT NULL, " +
			IS_PAIRED_ADDRESS_A + " INTEGER NOT NULL, " +
			IS_PAIRED_ADDRESS_B + " INTEGER NOT NULL, " +
			IS_PAIRED_ADDRESS_C + " INTEGER NOT NULL" +
			")";

	/**
	 * The name may be null, but the address is required; no uniqueness constraint is placed on the
	 * address.
	 */
	public static final String CREATE_TABLE_BONDED_DEVICE =
			"CREATE TABLE " +
			TB_BONDED_DEVICE + "(" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			NAME + " TEXT, " +
			ADDRESS + " TEXT NOT NULL" +
			")";

	public static final String CREATE_TABLE_LLI_VALUE =
			"CREATE TABLE " +
			TB_LLI_VALUE + "(" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			DATE_TIME + " TEXT NOT NULL, " +
			LLI_VALUE + " INTEGER NOT NULL" +
			")";
	
	public static final String CREATE_TABLE_BATTERY_VOLTAGE =
			"CREATE TABLE " +
			TB_BATTERY_VOLTAGE + "(" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			DATE_TIME + " TEXT NOT NULL, " +
			VOLTAGE_VALUE + " INTEGER NOT NULL" +
			")";

	/**
	 * One row holds a date plus eight required integers, all of which must be supplied on insert.
	 */
	public static final String CREATE_TABLE_WEEKLY_LLI =
			"CREATE TABLE " +
			TB_WEEKLY_LLI + "(" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			DATE_TIME + " TEXT NOT NULL, " +
			SUNDAY_LLI + " INTEGER NOT NULL, " +
			MONDAY_LLI + " INTEGER NOT NULL, " +
			TUESDAY_LLI + " INTEGER NOT NULL, " +
			WEDNESDAY_LLI + " INTEGER NOT NULL, " +
			THURSDAY_LLI + " INTEGER NOT NULL, " +
			FRIDAY_LLI + " INTEGER NOT NULL, " +
			SATURDAY_LLI + " INTEGER NOT NULL, " +
			TODAY_LLI + " INTEGER NOT NULL" +
			")";

	public static final String CREATE_TABLE_DAILY_LLI =
			"CREATE TABLE " +
			TB_DAILY_LLI + "(" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			DATE_TIME + " TEXT NOT NULL, " +
			AVERAGE_LLI_0 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_1 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_2 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_3 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_4 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_5 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_6 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_7 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_8 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_9 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_10 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_11 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_12 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_13 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_14 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_15 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_16 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_17 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_18 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_19 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_20 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_21 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_22 + " INTEGER NOT NULL, " +
			AVERAGE_LLI_23 + " INTEGER NOT NULL" +
			")";

	/**
	 * Same shape as the LLI and BatteryVoltage tables: an _id, a required date text and one
	 * required integer.
	 */
	public static final String CREATE_TABLE_BATTERY_BD =
			"CREATE TABLE " +
			TB_BATTERY_BD + "(" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			DATE_TIME + " TEXT NOT NULL, " +
			BD_VALUE + " INTEGER NOT NULL" +
			")";
	
	/**
	 * The name is nullable, while snsKind and notifyFlag are required integers.
	 */
	public static final String CREATE_TABLE_SNS_FRIENDS =
			"CREATE TABLE " +
			TB_SNS_FRIENDS + "(" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			NAME + " TEXT, " +
			SNS_KIND + " INTEGER NOT NULL, " +
			NOTIFY_FLAG + " INTEGER NOT NULL" +
			")";
	
	/**
	 * Has no _id column; the composite key (name, twId) makes a second insert of the same pair
	 * fail the key constraint unless the insert names a conflict policy.
	 */
	public static final String CREATE_TWITTER_FRIENDS =
			"CREATE TABLE " +
			TB_TWITTER_FRIENDS + "(" +
			NAME + " TEXT NOT NULL, " +
			TWID + " TEXT NOT NULL, " +
			"PRIMARY KEY(" + NAME + ", " + TWID + ")" +
			")";
	
	/**
	 * The only per-device table with commitFlag; rows are unique per address and date.
	 */
	public static final String CREATE_TABLE_LLI_DAY =
			"CREATE TABLE " +
					TB_LLI_DAY + "(" +
					LLI_BD_ADDRESS + " TEXT NOT NULL, " +
					LLI_D + " TEXT NOT NULL, " +
					LLI_V + " INTEGER NOT NULL, " +
					LLI_SEND_FLAG + " INTEGER NOT NULL, " +
					HOME_OFFSET + " INTEGER NOT NULL, " +
					DEVICE_DATETIME + " TEXT NOT NULL, " +
					COMMIT_FLAG + " INTEGER NOT NULL, " +
					"PRIMARY KEY(" + LLI_BD_ADDRESS + ", " + LLI_D + ")" +
					")";
	
	/**
	 * Adds bdValue and omits commitFlag compared with the day table, so inserts into the two
	 * tables need different column sets.
	 */
	public static final String CREATE_TABLE_LLI_MINUTE =
			"CREATE TABLE " +
					TB_LLI_MINUTE + "(" +
					LLI_BD_ADDRESS + " TEXT NOT NULL, " +
					LLI_D + " TEXT NOT NULL, " +
					LLI_V + " INTEGER NOT NULL, " +
					LLI_SEND_FLAG + " INTEGER NOT NULL, " +
					BD_VALUE + " INTEGER NOT NULL, " +
					HOME_OFFSET + " INTEGER NOT NULL, " +
					DEVICE_DATETIME + " TEXT NOT NULL, " +
					"PRIMARY KEY(" + LLI_BD_ADDRESS + ", " + LLI_D + ")" +
					")";
	
	public static final String CREATE_TABLE_LLI_HOUR =
			"CREATE TABLE " +
					TB_LLI_HOUR + "(" +
					LLI_BD_ADDRESS + " TEXT NOT NULL, " +
					LLI_D + " TEXT NOT NULL, " +
					LLI_V + " INTEGER NOT NULL, " +
					LLI_SEND_FLAG + " INTEGER NOT NULL, " +
					HOME_OFFSET + " INTEGER NOT NULL, " +
					DEVICE_DATETIME + " TEXT NOT NULL, " +
					"PRIMARY KEY(" + LLI_BD_ADDRESS + ", " + LLI_D + ")" +
					")";
	
	public static final String CREATE_TABLE_LLI_DRAW_MONTH =
			"CREATE TABLE " +
					TB_LLI_DRAW_MONTH + "(" +
					LLI_BD_ADDRESS + " TEXT NOT NULL, " +
					LLI_D + " TEXT NOT NULL, " +
					LLI_V + " INTEGER NOT NULL, " +
					LLI_ROW_FLAG + " INTEGER NOT NULL, " +
					"PRIMARY KEY(" + LLI_BD_ADDRESS + ", " + LLI_D +", " + LLI_ROW_FLAG + ")" +
					")";
	
	/**
	 * The primary key index starts with bdAddress, so SQLite can use it only when the address is
	 * constrained; these date-only indexes cover lookups by lliDate alone.
	 */
	public static final String CREATE_INDEX_LLI_DAY =
			"CREATE INDEX idxLliDateDay ON "+
					TB_LLI_DAY + 
					"(" +
					LLI_D + ")";
	
	public static final String CREATE_INDEX_LLI_MINUTE =
			"CREATE INDEX idxLliDateMinute ON "+
					TB_LLI_MINUTE +
					"(" +
					LLI_D + ")";
	
	public static final String CREATE_INDEX_LLI_HOUR =
			"CREATE INDEX idxLliDateHour ON "+
					TB_LLI_HOUR +
					"(" +
					LLI_D + ")";
	
	public static final String CREATE_INDEX_LLI_DRAW_MONTH =
			"CREATE INDEX idxLliDateDrawMonth ON "+
					TB_LLI_DRAW_MONTH +
					"(" +
					LLI_D + ")";

	
	
	
	/**
	 * Bind one SNS_KIND code, for example 3 to read only rows stored with snsKind 3.
	 */
	public static final String GET_SNS_FRIENDS =
			"SELECT * FROM " +
			TB_SNS_FRIENDS +
			" WHERE " + SNS_KIND + "=?";

	/**
	 * The plain SELECT * queries below read every row of their tables with no filter or ordering.
	 */
	public static final String GET_BONDED_DEVICE =
			"SELECT * FROM " +
			TB_BONDED_DEVICE;

	public static final String GET_LLI_VALUE =
			"SELECT * FROM " +
			TB_LLI_VALUE;

	public static final String GET_BATTERY_VOLTAGE =
			"SELECT * FROM " +
			TB_BATTERY_VOLTAGE;

	public static final String GET_RELATIONAL_ADDRESS =
			"SELECT * FROM " +
			TB_RELATIONAL_ADDRESS;

	public static final String GET_WEEKLY_LLI =
			"SELECT * FROM " +
			TB_WEEKLY_LLI;
	
	public static final String GET_DAILY_LLI =
			"SELECT * FROM " +
			TB_DAILY_LLI;

	public static final String GET_BATTERY_BD =
			"SELECT * FROM " +
			TB_BATTERY_BD;
	
	/**
	 * The caller supplies the LIKE wildcards (% and _) in the second parameter; without them the
	 * pattern matches only the whole value, and SQLite's LIKE ignores ASCII case by default.
	 */
	public static final String GET_LLI_DAY_WITH_DAY =
			"SELECT * FROM " +
			TB_LLI_DAY +
			" WHERE " + LLI_BD_ADDRESS + " = ?" +
			" AND " + LLI_D + " LIKE ?";
	
	/**
	 * GLOB uses * and ? as wildcards and is case-sensitive; a ? inside the bound pattern text is a
	 * wildcard, not another parameter.
	 */
	public static final String GET_LLI_DAY_WITH_MONTH =
			"SELECT * FROM " +
			TB_LLI_DAY +
			" WHERE " + LLI_BD_ADDRESS + " = ?" +
			" AND " + LLI_D + " GLOB ?";
	
	public static final String GET_LLI_MINUTE_WITH_HOUR =
			"SELECT * FROM " +
			TB_LLI_MINUTE +
			" WHERE " + LLI_BD_ADDRESS + " = ?" +
			" AND " + LLI_D + " LIKE ?";
			
	/**
	 * Identical SQL text to GET_LLI_HOUR_WITH_DAY; only the date pattern the caller binds makes
	 * them differ.
	 */
	public static final String GET_LLI_HOUR_WITH_HOUR =
			"SELECT * FROM " +
			TB_LLI_HOUR +
			" WHERE " + LLI_BD_ADDRESS + " = ?" +
			" AND " + LLI_D + " LIKE ?";
	
	public static final String GET_LLI_HOUR_WITH_DAY =
			"SELECT * FROM " +
			TB_LLI_HOUR +
			" WHERE " + LLI_BD_ADDRESS + " = ?" +
			" AND " + LLI_D + " LIKE ?";

	/**
	 * The same GLOB form as GET_LLI_DAY_WITH_MONTH, run against the draw-month table, whose rows
	 * may repeat a date under different rowFlag values.
	 */
	public static final String GET_LLI_DAY_DRAW_MONTH =
			"SELECT * FROM " +
			TB_LLI_DRAW_MONTH +
			" WHERE " + LLI_BD_ADDRESS + " = ?" +
			" AND " + LLI_D + " GLOB ?";
	
	/**
	 * Takes four parameters, the address followed by three LIKE patterns; matches are sorted by
	 * lliDate as text, so dates sort chronologically only if their text form is fixed-width.
	 */
	public static final String GET_LLI_DAY_DRAW_MONTH_LIST =
	"SELECT * FROM " +
			TB_LLI_DRAW_MONTH +
			" WHERE " + LLI_BD_ADDRESS + " = ?" +
			" AND (" + LLI_D + " LIKE ?" +
				" OR " + LLI_D + " LIKE ?" +
				" OR " + LLI_D + " LIKE ?)" +
			" ORDER BY " + LLI_D;

/**
 * Returns unsent rows for all devices, grouped by address; the order within one address is not
 * specified.
 */
public static final String GET_UNSENT_LLI_DAY_VALUE =
		"SELECT * FROM " +
				TB_LLI_DAY+
				" WHERE " + LLI_SEND_FLAG + "=0" +
				" ORDER BY " + LLI_BD_ADDRESS;

	// Where clause selecting the given number of dates for one device address
public static String UPDATE_LLI_TO_SENDED(int listSize) {
		// Returns only the where clause, not a full statement; bind the address first and then
		// exactly listSize dates, so listSize 3 gives "bdAddress = ? AND lliDate IN (?,?,?)".
		return LLI_BD_ADDRESS + " = ? AND " + LLI_D + " IN (" + makePlaceholders(listSize) + ")";
	}

	/**
	 * Builds the comma-separated "?" list; the capacity len*2-1 is the exact length, since one "?"
	 * plus len-1 ",?" pairs gives 1+2(len-1) characters, for example 5 for len 3.
	 */
	private static String makePlaceholders( int len )
	{
		// A length below 1 is rejected before the capacity is computed, because len 0 would give a
		// negative capacity and an empty "IN ()" list.
		if ( len < 1 )
		{
			throw new RuntimeException( "No placeholders" );
		}

		StringBuilder sb = new StringBuilder( len * 2 - 1 );
		sb.append( "?" );
		for ( int i = 1; i < len; i++ )
		{
			sb.append( ",?" );
		}
		return sb.toString();
	}

	/**
	 * The minute-table counterpart of GET_UNSENT_LLI_DAY_VALUE, with the same sendFlag=0 filter
	 * and address ordering.
	 */
	public static final String GET_UNSENT_LLI_MINUTE_VALUE =
		"SELECT * FROM " +
				TB_LLI_MINUTE+
				" WHERE " + LLI_SEND_FLAG + "=0" +
				" ORDER BY " + LLI_BD_ADDRESS;

	/**
	 * The hour-table counterpart of GET_UNSENT_LLI_DAY_VALUE; UPDATE_LLI_TO_SENDED's clause fits
	 * any of these three tables, since all have bdAddress and lliDate.
	 */
	public static final String GET_UNSENT_LLI_HOUR_VALUE =
		"SELECT * FROM " +
				TB_LLI_HOUR+
				" WHERE " + LLI_SEND_FLAG + "=0" +
				" ORDER BY " + LLI_BD_ADDRESS;


}
