/*
 * A screen calls createSection for each group and adds createItem's views to the returned
 * container. It can later find an item again by its tag through findItemByTag, or walk all of them
 * with getItems.
 */
package cn.sybedor.android.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvavio.livespace.R;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the rows of a settings screen: sections with a title, holding items with a title, a
 * description and an icon on the right. Items are kept by their tag; an item built again under
 * the same tag takes the old one's place.
 */
public class SettingItemFactory {

    private final LayoutInflater inflater;
    /**
     * LinkedHashMap keeps items in build order; building again under an existing tag replaces the
     * view but keeps the tag's first place in that order.
     */
    private final Map<String, View> items = new LinkedHashMap<String, View>();

    public SettingItemFactory(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * A new section with the title; the items go into the returned container, whose parent is
     * the section's view.
     */
    public LinearLayout createSection(String title) {
        // Inflated with no parent, so the layout_ attributes of the XML root are not applied; the
        // caller's container decides its size.
        View section = inflater.inflate(R.layout.setting_section, null);
        ((TextView) section.findViewById(R.id.setting_section_title)).setText(title);
        return (LinearLayout) section.findViewById(R.id.setting_section_items);
    }

    /**
     * An item that calls listener when tapped. sectionState tells where it stands in its
     * section: 0 first, 1 middle, 2 last, 3 the only one; all but the last have a divider below.
     */
    public View createItem(View.OnClickListener listener, Drawable leftIcon, Drawable rightIcon,
            String title, String description, String tag, int sectionState) {
        View item = inflater.inflate(R.layout.setting_item, null);
        TextView titleView = (TextView) item.findViewById(R.id.item_info_item_left);
        titleView.setText(title);
        titleView.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
        ((TextView) item.findViewById(R.id.item_info_item_description)).setText(description);
        ((ImageView) item.findViewById(R.id.item_info_item_extend)).setImageDrawable(rightIcon);
        // States 2 (last) and 3 (only) hide the divider, while 0 and 1 keep it; in a three-item
        // section built 0, 1, 2 only the last item has none.
        if (sectionState >= 2) {
            item.findViewById(R.id.item_info_item_divider).setVisibility(View.GONE);
        }
        item.setTag(tag);
        item.setOnClickListener(listener);
        // The tag is both the view's tag and the map key, so findItemByTag(tag) returns the view
        // whose getTag() is that tag.
        items.put(tag, item);
        return item;
    }

    public View findItemByTag(String tag) {
        return items.get(tag);
    }

    /**
     * A live view of the map's values in build order; it also shows items built after the call.
     */
    public Collection<View> getItems() {
        return items.values();
    }
}
