/*
 * An AutoCompleteTextView whose background and drop-down background come from ThemeManager when it
 * reports a theme available. Each constructor stores the context and then calls applyTheme.
 * applyTheme looks up drawables by the view's tag and merges the pressed, focused and normal
 * images into one StateListDrawable.
 */
package cn.sybedor.android.theme.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

import cn.sybedor.android.theme.ThemeManager;

public class ThemeAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * Holds the constructor's context for the popup lookup in applyTheme.
     */
    private Context context = null;
    
    public ThemeAutoCompleteTextView(Context context) {
        super(context);
        this.context = context;
        applyTheme(context);
    }
    
    public ThemeAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyTheme(context);
    }

    public ThemeAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        applyTheme(context);
    }
    
    /**
     * The tag, which View sets from the layout's android:tag attribute, is the lookup key. The
     * one-argument constructor sets no tag, so null is passed. A non-String tag or any exception
     * from ThemeManager is caught, and the default look stays.
     */
    private void applyTheme(Context context) {
        try {
            if(ThemeManager.getInstance(context).isAvailable()) {
                String name = (String) getTag();
                StateListDrawable stateListDrawable = new StateListDrawable();
                Drawable pressedDrawable = ThemeManager.getInstance(context).getPressedImageDrawable(context, name);
                Drawable focusDrawable = ThemeManager.getInstance(context).getFocusedDrawable(context, name);
                Drawable normalDrawable = ThemeManager.getInstance(context).getNormalImageDrawable(context, name);
                // StateListDrawable takes the first matching entry, so the order decides the
                // result. A pressed enabled view gets the pressed image, an enabled focused view
                // gets the focus image, and any other enabled view gets the normal image. A
                // disabled focused view gets the focus image, and EMPTY_STATE_SET catches
                // everything else.
                stateListDrawable.addState(View.PRESSED_ENABLED_STATE_SET, pressedDrawable);
                stateListDrawable.addState(View.ENABLED_FOCUSED_STATE_SET, focusDrawable);
                stateListDrawable.addState(View.ENABLED_STATE_SET, normalDrawable);
                stateListDrawable.addState(View.FOCUSED_STATE_SET, focusDrawable);
                stateListDrawable.addState(View.EMPTY_STATE_SET, normalDrawable);
                setBackgroundDrawable(stateListDrawable);
                Drawable popupDrawable = ThemeManager.getInstance(this.context).getPopupDrawable(this.context, name);
                // Without a popup drawable, the drop-down keeps its default background.
                if (popupDrawable != null) {
                    setDropDownBackgroundDrawable(popupDrawable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
