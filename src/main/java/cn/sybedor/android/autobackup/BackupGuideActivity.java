/*
 * Shows a one-time prompt that turns on automatic backup. The close button simply finishes. The
 * start button requests SERVICE_ACTION_START_BACKUP, and handleAction then calls startBackup with
 * the service holder. startBackup switches on every available backup entry, stores the Wi-Fi-only
 * choice from the check box and enables backup for the current account.
 */
package cn.sybedor.android.autobackup;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.sybedor.service.ServiceHolder;
import cn.sybedor.android.BaseActivity;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.IBackupService;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.widget.TitleBarStyle;
import cn.sybedor.widget.ActionItem;
import cn.norvavio.livespace.R;

import java.util.List;

public class BackupGuideActivity extends BaseActivity 
							  implements View.OnClickListener{
	
	private static final int SERVICE_ACTION_START_BACKUP=1000;
	
	private ImageView startButton;
	private ImageView closeButton;

	private CheckBox onlyWifiCheck;
	
	/**
	 * Reads the account's config once and writes back only the entries whose enabled flag changes,
	 * so entries already on or not available are never passed to update. On any exception the
	 * error is logged and finish is skipped, so the guide stays open.
	 */
	private void startBackup(ServiceHolder service) {
		try {
			String uid=getAccount();
			IBackupService backupService=service.getBackupService();
			UserBakConfig config = backupService.getUserConfig(uid);
			
			List<BakInfo> baks = config.getBaks();
			for(BakInfo info:baks){
				if(info.isAvailable() && !info.enabled){
						info.enabled=true;
						backupService.update(uid, info);
				}
			}
			// The Wi-Fi choice and the global switch are written after the per-entry updates, and
			// the screen closes only once all of these calls return without throwing.
			backupService.setOnlyWifi(uid, onlyWifiCheck.isChecked());
			backupService.setEnabled(uid, true);
			finish();
		} catch (Exception e) {
			Log.w("BackupGuideActivity", e);

		}
	}
	
	private void initViews(){
		closeButton = (ImageView) findViewById(R.id.btn_close);
		startButton = (ImageView) findViewById(R.id.btn_startbackup);
		onlyWifiCheck = (CheckBox) findViewById(R.id.check_only_wifi);
		
		closeButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
	}
	
	@Override
	protected void handleAction(int action, ServiceHolder service,
			Object[] params) {
		switch (action) {
		case SERVICE_ACTION_START_BACKUP:
			startBackup(service);
			break;
		default:
			break;
		}
	}
	

	@Override
	public boolean onActionItemClick(ActionItem item, int position) {
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.backup_guide_layout;
	}
    
	@Override
    public boolean isEnabledAt(int position) {
        return false;
    }


	@Override
	public TitleBarStyle getTitleBarStyle() {
		return null;
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			onBackPressed();
			break;
		case R.id.btn_startbackup:
			// Runs startBackup through handleAction, which receives the ServiceHolder it needs.
			performOperation(SERVICE_ACTION_START_BACKUP);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}
}
