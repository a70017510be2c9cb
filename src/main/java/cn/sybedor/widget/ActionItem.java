package cn.sybedor.widget;

import android.content.Context;

import cn.sybedor.android.utils.ContextUtils;
import cn.norvavio.livespace.R;

/**
 * One item of a title bar or menu. Its id is the action id the screens switch on (3000 copy,
 * 3003 up, ...); an item without a title shows the label of its id.
 */
public class ActionItem {
    private int id;
    private int titleRes;
    private String titleText;
    private IconClickListener icon;

    public ActionItem() {
    }

    public ActionItem(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getItemId() {
        return id;
    }

    public void setItemId(int id) {
        this.id = id;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        this.titleText = null;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setIcon(IconClickListener icon) {
        this.icon = icon;
    }

    public IconClickListener getIcon() {
        return icon;
    }

    public String getTitle() {
        if (titleText != null) {
            return titleText;
        }
        Context context = ContextUtils.getContext();
        int res = titleRes != 0 ? titleRes : getDefaultTitle(id);
        return res == 0 || context == null ? "" : context.getString(res);
    }

    /** The label of a predefined action id, or 0. */
    static int getDefaultTitle(int id) {
        switch (id) {
            case 3000: return R.string.operation_copy;
            case 3001: return R.string.delete;
            case 3002: return R.string.home;
            case 3003: case 3005: return R.string.back;
            case 3007: return R.string.gd_refresh;
            case 3009: return R.string.select_all;
            case 3010: return R.string.galleryitem_action_clearselect;
            case 3011: return R.string.upload;
            case 3012: return R.string.share_link;
            case 3100: return R.string.list_view;
            case 3101: return R.string.grid_view;
            case 3102: return R.string.sort_by_name;
            case 3103: return R.string.sort_by_size;
            case 3104: return R.string.sort_by_time;
            case 3105: return R.string.sort_by_type;
            case 3112: return R.string.sort_by_path;
            case 3106: return R.string.search;
            case 3107: return R.string.cut;
            case 3111: case 3400: return R.string.create_new_folder;
            default: return 0;
        }
    }
}
