/*
 * Builds, in code, an overlay where the user picks one entry from a list of UTC time models and
 * confirms it with a set button. initView sizes every child from this layout's current width and
 * the bitmaps' aspect ratios, so it must run after the layout has been measured, and each call
 * adds a new set of child views. show preselects an entry and reports onShow, the picker updates
 * the selected index, and the set button or a press outside the panel hides the overlay through
 * the listener, which must be set before any of these run. release afterwards drops bitmaps,
 * listeners and the list.
 */
package jp.co.norvazo.cal.w770.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.UTCTimeModel;

@SuppressWarnings("FieldCanBeLocal")
public class LocalTimeUTCLayout extends RelativeLayout {
    /**
     * Side inset in pixels, since every LayoutParams width and margin here takes pixels; multiples
     * of it also inset the select band, the label and the button.
     */
    private int AREA_VIEW_MARGIN_SIDE = 40;
    /**
     * x is the picker width and y the height of one picker row, of the select band and of the UTC
     * label, all in pixels.
     */
    private Point UTC_TEXT_BUTTON_SIZE = new Point(600, 100);

    /**
     * Text size in dip for both the UTC label and every TextView inside the picker.
     */
    final float UTC_TEXT_BUTTON_FONT_SIZE = 20.0f;

    TextView itemTextViewToSizeCheck;

    private ImageView mUTCAreaView;
    private ArrayList<UTCTimeModel> mUTCTimeList;
    private CustomNumberPicker mUTCPicker;
    private ImageView mSelectBackImageView;
    private ImageButton mSetButton;

    Bitmap mUtcAreaImage;
    Bitmap mUtcSelectAreaImage;
    Bitmap mUtcSetButtonImage;

    private int mAreaViewMarginTop;
    private int mScrollViewMarginTop;
    private int mVisibleUTCTextButtonCount;
    /**
     * Index into mUTCTimeList that the set button delivers; it starts at 0 and is changed by the
     * picker and by setSelectedUTC.
     */
    private int mSelectedUTCTimeIndex;
    /**
     * Width and height of the area image view before its top margin is added.
     */
    private Point mAreaViewSize;

    /**
     * コンストラクタ
     */
    public LocalTimeUTCLayout(Context context) {
        super(context);
    }

