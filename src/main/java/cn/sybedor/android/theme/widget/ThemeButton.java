/*
 * A Button whose background is rebuilt at construction from ThemeManager drawables when a theme is
 * available, keyed by the view's tag. For each state it prefers a color drawable and falls back to
 * an image drawable when the color lookup returns null.
 */
package cn.sybedor.android.theme.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import cn.sybedor.android.theme.ThemeManager;

public class ThemeButton extends Button {
    
    public ThemeButton(Context context) {
        super(context);
        applyTheme(context);
    }
    public ThemeButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public ThemeButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyTheme(context);
    }
    
    private void applyTheme(Context context) {
        try {
            if(ThemeManager.getInstance(context).isAvailable()) {
                // The tag comes from the layout's android:tag and is null with the one-argument
                // constructor. A non-String tag throws, and the exception is caught below, leaving
                // the default background.
                String name = (String) getTag();
                StateListDrawable stateListDrawable = new StateListDrawable();
                Drawable pressedDrawable = ThemeManager.getInstance(context).getPressedColorDrawable(context, name);
                if (null == pressedDrawable) {
                    pressedDrawable = ThemeManager.getInstance(context).getPressedImageDrawable(context, name);
                }
                // The focused state first tries the same pressed color lookup and uses the
                // selected drawable only when that returns null.
                Drawable focusedDrawable = ThemeManager.getInstance(context).getPressedColorDrawable(context, name);
                if (null == focusedDrawable) {
                    focusedDrawable = ThemeManager.getInstance(context).getSelectedDrawable(context, name);
                }
                Drawable normalDrawable = ThemeManager.getInstance(context).getNormalColorDrawable(context, name);
                if (null == normalDrawable) {
                    normalDrawable = ThemeManager.getInstance(context).getNormalImageDrawable(context, name);
                }
                // Entries are matched first to last: pressed and enabled, then enabled and
                // focused, then enabled, then focused, with EMPTY_STATE_SET as the fallback for
                // any state left.
                stateListDrawable.addState(View.PRESSED_ENABLED_STATE_SET, pressedDrawable);
                stateListDrawable.addState(View.ENABLED_FOCUSED_STATE_SET, focusedDrawable);
                stateListDrawable.addState(View.ENABLED_STATE_SET, normalDrawable);
                stateListDrawable.addState(View.FOCUSED_STATE_SET, focusedDrawable);
                stateListDrawable.addState(View.EMPTY_STATE_SET, normalDrawable);
                setBackgroundDrawable(stateListDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
