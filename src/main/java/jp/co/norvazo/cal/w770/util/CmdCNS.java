package jp.co.norvazo.cal.w770.util;

/**
 * CNS(Data Source)コマンド生成クラス
 */
public class CmdCNS {

	/** Data Sourceコマンド */
	public static final byte DSC_C9_NOTIFICATION					= (byte) 0xc9;
	public static final byte DSC_CA_CONTROL_POINT_RESPONSE			= (byte) 0xca;

	/**
	 * DSC C9 NOTIFICATION コマンドを生成する
	 * @param uid : 通知UID
	 * @param eventId : イベントID (every caller passes 0)
	 * @param categoryId : カテゴリID (0 = call, 1 = other)
	 * @param motor : モーターパターン
	 * @param buzzer : ブザーパターン
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] dscC9(long uid, int eventId, int categoryId, int motor, int buzzer) {
		byte[] command;

		// The uid goes out as four bytes, low byte first. getBytesFromInt is big-endian.
		byte[] notificationUid = Common.getBytesFromInt((int) uid);

		command = new byte[] {
				DSC_C9_NOTIFICATION,
				notificationUid[3],
				notificationUid[2],
				notificationUid[1],
				notificationUid[0],
				(byte) eventId,
				(byte) categoryId,
				(byte) motor,
				(byte) buzzer
		};

		return command;
	}

	/**
	 * DSC CA CONTROL_POINT_RESPONSE コマンドを生成する
	 * @return byte[] 生成されたコマンド
	 */
	public static byte[] dscCA() {
		byte[] command = { DSC_CA_CONTROL_POINT_RESPONSE };

		return command;
	}
}