    public LocalTimeUTCLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalTimeUTCLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * 初期化
     */
    public void initView(Context context, ArrayList<UTCTimeModel> list) {
        // Stored by reference, not copied, so release later clears the caller's list as well.
        mUTCTimeList = list;

        // 画像の高さを比率から割り出す
        Resources res = getContext().getResources();

        mUtcAreaImage = BitmapFactory.decodeResource(res, R.mipmap.local_time_utc_area);
        mUtcSelectAreaImage = BitmapFactory.decodeResource(res, R.mipmap.local_time_utc_select_area);
        mUtcSetButtonImage = BitmapFactory.decodeResource(res, R.mipmap.local_time_utc_set_on_btn);
        Float areaImageRatio = (float) mUtcAreaImage.getHeight() / (float) mUtcAreaImage.getWidth();
        Float selectImageRatio = (float) mUtcSelectAreaImage.getHeight() / (float) mUtcSelectAreaImage.getWidth();
        int w = this.getWidth() - AREA_VIEW_MARGIN_SIDE * 2;
        // For a 1080 px wide layout w is 1000; with an image ratio of 0.5 the height is (int)(500
        // * 364 / 384) = 473, and the next line turns the remaining 500 - 473 = 27 into the top
        // margin.
        mAreaViewSize = new Point(w, (int)(areaImageRatio * (float)w * 364f / 384f));
        mAreaViewMarginTop = (int) ((float) w * areaImageRatio - mAreaViewSize.y);
        // The area height beyond one row, taken modulo two rows, is split above and below the
        // picker: (473 - 100) % 200 = 173, halved and truncated to 86; the next line then gives
        // round((473 - 172) / 100) = 3 rows.
        mScrollViewMarginTop = (int) ((float) (mAreaViewSize.y - UTC_TEXT_BUTTON_SIZE.y) % (UTC_TEXT_BUTTON_SIZE.y * 2) / 2f);
        mVisibleUTCTextButtonCount = Math.round((float) (mAreaViewSize.y - mScrollViewMarginTop * 2) / (float) UTC_TEXT_BUTTON_SIZE.y);

        // 時刻選択背景表示
        this.mUTCAreaView = new ImageView(getContext());
        mUTCAreaView.setImageResource(R.mipmap.local_time_utc_area);
        // Adding the top margin back gives the image's full aspect height; the offsets below all
        // start from mAreaViewMarginTop.
        RelativeLayout.LayoutParams areaViewLayoutParams = new RelativeLayout.LayoutParams(mAreaViewSize.x, mAreaViewSize.y + mAreaViewMarginTop);
        areaViewLayoutParams.setMargins(AREA_VIEW_MARGIN_SIDE, 0, 0, AREA_VIEW_MARGIN_SIDE);
        mUTCAreaView.setLayoutParams(areaViewLayoutParams);
        this.addView(mUTCAreaView);

        // 選択エリア背景表示
        this.mSelectBackImageView = new ImageView(getContext());
        mSelectBackImageView.setImageResource(R.mipmap.local_time_utc_select_area);
        mSelectBackImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams selectAreaLayoutParams = new RelativeLayout.LayoutParams(mAreaViewSize.x - AREA_VIEW_MARGIN_SIDE * 2, UTC_TEXT_BUTTON_SIZE.y);
        // The top margin centres this one-row band in the area: 27 + (int)(373 / 2f) = 213 in the
        // example, so its middle at 263 lines up with the picker's middle, 113 + 301 / 2.
        selectAreaLayoutParams.setMargins(AREA_VIEW_MARGIN_SIDE * 2, mAreaViewMarginTop + (int) ((float) (mAreaViewSize.y - UTC_TEXT_BUTTON_SIZE.y) / 2f), 0, AREA_VIEW_MARGIN_SIDE * 2);
        mSelectBackImageView.setLayoutParams(selectAreaLayoutParams);
        this.addView(mSelectBackImageView);

        // UTC文字表示
        TextView utcTextView = new TextView(getContext());
        utcTextView.setText(getResources().getString(R.string.local_time_utc));
        utcTextView.setTextColor(Color.WHITE);
        utcTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UTC_TEXT_BUTTON_FONT_SIZE);
        utcTextView.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams utcTextViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UTC_TEXT_BUTTON_SIZE.y);
        // Same top as the select band, so the label sits on the selected row, inset three margins
        // from the left.
        utcTextViewLayoutParams.setMargins(AREA_VIEW_MARGIN_SIDE * 3, mAreaViewMarginTop + (int) ((float) (mAreaViewSize.y - UTC_TEXT_BUTTON_SIZE.y) / 2f), 0, 0);
        utcTextView.setLayoutParams(utcTextViewLayoutParams);
        this.addView(utcTextView);

        // UTC選択セレクター作成
        List<String> utcTimeStrings = new ArrayList<String>();
        for (int i = 0; i < mUTCTimeList.size(); i++) {
            utcTimeStrings.add(mUTCTimeList.get(i).getUTCTimeString());
        }
        String[] utcTimeStringArray = utcTimeStrings.toArray(new String[0]);
        mUTCPicker = new CustomNumberPicker(getContext());
        // Picker values 0..size-1 map directly to list positions; the maximum is set before the
        // displayed values because NumberPicker needs at least max - min + 1 strings.
        mUTCPicker.setMaxValue(utcTimeStringArray.length - 1);
        mUTCPicker.setMinValue(0);
        mUTCPicker.setDisplayedValues(utcTimeStringArray);
        mUTCPicker.setFocusable(true);
        mUTCPicker.setFocusableInTouchMode(true);
        RelativeLayout.LayoutParams numberPickerLayoutParams = new RelativeLayout.LayoutParams(UTC_TEXT_BUTTON_SIZE.x, mAreaViewSize.y - mScrollViewMarginTop * 2);
        // Centres the 600 px picker horizontally, (1080 - 600) / 2 = 240 in the example, and
        // starts it mScrollViewMarginTop below the area's top.
        numberPickerLayoutParams.setMargins((this.getWidth() - numberPickerLayoutParams.width) / 2, mAreaViewMarginTop + mScrollViewMarginTop, 0, (this.getWidth() - numberPickerLayoutParams.width) / 2);
        mUTCPicker.setLayoutParams(numberPickerLayoutParams);
        // Fully transparent, so the picker's own selection lines vanish and the select band image
        // marks the chosen row instead.
        mUTCPicker.setDividerColor(0x00000000);
        this.addView(mUTCPicker);

        // 設定ボタン作成
        this.mSetButton = new ImageButton(getContext());
        mSetButton.setImageResource(R.drawable.localtime_utc_set_btn_selector);
        mSetButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        RelativeLayout.LayoutParams setButtonLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the button near the area's lower right corner, inset three margins from the right
        // and two from the bottom, offset by the set-button bitmap's width on both axes.
        setButtonLayoutParams.setMargins(
                this.getWidth() - (AREA_VIEW_MARGIN_SIDE * 3 + mUtcSetButtonImage.getWidth()),
                mAreaViewSize.y + mAreaViewMarginTop - (AREA_VIEW_MARGIN_SIDE * 2 + mUtcSetButtonImage.getWidth()), 0, 0);
        mSetButton.setLayoutParams(setButtonLayoutParams);
        this.addView(mSetButton);

        setEventListeners();
    }

    private void setEventListeners() {
        // Touchイベントを透過させない
        mUTCAreaView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 選択されたUTC時刻
        mUTCPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only the index is kept; nothing reaches the listener until the set button is
                // pressed.
                mSelectedUTCTimeIndex = newVal;
            }
        });

        // 設定ボタンタッチ時のイベント
        this.mSetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View w) {
                // Hiding first means onHide reaches the listener before onSet.
                hide();// 時刻設定ウィンドウを閉じる
                // 選択された時差を設定する
                mListener.onSet(mUTCTimeList.get(mSelectedUTCTimeIndex));
            }
        });

    }

    /*
    読み込まれているリストから、送られてきたUTCの時刻を選択して表示する
     */
    private void setSelectedUTC(UTCTimeModel utcTime) {
        // A null model leaves both the stored index and the picker unchanged.
        if (utcTime == null) {
            return;
        }
        // Matches by display string and the first equal entry wins; with no match the previous
        // index stays and is pushed to the picker again.
        for (int i = 0; i < mUTCTimeList.size(); i++) {
            if (mUTCTimeList.get(i).getUTCTimeString().equals(utcTime.getUTCTimeString())) {
                mSelectedUTCTimeIndex = i;
                break;
            }
        }
        mUTCPicker.setValue(mSelectedUTCTimeIndex);
    }


    /*
     * 表示。現在の時刻を元に変更
     */
    public void show(final UTCTimeModel selected) {
        // onShow fires before the selection is applied and the layout becomes visible; mListener
        // must be set and initView must have run.
        mListener.onShow();
        setSelectedUTC(selected);
        this.setVisibility(VISIBLE);
    }

    // 非表示
    public void hide() {
        mListener.onHide();
        this.setVisibility(INVISIBLE);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches no child consumes land here, so a press outside the panel closes the overlay,
        // and returning true swallows every event so views behind the overlay receive none.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.hide();
        }
        return true;
    }

    /**
     * Recycles the three bitmaps, detaches listeners and drawables, and nulls the fields; after
     * this, show, setSelectedUTC and the set button would dereference null, so the overlay must
     * not be shown again.
     */
    public void release() {

        if (mUtcAreaImage != null) {
            mUtcAreaImage.recycle();
            mUtcAreaImage = null;
        }

        if (mUtcSelectAreaImage != null) {
            mUtcSelectAreaImage.recycle();
            mUtcSelectAreaImage = null;
        }

        if (mUtcSetButtonImage != null) {
            mUtcSetButtonImage.recycle();
            mUtcSetButtonImage = null;
        }

        if (mUTCAreaView != null) {
            mUTCAreaView.setOnTouchListener(null);
            mUTCAreaView.setImageDrawable(null);
            mUTCAreaView.setBackgroundDrawable(null);
            mUTCAreaView = null;
        }

        if (mSetButton != null) {
            mSetButton.setImageDrawable(null);
            mSetButton.setBackgroundDrawable(null);
            mSetButton.setOnClickListener(null);
            mSetButton = null;
        }

        if (mSelectBackImageView != null) {
            mSelectBackImageView.setImageDrawable(null);
            mSelectBackImageView.setBackgroundDrawable(null);
            mSelectBackImageView = null;
        }

        if (mUTCPicker != null) {
            mUTCPicker.setDisplayedValues(null);
            mUTCPicker.setOnValueChangedListener(null);
            mUTCPicker = null;
        }

        if (mUTCTimeList != null) {
            mUTCTimeList.clear();
            mUTCTimeList = null;
        }
    }

    /////////////////////// カスタムピッカー

    @SuppressWarnings("DeprecatedIsStillUsed")
    public class CustomNumberPicker extends NumberPicker {

        public CustomNumberPicker(Context context) {
            super(context);
        }

        @Override
        public void addView(View child, android.view.ViewGroup.LayoutParams params) {
            super.addView(child, params);
            updateView(child);
        }

        @Override
        public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
            super.addView(child, index, params);
            updateView(child);
        }

        /**
         * @param view the child view added to this CustomNumberPicker
         */
        @SuppressWarnings("deprecation")
        private void updateView(View view) {
            // Non-text children are left as NumberPicker made them.
            if (view instanceof TextView) {
                // set the font values on the TextView used to display text.
                TextView tv = (TextView) view;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UTC_TEXT_BUTTON_FONT_SIZE);
                tv.setTextColor(Color.WHITE);
            }
        }

        @SuppressWarnings("SameParameterValue")
        @SuppressLint("DiscouragedPrivateApi")
        public void setDividerColor(int color) {
            // Reaches NumberPicker's private divider field by name through reflection; if no field
            // has that name, the loop ends with no change.
            java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        ColorDrawable colorDrawable = new ColorDrawable(color);
                        // Replaces the divider drawable on this instance only; failures are just
                        // printed, leaving the picker's own divider in place.
                        pf.set(this, colorDrawable);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }


    /**
     * Callbacks for the host: onShow and onHide report visibility changes, and onSet delivers the
     * chosen list entry.
     */
    public interface UTCListener {
        void onSet(UTCTimeModel utcTimeModel);

        void onShow();

        void onHide();
    }

    /**
     * Null until setUTCListener is called; show, hide and the set button call it without a null
     * check.
     */
    private UTCListener mListener;

    public void setUTCListener(UTCListener listener) {
        mListener = listener;
    }
}
