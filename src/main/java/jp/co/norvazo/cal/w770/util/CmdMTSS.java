/*
 * Builds outgoing CPC command packets as byte arrays and parses incoming RC packets into model
 * objects, all through stateless static methods. Every packet starts with its one-byte code from
 * the constants below: builders put it at index 0, and parsers skip index 0 and read fields from
 * index 1 onward. Multi-byte numbers travel little-endian. Builders take the low bytes of
 * Common.getBytesFromInt, and parsers rebuild shorts by swapping two bytes into a ByteBuffer.
 * Parsers do not check length, so a packet shorter than the fields they read throws
 * ArrayIndexOutOfBoundsException. The alarm repeat bitmask written by cpc0F is read back with the
 * same bit layout by rc10.
 */
package jp.co.norvazo.cal.w770.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.norvazo.cal.w770.model.AlarmInfo;
import jp.co.norvazo.cal.w770.model.BatteryBd;
import jp.co.norvazo.cal.w770.model.BatteryVoltage;
import jp.co.norvazo.cal.w770.model.ContinuousUseTime;
import jp.co.norvazo.cal.w770.model.DailyLLI;
import jp.co.norvazo.cal.w770.model.LLIValue;
import jp.co.norvazo.cal.w770.model.OffsetInfo;
import jp.co.norvazo.cal.w770.model.RelationalAddress;
import jp.co.norvazo.cal.w770.model.WatchMode;
import jp.co.norvazo.cal.w770.model.WeeklyLLI;

/**
 * CPC/RCコマンド生成クラス
 */
public class CmdMTSS {

	/** CPCコマンド */
	public static final byte CPC_00_DISCONNECT						= (byte) 0x00;
	public static final byte CPC_01_MOVE_NEEDLE						= (byte) 0x01;
	public static final byte CPC_02_TIME_INFO						= (byte) 0x02;
	public static final byte CPC_03_SCREEN_FOCUS_CHANGE				= (byte) 0x03;
	public static final byte CPC_04_10_SECOND_TIMER					= (byte) 0x04;
	public static final byte CPC_05_NEEDLE_POSITION_INFO			= (byte) 0x05;
	public static final byte CPC_06_APP_EXIT						= (byte) 0x06;
	public static final byte CPC_07_REQUEST_BATTERY_LEVEL			= (byte) 0x07;
	public static final byte CPC_08_CONTINUOUS_USE_TIME				= (byte) 0x08;
	public static final byte CPC_09_SMART_PHONE_SEARCH				= (byte) 0x09;
	public static final byte CPC_0A_MOVE_NEEDLE_RESPONSE			= (byte) 0x0a;
	public static final byte CPC_0B_FUNCTION_NEEDLE_POSITION_INFO	= (byte) 0x0b;
	public static final byte CPC_0C_UTC_OFFSET						= (byte) 0x0c;
	public static final byte CPC_0D_REQUEST_OFFSET_SETTING			= (byte) 0x0d;
	public static final byte CPC_0E_REQUEST_ALARM_TIME				= (byte) 0x0e;
	public static final byte CPC_0F_ALARM_TIME_SETTING				= (byte) 0x0f;
	public static final byte CPC_10_REQUEST_READ_LLI				= (byte) 0x10;
	public static final byte CPC_11_REQUEST_PAIRING_INFO			= (byte) 0x11;
	public static final byte CPC_12_REQUEST_CONNECT_DEVICE_NAME		= (byte) 0x12;
	public static final byte CPC_13_REQUEST_OTA_START				= (byte) 0x13;
	public static final byte CPC_14_INSPECTION_RESULT				= (byte) 0x14;
	public static final byte CPC_15_SEND_DEVICE_NAME				= (byte) 0x15;
	public static final byte CPC_FF_ERROR							= (byte) 0xff;

