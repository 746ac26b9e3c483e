/*
 * Text view that applies a font bundled in the app assets at construction, with subclasses
 * choosing the file through getFontName.
 */
package jp.co.norvazo.cal.w770.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class WatchTextView extends TextView{
    public WatchTextView(Context context) {
        super(context);
        initView();
    }

    public WatchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WatchTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WatchTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView();
    }

    /**
     * On screens whose context class name contains Notification, Setting or Help, the default
     * typeface is kept when the default locale equals one of the listed Japanese or Chinese
     * locales. Locale.equals is exact, so ja_JP matches JAPAN, but zh_HK matches none of them and
     * still gets the font.
     */
    private void initView() {
        String className = getContext().getClass().getName();
        //notification, setting, help: font depends on locale
        if(className.contains("Notification") || className.contains("Setting") || className.contains("Help")){
            //no font for ja,zh,tw
            if(Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE)
                    || Locale.getDefault().equals(Locale.CHINA) || Locale.getDefault().equals(Locale.CHINESE)
                    || Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)
                    || Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE)){
                return;
            }
        }
        // getFontName is called from the constructor, so an override runs before the subclass's
        // own fields are initialised and must not rely on them.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), getFontName());
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    protected String getFontName(){
        return "CalibreApp-Light.ttf";
    }
}
