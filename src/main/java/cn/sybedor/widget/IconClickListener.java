/*
 * Despite its name, it handles no clicks. It holds a context and a drawable resource id, and loads
 * a new Drawable each time getDrawable is called.
 */
package cn.sybedor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** The icon of an action item: a drawable resource. */
public class IconClickListener {
    private final Context context;
    private final int drawableRes;

    public IconClickListener(Context context, int drawableRes) {
        this.context = context;
        this.drawableRes = drawableRes;
    }

    public Drawable getDrawable() {
        return context.getResources().getDrawable(drawableRes);
    }
}
