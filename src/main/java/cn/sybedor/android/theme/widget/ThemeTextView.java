/*
 * A TextView that sets its text color at construction from ThemeManager when a theme is available,
 * using the view's tag as the key.
 */
package cn.sybedor.android.theme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.sybedor.android.theme.ThemeManager;

public class ThemeTextView extends TextView {
    
    public ThemeTextView(Context context) {
        super(context);
        applyTheme(context);
    }

    public ThemeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public ThemeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyTheme(context);
    }

    private void applyTheme(Context context) {
        try {
            String name = (String) getTag();
            if(ThemeManager.getInstance(context).isAvailable()) {
                // Any exception from the lookup, including a non-String or missing tag, is caught,
                // and the text color from the layout stays.
                setTextColor(ThemeManager.getInstance(context).getColor(context, name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
