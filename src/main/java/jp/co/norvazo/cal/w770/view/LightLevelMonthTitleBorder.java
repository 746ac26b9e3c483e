/*
 * Inflates a fixed layout resource into this relative layout as soon as any constructor runs, and
 * keeps the frame found inside it so callers can read that frame's current width and horizontal
 * position, for example to line other drawing up with it.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import jp.co.norvazo.cal.w770.R;

public class LightLevelMonthTitleBorder extends RelativeLayout {

    private FrameLayout graphContain;

    public LightLevelMonthTitleBorder(Context context) {
        super(context);
        initView(context);
    }

    public LightLevelMonthTitleBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LightLevelMonthTitleBorder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public LightLevelMonthTitleBorder(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.layout_lli_month_title_border, this);
        // The cast expects the inflated layout to hold a FrameLayout with this id; both getters
        // dereference this field.
        graphContain = (FrameLayout) v.findViewById(R.id.lli_month_graph_contain);
    }

    /**
     * Both getters report layout results, so they return 0 until the frame has been measured and
     * placed.
     */
    public float getContainWidth(){
        return graphContain.getWidth();
    }

    public float getContainX(){
        return graphContain.getX();
    }
}