	/** RCコマンド */
	public static final byte RC_00_GET_TIME							= (byte) 0x00;
	/**
	 * RC codes reuse the same values as CPC codes, so 0x0a means MOVE_NEEDLE_RESPONSE going out
	 * but MODE_CHANGE coming in. A code byte only has meaning once its direction is known.
	 */
	public static final byte RC_01_UNKNOWN_NEEDLE_POSITION			= (byte) 0x01;
	public static final byte RC_02_TIME_UP							= (byte) 0x02;
	public static final byte RC_03_OPEN_NEEDLE						= (byte) 0x03;
	public static final byte RC_04_INPUT_EVENT						= (byte) 0x04;
	public static final byte RC_05_NEEDLE_POSITION					= (byte) 0x05;
	public static final byte RC_06_BATTERY_BD						= (byte) 0x06;
	public static final byte RC_07_LLI_VALUE						= (byte) 0x07;
	public static final byte RC_08_BATTERY_VOLTAGE					= (byte) 0x08;
	public static final byte RC_09_2_SECOND_MOVEMENT_LOG			= (byte) 0x09;
	public static final byte RC_0A_MODE_CHANGE						= (byte) 0x0a;
	public static final byte RC_0B_LLI_WEEKLY						= (byte) 0x0b;
	public static final byte RC_0C_SMART_PHONE_SEARCH				= (byte) 0x0c;
	public static final byte RC_0D_MOVE_NEEDLE_FINISHED				= (byte) 0x0d;
	public static final byte RC_0E_NOTIFY_BD_ADDRESS				= (byte) 0x0e;
	public static final byte RC_0F_NOTIFY_OFFSET					= (byte) 0x0f;
	public static final byte RC_10_ALARM_SETTING					= (byte) 0x10;
	public static final byte RC_11_CONNECT_DEVICE_A					= (byte) 0x11;
	public static final byte RC_12_CONNECT_DEVICE_B					= (byte) 0x12;
	public static final byte RC_13_CONNECT_DEVICE_C					= (byte) 0x13;
	public static final byte RC_14_LLI_DAILY						= (byte) 0x14;
	public static final byte RC_15_NOTIFY_OTA_START					= (byte) 0x15;
	public static final byte RC_16_CONNECTION_SEQUENCE_FINISHED		= (byte) 0x16;
	public static final byte RC_FF_ERROR							= (byte) 0xff;
	// BD値定義
	public static final byte RC_BD_0 								= 0x00;
	/**
	 * Levels 0 to 8; the two threshold constants just below alias levels 5 and 7, so changing
	 * these values moves those thresholds too.
	 */
	public static final byte RC_BD_1 								= 0x01;
	public static final byte RC_BD_2 								= 0x02;
	public static final byte RC_BD_3 								= 0x03;
	public static final byte RC_BD_4 								= 0x04;
	public static final byte RC_BD_5 								= 0x05;
	public static final byte RC_BD_6 								= 0x06;
	public static final byte RC_BD_7 								= 0x07;
	public static final byte RC_BD_8 								= 0x08;

	/** ブレイクダウンが起こっているときにダイアログを表示する閾値 */
	public static final byte RC_BD_SHOWDIALOG_BORDERLINE			= RC_BD_5;
	/** ブレイクダウンから復帰したときにダイアログを表示する閾値 */
	public static final byte RC_BD_OK_BORDERLINE				 	= RC_BD_7;

