/*
 * Static helpers shared by the packet code and the Android screens. They cover hex and byte
 * conversions, the byte-order helpers CmdMTSS relies on, a string cut that never splits a code
 * point, and category and weekday code mappings. They also query the platform's package manager,
 * connectivity, notification and display services. No method keeps state between calls; each works
 * only on its arguments and the supplied Context.
 */
package jp.co.norvazo.cal.w770.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.norvazo.cal.w770.R;

public class Common {

	/** デバイス名最大バイト数定義 */
	public static final Integer DEVICE_NAME_BYTES = 32;

	/**
	 * バイナリーから16進数へ変換する
	 * @param binary : バイナリーデータ
	 */
	public static String bin2hex(byte[] binary) {
		StringBuilder hexString = null;

		// A null array gives null, and an empty one gives just "0x". Each byte becomes two
		// lowercase digits, so {0x0A, 0xFF} gives "0x0aff".
		if (binary != null) {
			hexString = new StringBuilder("0x");

			for (int i = 0; i < binary.length; i++) {
				// & 0xff keeps negative bytes from printing as ffffffxx.
				String hex = Integer.toHexString(binary[i] & 0xff);
				if (hex.length() == 1) {
					hexString.append("0");
				}
				hexString.append(hex);
			}
		}
		return hexString == null ? null : hexString.toString();
	}

