/*
 * An ImageButton that replaces its background at construction when ThemeManager reports a theme
 * available. The new background is a StateListDrawable of the pressed, focused and normal images,
 * keyed by the view's tag.
 */
package cn.sybedor.android.theme.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import cn.sybedor.android.theme.ThemeManager;

public class ThemeImageButton extends ImageButton {

    public ThemeImageButton(Context context) {
        super(context);
        applyTheme(context);
    }
    
    public ThemeImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public ThemeImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyTheme(context);
    }
    
    private void applyTheme(Context context) {
        try {
            // The tag is read before the availability check but used only inside it. It is null
            // when the view is built without attributes, and a non-String tag throws into the
            // catch below.
            String name = (String) getTag();
            if(ThemeManager.getInstance(context).isAvailable()) {
                StateListDrawable stateListDrawable = new StateListDrawable();
                Drawable pressedDrawable = ThemeManager.getInstance(context).getPressedImageDrawable(context, name);
                Drawable focusDrawable = ThemeManager.getInstance(context).getFocusedDrawable(context, name);
                Drawable normalDrawable = ThemeManager.getInstance(context).getNormalImageDrawable(context, name);
                // Order matters because StateListDrawable uses the first match: pressed and
                // enabled, then enabled and focused, then enabled, then focused, then anything.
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
