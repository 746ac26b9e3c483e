/*
 * Shows which app would handle mailto links next to the mail notification settings, and stores and
 * restores the mail enable flag and call pattern in SharedPrefs. onCreate resolves the default
 * mail handler and fills the info views, or shows the unset message when there is none. It also
 * registers a layout listener that sizes and places the icon once view positions are known.
 * Filtering is fixed to off both when storing and when restoring.
 */
package jp.co.norvazo.cal.w770.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class NotificationDetailMailActivity extends NotificationDetailActivity {
    /* ------------------------------------------------------------------------ */
    /* 変数定義 */
    /* ------------------------------------------------------------------------ */

    //默认邮箱是否存在
    private boolean isExistDefaultMailer;

    //当前选择默认邮箱信息
    private MailerAppData mailerAppData;

    //description主layout
    private RelativeLayout parentLayout;

    //邮箱信息表示layout
    private RelativeLayout mailerInfoLayout;

    //邮箱信息
    private TextView mailerInfoMsg,mailerAppName,mailerPackageName;
    //邮箱icon
    private ImageView mailerIcon;


    /* ------------------------------------------------------------------------ */
    /* Activityライフサイクル */
    /* ------------------------------------------------------------------------ */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isExistDefaultMailer = false;
        mailerAppData = new MailerAppData();
        PackageManager pm = getPackageManager();
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // resolveActivity returns null when nothing handles mailto, which leaves mailAppList null
        // and isExistDefaultMailer false.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(mailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> mailAppList = null;
        if (null != resolveInfo) {
            // Limiting the intent to the resolved package makes queryIntentActivities list only
            // that app's matching activities.
            mailIntent.setPackage(resolveInfo.activityInfo.packageName);
            mailAppList = pm.queryIntentActivities(mailIntent, PackageManager.GET_SIGNATURES | PackageManager.MATCH_DEFAULT_ONLY);
        }

        if (null != mailAppList) {
            if (mailAppList.size() != 0) {
                isExistDefaultMailer = true;
                // Each entry overwrites mailerAppData, so when the package has several matching
                // activities, the last one's icon and labels are shown.
                for (ResolveInfo linfo : mailAppList) {
                    mailerAppData.icon = linfo.loadIcon(pm);
                    mailerAppData.appName = linfo.loadLabel(pm).toString();
                    mailerAppData.packageName = linfo.activityInfo.packageName;
                }
            } else {
                isExistDefaultMailer = false;
            }
        }

        parentLayout = findViewById(R.id.parent);
        mailerInfoLayout = findViewById(R.id.mailer_info_layout);
        mailerIcon = findViewById(R.id.mailer_icon);
        mailerAppName = findViewById(R.id.mailer_app_name);
        mailerPackageName = findViewById(R.id.mailer_package_name);
        mailerInfoMsg = findViewById(R.id.mailer_info_message);

        mailerInfoLayout.setVisibility(View.VISIBLE);
        // The listener is attached to the info layout's tree observer and never removed here, so
        // it runs on every global layout pass, not only the first.
        mailerInfoLayout.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        if (isExistDefaultMailer) {
            mailerIcon.setImageDrawable(mailerAppData.icon);
            mailerAppName.setText(mailerAppData.appName);
            mailerPackageName.setText(mailerAppData.packageName);
        } else {
            //默认邮箱不存在，设定为默认邮箱不存在
            mailerAppName.setText(R.string.default_mailer_info_unset);
        }

        //icon适合的分辨率取得
        display = new DisplayMetrics();
        // display is filled last in onCreate; layout passes run after onCreate returns, so
        // onGlobalLayout finds it set.
        getWindowManager().getDefaultDisplay().getMetrics(display);

    }

    /**
     * Icon edge in density-independent units, converted to pixels by multiplying with
     * display.density.
     */
    private final int ICON_SIZE_HEIGHT = 14;
    private DisplayMetrics display;

    /**
     * Layout构成完成事件
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            //icon size设定，基准是画面密度正比设定图标
            int iconSize = (int) (ICON_SIZE_HEIGHT * display.density);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mailerIcon.getLayoutParams();
            lp.height = iconSize;
            lp.width = iconSize;
            // The left margin places the icon 20 px left of where the message view starts, so a
            // message at left 100 gives a margin of 80. The right margin is a fixed 40 px.
            lp.setMargins((mailerInfoMsg.getLeft() - 20), 0, 40, 0);
            mailerIcon.setLayoutParams(lp);
        }
    };


    /* ------------------------------------------------------------------------ */
    /* 抽象メソッド実装 */
    /* ------------------------------------------------------------------------ */
    @Override
    public void storeNotificationInfo() {
        SharedPrefs.storeNotificationMail(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternMail(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternMail(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationMail(this));
    }

    @Override
    public void storeNotificationFilter() {
        // フィルタリング機能無しのため常に無効を保存
        SharedPrefs.storeNotificationFilterEnableMail(this, false);
    }

    @Override
    public void restoreNotificationFilter() {
        // フィルタリング機能無しのため常に無効
        setNotificationFilterEnable(false);
    }

    @Override
    public List<ContactData> getContactList() {
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck() {}

    /**
     * 邮箱应用信息
     */
    private static class MailerAppData{
        /**
         * Holds the resolved app's icon, label and package name; the fields stay null when no mail
         * app was found.
         */
        Drawable icon;
        String appName,packageName;
    }
}
