/*
 * A RelativeLayout that replaces its background at construction with the ThemeManager drawable for
 * its tag, when a theme is available.
 */
package cn.sybedor.android.theme.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.sybedor.android.theme.ThemeManager;

public class ThemeRelativeLayout extends RelativeLayout {
    
    public ThemeRelativeLayout(final Context context) {
        super(context);
        applyTheme(context);
    }

    public ThemeRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public ThemeRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyTheme(context);
    }

    private void applyTheme(Context context) {
        try {
            String name = (String) getTag();
            if(ThemeManager.getInstance(context).isAvailable()) {
                Drawable drawable = ThemeManager.getInstance(context).getBackgroundDrawable(context, name);
                // A null lookup keeps the layout's own background. Any exception, including a
                // non-String tag, is caught and leaves the view unchanged.
                if (drawable != null) {
                    setBackgroundDrawable(drawable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
