/*
 * Account and settings panel, closed through SettingController.dismissInfoDialg. The constructor
 * picks the layout orientation from the current configuration and calls initView. initView can be
 * called again to rebuild for a new orientation: it clears the old layout, inflates the matching
 * one, applies backgrounds from switcher.images and wires every button. Only the landscape layout
 * fills in the account name, nickname and storage figures. Clearing the cache and logging out both
 * go through confirmation dialogs; logout ends the hosting TabController and opens
 * LoginController.
 */
package cn.norvavio.livespace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvavio.livespace.fs.DmFileSystem;
import cn.norvavio.livespace.fs.FSUtil;
import cn.norvavio.livespace.fs.KSLog;
import cn.norvavio.livespace.fs.SpaceInfo;
import cn.norvavio.livespace.util.StringUtil;

public class InfomationController extends LinearLayout {

	private Switcher switcher;
	private DmFileSystem dmFileSystem;
	public Context context;
	private SettingController settingController;
	private Button buttonBack;
	private Button buttonLogout;
	private Button buttonClearBuffer;

	private Button buttonFeedback;
	private Button buttonDisclaimer;
	private TextView version;
	private TextView lableacount;
	private TextView lablenickname;
	private TextView lableLiveSpaceSize;
	private TextView lableAndroidStorage;
	/**
	 * Orientation the current layout was built for; initView updates it on each rebuild.
	 */
	public boolean landFlag;
	private View view;

	public InfomationController(Context context, SettingController settingController) {
		super(context);
		
		this.context = context;
		this.settingController = settingController;
		// The application object must be a Switcher, since it supplies both the file system and
		// the background images.
		switcher = (Switcher) context.getApplicationContext();
		dmFileSystem = switcher.getFileSystem();
		// orientation 2 is landscape
		landFlag = (2 == context.getResources().getConfiguration().orientation);
		initView(landFlag);
	}
	
	protected void initView(boolean land) {
		landFlag = land;
		// Clearing first means a rebuild replaces the previous layout instead of stacking a second
		// one beneath it.
		removeAllViews();		
		
		if(land){
			view = LayoutInflater.from(context).inflate(R.layout.information_land, null);
		}else{
			view = LayoutInflater.from(context).inflate(R.layout.information, null);;
		}
		
		addView(view);
		
		version = (TextView) view.findViewById(R.id.information_version);
		String strApp = context.getString(R.string.appVersion);
		String strNum = context.getString(R.string.appVersionNumber);
		// The version line is the appVersion string formatted with appVersionNumber through
		// StringUtil.stringWithFormat.
		version.setText(StringUtil.stringWithFormat(strApp, strNum));
		
		buttonBack = (Button) view.findViewById(R.id.info_buttonBACK);
		
		buttonLogout = (Button) view.findViewById(R.id.info_buttonLogout);
		buttonClearBuffer = (Button) view.findViewById(R.id.info_buttonClearBuffer);
		buttonFeedback = (Button) view.findViewById(R.id.info_buttonFeedback);
		buttonDisclaimer = (Button) view.findViewById(R.id.info_buttonDisclaimer);
		buttonDisclaimer.setOnClickListener(disclaimerLstener);
		buttonFeedback.setOnClickListener(feedbackLstener);
		buttonClearBuffer.setOnClickListener(clearBufferLstener);
		buttonLogout.setOnClickListener(logoutLstener);
		buttonBack.setOnClickListener(backLstener);
		
		// Every button shares one touch listener that swaps its background while pressed.
		buttonDisclaimer.setOnTouchListener(imageDownListener);
		buttonFeedback.setOnTouchListener(imageDownListener);
		buttonClearBuffer.setOnTouchListener(imageDownListener);
		buttonLogout.setOnTouchListener(imageDownListener);
		buttonBack.setOnTouchListener(imageDownListener);
		
		LinearLayout information_desktop = (LinearLayout) view.findViewById(R.id.information_desktop);
		if (land) {
			information_desktop.setBackgroundDrawable(switcher.images.getImagedesktop_land());

			LinearLayout information_left = (LinearLayout) view.findViewById(R.id.information_left);
			information_left.setBackgroundDrawable(switcher.images.getInfo_left());

			LinearLayout information_right = (LinearLayout) view.findViewById(R.id.information_right);
			information_right.setBackgroundDrawable(switcher.images.getInfo_right());

			RelativeLayout information_buttonarea = (RelativeLayout) view.findViewById(R.id.information_buttonarea_land);
			information_buttonarea.setBackgroundDrawable(switcher.images.getInfo_buttonarea_land());
			
			lableacount = (TextView) view.findViewById(R.id.info_lableacount);
			lablenickname = (TextView) view.findViewById(R.id.info_lablenickname);
			lableLiveSpaceSize = (TextView) view.findViewById(R.id.info_lableLiveSpaceSize);
			lableAndroidStorage = (TextView) view.findViewById(R.id.info_lableAndroidStorage);
			
			// The account labels exist only in the landscape layout, so the portrait branch leaves
			// those fields untouched and never fills them.
			initDateView();
			
		} else {
			information_desktop.setBackgroundDrawable(switcher.images.getImagedesktop());
			
			LinearLayout information_top = (LinearLayout) view.findViewById(R.id.information_top);
			information_top.setBackgroundDrawable(switcher.images.getInfo_top());

			RelativeLayout information_buttonarea = (RelativeLayout) view.findViewById(R.id.information_buttonarea);
			information_buttonarea.setBackgroundDrawable(switcher.images.getInfo_buttonarea());
			
			
		}

		// Read after addView, because inflating with a null root gives the view no layout params
		// and addView supplies default ones. The params are therefore non-null here, and both
		// sides are then widened to fill this layout.
		ViewGroup.LayoutParams infolp = view.getLayoutParams();

		infolp.width = LayoutParams.FILL_PARENT;
		infolp.height = LayoutParams.FILL_PARENT;

		view.setLayoutParams(infolp);

		

	}

