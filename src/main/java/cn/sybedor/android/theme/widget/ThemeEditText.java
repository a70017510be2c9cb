/*
 * An EditText that replaces its background at construction when ThemeManager reports a theme
 * available. The new background is a StateListDrawable of the pressed, focused and normal images
 * looked up by the view's tag.
 */
package cn.sybedor.android.theme.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import cn.sybedor.android.theme.ThemeManager;

public class ThemeEditText extends EditText {

    public ThemeEditText(Context context) {
        super(context);
        applyTheme(context);
    }
    public ThemeEditText(final Context context, final AttributeSet attrs) {
        super(context,attrs);
        applyTheme(context);
    }

    public ThemeEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyTheme(context);
    }
    
    private void applyTheme(Context context) {
        try {
            if(ThemeManager.getInstance(context).isAvailable()) {
                // The tag comes from the layout's android:tag and is null with the one-argument
                // constructor. A non-String tag or a failing lookup is caught, so the default
                // background stays.
                String name = (String) getTag();
                StateListDrawable stateListDrawable = new StateListDrawable();
                Drawable pressedDrawable = ThemeManager.getInstance(context).getPressedImageDrawable(context, name);
                Drawable focusDrawable = ThemeManager.getInstance(context).getFocusedDrawable(context, name);
                Drawable normalDrawable = ThemeManager.getInstance(context).getNormalImageDrawable(context, name);
                // The first matching entry wins, so a pressed enabled field shows the pressed
                // image even when it is focused. An unfocused enabled field falls to the normal
                // image.
                stateListDrawable.addState(View.PRESSED_ENABLED_STATE_SET, pressedDrawable);
                stateListDrawable.addState(View.ENABLED_FOCUSED_STATE_SET, focusDrawable);
                stateListDrawable.addState(View.ENABLED_STATE_SET, normalDrawable);
                stateListDrawable.addState(View.FOCUSED_STATE_SET, focusDrawable);
                stateListDrawable.addState(View.EMPTY_STATE_SET, normalDrawable);
                setBackgroundDrawable(stateListDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
