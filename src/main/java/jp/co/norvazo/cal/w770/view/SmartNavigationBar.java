/*
 * Title bar with a back button and a menu button that passes taps to a SmartNavigationBarListener.
 * setWhite or setBlack picks the colour scheme: each swaps the button selectors and stores the
 * text colour in navigationColor. setEnable restores that stored colour, and setDisable greys the
 * title with a shade chosen by the stored scheme. navigationColor is 0 until one of the colour
 * setters runs, and setEnable would then apply 0 as the title colour.
 */
package jp.co.norvazo.cal.w770.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.norvazo.cal.w770.R;

public class SmartNavigationBar extends RelativeLayout implements View.OnClickListener{
    private Context con;

    /**
     * Holds the last colour applied by setWhite or setBlack. setDisable compares it with white to
     * choose the grey.
     */
    private int navigationColor;
    private TextView title;
    private ImageButton btnBack;
    private ImageButton btnMenu;

    private SmartNavigationBarListener listener;

    /**
     * Maps a clicked view id to the matching callback. Other ids and a null listener do nothing.
     */
    @Override
    public void onClick(View v) {
        if(listener == null){
            return;
        }
        switch (v.getId()){
            case R.id.smart_navigation_back:
                listener.backClicked();
                break;
            case R.id.smart_navigation_menu:
                listener.menuClicked();
                break;
            default:
                break;
        }
    }

    public SmartNavigationBar(Context context) {
        super(context);
        initView(context);
    }

    public SmartNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SmartNavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SmartNavigationBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView(context);
    }

    private void initView(Context con) {
        this.con = con;
        // Inflates into this layout. The three lookups below must succeed before any setter is
        // called.
        View view = LayoutInflater.from(con).inflate(R.layout.layout_smart_navigation_bar, this);
        title = (TextView) view.findViewById(R.id.smart_navigation_title);
        btnBack = (ImageButton) view.findViewById(R.id.smart_navigation_back);
        btnMenu = (ImageButton) view.findViewById(R.id.smart_navigation_menu);
        // Back and menu taps are dropped while no listener is set.
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener == null){
                    return;
                }
                listener.backClicked();
            }
        });
        btnMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener == null){
                    return;
                }
                listener.menuClicked();
            }
        });
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setWhite() {
        int white = ContextCompat.getColor(con, R.color.white);
        navigationColor = white;
        title.setTextColor(white);
        btnBack.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.navigation_white_back_selector));
        btnMenu.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.navigation_white_menu_selector));
    }

    public void setBlack() {
        int black = ContextCompat.getColor(con, R.color.black);
        navigationColor = black;
        title.setTextColor(black);
        btnBack.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.navigation_black_back_selector));
        btnMenu.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.navigation_black_menu_selector));
    }

    /**
     * GONE removes the whole bar from the layout, unlike setMenuVisibility, which only hides the
     * menu button.
     */
    public void setHidden() {
        setVisibility(GONE);
    }

    public void setListener(SmartNavigationBarListener listener) {
        this.listener = listener;
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the menu button keeps its space in the layout.
     */
    public void setMenuVisibility(boolean visibility) {
        btnMenu.setVisibility(visibility ? VISIBLE : INVISIBLE);
    }

    /**
     * Re-enables both buttons and restores the stored scheme colour. If no scheme was chosen, that
     * colour is 0.
     */
    public void setEnable() {
        title.setTextColor(navigationColor);
        btnBack.setEnabled(true);
        btnMenu.setEnabled(true);
    }

    /**
     * Only the white scheme gets text_grey. Black, or a colour that was never set, gets
     * text_navigation_disable. Both buttons are disabled so they ignore taps.
     */
    public void setDisable() {
        if(navigationColor == ContextCompat.getColor(con, R.color.white)){
            title.setTextColor(ContextCompat.getColor(con, R.color.text_grey));
        }else
        {
            title.setTextColor(ContextCompat.getColor(con, R.color.text_navigation_disable));
        }
        btnBack.setEnabled(false);
        btnMenu.setEnabled(false);
    }

    public interface SmartNavigationBarListener {
        void backClicked();
        void menuClicked();
    }
}
