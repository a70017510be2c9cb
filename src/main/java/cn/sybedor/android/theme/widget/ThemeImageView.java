/*
 * An ImageView that takes its background and image from ThemeManager at construction when a theme
 * is available, using the view's tag as the key.
 */
package cn.sybedor.android.theme.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.sybedor.android.theme.ThemeManager;

public class ThemeImageView extends ImageView {

    public ThemeImageView(Context context) {
        super(context);
        applyTheme(context);
    }
    
    public ThemeImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public ThemeImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyTheme(context);
    }
    
    private void applyTheme(Context context) {
        try {
            // The tag comes from the layout's android:tag and is null with the one-argument
            // constructor; a non-String tag throws into the catch below.
            String name = (String) getTag();
            if(ThemeManager.getInstance(context).isAvailable()) {
                Drawable drawable = ThemeManager.getInstance(context).getBackgroundDrawable(context, name);
                // Each drawable is applied only when found, so a null lookup leaves the background
                // or image from the layout in place.
                if (drawable != null) {
                    setBackgroundDrawable(drawable);
                }
                
                drawable = ThemeManager.getInstance(context).getSrcDrawable(context, name);
                if (drawable != null) {
                    setImageDrawable(drawable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
