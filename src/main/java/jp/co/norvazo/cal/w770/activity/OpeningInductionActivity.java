/*
 * Decides at launch whether to show a release invitation or go straight to the main list screen,
 * based on a stored area flag and a stored timestamp. onResume routes on the flag. A non-target
 * area goes to MainActivity. A target area shows the release dialog once at least a week has
 * passed since it was last cancelled. When no flag is stored, the code checks the country from the
 * last known location if both location permissions are held, and otherwise asks the area question.
 * Both dialogs store the flag or timestamp before leaving, so later launches take a stored path.
 * Pausing dismisses both dialogs, and resuming shows whichever one the stored state calls for.
 */
package jp.co.norvazo.cal.w770.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class OpeningInductionActivity extends BaseActivity {
    /**
     * These strings are the values stored as the area flag. onResume compares the stored string
     * against them, and any other value, including nothing saved, falls through to the
     * first-launch branch.
     */
    public static final String INDUCTION_TARGET_AREA = "induction_target_area";
    public static final String INDUCTION_NOT_TARGET_AREA = "induction_not_target_area";

    /**
     * The button fields are shared by both dialogs. Whichever dialog last built its view leaves
     * its own buttons here, and each show method attaches its listeners to whatever the fields
     * hold at that point.
     */
    private Button detailBtn;
    private Button cancelBtn;
    private Button storeBtn;
    /**
     * Each dialog is built on its first show and then reused. Null means it has not been built
     * yet.
     */
    private Dialog w770RiiiverAreaDialog = null;
    private Dialog w770RiiiverReleaseDialog = null;

    private FusedLocationProviderClient fusedLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opening_induction);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String inductionArea = SharedPrefs.getReleaseDialogArea(this);
        Logger.d("◆◆◆ 対象地域情報取得： " + inductionArea);
        // This routing runs again on every resume. Returning from the browser or the store
        // therefore re-enters it, and with the target flag and an unchanged timestamp the release
        // dialog is shown again.
        switch (inductionArea) {

            //対象地域外の場合
            case INDUCTION_NOT_TARGET_AREA:
                Logger.d("◆◆◆ 対象外");
                // 一覧画面へ遷移
                nextActivityFinish(MainActivity.class.getName());
                // Finishing after starting the list screen keeps this screen out of the back
                // stack.
                finish();
                break;

            //対象地域の場合
            case INDUCTION_TARGET_AREA:
                if(isOneWeekLater()) {
                    Logger.d("◆◆◆ 一週間経っている or 初回起動");
                    showW770RiiiverReleaseDialog();
                } else {
                    Logger.d("◆◆◆ 一週間経っていない");
                    // 一覧画面へ遷移
                    nextActivityFinish(MainActivity.class.getName());
                    finish();
                }
                break;

            //初回起動時（データ未取得）
            default:
                // Existing grants are only checked, never requested. Without both permissions the
                // area question is asked instead of locating the device.
                if (RequestLocationPermission()) {
                    // パーミッション処理
                    // GPS情報取得
                    Logger.d("◆◆◆ 初回起動　位置情報あり");
                    checkAppTargetArea();
                } else {
                    Logger.d("◆◆◆ 初回起動　位置情報なし");
                    // 対象地域ダイアログ表示
                    showW770RiiiverAreaDialog();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ダイアログ関連の非表示処理
        hideW770RiiiverAreaDialog();
        // The dialogs are only dismissed here, not discarded. The next onResume shows whichever
        // one the stored state calls for again.
        hideW770RiiiverReleaseDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 位置情報パーミッション確認、リクエスト
     *
     * @return 位置情報パーミッション
     */
    private Boolean RequestLocationPermission() {
        // 位置情報のパーミッション確認
        int finePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int corsePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Returns true only when both fine and coarse location are granted. It does not prompt for
        // either.
        return (finePermission == PackageManager.PERMISSION_GRANTED && corsePermission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * アプリ対象地域チェック（GPSから位置情報を取得し対象地域かどうか判定）
     */
    private void checkAppTargetArea() {
        fusedLocationClient = new FusedLocationProviderClient(this);
        // getLastLocation answers asynchronously, and every outcome ends in one dialog. A target
        // country shows the release dialog. A non-target country, a null location or a failure
        // shows the area question.
        fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    // GPS情報取得
                    // 位置情報から国情報を取得、対象地域ダイアログの表示
                    if (isAppTargetArea(location)) {
                        showW770RiiiverReleaseDialog();
                    } else {
                        // 対象地域ダイアログ表示
                        showW770RiiiverAreaDialog();
                    }
                } else {
                    // 対象地域ダイアログ表示
                    showW770RiiiverAreaDialog();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // 対象地域ダイアログ表示
                showW770RiiiverAreaDialog();
            }
        });
    }

    /**
     * 位置情報から国情報を取得、対象地域か判定
     * 対象地域ダイアログ表示フラグに対象地域フラグを設定
     *
     * @return 対象地域：true / 対象地域外：false
     */
    private Boolean isAppTargetArea(Location location) {
        // 位置情報からジオコーダで地域情報を取得
        Geocoder mGeocoder = new Geocoder(this);
        List<Address> addressList;

        try {
            // Up to two addresses are requested, but only the first one's country code is used. An
            // empty list throws IndexOutOfBoundsException, which the catch below turns into false.
            addressList = mGeocoder.getFromLocation((float) location.getLatitude(), (float) location.getLongitude(), 2);
            Logger.d("◆◆◆ 位置情報取得： " + addressList.get(0).getCountryCode());

            // 国情報から対象地域判定
            if ("JP".equals(addressList.get(0).getCountryCode()) || "US".equals(addressList.get(0).getCountryCode())) {
                // 対象地域フラグ設定
                SharedPrefs.storeReleaseDialogArea(this, INDUCTION_TARGET_AREA);
                // Only a match stores the target flag. A non-match, an empty answer or an
                // IOException returns false and stores nothing, so the area question is asked and
                // its answer decides.
                return true;
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 一週間経っているか判定
     *
     * @return true 経っている / false 経っていない
     */
    private Boolean isOneWeekLater() {
        // The stored timestamp is when the release dialog was last cancelled, and 7 days in
        // milliseconds (604,800,000) is added to it. Example: a stored 1,000,000,000,000 gives
        // 1,000,604,800,000, and the dialog shows again once the clock reaches that value.
        long dateTime = SharedPrefs.getReleaseDialogTimeStamp(this) + 7 * 24 * 60 * 60 * 1000L;
        return (System.currentTimeMillis() >= dateTime || dateTime == 0) ? true : false;
    }

    /**
     * 対象地域ダイアログ表示
     */
    private void showW770RiiiverAreaDialog() {
        // The view is inflated only on the first call. Later calls reuse the dialog and show it
        // only if it is hidden.
        if (w770RiiiverAreaDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_w770riiiver_area_question_dialog, null);
            // GUI
            detailBtn = view.findViewById(R.id.release_detail);
            cancelBtn = view.findViewById(R.id.release_cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            // The dialog is not cancelable, so back presses and outside taps do not close it. Only
            // its buttons leave it.
            builder.setCancelable(false);
            w770RiiiverAreaDialog = builder.create();
        }
        if (!w770RiiiverAreaDialog.isShowing()) {
            w770RiiiverAreaDialog.show();
        }
        // 詳しく聞くボタンクリック
        detailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storing the target flag sends later launches through the week check, and the
                // release dialog is shown right away.
                SharedPrefs.storeReleaseDialogArea(OpeningInductionActivity.this, INDUCTION_TARGET_AREA);
                hideW770RiiiverAreaDialog();
                showW770RiiiverReleaseDialog();
            }
        });
        // キャンセルボタンクリック
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storing the non-target flag makes every later launch go straight to the list
                // screen.
                SharedPrefs.storeReleaseDialogArea(OpeningInductionActivity.this, INDUCTION_NOT_TARGET_AREA);
                hideW770RiiiverAreaDialog();
                nextActivityFinish(MainActivity.class.getName());
                finish();
            }
        });
    }

    /**
     * 対象地域ダイアログキャンセル
     */
    private void hideW770RiiiverAreaDialog() {
        if (w770RiiiverAreaDialog != null && w770RiiiverAreaDialog.isShowing()) {
            w770RiiiverAreaDialog.dismiss();
        }
    }

    /**
     * w770リリースダイアログ表示
     */
    private void showW770RiiiverReleaseDialog() {
        if (w770RiiiverReleaseDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_w770riiiver_induction_dialog, null);
            // GUI
            cancelBtn = view.findViewById(R.id.release_cancel);
            detailBtn = view.findViewById(R.id.release_detail);
            storeBtn = view.findViewById(R.id.release_store);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setCancelable(false);

            w770RiiiverReleaseDialog = builder.create();
        }
        if (!w770RiiiverReleaseDialog.isShowing()) {
            w770RiiiverReleaseDialog.show();
        }
        // 次回からないで、キャンセルする
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving the current time starts the 7-day period checked by isOneWeekLater,
                // during which launches skip this dialog.
                SharedPrefs.storeReleaseDialogTimeStamp(OpeningInductionActivity.this, System.currentTimeMillis());
                hideW770RiiiverReleaseDialog();
                // 後で設定
                // 一覧画面へ遷移
                nextActivityFinish(MainActivity.class.getName());
                finish();
            }
        });
        // 詳録はWebsiteへ遷移
        detailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail and store buttons leave the dialog showing. Opening the URL pauses
                // this screen, which dismisses the dialog, and the following resume shows it
                // again, because the timestamp is unchanged.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.w770riiiver_release_detail_url)));
                startActivity(intent);
            }
        });
        // 今すぐ入れるは各種ストアへ遷移
        storeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.w770riiiver_release_store_url)));
                startActivity(intent);
            }
        });
    }

    /**
     * w770リリースダイアログキャンセル
     */
    private void hideW770RiiiverReleaseDialog() {
        if (w770RiiiverReleaseDialog != null && w770RiiiverReleaseDialog.isShowing()) {
            w770RiiiverReleaseDialog.dismiss();
        }
    }
}
