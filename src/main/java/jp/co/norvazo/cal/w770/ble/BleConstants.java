/*
 * Holds the shared constants of the BLE layer as static final fields: GATT service and
 * characteristic UUIDs as lowercase strings, device names, connection-state codes, action and key
 * strings, a search timeout and notification-content tags. It has no methods or state. Its
 * primitive and String members are compile-time constants, so classes that read them copy the
 * values in when they are built, and changing one means rebuilding those readers too.
 */
package jp.co.norvazo.cal.w770.ble;

/**
 *
 *	This class contains the UUID of W770 GATT services and characteristics.
 */
public class BleConstants {
	/**
	 * Because this is a constant false, every test on it always takes the same branch until the
	 * value is edited and the readers are rebuilt.
	 */
	public static final boolean TEST_LOG = false;
	/**
	 * Takes two strings, an int printed as uppercase hex after a literal 0X, then a string; for
	 * example, formatting "a", "b", 255, "c" gives W770LOG_a_b_<0XFF>c.
	 */
	public static final String LOG_FORMAT = "W770LOG_%s_%s_<0X%X>%s";

	//Server side Service and Characteristic UUID
	//Citizen App Information Service
	public static final String CITIZEN_APP_INFORMATION_SERVICE = "1440f474-424b-11e5-a151-feff819cdc9f";
	//CAIS_HARDWARE_Information_Characteristic
	public static final String CAIS_HARDWARE_INFORMATION_CHARACTERISTIC = "91730ba8-424b-11e5-a151-feff819cdc9f";
	//CAIS_Software_Information_Characteristic
	public static final String CAIS_SOFTWARE_INFORMATION_CHARACTERISTIC = "8bd4faa8-424b-11e5-a151-feff819cdc9f";

	//Make Them Smile Service
	public static final String MAKE_THEM_SMILE_SERVICE = "5077d6aa-55ed-11e5-885d-feff819cdc9f";

	//CITIZEN Manufacturing Setup Service - CMSS
	public static final String CITIZEN_MANUFACTURING_SETUP_SERVICE = "c689639e-552b-11e5-885d-feff819cdc9f";
	//CMSS_Control_Point_Characteristic
	public static final String CMSS_CONTROL_POINT_CHARACTERISTIC = "e6f092f6-552b-11e5-885d-feff819cdc9f";
	//CMSS_Request_Result_Characteristic
	public static final String CMSS_REQUEST_RESULT_CHARACTERISTIC = "ed5b7750-552b-11e5-885d-feff819cdc9f";

	//Citizen Notification Service - CNS
	public static final String CITIZEN_NOTIFICATION_SERVICE = "481c51f7-f223-4109-9867-a3a52743f7a7";
	//CNS_Control_Point_Characteristic
	public static final String CNS_CONTROL_POINT_CHARACTERISTIC = "83f7c0a1-90da-4f8c-87a4-8381bd5a248a";
	//CNS_Notification_Source_Characteristic
	public static final String CNS_NOTIFICATION_SOURCE_CHARACTERISTIC = "b6ea8fcf-30bd-4f1f-8b49-4be351ccd8e2";
	//CNS_Data_Source_Characteristic
	public static final String CNS_DATA_SOURCE_CHARACTERISTIC = "48ab0ebc-7736-4f1f-9653-1897d7e67642";

	//MTSS_Control_Point_Characteristic
	public static final String MTSS_CONTROL_POINT_CHARACTERISTIC = "ecb3eb02-a8a1-4071-9eba-98c22a8f71bf";
	//MTSS_Responder_Characteristic
	public static final String MTSS_RESPONDER_CHARACTERISTIC = "5112b120-5b8c-4a85-93a6-85e6ca14c92d";

	/**
	 * The Bluetooth GATT Client Characteristic Configuration descriptor in full 128-bit form,
	 * written on a characteristic to switch its notifications or indications on or off.
	 */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Holds the same string as MAKE_THEM_SMILE_SERVICE, so any comparison against W770 matches
	 * exactly that service UUID.
	 */
	public static final String W770 = MAKE_THEM_SMILE_SERVICE;

	/**
	 * The two names differ only by the suffix, so a check using startsWith(W770_NAME) would accept
	 * both, while equals would not.
	 */
	public static final String W770_NAME = "W770";
	public static final String W770Riiiver_NAME = "W770 Riiiver";

	/**
	 * The state codes rise in the order a link progresses, from 0 for disconnected to 3 once
	 * services are discovered.
	 */
	public static final int CONNECTION_STATE_DISCONNECTED = 0;
	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_SERVICE_DISCOVERED = 3;

	/**
	 * All six action strings share one prefix, so they stay distinct from one another and from
	 * other actions.
	 */
	public static final String ACTION_BLE_STARTED =
			"jp.citizen.watchapp.action.ACTION_BLE_STARTED";
	public static final String ACTION_BLE_STOPPED =
			"jp.citizen.watchapp.action.ACTION_BLE_STOPPED";
	public static final String ACTION_CONNECTION_STATE_CHANGED =
			"jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED";
	public static final String ACTION_CONNECTION_ESTABLISHED =
			"jp.citizen.watchapp.action.CONNECTION_ESTABLISHED";
	public static final String ACTION_CHARACTERISTIC_CHANGED =
			"jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED";
	public static final String ACTION_APP_IS_NEED_BOOT =
			"jp.citizen.watchapp.action.ACTION_APP_IS_NEED_BOOT";

	/**
	 * Key names under which a connection state, a characteristic UUID, a notification tag or raw
	 * values are stored alongside the actions above.
	 */
	public static final String KEY_CONNECTION_STATE = "key_connection_state";
	public static final String KEY_CHARACTERISTIC_UUID =
			"key_characteristic_uuid";
	public static final String KEY_NOTIFICATION_CONTENT = "key_notification_content";
	public static final String KEY_VALUE = "key_value";
	public static final String KEY_LLI_VALUE = "key_lli_value";

	/**
	 * Declared long rather than int, so it can be passed straight to APIs that take a long delay.
	 */
	public static final long SMART_PHONE_SEARCH_TIMEOUT = 30000;

	/**
	 * Distinct tag strings, one per notification source, so each kind can be told apart with
	 * equals.
	 */
	public static final String NOTIFICATION_CONTENT_TEL = "notification_content_tel";
	public static final String NOTIFICATION_CONTENT_FACEBOOK = "notification_content_facebook";
	public static final String NOTIFICATION_CONTENT_FACEBOOK_MESSENGER = "notification_content_facebook_messenger";
	public static final String NOTIFICATION_CONTENT_GMAIL = "notification_content_gmail";
	public static final String NOTIFICATION_CONTENT_INSTAGRAM = "notification_content_instagram";
	public static final String NOTIFICATION_CONTENT_LINK_LOSS = "notification_content_link_loss";
	public static final String NOTIFICATION_CONTENT_SMS = "notification_content_sms";
	public static final String NOTIFICATION_CONTENT_TWITTER = "notification_content_twitter";

}