	/**
	 * 16進数からバイナリーへ変換する
	 * @param hex : 16進数データ
	 */
	public static byte[] hex2bin(String hex) {
		byte[] binary = null;

		if (hex != null && !hex.isEmpty()) {
			if (hex.startsWith("0x")) {
				hex = hex.substring(2);
			}
			// Inverse of bin2hex. Because length/2 rounds down, an odd-length string drops its
			// last digit, and a non-hex pair throws NumberFormatException. Null or "" gives null,
			// while "0x" alone gives an empty array.
			binary = new byte[hex.length() / 2];

			for (int i = 0; i < binary.length; i++) {
				binary[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		}
		return binary;
	}

	/**
	 * 10進数から16進数へ変換する
	 * @param dec : 10進数
	 */
	public static String dec2hex(String dec) {
		String hex = null;
		long decV = 0;
		try {
			decV = Long.parseLong(dec);
		} catch (NumberFormatException e) {
			Logger.v("parseLongError");
			return hex;
		}

		// Negative input prints as 64-bit two's complement, so "-1" gives "ffffffffffffffff"; no
		// 0x prefix is added.
		hex = String.format(Locale.US, "%x", decV);

		return hex;
	}

	/**
	 * int型からbyte配列へ変換する
	 * @param x : int型
	 */
	public static byte[] getBytesFromInt (int x) {
		// Big-endian: index 0 is the high byte and index 3 the low byte, which is why CmdMTSS
		// reads [3] then [2].
		return ByteBuffer.allocate(4).putInt(x).array();
	}

	/**
	 * byte配列のリバース変換する
	 * @param originalBytes : 変換元byte配列
	 */
	public static byte[] reverseByteArray(byte[] originalBytes) {
		
		int len = originalBytes.length;
		byte[] reverseBytes = new byte[len];
		
		for(int i = 0; i < len; i++) {
			// Fills a new array, so the input is left untouched.
			reverseBytes[i] = originalBytes[len - 1 - i];
		}

		return reverseBytes;
	}

	/**
	 * 通知カテゴリメッセージをカテゴリIDへ変換する
	 * @param category : 通知カテゴリメッセージ
	 */
	public static int convertCategoryId (String category) {
		int categoryId = 0xFF;

		// A null category throws NullPointerException from the string switch; any unknown string
		// maps to 0xFF.
		switch (category) {
			// @formatter:off
			case "call":categoryId = 0;break;
			case "msg": categoryId = 1;break;
			case "email": categoryId = 2;break;
			case "event": categoryId = 3;break;
			case "promo": categoryId = 4;break;
			case "alarm": categoryId = 5;break;
			case "progress": categoryId = 6;break;
			case "social": categoryId = 7;break;
			case "err": categoryId = 8;break;
			case "transport": categoryId = 9;break;
			case "sys": categoryId = 10;break;
			case "recommendation": categoryId = 11;break;
			case "status": categoryId = 12;break;
			default: categoryId = 0xFF;break;
			// @formatter:on
		}

		return categoryId;
	}

	/**
	 * 時刻未送信のNotification
	 * 
	 * @param ctx	Context
	 */
	public static void notifyTimeNotSend(Context ctx) {

		// The fixed id 1000 passed to notify means each call replaces the previous notification
		// instead of adding another.
		Notification notification = new Notification.Builder(ctx)
		.setSmallIcon(R.mipmap.ic_notify)
		.setContentTitle(ctx.getString(R.string.app_name))
		.setContentText(ctx.getString(R.string.err_200008))
		.setWhen(System.currentTimeMillis())
		.build();

		// Notification Manager取得
		NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification Push
		manager.notify(1000,notification);
	}

	/**
	 * 文字列を最大バイト数までに切り詰める
	 * 
	 * @param str : 文字列 
	 * @param maxByte : 最大バイト数
	 * @param charSet : キャラクタセット
	 * @return 最大バイト数値の文字列
	 */
	public static String subStr(String str, Integer maxByte, String charSet) {

		StringBuilder wkStr = new StringBuilder();
		int currentByte = 0;

		try {
			// Works one code point at a time and stops at the first one that would exceed maxByte, so
			// the result never ends in a partial character. An unsupported charset is caught, and
			// the text built so far is returned.
			for (int i = 0; i < str.length(); i = str.offsetByCodePoints(i, 1)) {
				String oneStr = str.substring(i, str.offsetByCodePoints(i, 1));
				byte[] oneBytes = oneStr.getBytes(charSet);
				if (currentByte + oneBytes.length > maxByte) break; 
				wkStr.append(oneStr);
				currentByte += oneBytes.length;
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		// A null str or null maxByte fails inside the try, so the result is "".
		return wkStr.toString();
	}

	/**
	 * デフォルトメールアプリケーションのパッケージ名を取得する
	 * 
	 * @param context : コンテキスト
	 */
	public static String defaultMailAppCheck(Context context) {

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

		PackageManager packagemanager = context.getPackageManager();
		// Resolves the default mailto handler, then queries again limited to that package. The
		// result is "" if nothing resolves or that package has no matching activity.
		ResolveInfo info = packagemanager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

		String packageName = "";
		List<ResolveInfo> list = null;
		if (info != null) {
			packageName = info.activityInfo.packageName;
			intent.setPackage(packageName);
			list = packagemanager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
		}

		if ((list != null) && (list.size() == 0)) {
			packageName = "";
		}

		return packageName;
	}

	/**
	 * 指定したパッケージがカレンダパッケージかどうか判定する
	 * @param context : コンテキスト
	 * @param calenderPackageName : カレンダーパッケージ名
	 * @return true:カレンダー、false:カレンダーでない
	 */
	public static boolean isCalenderPackage(Context context, String calenderPackageName) {
		Logger.d("notification test : " + "isCalenderPackage(" + calenderPackageName + ")");
		Intent calenderIntent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		PackageManager pm = context.getPackageManager();
		// Lists every activity that accepts an insert on calendar events, then matches by exact
		// package name.
		List<ResolveInfo> packinfo = pm.queryIntentActivities( calenderIntent, 0);
		boolean haveCalender = false;
		for(ResolveInfo info : packinfo){
			String Packagename = info.activityInfo.packageName;
			Logger.d("notification test : " + "calender apps[" + Packagename + "]");
			if (Packagename.equals(calenderPackageName)) {
				haveCalender = true;
				break;
			}
		}
		return haveCalender;
	}

	/**
	 * ネットワークがつながっているか判定する
	 * 
	 * @return true:接続中、false:未接続
	 */
	public static boolean netWorkCheck (Context context) {

		// コネクティビティーマネージャーのインスタンスを取得
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	// No active network counts as not connected.
    	if (ni != null) {
			return ni.isConnected();
		}
		return false;
	}

	/**
	 * dpからpxへ変換する
	 */
	public static int dpToPx(int dp, Context context) {

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3 dp at
		// density 1.5 is 4.5, which gives 5.
		int px = (int) (dp * displayMetrics.density + 0.5);
		return px;
	}

	/**
	 * デバイス名からW-770系機種か、判定する
	 */
	public static boolean W770DeviceCheck(String deviceName) {
		// Case-sensitive substring match; null gives false.
		return deviceName != null
				&& deviceName.contains("W770");
	}


	/**
	 * カレンダの曜日番号から曜日定数に変換する
	 * @param dayOfWeek : カレンダ曜日番号(1=日曜〜7=土曜)
	 * @return 曜日定数(1:月曜〜7:日曜 8=不明)
	 */
	public static int convertDayOfWeekNum(int dayOfWeek) {
		// Sunday (1) maps to 7, and Monday to Saturday (2 to 7) shift down by one; any other input
		// stays 8.
		int result = 8;
		switch (dayOfWeek) {
			case Calendar.SUNDAY:
				result = 7;
				break;
			case Calendar.MONDAY:
				result = 1;
				break;
			case Calendar.TUESDAY:
				result = 2;
				break;
			case Calendar.WEDNESDAY:
				result = 3;
				break;
			case Calendar.THURSDAY:
				result = 4;
				break;
			case Calendar.FRIDAY:
				result = 5;
				break;
			case Calendar.SATURDAY:
				result = 6;
				break;
		}
		return result;
	}
}
