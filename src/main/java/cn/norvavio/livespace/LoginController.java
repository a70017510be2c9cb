/*
 * Shows the login form, fills it from credentials that DmFileSystem has kept, and runs the login
 * on a worker thread so the UI stays responsive. onCreate reads the orientation once, fetches the
 * shared Switcher application object and its file system, and then calls show(), which must run
 * findViewsById before initView and setListener because both use the views it looks up. On success
 * the worker thread opens TabController and finishes this activity. On failure it posts the
 * FSError to loginHandler, which shows a toast, clears fields according to the remember-me box and
 * hides the progress dialog.
 */
package cn.norvavio.livespace;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.norvavio.livespace.fs.DmFileSystem;
import cn.norvavio.livespace.fs.FSError;
import cn.norvavio.livespace.fs.KSLog;

public class LoginController extends Activity implements OnKeyListener,OnGlobalLayoutListener{
	
	/**
	 * Margin in pixels that onGlobalLayout subtracts, together with 20 more, before deciding the
	 * keyboard is open.
	 */
	private static final int statusBarHeight=38;
	/**
	 * Tallest height seen for login_desktop in portrait; it only grows, so it keeps the height
	 * from before the keyboard shrank the view.
	 */
	private int login_desktop_height;
	/**
	 * Set once in onCreate; it picks the landscape or portrait branch, whose layouts use different
	 * view types for login_desktop.
	 */
	private boolean landFlag=false;
	private Switcher switcher;
	private LinearLayout login_head;	
	private CheckBox view_rememberMe;
	private EditText view_userName;
	private EditText view_password;
	private Button view_loginSubmit;
	private Button view_loginAbout;
	private DmFileSystem dmFileSystem;
	private ProgressDialog proDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
	    landFlag=(Configuration.ORIENTATION_LANDSCAPE==getResources().getConfiguration().orientation);
		// The cast works only while the application class is Switcher.
		switcher = (Switcher) LoginController.this.getApplicationContext();
		dmFileSystem=switcher.getFileSystem();
		createShortcut();
		this.show();
	}
	protected void onDestroy(){
		super.onDestroy();		
	}
	
	private void createShortcut(){
		// Runs at most until the flag is saved; the finally block stores true even if the
		// broadcast throws, so a failed attempt is not retried.
		if(!switcher.loadCreateShortState()){
			try {
			Intent shortcutIntent = new Intent(this,TabController.class);
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			Parcelable icon = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon_logo);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			this.sendBroadcast(intent);
			} catch (Exception e){
			} finally {
				switcher.saveCreateShortState(true);
			}
		}		
	}		
	
	/**
	 * Keyboard heuristic: with a tallest height of 800, the limit is 800-38-20=742, so a height of
	 * 500 hides the header and 760 shows it again.
	 */
	public void onGlobalLayout() {
		if (!landFlag) {
			FrameLayout ly = (FrameLayout) findViewById(R.id.login_desktop);                   
			login_desktop_height=Math.max(login_desktop_height, ly.getHeight());
			if (ly.getHeight() < login_desktop_height-statusBarHeight-20) { // soft keyboard is shown
            login_head.setVisibility(View.GONE);
            }else{
           	login_head.setVisibility(View.VISIBLE);
           }
        }
 	 }  

	public void show() {
             setContentView(R.layout.login);
      	     findViewsById();
             initView();
             setListener();                      
	}
	
	private void findViewsById() {
		view_userName = (EditText) findViewById(R.id.login_emailAddressEdit);
		view_password = (EditText) findViewById(R.id.login_PasswordEdit);
		view_rememberMe = (CheckBox) findViewById(R.id.login_rememberMe);
		view_loginSubmit = (Button) findViewById(R.id.login_buttonLogin);
		view_loginAbout = (Button) findViewById(R.id.login_buttonWhatsThis);
		if (landFlag) {
			LinearLayout ly = (LinearLayout) findViewById(R.id.login_desktop);
			ly.setBackgroundDrawable(switcher.images.getImagedesktop_land());
			LinearLayout li= (LinearLayout) findViewById(R.id.login_input_land_left);
			li.setBackgroundDrawable(switcher.images.getLogin_input_background_land_left());
		}else{
           FrameLayout ly = (FrameLayout) findViewById(R.id.login_desktop);
           // Before the first layout pass this height is usually 0, so the real maximum comes from
           // later onGlobalLayout calls.
           login_desktop_height=ly.getHeight();
           ly.setBackgroundDrawable(switcher.images.getImagedesktop());           
           login_head = (LinearLayout) findViewById(R.id.login_head);
           login_head.setBackgroundDrawable(switcher.images.getLogin_head());
		}
		// The combined flags give a text field with an email-style keyboard.
		view_userName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_CLASS_TEXT);
		// Both fields report keys to onKey, but only Enter on the password field triggers login.
		view_userName.setOnKeyListener(this);
		view_password.setOnKeyListener(this);
	}

	private void setListener() {
		view_loginSubmit.setOnClickListener(submitListener);
		view_loginAbout.setOnClickListener(loginAboutLstener);
		view_rememberMe.setOnCheckedChangeListener(rememberMeListener);
		// login_head is only looked up in the portrait branch, so the layout listener is added
		// only in portrait.
		if (!landFlag) {
			login_head.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}		
	}

	private OnClickListener submitListener = new OnClickListener() {
		public void onClick(View v) {
			doLoginAction();
		}
	};

	private OnClickListener loginAboutLstener = new OnClickListener(){
		public void onClick(View v) {
			hideSoftKey();
			Uri uri = Uri.parse(getString(R.string.whatsThisURL));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}		
     };
     
     private OnCheckedChangeListener rememberMeListener = new OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The toast appears only when the box is checked, not when it is cleared.
			if (view_rememberMe.isChecked()) {
				Toast toast = Toast.makeText(
						LoginController.this,
						dmFileSystem
								.getLocalizedString(R.string.loginView_toastRemember),
						Toast.LENGTH_SHORT);
		        toast.show();
			}
		}
     };
	
	private void doLoginAction() {
		hideSoftKey();
		// Only an empty user name is rejected here; an empty password still goes to login.
		if (view_userName.getText().length() == 0) {
			Toast toast = Toast.makeText(
					this,
					dmFileSystem
							.getLocalizedString(R.string.loginView_toastEmailAddress),
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			// The dialog is created once and reused on later attempts; the last two arguments make
			// it indeterminate and cancelable.
			if (proDialog == null) {
				proDialog = ProgressDialog.show(this, dmFileSystem
						.getLocalizedString(R.string.loginView_toastConnecting),
						dmFileSystem
								.getLocalizedString(R.string.loginView_toastConnectingWaiting),
						true, true);
			} else {
				proDialog.show();
			}
			// log in off the UI thread
			Thread loginThread = new Thread(new LoginFailureHandler());
			loginThread.start();
		}
	}

	/**
	 * Handles both outcomes: it reads both fields, calls dmFileSystem.login with the remember-me
	 * choice, and either moves on to TabController or hands the FSError to loginHandler.
	 */
	class LoginFailureHandler implements Runnable {
		public void run() {
			String userName = view_userName.getText().toString();
			String password = view_password.getText().toString();
			boolean isRememberMe = isRememberMe();
			FSError fseResult=dmFileSystem.login(userName, password, isRememberMe);
			KSLog.d(this.toString(), "validateLogin");
			if (FSError.FSE_OK == fseResult) {
				Intent intent = new Intent();
				intent.setClass(LoginController.this, TabController.class);
				startActivity(intent);
				if (proDialog != null) {
					proDialog.dismiss();
				}
				// Switcher is told about the login before finish() closes this activity.
				switcher.doLogin();
				finish();
			} else {
				Message message = new Message();
				Bundle bundle = new Bundle();
				// The key must match the one handleMessage reads back with getSerializable.
				bundle.putSerializable("FSError", fseResult);			
				message.setData(bundle);
				loginHandler.sendMessage(message);
			}
		}
	}
	
	// Shows the login error and resets the input fields
	Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
            FSError fseResult=(FSError) bundle.getSerializable("FSError");
			String errorMsg;
			Toast toast = null;
			// Only FSE_NAME_PASSWORD_ERROR gets its own text; every other FSError value shows the
			// network error text.
			switch (fseResult) {
            case FSE_NAME_PASSWORD_ERROR:
				errorMsg = dmFileSystem
						.getLocalizedString(R.string.loginView_toastNamePasswordError);
				toast = Toast.makeText(LoginController.this, errorMsg,
						Toast.LENGTH_SHORT);
				break;
			default:
				errorMsg = dmFileSystem
						.getLocalizedString(R.string.loginView_toastNetError);
				toast = Toast.makeText(LoginController.this, errorMsg,
						Toast.LENGTH_SHORT);
				break;
			}
			toast.show();
			
			// With remember-me on, the password is cleared only if the file system reports no
			// login, and the name is kept; with it off, both fields are cleared.
			if (isRememberMe()) {
				if(!dmFileSystem.isLoggedin()) {
					view_password.setText("");
				}
			} else {
				view_userName.setText("");
				view_password.setText("");
			}
			if (proDialog != null) {
				proDialog.dismiss();
			}
		}
	};

	private boolean isRememberMe() {
		return view_rememberMe.isChecked();
	}

	private void initView() {
		String userName = dmFileSystem.getName();
		String password = dmFileSystem.getPassword();
		// Credentials count as remembered when both are non-null; empty strings still check the
		// box but are not copied into the fields, so name "a@b" with password "" fills only the
		// name and leaves focus where it is.
		boolean isRememberMe = (userName != null && password != null);
		if (isRememberMe) {
			view_rememberMe.setChecked(true);
			KSLog.d(this.toString(), "userName=" + userName);
			if (!"".equals(userName)) {
				view_userName.setText(userName);
			}
			if (!"".equals(password)) {
				view_password.setText(password);
				view_rememberMe.setChecked(true);
			}
			// With a password already present, focus moves to the submit button so the user can
			// log in at once.
			if (view_password.getText().toString().length() > 0) {
				view_loginSubmit.requestFocus();
			}
		} else {
			view_userName.setHint("yourname@domain.com");
			view_password.setHint("yourpassword");
		}
	}

	public void cleanUpUserinfo() {
		view_userName.setText("");
		if(!isRememberMe())
			view_userName.setText("");
	}

	/**
	 * Only an Enter key-down on the password field is consumed; every other key returns false so
	 * the normal handling continues.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				if (v == view_password) {
					view_loginSubmit.requestFocus();
					doLoginAction();
					return true;
				}
			}
		}
		return false;
	}

	private void hideSoftKey() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The password field's window token hides the keyboard for the whole window, including the
		// user name field.
		imm.hideSoftInputFromWindow(view_password.getWindowToken(), 0);
	}
}
