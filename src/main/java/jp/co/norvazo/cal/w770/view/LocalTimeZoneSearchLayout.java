/*
 * A full-width overlay panel that filters a supplied city list by typed text and reports the city
 * the user taps. initView must run first: it builds the close button, the search row (frame image,
 * magnifier, text field, clear mark) and the result list, gets the input method manager, and
 * leaves the panel hidden. Every edit in the text field re-runs a case-insensitive substring match
 * over the list given to initView and gives the matches to the adapter. Tapping a result hides the
 * panel and keyboard, then passes that city to the registered listener. release detaches listeners
 * and drops the view and adapter references.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.CityDataModel;
import jp.co.norvazo.cal.w770.util.Common;

public class LocalTimeZoneSearchLayout extends LinearLayout {

    /**
     * Sizes in dp. The heights and margins go through Common.dpToPx; the font size is passed to
     * setTextSize as DIP units.
     */
    private final int CLOSE_BUTTON_HEIGHT = 60;
    private final int TEXT_FORM_HEIGHT = 40;
    private final int TEXT_FORM_MARGIN_SIDE = 10;
    private final int TEXT_FROM_FONT_SIZE = 13;
    private final int LIST_DIVIDER_HEIGHT = 1;
    private ImageButton mCloseButton; /** 閉じるボタン */
    private RelativeLayout mTextFormLayout; /** 文字入力エリア */
    private ImageView mTextFormBackImage; /** 文字入力エリア背景 */
    private ImageView mGlassImage; /** 検索記号 */
    private EditText mTextForm; /** 文字入力部分 */
    private ImageView mXMarkButton; /** 消去ボタン */
    private TimeZoneSearchListener mListener; /** 独自イベントリスナー */
    /**
     * Holds the list passed to initView by reference; the filter reads it and never changes it.
     */
    private ArrayList<CityDataModel> mCityDataList; /** 都市情報リスト */
    private CityDataListAdapter mSelectableCityListAdapter; /** 都市リストアダプター */
    private ListView mSelectableCityListView; /** 都市リスト */
    private InputMethodManager mInputMethodManager; /** ソフトキーボード管理 */

    /**
     * 都市選択通知
     *
     * @param cityDataModel 選択された都市情報
     */
    public interface TimeZoneSearchListener {
        /**
         * Called after the panel has already been hidden, with the item from the tapped row.
         */
        void onCitySelect(CityDataModel cityDataModel);
    }

    /**
     * 独自イベントリスナーセッター
     *
     * @param listener TimeZoneSearchListener
     */
    public void setTimeZoneSearchListener(TimeZoneSearchListener listener) {
        // Should be set before the user can tap a result, because the row click handler calls it
        // without checking for null.
        mListener = listener;
    }

    /** コンストラクタ */
    public LocalTimeZoneSearchLayout(Context context) {
        // None of the constructors builds children; initView does that and must run before show or
        // hide.
        super(context);
    }

    /** コンストラクタ */
    public LocalTimeZoneSearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** コンストラクタ */
    public LocalTimeZoneSearchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * レイアウト処理
     *
     * @param context コンテキスト
     * @param cityDataList 都市情報リスト
     */
    public void initView(Context context, ArrayList<CityDataModel> cityDataList) {

        setCityDataList(cityDataList);

        // Alpha 230 of 255 makes the white panel nearly opaque, so whatever lies behind it shows
        // only faintly.
        setBackgroundColor(Color.argb(230, 255, 255, 255));
        setOrientation(VERTICAL);

        // show, hide and HideSoftInputFormWindow use this manager, so they depend on initView
        // having run.
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // 閉じるボタン設定
        mCloseButton = new ImageButton(getContext());
        mCloseButton.setImageResource(R.drawable.local_time_time_zone_search_under_arrow_btn_selector);
        // A transparent background leaves only the arrow image visible; the button is the first
        // child, 60 dp tall.
        mCloseButton.setBackgroundColor(Color.argb(0,255,255,255));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Common.dpToPx(CLOSE_BUTTON_HEIGHT, getContext()));
        mCloseButton.setLayoutParams(clp);
        addView(mCloseButton);

        // 閉じるボタンタッチリスナー
        mCloseButton.setOnClickListener(new ImageButton.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the panel and keyboard but keeps the typed text and the current results.
                hide();
            }
        });

        // 文字入力部分レイアウト設定
        mTextFormLayout = new RelativeLayout(getContext());
        // A 40 dp row; the frame, magnifier, text field and clear mark are stacked inside it by a
        // RelativeLayout.
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Common.dpToPx(TEXT_FORM_HEIGHT, getContext()));
        mTextFormLayout.setLayoutParams(rlp);
        addView(mTextFormLayout);

        // 文字入力部分背景設定
        mTextFormBackImage = new ImageView(getContext());
        mTextFormBackImage.setImageResource(R.mipmap.local_time_utc_sarch_flame);
        mTextFormBackImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams np9 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Common.dpToPx(TEXT_FORM_HEIGHT, getContext()));
        // The frame is inset 10 dp on each side, so the other children are placed relative to the
        // row edges and not the frame.
        np9.setMargins(Common.dpToPx(TEXT_FORM_MARGIN_SIDE,getContext()),
                0,
                Common.dpToPx(TEXT_FORM_MARGIN_SIDE,getContext()),
                0);
        mTextFormBackImage.setLayoutParams(np9);
        mTextFormLayout.addView(mTextFormBackImage);

        // 検索アイコン
        mGlassImage = new ImageView(getContext());
        mGlassImage.setImageResource(R.drawable.localtime_search_btn_selector);
        mGlassImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams gp = new RelativeLayout.LayoutParams(Common.dpToPx(20, getContext()), Common.dpToPx(20, getContext()));
        // A 20 dp icon placed 20 dp from the left and 10 dp from the top, which centres it in the
        // 40 dp row: (40 - 20) / 2 = 10.
        gp.setMargins(Common.dpToPx(TEXT_FORM_MARGIN_SIDE * 2, getContext()),
                Common.dpToPx(TEXT_FORM_MARGIN_SIDE, getContext()),
                0,
                0);
        mGlassImage.setLayoutParams(gp);
        mTextFormLayout.addView(mGlassImage);

        // テキストフォーム設定
        mTextForm = new EditText(getContext());
        // A transparent background lets the frame image behind it show through.
        mTextForm.setBackgroundColor(Color.argb(0, 0, 0, 0));
        mTextForm.setGravity(Gravity.CENTER_VERTICAL);
        mTextForm.setTextColor(Color.BLACK);
        mTextForm.setHeight(Common.dpToPx(TEXT_FORM_HEIGHT, getContext()));
        mTextForm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_FROM_FONT_SIZE);

        // 入力種別設定
        int inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                InputType.TYPE_CLASS_TEXT;
        mTextForm.setInputType(inputType);

        RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Common.dpToPx(TEXT_FORM_HEIGHT, getContext()));
        mTextForm.setLayoutParams(tp);
        // The margins are set on tp after it has been attached, and still apply because the field
        // keeps this same params object. The 50 dp inset keeps the text clear of the magnifier (20
        // to 40 dp from the left) and of the clear mark (20 to 40 dp from the right).
        tp.setMargins(Common.dpToPx(TEXT_FORM_MARGIN_SIDE * 5, getContext()),
                0,
                Common.dpToPx(TEXT_FORM_MARGIN_SIDE * 5, getContext()),
                0);

        // テキストフォーム変更リスナー
        mTextForm.addTextChangedListener(watchHandler);
        // watchHandler, attached above, re-filters on every change, including the setText("") done
        // by the clear mark.
        mTextFormLayout.addView(mTextForm);

        // ✗ボタン
        mXMarkButton = new ImageView(getContext());
        mXMarkButton.setImageResource(R.drawable.local_time_zone_search_cancel_btn_selector);
        mXMarkButton.setVisibility(View.INVISIBLE);
        mXMarkButton.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams xmlp = new RelativeLayout.LayoutParams(Common.dpToPx(20, getContext()), Common.dpToPx(20, getContext()));
        // A 20 dp square aligned to the right, 10 dp down and 20 dp in from the right edge, which
        // mirrors the magnifier's position.
        xmlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        xmlp.setMargins(Common.dpToPx(xmlp.leftMargin, getContext()),
                Common.dpToPx(TEXT_FORM_MARGIN_SIDE, getContext()),
                Common.dpToPx(TEXT_FORM_MARGIN_SIDE * 2, getContext()),
                0);
        mXMarkButton.setLayoutParams(xmlp);
        mTextFormLayout.addView(mXMarkButton);

        mXMarkButton.setOnClickListener(new ImageView.OnClickListener() {

            @Override
            public void onClick(View v) {
                // テキストフォーム内容初期化
                mTextForm.setText("");
                // setText("") has already emptied the list through the watcher; these lines set a
                // new empty list again directly.
                ArrayList<CityDataModel> nullList = new ArrayList<CityDataModel>();
                mSelectableCityListAdapter.setCityDataList(nullList);
                mSelectableCityListView.setAdapter(mSelectableCityListAdapter);
            }
        });

        // リスト表示設定
        mSelectableCityListView = new ListView(getContext());
        // Turns off the over-scroll effect at the ends of the result list.
        mSelectableCityListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // 罫線設定
        ColorDrawable divider = new ColorDrawable(ContextCompat.getColor(context, R.color.list_divider));
        // Divider colour comes from resources; the divider is 1 dp thick.
        mSelectableCityListView.setDivider(divider);
        mSelectableCityListView.setDividerHeight(Common.dpToPx(LIST_DIVIDER_HEIGHT, getContext()));
        // The list is the last child of the vertical layout and fills the height left below the
        // search row.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSelectableCityListView.setLayoutParams(lp);
        addView(mSelectableCityListView);

        // リストの内容をセットするアダプター準備
        mSelectableCityListAdapter = new CityDataListAdapter(getContext());
        // Nothing is listed until text is typed.
        ArrayList<CityDataModel> nullList = new ArrayList<CityDataModel>(); // テキストフォームに何も入れていないときは空白
        mSelectableCityListAdapter.setCityDataList(nullList);
        // アダプターセット
        mSelectableCityListView.setAdapter(mSelectableCityListAdapter);

        // リスト選択リスナー
        mSelectableCityListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                // Takes the item at the tapped position in the current filtered list.
                CityDataModel formItem = (CityDataModel) listView.getItemAtPosition(position);
                // Hides the panel and keyboard before notifying, so the listener acts after the
                // panel has closed.
                hide();
                mListener.onCitySelect(formItem);
            }
        });

        // The panel starts invisible; callers must call show to display it.
        hide();
    }

    /** 表示 */
    public void show() {
        // The panel is made visible before the keyboard is requested for the search field.
        setVisibility(View.VISIBLE);
        // ソフトキーボード表示
        mInputMethodManager.showSoftInput(mTextForm, InputMethodManager.SHOW_FORCED);
    }

    /** 非表示 */
    public void hide() {
        // INVISIBLE keeps the panel's size in the parent layout, unlike GONE.
        setVisibility(View.INVISIBLE);
        // ソフトキーボード非表示
        mInputMethodManager.hideSoftInputFromWindow(mTextForm.getWindowToken(), 0);
    }

    /** 選択可能な都市情報セッター */
    private void setCityDataList(ArrayList<CityDataModel> list) {
        mCityDataList = list;
    }

    /**
     * テキストフォームのテキスト変化時イベントリスナー
     */
    private TextWatcher watchHandler = new TextWatcher() {
        // Only onTextChanged is used; the other two callbacks are required by the interface.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ListView更新処理
            updateSelectableCityListView();
        }
    };

    /** ListViewの表示更新 */
    private void updateSelectableCityListView() {
        // テキストフォームに入力された文字列
        String searchingString = mTextForm.getText().toString().toLowerCase();

        // アダプタに渡す新しいリスト
        ArrayList<CityDataModel> newData = new ArrayList<CityDataModel>();

        // 文字列が存在するなら
        if (!searchingString.trim().isEmpty()) {
            // 都市リストを検索
            for (CityDataModel cityDataModel : mCityDataList) {

                // 入力された文字列を含むデータがあれば
                if (cityDataModel.getCityName().toLowerCase().contains(searchingString)) {
                    // 新しいリストに追加
                    newData.add(cityDataModel);
                }
            }
        }

        // アダプターセッター
        mSelectableCityListAdapter.setCityDataList(newData);
        // アダプターセット
        mSelectableCityListView.setAdapter(mSelectableCityListAdapter);
    }

    /** リソース開放処理 */
    public void release() {
        // 閉じるボタン
        if (mCloseButton != null) {
            // After release the view and adapter fields are null, so show, hide and the filter
            // have nothing left to act on.
            mCloseButton.setImageDrawable(null);
            mCloseButton.setBackgroundDrawable(null);
            mCloseButton.setOnClickListener(null);
            mCloseButton = null;
        }

        // テキストフォーム背景画像
        if (mTextFormBackImage != null) {
            mTextFormBackImage.setImageDrawable(null);
            mTextFormBackImage.setBackgroundDrawable(null);
            mTextFormBackImage = null;
        }

        // 虫眼鏡
        if (mGlassImage != null) {
            mGlassImage.setImageDrawable(null);
            mGlassImage.setBackgroundDrawable(null);
            mGlassImage = null;
        }

        // テキストフォーム
        if (mTextForm != null) {
            // The watcher is removed before the reference is dropped, so the field no longer calls
            // back into this panel.
            mTextForm.removeTextChangedListener(watchHandler);
            mTextForm = null;
        }

        // テキスト変更通知ハンドラ
        if (watchHandler != null) {
            watchHandler = null;
        }

        // 消去ボタン
        if (mXMarkButton != null) {
            mXMarkButton.setOnClickListener(null);
            mXMarkButton = null;
        }

        // 選択可能都市リスト
        if (mSelectableCityListView != null) {
            mSelectableCityListView.setAdapter(null);
            mSelectableCityListView.setOnItemClickListener(null);
            mSelectableCityListView = null;
        }

        // 都市リストアダプター
        if (mSelectableCityListAdapter != null) {
            // The adapter's list is always one built in this class (empty or filtered), so
            // clearing it leaves the caller's mCityDataList untouched.
            if (mSelectableCityListAdapter.cityDataList != null) {
                mSelectableCityListAdapter.cityDataList.clear();
            }
            mSelectableCityListAdapter.setCityDataList(null);
            mSelectableCityListAdapter = null;
        }
    }

    /** 都市データを保持するリストに表示データを保持するViewのリストをセットするクラス */
    public class CityDataListAdapter extends BaseAdapter {

        /**
         * The rows currently shown. setCityDataList replaces it as a whole; it is set to null only
         * in release.
         */
        ArrayList<CityDataModel> cityDataList;
        LayoutInflater layoutInflater = null;
        Context context;

        public CityDataListAdapter(Context context) {
            this.context = context;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCityDataList(ArrayList<CityDataModel> cityDataList) {
            this.cityDataList = cityDataList;
        }

        @Override
        public int getCount() {
            return cityDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return cityDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The click handler does not use ids; it reads the item by
            // position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call. The row layout supplies the city_name and
            // country_name text views, filled from the item at this position.
            convertView = layoutInflater.inflate(R.layout.layout_localtime_time_zone_search_city_item, parent, false);
            TextView cityName = (TextView) convertView.findViewById(R.id.city_name);
            cityName.setText(cityDataList.get(position).getCityName());
            TextView countryName = (TextView) convertView.findViewById(R.id.country_name);
            countryName.setText(cityDataList.get(position).getCountryName());
            return convertView;
        }
    }

    /**
     * ソフトキーボードを閉じる。
     */
    public void HideSoftInputFormWindow() {
        if (null != mInputMethodManager) {
            // Does the same keyboard step as hide but leaves the panel's visibility unchanged.
            mInputMethodManager.hideSoftInputFromWindow(mTextForm.getWindowToken(), 0);
        }
    }

    /**
     * スーパークラスへのイベントの橋渡しを閉じ、イベントがここで止まるようにする
     *
     * @param event MotionEvent
     * @return 常にtrue
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the panel itself, so taps on its empty areas do not
        // pass to views beneath it.
        return true;
    }
}
