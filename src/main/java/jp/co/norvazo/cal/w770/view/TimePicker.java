package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * 時刻選択用のNumberPicker (hour and minute wheels of the end time screen)
 */
public class TimePicker extends NumberPicker {

    public TimePicker(Context context) {
        super(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
