package cn.norvavio.livespace;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * A panel that drops down from its anchor button, like a menu. While the panel shows, the anchor
 * shows its highlighted image; a touch outside or the back key closes it.
 */
public class BetterPopupWindow {

	private final View anchor;
	private final PopupWindow window;
	private Bitmap normal;
	private Bitmap highlighted;
	private boolean alignLeft;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// a background is what lets an outside touch close the window
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		window.setFocusable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				showImage(normal);
			}
		});
	}

	public void setContentView(View content) {
		window.setContentView(content);
	}

	public void setImage(Bitmap normal, Bitmap highlighted) {
		this.normal = normal;
		this.highlighted = highlighted;
	}

	/**
	 * Shows the panel under the anchor, its left edge on the anchor's left edge, or with
	 * alignLeft false its right edge on the anchor's right edge.
	 */
	public void showLikePopDownMenu(boolean alignLeft) {
		this.alignLeft = alignLeft;
		if (window.isShowing()) {
			updateLocation();
			return;
		}
		showImage(highlighted);
		window.showAsDropDown(anchor, 0, 0, alignLeft ? Gravity.LEFT : Gravity.RIGHT);
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	public void dismiss() {
		window.dismiss();
	}

	/** Puts the panel back under its anchor, after the screen turned. */
	public void updateLocation() {
		if (window.isShowing()) {
			window.dismiss();
			showLikePopDownMenu(alignLeft);
		}
	}

	private void showImage(Bitmap image) {
		if (image != null && anchor instanceof ImageView) {
			((ImageView) anchor).setImageBitmap(image);
		}
	}
}