	/**
	 * CPC 00 DISCONNECT コマンドを生成する
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc00() {
		return new byte[] { CPC_00_DISCONNECT };
	}

	/**
	 * CPC 02 TIME_INFO コマンドを生成する
	 * @param mode : 時刻合わせボタン
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc02(boolean mode) {
		// Packs the current time into 12 bytes: code, year low and high, month, day, hour, minute,
		// second, millisecond low and high, weekday and the time-setting flag.
		byte[] command;
		
		// Always reads UTC, whatever the phone's zone; the zone offset has its own command, cpc0C.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		// getBytesFromInt is big-endian, so index 3 is the low byte and index 2 the next; the
		// packet keeps only these two, low byte first.
		byte[] year					= Common.getBytesFromInt(cal.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so January becomes 1.
		byte month					= (byte) (cal.get(Calendar.MONTH) + 1);
		byte day 					= (byte) cal.get(Calendar.DAY_OF_MONTH);
		byte hour 					= (byte) cal.get(Calendar.HOUR_OF_DAY);
		byte minute					= (byte) cal.get(Calendar.MINUTE);
		byte second 				= (byte) cal.get(Calendar.SECOND);
		// Example: 500 ms is 0x01F4, which goes out as F4 then 01.
		byte[] millisecond			= Common.getBytesFromInt(cal.get(Calendar.MILLISECOND));
		// Converted so Monday is 1 and Sunday is 7, unlike Calendar's Sunday-first numbering.
		byte dayOfWeek 				= (byte) Common.convertDayOfWeekNum(cal.get(Calendar.DAY_OF_WEEK));
		byte timeSetting 			= (byte) (mode ? 1: 0); // 時刻合わせボタン

		command = new byte[] { CPC_02_TIME_INFO, year[3], year[2], month, day, hour, minute, second, millisecond[3], millisecond[2], dayOfWeek, timeSetting };

		return command;
	}

	/**
	 * CPC 07 REQUEST_BATTERY_LEVEL コマンドを生成する
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc07() {
		byte[] command = { CPC_07_REQUEST_BATTERY_LEVEL };

		return command;
	}

	/**
	 * CPC 08 CONTINUOUS_USE_TIME コマンドを生成する
	 * @param model : 連続使用時間情報
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc08(ContinuousUseTime model) {
		byte[] command;

		// Only the low 16 bits of the minute count are sent, low byte first. For example, 90
		// minutes goes out as 5A 00, and 65536 wraps to 00 00.
		byte[] minute = Common.getBytesFromInt(model.continuousUseTimeMinutes);

		// The start and end times and both patterns are each cut to their low byte by the casts.
		command = new byte[] {
				CPC_08_CONTINUOUS_USE_TIME,
				minute[3],
				minute[2],
				(byte) model.startTimeHour,
				(byte) model.startTimeMinute,
				(byte) model.endTimeHour,
				(byte) model.endTimeMinute,
				(byte) model.motorPattern,
				(byte) model.buzzerPattern
		};

		return command;
	}

	/**
	 * CPC 09 SMART_PHONE_SEARCH コマンドを生成する
	 * @param autoStop : 自動停止
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc09(int autoStop) {
		// The int is cut to its low byte, so values outside 0 to 255 wrap.
		byte[] command = { CPC_09_SMART_PHONE_SEARCH, (byte) autoStop };

		return command;
	}

	/**
	 * CPC 0D REQUEST_OFFSET_SETTING コマンドを生成する
	 * @param zoneId : ゾーンID
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc0D(int zoneId) {
		byte[] command = { CPC_0D_REQUEST_OFFSET_SETTING, (byte) zoneId };

		return command;
	}

	/**
	 * CPC 0E REQUEST_ALARM_TIME コマンドを生成する
	 * @param alarmId : アラームID
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc0E(int alarmId) {
		byte[] command = { CPC_0E_REQUEST_ALARM_TIME, (byte) alarmId };

		return command;
	}

	/**
	 * CPC 10 REQUEST_READ_LLI コマンドを生成する
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc10() {
		byte[] command = { CPC_10_REQUEST_READ_LLI };

		return command;
	}

	/**
	 * CPC 0C UTC_OFFSET コマンドを生成する
	 * @param zoneId : ゾーンID
	 * @param offsetHour : UTCオフセット 時
	 * @param offsetMin : UTCオフセット 分
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc0C(int zoneId, int offsetHour, int offsetMin) {
		byte[] command;

		// This overload always sends DST as 0; the TimeZone overload works it out from the zone.
		byte dst = 0x00;

		// Each int is cut to one byte, so a negative hour goes out in two's complement (-5 as
		// 0xFB), not in the sign-bit form the TimeZone overload builds.
		command = new byte[] { CPC_0C_UTC_OFFSET, (byte) zoneId, (byte) offsetHour, (byte) offsetMin, dst };

		return command;
	}

	/**
	 * CPC 0C UTC_OFFSET コマンドを生成する
	 * @param zoneId : ゾーンID
	 * @param tz : TimeZone
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc0C(int zoneId, TimeZone tz) {
		byte[] command;

		TimeZone utc = TimeZone.getTimeZone("UTC");
		// Only the current instant is taken from this calendar, so the offset is the one in force
		// right now, DST included.
		Calendar cal = Calendar.getInstance(utc);
		
		// ローカルのオフセットをミリ秒で取得
		int offset = tz.getOffset(cal.getTimeInMillis());
		// 時・分を取得
		int offsetHour = offset / 3600000;
		// Division truncates toward zero, so -5:30 (-19800000 ms) gives hour -5 and minute -30;
		// the minute's sign is dropped below with Math.abs.
		int offsetMin = (offset / 60000) % 60;
		
		// 負値は符号ビットを立てて絶対値で表す
		if(offset < 0) {
			// Example: -5 becomes -128 - (-5) = -123, which casts to 0x85, with the top bit set
			// and the low bits holding 5. An offset of -0:30 has hour 0 and becomes 0x80, so the
			// sign survives even with no whole hours.
			offsetHour = Byte.MIN_VALUE - offsetHour;
		}
		
		// 夏時間から DST を取得
		byte dst = tz.useDaylightTime() && tz.inDaylightTime(new Date()) ? (byte) 1 : (byte) 0;

		command = new byte[] {
				CPC_0C_UTC_OFFSET,
				(byte) zoneId,
				(byte) offsetHour,
				(byte) Math.abs(offsetMin),
				dst };

		return command;
	}

	/**
	 * CPC 0F ALARM_TIME_SETTING コマンドを生成する
	 * @param model : アラーム画面情報
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc0F(AlarmInfo model) {
		byte[] command;

		// Bit 0 is Sunday up through bit 6 for Saturday, and bit 7 stays clear. Monday plus Friday
		// gives 0x02 | 0x20 = 0x22.
		byte alarmRepeat = 0x00;

		if (model.enableSunday)		{ alarmRepeat |= 0x01; }
		if (model.enableMonday)		{ alarmRepeat |= 0x02; }
		if (model.enableTuesday)	{ alarmRepeat |= 0x04; }
		if (model.enableWednesday)	{ alarmRepeat |= 0x08; }
		if (model.enableThursday)	{ alarmRepeat |= 0x10; }
		if (model.enableFriday)		{ alarmRepeat |= 0x20; }
		if (model.enableSaturday)	{ alarmRepeat |= 0x40; }

		// Minute comes before hour on the wire, and rc10 reads them back in the same order.
		command = new byte[] {
			CPC_0F_ALARM_TIME_SETTING,
			(byte) (model.alarmId),
			(byte) (model.minute),
			(byte) (model.hour),
			(byte) (model.ampm),
			alarmRepeat,
			(byte) model.masterOnOff
		};

		return command;
	}

	/**
	 * CPC 15 SEND_DEVICE_NAME コマンドを生成する
	 * @param deviceName : 接続するデバイス名
	 * @return List<byte[]> 生成されたコマンドリスト
	 */
	public static List<byte[]> cpc15(String deviceName) {
		List<byte[]> list = new ArrayList<byte[]>();
		try {
			// The whole UTF-8 name is reversed end to end, so the first packet carries the end of
			// the name, last byte first.
			byte[] deviceNameBytes = Common.reverseByteArray(deviceName.getBytes("UTF-8")); // リバースしてバイト配列に変換

			int totalLen = deviceNameBytes.length;
			int startPosition = 0;

			// デバイス名の文字列のバイトサイズが、最大バイト数を超えてる場合はその範囲に収める
			if(Common.DEVICE_NAME_BYTES < totalLen) {
				// Tries prefixes of 1 to length-1 chars and keeps the longest whose UTF-8 form
				// fits in DEVICE_NAME_BYTES, reversing it again. It stops at the first prefix that
				// is too long, since longer prefixes only grow.
				for (int i = 1; i < deviceName.length(); i++) {
					String tempDeviceName = deviceName.substring(0, i);
					byte[] tempDeviceNameBytes = tempDeviceName.getBytes("UTF-8");
					if(tempDeviceNameBytes.length > Common.DEVICE_NAME_BYTES) {
						break;
					}
					else {
						deviceNameBytes = Common.reverseByteArray(tempDeviceName.getBytes("UTF-8"));
					}
				}
				// Recomputed because deviceNameBytes now holds the shortened prefix.
				totalLen = deviceNameBytes.length;
			}

			// An empty name gives totalLen 0, so the loop never runs and an empty list is
			// returned.
			while(totalLen > 0) {
				// 一回の送信バイトサイズ
				int valueLen = 18;
				// Example: a 32-byte name goes out as a 20-byte packet marked 32 carrying bytes 0
				// to 17. It is followed by a 16-byte packet marked 14 carrying the last 14 bytes.
				if(valueLen >= totalLen) {
					// 残りのデバイス名の文字列のバイトサイズが、一回の送信バイトサイズを超えてない場合
					valueLen = totalLen;
				}

				// 一回分のバッファを作成する
				ByteBuffer buf = ByteBuffer.allocate(valueLen + 2);
				buf.put(CmdMTSS.CPC_15_SEND_DEVICE_NAME); // header
				// This byte counts what is still unsent before this packet, not the size of this
				// packet's payload.
				buf.put((byte) totalLen); // remaining size

				buf.put(deviceNameBytes, startPosition, valueLen); // value

				list.add(buf.array());

				totalLen -= valueLen;
				startPosition += valueLen;
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected; if it is hit, the
			// packets built so far are returned.
			Logger.printStackTrace(e);
		}
		return list;
	
	}

	/**
	 * CPC 11 REQUEST_PAIRING_INFO コマンドを生成する
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc11() {
		byte[] command = { CPC_11_REQUEST_PAIRING_INFO };
		
		return command;
	}

	/**
	 * CPC 12 REQUEST_CONNECT_DEVICE_NAME コマンドを生成する
	 * @param deviceNum : 要求するデバイス情報番号
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc12(int deviceNum) {
		byte[] command = { CPC_12_REQUEST_CONNECT_DEVICE_NAME, (byte) deviceNum };
		
		return command;
	}

	/**
	 * CPC 13 REQUEST_OTA_START コマンドを生成する
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc13() {
		byte[] command = { CPC_13_REQUEST_OTA_START };
		
		return command;
	}

	/**
	 * CPC 14 INSPECTION_RESULT コマンドを生成する
	 * @param inspectionArea : 検査結果
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpc14(int inspectionArea) {
		byte[] command = { CPC_14_INSPECTION_RESULT, (byte) inspectionArea };

		return command;
	}
	
	/**
	 * CPC FF ERROR コマンドを生成する
	 * @param errorId : エラーID
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] cpcFF(byte errorId) {
		byte[] command = { CPC_FF_ERROR, errorId };
		
		return command;
	}

	/**
	 * RC 03 OPEN_NEEDLE コマンドを解析する
	 * @param command : RCコマンド本体
	 * @return int 受信したデータに応じた値
	 */
	public static int rc03(byte[] command) {
		int returnValue = 0x00;

		// ByteBufferのインスタンスを生成(capacityを指定)
		ByteBuffer buf = ByteBuffer.allocate(2);

		// 値を指定
		buf.put(0, command[2]);
		buf.put(1, command[1]);

		// ByteBuffer reads big-endian by default, so putting command[2] first makes it the high
		// byte. The result is a signed short: FF FF gives -1, and 10 00 gives 16.
		returnValue =  buf.getShort(0);

		return returnValue;
	}

	/**
	 * RC 06 BATTERY_BD コマンドを解析する
	 * @param command : RCコマンド本体
	 * @return BatteryBd ブレイクダウンバッテリー情報
	 */
	public static BatteryBd rc06(byte[] command) {
		BatteryBd returnValue = new BatteryBd();

		// 日付時刻に現在時刻を設定
		Calendar now = Calendar.getInstance();
		// The timestamp is the phone's local time when the packet is parsed, not a value carried
		// in the packet.
		returnValue.dateTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
				now.get(Calendar.YEAR),
				now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DATE),
				now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND));
		// Copied as a raw signed byte from index 1.
		returnValue.bdValue = command[1];

		return returnValue;
	}

	/**
	 * RC 07 LLI_VALUE コマンドを解析する
	 * @param command : RCコマンド本体
	 * @return LLIValue LLI値
	 */
	public static LLIValue rc07(byte[] command) {
		LLIValue returnValue = new LLIValue();
		returnValue.LLIValue = command[1];

		return returnValue;
	}

	/**
	 * RC 08 BATTERY_VOLTAGE コマンドを解析する
	 * @param command : RCコマンド本体
	 * @return BatteryVoltage
	 */
	public static BatteryVoltage rc08(byte[] command) {
		BatteryVoltage returnValue = new BatteryVoltage();

		// ByteBufferのインスタンスを生成(capacityを指定)
		ByteBuffer buf = ByteBuffer.allocate(2);

		// 値を指定
		buf.put(0, command[2]);
		buf.put(1, command[1]);

		// Same byte swap as rc03, so the value is signed and any reading of 0x8000 or more comes
		// out negative.
		returnValue.voltageValue = buf.getShort(0);

		return returnValue;
	}

	/**
	 * RC 0A MODE_CHANGE コマンドを解析する
	 * @param command : RCコマンド本体
	 * @return WatchMode 針状態
	 */
	public static WatchMode rc0A(byte[] command) {
		WatchMode returnValue = new WatchMode();
		// Both fields are raw bytes, with no mapping applied.
		returnValue.watchMode = command[1];
		returnValue.crownStatus = command[2];

		return returnValue;
	}

	/**
	 * RC 0B LLI_WEEKLY コマンドを解析する
	 * @param command : RCコマンド本体
	 * @return WeeklyLLI 各曜日のLLI値
	 */
	public static WeeklyLLI rc0B(byte[] command) {
		WeeklyLLI returnValue = new WeeklyLLI();

		// 値を指定
		ByteBuffer sundayBuf = ByteBuffer.allocate(2);
		sundayBuf.put(0, command[2]);
		sundayBuf.put(1, command[1]);
		// Masking with 0xffff makes the signed short unsigned. Bytes 10 27 give 0x2710 = 10000,
		// and FF FF gives 65535 rather than -1.
		returnValue.sundayLLI = (int)sundayBuf.getShort(0) & 0x0000ffff;

		ByteBuffer mondayBuf = ByteBuffer.allocate(2);
		mondayBuf.put(0, command[4]);
		mondayBuf.put(1, command[3]);
		returnValue.mondayLLI = (int)mondayBuf.getShort(0) & 0x0000ffff;
		
		ByteBuffer tuesdayBuf = ByteBuffer.allocate(2);
		tuesdayBuf.put(0, command[6]);
		tuesdayBuf.put(1, command[5]);
		returnValue.tuesdayLLI = (int)tuesdayBuf.getShort(0) & 0x0000ffff;

		ByteBuffer wednesdayBuf = ByteBuffer.allocate(2);
		wednesdayBuf.put(0, command[8]);
		wednesdayBuf.put(1, command[7]);
		returnValue.wednesdayLLI = (int)wednesdayBuf.getShort(0) & 0x0000ffff;

		ByteBuffer thursdayBuf = ByteBuffer.allocate(2);
		thursdayBuf.put(0, command[10]);
		thursdayBuf.put(1, command[9]);
		returnValue.thursdayLLI = (int)thursdayBuf.getShort(0) & 0x0000ffff;

		ByteBuffer fridayBuf = ByteBuffer.allocate(2);
		fridayBuf.put(0, command[12]);
		fridayBuf.put(1, command[11]);
		returnValue.fridayLLI = (int)fridayBuf.getShort(0) & 0x0000ffff;

		ByteBuffer saturdayBuf = ByteBuffer.allocate(2);
		saturdayBuf.put(0, command[14]);
		saturdayBuf.put(1, command[13]);
		returnValue.saturdayLLI = (int)saturdayBuf.getShort(0) & 0x0000ffff;

		ByteBuffer todayBuf = ByteBuffer.allocate(2);
		todayBuf.put(0, command[16]);
		todayBuf.put(1, command[15]);
		// The eighth pair, at indexes 15 and 16, holds today's value, so the packet needs at least
		// 17 bytes.
		returnValue.todayLLI = (int)todayBuf.getShort(0) & 0x0000ffff;

		return returnValue;
	}

	/**
	 * RC 0E NOTIFY_BD_ADDRESS コマンドを解析する
	 * @param command : RCコマンド本体
	 * @return RelationalAddress RCコマンド 0x0e で通知するBDアドレス情報
	 */
	public static RelationalAddress rc0E(byte[] command) {
		RelationalAddress returnValue = new RelationalAddress();

		// %x on a Byte adds 256 to negative values, so 0xAB prints as ab. Bytes keep the order
		// received: indexes 1 to 6 form A, 7 to 12 form B and 13 to 18 form C.
		returnValue.addressA =
				String.format(Locale.US, "%02x", command[1]) + ":" +
				String.format(Locale.US, "%02x", command[2]) + ":" +
				String.format(Locale.US, "%02x", command[3]) + ":" +
				String.format(Locale.US, "%02x", command[4]) + ":" +
				String.format(Locale.US, "%02x", command[5]) + ":" +
				String.format(Locale.US, "%02x", command[6]);
		returnValue.addressB =
				String.format(Locale.US, "%02x", command[7]) + ":" +
				String.format(Locale.US, "%02x", command[8]) + ":" +
				String.format(Locale.US, "%02x", command[9]) + ":" +
				String.format(Locale.US, "%02x", command[10]) + ":" +
				String.format(Locale.US, "%02x", command[11]) + ":" +
				String.format(Locale.US, "%02x", command[12]);
		returnValue.addressC =
				String.format(Locale.US, "%02x", command[13]) + ":" +
				String.format(Locale.US, "%02x", command[14]) + ":" +
				String.format(Locale.US, "%02x", command[15]) + ":" +
				String.format(Locale.US, "%02x", command[16]) + ":" +
				String.format(Locale.US, "%02x", command[17]) + ":" +
				String.format(Locale.US, "%02x", command[18]);
		// Bits 3 and 4 of the flag byte form a number from 0 to 3, with bit 3 worth 1 and bit 4
		// worth 2; bits 0 to 2 mark A, B and C as paired. Example: 0x19 gives position 3 with only
		// A paired.
		returnValue.pairingPosition = 0;
		if(0 != (command[19] & 0x08)) { returnValue.pairingPosition++; }
		if(0 != (command[19] & 0x10)) { returnValue.pairingPosition += 2; }
		returnValue.isPairedAddressA = (0 != (command[19] & 0x01)) ? 1 : 0;
		returnValue.isPairedAddressB = (0 != (command[19] & 0x02)) ? 1 : 0;
		returnValue.isPairedAddressC = (0 != (command[19] & 0x04)) ? 1 : 0;

		return returnValue;
	}

	/**
	 * RC 0F NOTIFY_OFFSET コマンドを解析する
	 * @param command : RCコマンド本体
	 * @return OffsetInfo
	 */
	public static OffsetInfo rc0F(byte[] command) {
		OffsetInfo returnValue = new OffsetInfo();

		// Values are copied as signed bytes with no decoding. A byte with the top bit set, such as
		// the 0x85 that cpc0C writes for -5 hours, reads as -123 here.
		returnValue.timeId = command[1];
		returnValue.offsetHour = command[2];
		returnValue.offsetMinute = command[3];
		returnValue.dst = command[4];

		return returnValue;
	}

	/**
	 * RC 10 ALARM_SETTING コマンドを解析する
	 * @param command : RCコマンド本体
	 * @return AlarmInfo アラーム情報
	 */
	public static AlarmInfo rc10(byte[] command) {
		AlarmInfo returnValue = new AlarmInfo();

		returnValue.alarmId = command[1];

		returnValue.minute = command[2];
		returnValue.hour = command[3];
		returnValue.ampm = command[4];

		// Same layout that cpc0F writes: bit 0 is Sunday through bit 6 for Saturday, and bit 7 is
		// ignored.
		returnValue.enableSunday 	= (0 != (command[5] & 0x01)) ? true  : false;
		returnValue.enableMonday 	= (0 != (command[5] & 0x02)) ? true  : false;
		returnValue.enableTuesday 	= (0 != (command[5] & 0x04)) ? true  : false;
		returnValue.enableWednesday	= (0 != (command[5] & 0x08)) ? true  : false;
		returnValue.enableThursday 	= (0 != (command[5] & 0x10)) ? true  : false;
		returnValue.enableFriday 	= (0 != (command[5] & 0x20)) ? true  : false;
		returnValue.enableSaturday 	= (0 != (command[5] & 0x40)) ? true  : false;

		returnValue.masterOnOff = command[6];

		return returnValue;
	}

	/**
	 * RC 14 LLI_DAILY コマンドを解析する
	 * @param command : RCコマンド本体
	 * @return DailyLLI デジタル短針の時間毎のLLI値
	 */
	public static DailyLLI rc14(byte[] command) {
		DailyLLI returnValue = new DailyLLI();

		// Twelve bytes carry 24 four-bit values, low nibble first, so 0x3A gives 10 and then 3.
		// Masking before the shift discards sign extension, so 0xA3 still yields 3 and then 10.
		returnValue.averageLLI0 = (int) (command[1] & 0x0f);
		returnValue.averageLLI1 = (int) ((command[1] & 0xf0) >> 4);
		returnValue.averageLLI2 = (int) (command[2] & 0x0f);
		returnValue.averageLLI3 = (int) ((command[2] & 0xf0) >> 4);
		returnValue.averageLLI4 = (int) (command[3] & 0x0f);
		returnValue.averageLLI5 = (int) ((command[3] & 0xf0) >> 4);
		returnValue.averageLLI6 = (int) (command[4] & 0x0f);
		returnValue.averageLLI7 = (int) ((command[4] & 0xf0) >> 4);
		returnValue.averageLLI8 = (int) (command[5] & 0x0f);
		returnValue.averageLLI9 = (int) ((command[5] & 0xf0) >> 4);
		returnValue.averageLLI10 = (int) (command[6] & 0x0f);
		returnValue.averageLLI11 = (int) ((command[6] & 0xf0) >> 4);
		returnValue.averageLLI12 = (int) (command[7] & 0x0f);
		returnValue.averageLLI13 = (int) ((command[7] & 0xf0) >> 4);
		returnValue.averageLLI14 = (int) (command[8] & 0x0f);
		returnValue.averageLLI15 = (int) ((command[8] & 0xf0) >> 4);
		returnValue.averageLLI16 = (int) (command[9] & 0x0f);
		returnValue.averageLLI17 = (int) ((command[9] & 0xf0) >> 4);
		returnValue.averageLLI18 = (int) (command[10] & 0x0f);
		returnValue.averageLLI19 = (int) ((command[10] & 0xf0) >> 4);
		returnValue.averageLLI20 = (int) (command[11] & 0x0f);
		returnValue.averageLLI21 = (int) ((command[11] & 0xf0) >> 4);
		returnValue.averageLLI22 = (int) (command[12] & 0x0f);
		returnValue.averageLLI23 = (int) ((command[12] & 0xf0) >> 4);
		
		return returnValue;
	}
}
