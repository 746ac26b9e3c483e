/*
 * List adapter for notification-setting rows, plus a static factory that builds the fixed list of
 * notification sources. getNotificationInfoList returns 19 entries, link loss first, each pairing
 * a display name from string resources with a detail activity's class name and a SharedPrefs
 * preference key. getView shows each entry's name and shows its check mark when the preference for
 * its key is on. Position 0 gets the link-loss layout, which matches the factory putting that
 * entry first, so a list passed to setNotificationList needs link loss at index 0 for the layouts
 * to line up.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.activity.NotificationDetailCalendarActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailFacebookActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailGMailActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailInstagramActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailLineActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailLinkLossActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailLinkedInActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailMailActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailSkypeActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailSmsActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailSnapChatActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailTelActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailTwitterActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailUberActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailViberActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailWeChatActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailWeiboActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailWhatsAppActivity;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class NotificationListAdapter extends BaseAdapter {
	/**
	 * 通知リスト情報
	 */
	ArrayList<NotificationInfo> notificationInfos;
	
	/**
	 * Kept for isNotificationOn, which needs a Context to read the stored setting.
	 */
	private Context con;
	private LayoutInflater layoutInflater;

	/**
	 * Constructer
	 * @param con Context
	 */
	public NotificationListAdapter(Context con) {
		this.con = con;
		layoutInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		notificationInfos = new ArrayList<>();
	}
	
	/**
	 * 通知リストを設定（初期化）
	 * @param notificationList　通知リスト
	 */
	public void setNotificationList(ArrayList<NotificationInfo> notificationList) {
		// Stores the caller's list itself, so later changes to that list show through getCount and
		// getView; a null list would make getCount throw.
		this.notificationInfos = notificationList;
	}

	@Override
	public int getCount() {
		return notificationInfos.size();
	}

	@Override
	public Object getItem(int i) {
		return notificationInfos.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The constructor leaves appIconId at 0, so every row built by the factory returns id 0.
		return notificationInfos.get(i).appIconId;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		NotificationInfo info = (NotificationInfo)getItem(i);

		// The passed view is not reused: each call inflates a new row, with position 0 taking the
		// link-loss layout and every other position the standard one.
		if (i == 0) {
			view = layoutInflater.inflate(R.layout.layout_notification_list_link_loss, viewGroup, false);
		} else {
			view = layoutInflater.inflate(R.layout.layout_notification_list, viewGroup, false);
		}

		View check = view.findViewById(R.id.notification_setting_on);
		// INVISIBLE rather than GONE keeps the check's space, so the row layout does not shift
		// when the setting is off.
		check.setVisibility(info.isNotificationOn(con) ? View.VISIBLE : View.INVISIBLE);

		// アプリ名設定
		TextView title = view.findViewById(R.id.notification_list_title);
		title.setText(info.appName);
		return view;
	}

	/**
	 * Builds a new list on each call, reading names from the context's current resources; the
	 * order of the adds is the display order.
	 */
	public static ArrayList<NotificationInfo> getNotificationInfoList(Context context) {
		ArrayList<NotificationInfo> notificationInfos = new ArrayList<>();
		Resources res = context.getResources();
		// Link loss must stay first, since getView gives position 0 its own layout.
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_link_loss),
						false,"notification_content_link_loss",
						NotificationDetailLinkLossActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationLinkLoss()));
		// Only this entry, SMS and Gmail pass true for enableFilter.
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_tel),
						true,"notification_content_tel",
						NotificationDetailTelActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationTel()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_sms),
						true, "",
						NotificationDetailSmsActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationSms()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_mail),
						false, "",
						NotificationDetailMailActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationMail()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_gmail),
						true, "notification_content_gmail",
						NotificationDetailGMailActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationGmail()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_calendar),
						false, "",
						NotificationDetailCalendarActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationCalendar()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_twitter),
						false, "notification_content_twitter",
						NotificationDetailTwitterActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationTwitter()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_facebook),
						false,"notification_content_facebook",
						NotificationDetailFacebookActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationFacebook()));
		// Messenger reuses the Facebook detail activity but has its own preference key, so its
		// on/off state is stored apart from Facebook's.
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_facebook_messenger),
						false, "notification_content_facebook_messenger",
						NotificationDetailFacebookActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationFacebookMessenger()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_instagram),
						false, "notification_content_instagram",
						NotificationDetailInstagramActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationInstagram()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_line),
						false, "",
						NotificationDetailLineActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationLine()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_linked_in),
						false, "",
						NotificationDetailLinkedInActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationLinkedIn()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_skype),
						false, "",
						NotificationDetailSkypeActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationSkype()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_snap_chat),
						false, "",
						NotificationDetailSnapChatActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationSnapChat()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_uber),
						false, "",
						NotificationDetailUberActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationUber()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_viber),
						false, "",
						NotificationDetailViberActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationViber()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_we_chat),
						false, "",
						NotificationDetailWeChatActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationWeChat()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_weibo),
						false, "",
						NotificationDetailWeiboActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationWeibo()));
		notificationInfos.add(
				new NotificationInfo(res.getString(R.string.notification_whats_app),
						false, "",
						NotificationDetailWhatsAppActivity.class.getName(),
						SharedPrefs.getPrefKeyNotificationWhatsApp()));

		return notificationInfos;
	}

	/**
	 * Plain holder with public mutable fields; the preference key links an entry to its stored
	 * on/off setting.
	 */
	public static class NotificationInfo {
		public String appName;
		public boolean enableFilter;
		public String notificationContent;
		public String activityName;
		public String notificationPrefKey;
		public int appIconId;

		public NotificationInfo(String appName, boolean enableFilter, String notificationContent, String activityName, String notificationPrefKey) {
			this.appName = appName;
			this.enableFilter = enableFilter;
			this.notificationContent = notificationContent;
			this.activityName = activityName;
			this.notificationPrefKey = notificationPrefKey;
		}

		public boolean isNotificationOn(Context context) {
			// Reads the setting on every call rather than caching it, so a row drawn after the
			// preference changes shows the new state.
			return SharedPrefs.getNotificationSetting(context, notificationPrefKey);
		}
	}
}
