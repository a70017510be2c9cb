/*
 * A popup panel that offers file upload, a link to more settings, and a choice of three network
 * modes: full speed, on demand and offline. initialize inflates the optset_pop layout, checks the
 * radio button that matches the current switcher state and shows that mode's summary. Each radio
 * click updates the summary and writes the chosen mode back through saveSetting. The button
 * listeners cast the context to TabController, close its popup, and then either open the file list
 * upload view or show an InfomationController inside a fullscreen dialog that is built once.
 */
package cn.norvavio.livespace;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.norvavio.livespace.fs.DmFileSystem;

public class SettingController extends LinearLayout{
	/**
	 * Kept for the TabController casts in the button listeners and for reading the orientation and
	 * window service.
	 */
	public Context context;
	public InfomationController infoView;
	public Dialog infoDialg;
	private View view;
	private Button fileUpload;
	private Button moreSetting;
	/**
	 * Popup width in pixels, set by calculateSettingHW.
	 */
	public int setting_width;
	private Switcher switcher;
	private DmFileSystem dmFileSystem;
	
	public SettingController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public SettingController(Context context) {
		super(context);
		initialize(context);
	}
	
	private void initialize(Context context){
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.optset_pop,null);
		fileUpload = (Button) view.findViewById(R.id.file_upload);
		fileUpload.setOnClickListener(fileUploadLstener);
		moreSetting = (Button) view.findViewById(R.id.setting_button);
		moreSetting.setOnClickListener(moreSettingLstener);
		
		switcher = (Switcher) context.getApplicationContext();
		dmFileSystem=switcher.getFileSystem();		

		RadioButton radio1 = (RadioButton) view.findViewById(R.id.fullspeed);
		RadioButton radio2 = (RadioButton) view.findViewById(R.id.ondemand);
		RadioButton radio3 = (RadioButton) view.findViewById(R.id.offline);
		String slogan2Text = "";
		// Offline takes priority: the on-demand flag is read only when forceOffline is false.
		if(switcher.fileSystem.forceOffline){
			slogan2Text = dmFileSystem
					.getLocalizedString(R.string.networkView_offlineSummary);
			radio3.setChecked(true);
		}else{
			// A value of 0 means full speed; any other value selects on demand.
			if(switcher.settings.isInternetOnDemand==0){
				slogan2Text = dmFileSystem
				      .getLocalizedString(R.string.networkView_fullSpeedSummary);
				radio1.setChecked(true);
			}else{
				slogan2Text = dmFileSystem
				      .getLocalizedString(R.string.networkView_onDemandSummary);
				radio2.setChecked(true);
			}
		}			
		radio1.setOnClickListener(radioButtonLstener);
		radio2.setOnClickListener(radioButtonLstener);
		radio3.setOnClickListener(radioButtonLstener);
		
		TextView textview = (TextView) view.findViewById(R.id.textview);
		textview.setText(slogan2Text);
		addView(view);
		
		// Must run after addView: the view was inflated with a null root, and addView is what
		// gives it the layout params that calculateSettingHW changes.
		calculateSettingHW();

		// The dialog and its content are created once here and then reused on every show.
		infoView = new InfomationController(context,this);
		infoDialg = new Dialog(context, R.style.Dialog_Fullscreen);
		infoDialg.setContentView(infoView);
	}
	
	public void initInfoView(boolean landFlag){
		infoView.initView(landFlag);
	}

	public void dismissInfoDialg(){
		infoDialg.dismiss();
	}	
	private OnClickListener moreSettingLstener  = new OnClickListener(){
		public void onClick(View v) {
			boolean landFlag = Configuration.ORIENTATION_LANDSCAPE==context.getResources().getConfiguration().orientation;
			// The info view is rebuilt only when the orientation differs from the one it was last
			// built for.
			if(infoView.landFlag!=landFlag)
				initInfoView(landFlag);
			((TabController)context).optPopWindow.dismiss();  
			infoDialg.show();
	    }
  };
   /*
    * Opens the file upload view.
    */
  private OnClickListener fileUploadLstener  = new OnClickListener(){
	  public void onClick(View v) {
		  ((TabController)context).optPopWindow.dismiss();
		  ((TabController)context).fileListView.selectedFile(switcher.getString(R.string.ListView_UploadViewFileID)); 
	  }
  };	
  /*
   * Shows the summary of the selected network mode and saves it.
   */
  private OnClickListener radioButtonLstener  = new OnClickListener(){
		public void onClick(View v) {
			int radioButtonId = v.getId();
			String explanation = "";
			// The summary follows the clicked button's id; saveSetting then reads the group's
			// checked id on its own.
			if (radioButtonId == R.id.fullspeed) {
				explanation = dmFileSystem
						.getLocalizedString(R.string.networkView_fullSpeedSummary);
			} else if (radioButtonId == R.id.ondemand) {
				explanation = dmFileSystem
						.getLocalizedString(R.string.networkView_onDemandSummary);
			} else if (radioButtonId == R.id.offline) {
				explanation = dmFileSystem
						.getLocalizedString(R.string.networkView_offlineSummary);
			}
			TextView textview = (TextView)view.findViewById(R.id.textview);
			textview.setText(explanation);
			saveSetting();
		}
 };
	
	public void calculateSettingHW() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHight = windowManager.getDefaultDisplay().getHeight();

		ViewGroup.LayoutParams p = view.getLayoutParams();
		// XGA uses 260 dp scaled by density and rounded up, so a density of 1.5 gives 390 px;
		// otherwise the width is the shorter screen side, so 480x800 gives 480.
		if (Switcher.XGA){
			setting_width = 260;
			setting_width = (int)Math.ceil(setting_width*switcher.metrics.density);
		}
		else{
			setting_width = Math.min(screenHight, screenWidth);
		}
		p.width = setting_width;
		view.setLayoutParams(p);
	}
	public void saveSetting(){
		RadioGroup radiogroup = (RadioGroup) view.findViewById(R.id.radiogroup);
		int checkedId = radiogroup.getCheckedRadioButtonId();
		if (checkedId == R.id.fullspeed) {
			// Full speed and on demand differ only in the on-demand flag and whether the auto
			// synchronizer is enabled.
			switcher.settings.isForceOffline = 0;
			switcher.settings.isInternetOnDemand = 0;
			switcher.fileSystem.forceOffline =  false;
			switcher.fileSystem.setEnableAutoSynchronizer(true);
		} else if (checkedId == R.id.ondemand) {
			switcher.settings.isForceOffline = 0;
			switcher.settings.isInternetOnDemand = 1;
			switcher.fileSystem.forceOffline =  false;
			switcher.fileSystem.setEnableAutoSynchronizer(false);
		} else if (checkedId == R.id.offline) {
			// Offline leaves isInternetOnDemand and the synchronizer as they were; initialize
			// checks forceOffline first, so the old on-demand value has no effect while offline is
			// set.
			switcher.settings.isForceOffline = 1;
			switcher.fileSystem.forceOffline = true;
		}
	}
}