	/**
	 * Local storage shows only the used size. Remote space falls back to the NoUpdate text when no
	 * info exists or its total is 0; otherwise it shows the formatted used and total sizes joined
	 * by a slash.
	 */
	private void initDateView(){
		lableacount.setText(dmFileSystem.getName());
		lablenickname.setText(dmFileSystem.getNickname());
		SpaceInfo mSpaceInfo = dmFileSystem.getLocalSpaceInfo();
		lableAndroidStorage.setText(FSUtil.stringFromSize(  mSpaceInfo.used ));
		SpaceInfo spaceInfo = dmFileSystem.getSpaceInfo();
		if ((spaceInfo == null) || (spaceInfo.total == 0)) {
			lableLiveSpaceSize.setText(context.getString(R.string.infoView_labelLiveSpace_NoUpdate));
		} else {
			lableLiveSpaceSize.setText(StringUtil.stringWithFormat("%s/%s", FSUtil.stringFromSize(spaceInfo.used),
					FSUtil.stringFromSize(spaceInfo.total)));
		}

	}

	
	public OnTouchListener imageDownListener = new OnTouchListener()
	{
		
		public boolean onTouch(View v, MotionEvent event)
		{
			// Returns false so the button's own click handling still runs after the background
			// change.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.button_background_press);
            }
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.button_background);
            }
			return false;
		}
	};

	
	private View.OnClickListener disclaimerLstener = new View.OnClickListener() {
		public void onClick(View view) {
			// The disclaimer and feedback buttons both open a URL held in string resources through
			// an ACTION_VIEW intent.
			Uri uri = Uri.parse(context.getString(R.string.disclaimerURL));
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(it);
		}
	};

	private View.OnClickListener feedbackLstener = new View.OnClickListener() {
		public void onClick(View view) {
			Uri uri = Uri.parse(context.getString(R.string.feedbackURL));
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(it);
		}
	};

	private View.OnClickListener clearBufferLstener = new View.OnClickListener() {
		public void onClick(View view) {
			String title = dmFileSystem.getLocalizedString(R.string.infoView_buttonClearBuffer);
			String message = dmFileSystem.getLocalizedString(R.string.infoView_clearBufferMessage);
			String cancel = dmFileSystem.getLocalizedString(R.string.infoView_logoutCancelButtonText);
			String ok = dmFileSystem.getLocalizedString(R.string.infoView_clearBufferAlertButton);

			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);

			// The positive button carries the cancel label and only dismisses. The negative button
			// carries the clear label and runs the prune in clearListener.
			builder.setPositiveButton(cancel, clearListener).setNegativeButton(ok, clearListener);

			builder.show();			
		}
	};

	private DialogInterface.OnClickListener clearListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				dmFileSystem.pruneLocalFileBuffer(-1);
			}
		}
	};

	private View.OnClickListener logoutLstener = new View.OnClickListener() {
		public void onClick(View view) {
			String title = dmFileSystem.getLocalizedString(R.string.infoView_logoutTitle);
			String message = dmFileSystem.getLocalizedString(R.string.infoView_logoutMessage);
			String cancel = dmFileSystem.getLocalizedString(R.string.infoView_logoutCancelButtonText);
			String ok = dmFileSystem.getLocalizedString(R.string.infoView_buttonLogout);

			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(true);

			// Same arrangement as the cache dialog: positive is cancel, and negative confirms
			// logout.
			builder.setPositiveButton(cancel, logoutListener).setNegativeButton(ok, logoutListener);

			builder.show();
			
		}
	};

	private DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
							
				// Order: close the info dialog, log out while timing the call and logging the
				// elapsed milliseconds, finish the hosting activity, then open the login screen.
				// The cast below requires that this view was built with a TabController as its
				// context.
				settingController.dismissInfoDialg();
				
				long startTime = System.currentTimeMillis();
				switcher.doLogout();
				KSLog.d("switcher.doLogout()", String.valueOf(System.currentTimeMillis() - startTime));

				((TabController) context).finish();

				Intent i = new Intent();
				i.setClass(context, LoginController.class);
				context.startActivity(i);
			}
		}
	};

	private View.OnClickListener backLstener = new View.OnClickListener() {
		public void onClick(View view) {
			// Back only closes the info dialog; no other state is changed.
			settingController.dismissInfoDialg();
		}
	};
	
}
