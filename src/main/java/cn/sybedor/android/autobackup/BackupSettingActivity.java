/*
 * Builds a settings screen for the current account's UserBakConfig with four sections: an
 * automatic backup switch, a Wi-Fi-only switch, built-in backup entries and user-added folders.
 * Every read or change of that config goes through performOperation and handleAction, which supply
 * the ServiceHolder. A click posts the item's tag, and onBackupItemClick updates the backup
 * service, then redraws the affected icon or section from freshly read config. A section is
 * redrawn by removing its stored root view from settingsContainer and appending a new one. Folder
 * picking uses LocalFileBrowserActivity with request code 1000, whose result comes back as
 * SERVICE_ACTION_ADD_BACKUPDIRS.
 */
package cn.sybedor.android.autobackup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sybedor.service.ServiceHolder;
import cn.sybedor.android.MidConfig;
import cn.sybedor.android.BaseActivity;
import cn.sybedor.android.collect.StatCollector;
import cn.sybedor.android.filebrowser.activity.LocalFileBrowserActivity;
import cn.sybedor.android.filebrowser.activity.ActionType;
import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.IBackupService;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.setting.SettingItemFactory;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.ActionRequest;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Settings screen for automatic backup. Service work is requested through the action codes below
 * and carried out in handleAction.
 */
public class BackupSettingActivity extends BaseActivity
								   implements View.OnClickListener{
	
	private static final int SERVICE_ACTION_REFRESH_SYS_SECTION=2001;
	private static final int SERVICE_ACTION_REFRESH_SELF_SECTION=2002;
	private static final int SERVICE_ACTION_REFRESH_ONLYWIFI=2003;
	private static final int SERVICE_ACTION_REFRESH_AUTOBACKUP=2004;
	private static final int SERVICE_ACTION_ADD_BACKUPDIRS=2005;
	private static final int SERVICE_ACTION_ITEM_CLICK=2006;
	
	private LinearLayout settingsContainer;
	private SettingItemFactory itemFactory;
	/**
	 * Root views of the two sections that get rebuilt, kept so the next refresh can remove them
	 * from settingsContainer; sysBackupView stays null until a system section is first built.
	 */
	private View	sysBackupView;
	private View  selfBackupView;
	private MidConfig midConfig;
	
	/**
	 * Icons shared by all items: onIcon and offIcon show a switch state, and extendIcon marks the
	 * add-folder item. They are loaded in onCreate before any item is built.
	 */
	private Drawable onIcon;
	private Drawable offIcon;
	private Drawable extendIcon;
	
	/**
	 * Returns the account's backup list with entries removed in place through its iterator. A
	 * non-null isAuto keeps only entries whose isAuto matches it, and any non-null selectedOnly,
	 * whatever its value, keeps only enabled entries. For example, isAuto=false with
	 * selectedOnly=true keeps enabled user folders. Returns null when the list is null or a
	 * service call throws.
	 */
	private List<BakInfo> getFilteredBakInfos(ServiceHolder service,Boolean isAuto,Boolean selectedOnly){
		try {
			String uid=getAccount();
			IBackupService backupService = service.getBackupService();
			UserBakConfig config = backupService.getUserConfig(uid);
			List<BakInfo> baks = config.getBaks();
			if(baks==null){
				return null;
			}
			for(Iterator<BakInfo> i=baks.iterator();i.hasNext();){
				BakInfo bak=i.next();
				boolean isValid=true;
				if(isAuto!=null && bak.isAuto!=isAuto.booleanValue()){
					isValid=false;
				}
				if(selectedOnly!=null && !bak.enabled){
					isValid=false;
				}
				if(!isValid){
					i.remove();
				}
			}
			return baks;
		} catch (Exception e) {
			Logger.e("BackupSetting", e.getMessage(), e);
		}
		return null;
	}
	
	private void onBackupItemClick(ServiceHolder service,String tag) {
		try {
			String uid=getAccount();
			IBackupService backupService=service.getBackupService();
			UserBakConfig config = backupService.getUserConfig(uid);
			// The branch is chosen by the clicked item's tag. The two switches and the add-folder
			// item have fixed tags, and backup entries are tagged with their path, which is why a
			// tag starting with "/" is handled as an entry.
			if("tag_auto_backup".equals(tag)){
				if(config.isEnabled()){
					backupService.setEnabled(uid, false);
					StatCollector.onEvent((Context) BackupSettingActivity.this, "autobackup_off");
				}else{
					backupService.setEnabled(uid, true);
					StatCollector.onEvent((Context) BackupSettingActivity.this, "autobackup_on");
				}
				refreshAutoBackupIcon(service);
			}else if("tag_only_wifi".equals(tag)){
				// The Wi-Fi setting only flips while automatic backup is on, but the icon is
				// refreshed either way so it shows the stored value.
				if(config.isEnabled()){
					backupService.setOnlyWifi(uid, !config.isOnlyWifi());
				}
				refreshOnlyWifiIcon(service);
			}else if("tag_add_folder".equals(tag)){
				// Request code 1000 is the one onActivityResult checks before passing the chosen
				// folders on.
				LocalFileBrowserActivity.start(BackupSettingActivity.this, 
						ActionType.ACTION_BACKUP.toString(),
						null,
						true,
						1000);
			}else if(tag.startsWith("/") && config.isEnabled()){
				BakInfo bakInfo=config.findBakInfo(tag);
				if(bakInfo!=null){
					// Built-in entries are switched on or off and kept, while a user-added folder
					// is removed from the config outright when clicked.
					if(bakInfo.isAuto){
						bakInfo.enabled=!bakInfo.enabled;
						backupService.update(uid, bakInfo);
					}else{
						backupService.remove(uid, bakInfo);
					}
				}
				// Both sections are rebuilt, system first, because each rebuild appends its
				// section at the end of settingsContainer; this order keeps the system section
				// above the user section.
				refreshSysSection(service);
				refreshSelfSection(service);
			}
			
		} catch (Exception e) {
			Logger.d(LOG_TAG, "meet exception when onClick", e);
		}
	}
	
	private void onAddBackupDirs(ServiceHolder service,String[] dirs) {
		// Only a single chosen folder is handled; an array of any other length is ignored without
		// a message.
		if(dirs.length==1){
			try {
				String uid=getAccount();
				IBackupService backupService=service.getBackupService();
				UserBakConfig config=backupService.getUserConfig(uid);
				String dirPath=dirs[0];
				String rootPath=midConfig.getLocalFileRoot();
				// The checks run in order: a folder inside the app's local file root is rejected
				// first, then one for which the config reports a related backup, and only
				// otherwise is a new entry inserted.
				if(FileUtils.isInPath(rootPath, dirPath)){
					Toast.makeText(BackupSettingActivity.this, R.string.backup_in_root, Toast.LENGTH_SHORT).show();
				}else if(config.hasRelatedBak(dirPath)){
					Toast.makeText(BackupSettingActivity.this, R.string.backup_exist, Toast.LENGTH_SHORT).show();
				}else{
					BakInfo newBak=new BakInfo();
					newBak.isAuto=false;
					newBak.enabled=true;
					// The name is the last path segment, so "/sdcard/Music" gives "Music"; for a
					// path without "/", lastIndexOf returns -1 and the whole string is used.
					newBak.name=dirPath.substring(dirPath.lastIndexOf("/")+1);
					newBak.path=dirPath;
					backupService.insert(uid, newBak);
					// The new entry is enabled, so the rebuilt user section, which lists enabled
					// entries only, shows it at once.
					refreshSelfSection(service);
					Toast.makeText(BackupSettingActivity.this, R.string.backup_add_success, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Logger.e("BackupSetting", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Greys out or restores every item the factory has made except the automatic backup switch,
	 * which stays usable so backup can be turned back on. Disabled items get the border colour for
	 * their title text.
	 */
	private void setItemsEnabled(boolean enabled) {
		Collection<View> items = itemFactory.getItems();
		for(View v:items){
			if("tag_auto_backup".equals(v.getTag())){
				continue;
			}
			v.setEnabled(enabled);
			TextView title=(TextView) v.findViewById(R.id.item_info_item_left);
			int textColor=enabled?getResources().getColor(R.color.setting_title_color):getResources().getColor(R.color.setting_border);
			View icon=v.findViewById(R.id.item_info_item_extend);
			icon.setEnabled(enabled);
			title.setTextColor(textColor);
		}
	}
	
	/**
	 * Returns null and leaves sysBackupView unchanged when there are no built-in entries. Position
	 * maps to section state 0 first, 1 middle and 2 last: three entries get 0, 1, 2, while a
	 * single entry gets only 0. The stored view is the container's parent, the whole section that
	 * settingsContainer holds.
	 */
	private View buildSysBackupView(ServiceHolder service){
		View result=null;
		List<BakInfo> sysBakInfos = getFilteredBakInfos(service, true, null);
		if(sysBakInfos!=null && sysBakInfos.size()>0){
			LinearLayout container=itemFactory.createSection(getString(R.string.autobackup_sys_content));
			for(int i=0;i<sysBakInfos.size();i++){
				BakInfo info = sysBakInfos.get(i);
				if(i==0){
					//first item
					container.addView(buildBackupItem(info,0));
				}else if(i==sysBakInfos.size()-1){
					//last item
					container.addView(buildBackupItem(info,2));
				}else{
					//middle item
					container.addView(buildBackupItem(info,1));
				}
			}
			sysBackupView=(View) container.getParent();
			result=sysBackupView;
		}
		return result;
	}

	private View buildSelfBackupView(ServiceHolder service) {
		// The add-folder item always opens this section in state 0, so the enabled user folders
		// after it use only 1 and 2. Two folders get 1 then 2, and with none the section holds
		// just the add-folder item.
		LinearLayout container=itemFactory.createSection(getString(R.string.autobackup_self_content));
		container.addView(createAddFolderItem(0));
		List<BakInfo> selfBakInfos = getFilteredBakInfos(service, false, true);
		for(int i=0;selfBakInfos!=null && i<selfBakInfos.size();i++){
			BakInfo info = selfBakInfos.get(i);
			
			if(i==selfBakInfos.size()-1){
				//last item
				container.addView(buildBackupItem(info, 2));
			}else{
				//middle item
				container.addView(buildBackupItem(info, 1));
			}
		}
		selfBackupView=(View)container.getParent();
		return selfBackupView;
	}

	/**
	 * Built with onIcon; refreshAutoBackupIcon later swaps in the icon that matches the stored
	 * setting.
	 */
	private View createAutoBackupItem(int sectionState) {
		String title=getString(R.string.auto_backup);
		String description=getString(R.string.auto_backup_description);
		View result=itemFactory.createItem(this, null, onIcon, title,description, "tag_auto_backup", sectionState);
		return result;
	}

	
	private View createOnlyWifiItem(int sectionState) {
		String title=getString(R.string.backup_only_wifi);
		String description=getString(R.string.backup_only_wifi_description);
		View result=itemFactory.createItem(this, null,onIcon, title,description, "tag_only_wifi", sectionState);
		return result;
	}
	
	
	private View createAddFolderItem(int sectionState) {
		String title=getString(R.string.backup_add_custom_folder);
		String description=getString(R.string.backup_add_custom_folder_description);
		View result=itemFactory.createItem(this, null,extendIcon, title,description, "tag_add_folder", sectionState);
		return result;
	}
	
	
	/**
	 * Sets the switch icon from the stored flag, then enables or disables the other items to
	 * match, so after a toggle the whole screen reflects the new state.
	 */
	private void refreshAutoBackupIcon(ServiceHolder service){
		try {
			String uid=getAccount();
			UserBakConfig config= service.getBackupService().getUserConfig(uid);
			View view=itemFactory.findItemByTag("tag_auto_backup");
			ImageView icon=(ImageView) view.findViewById(R.id.item_info_item_extend);
			icon.setImageDrawable(config.isEnabled()?onIcon:offIcon);
			setItemsEnabled(config.isEnabled());
		} catch (Exception e) {
			Logger.e("BackupSetting", e.getMessage(), e);
		}
	}
	
	private void refreshOnlyWifiIcon(ServiceHolder service) {
		try {
			String uid=getAccount();
			UserBakConfig config= service.getBackupService().getUserConfig(uid);
			View view=itemFactory.findItemByTag("tag_only_wifi");
			ImageView icon=(ImageView) view.findViewById(R.id.item_info_item_extend);
			icon.setImageDrawable(config.isOnlyWifi()?onIcon:offIcon);
		} catch (Exception e) {
			Logger.e("BackupSetting", e.getMessage(), e);
		}
	}
	
	/**
	 * The old view is removed before rebuilding because buildSysBackupView overwrites
	 * sysBackupView. When the rebuild finds no entries, nothing is added back and sysBackupView
	 * keeps pointing at the removed view.
	 */
	private void refreshSysSection(ServiceHolder service) {
		if(sysBackupView!=null){
			settingsContainer.removeView(sysBackupView);
		}
		View sysView=buildSysBackupView(service);
		if(sysView!=null){
			settingsContainer.addView(sysBackupView);
		}
	}
	
	private void refreshSelfSection(ServiceHolder service) {
		if(selfBackupView!=null){
			settingsContainer.removeView(selfBackupView);
		}
		settingsContainer.addView(buildSelfBackupView(service));
	}
	
	/**
	 * The item shows the entry's name with its path as description and uses the path as its tag,
	 * which onBackupItemClick relies on to find the entry.
	 */
	private View buildBackupItem(BakInfo info, int section) {
		Drawable icon=offIcon;
		if(info.enabled){
			icon=onIcon;
		}
		View result=itemFactory.createItem(this,null,icon,info.name,info.path,info.path,section);
		return result;
	}
	
	/**
	 * System is requested before self so the system section is appended above the user section.
	 * The automatic backup refresh is requested last so that setItemsEnabled can reach the entry
	 * items.
	 */
	private void registerActions() {
		performOperation(SERVICE_ACTION_REFRESH_SYS_SECTION);
		performOperation(SERVICE_ACTION_REFRESH_SELF_SECTION);
		performOperation(SERVICE_ACTION_REFRESH_ONLYWIFI);
		performOperation(SERVICE_ACTION_REFRESH_AUTOBACKUP);
	}

	private View buildAutoBackupSection() {
		LinearLayout container=itemFactory.createSection(getString(R.string.auto_backup));
		// State 3 is used for an item that is alone in its section, as is the Wi-Fi switch below.
		container.addView(createAutoBackupItem(3));
		return (View) container.getParent();
	}
	
	private View buildOnlyWifiSection() {
		LinearLayout container=itemFactory.createSection(getString(R.string.backup_select_net));
		container.addView(createOnlyWifiItem(3));
		return (View)container.getParent();
	}

	/**
	 * The two fixed sections are added directly, while the backup sections need the service and
	 * are built through registerActions, so they come after them.
	 */
	private void initViews() {
		setTitle(R.string.auto_backup_set);
		//init autobackup section
		View autobackupView=buildAutoBackupSection();
		settingsContainer.addView(autobackupView);
		
		//init onlywifi section
		View onlywifiView=buildOnlyWifiSection();
		settingsContainer.addView(onlywifiView);
		
		registerActions();

	}

	@Override
	protected void handleAction(int action, ServiceHolder service,
			Object[] params) {
		switch (action) {
		case SERVICE_ACTION_REFRESH_SYS_SECTION:
			refreshSysSection(service);
			break;
		case SERVICE_ACTION_REFRESH_SELF_SECTION:
			refreshSelfSection(service);
			break;
		case SERVICE_ACTION_REFRESH_ONLYWIFI:
			refreshOnlyWifiIcon(service);
			break;
		case SERVICE_ACTION_REFRESH_AUTOBACKUP:
			refreshAutoBackupIcon(service);
			break;
		case SERVICE_ACTION_ADD_BACKUPDIRS:
			// params[0] holds the String[] placed by onActivityResult or the tag String placed by
			// onClick.
			onAddBackupDirs(service,(String[]) params[0]);
			break;
		case SERVICE_ACTION_ITEM_CLICK:
			onBackupItemClick(service,(String) params[0]);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The title bar's back action leaves the screen the same way as the back key.
	 */
	@Override
	public boolean onActionItemClick(ActionItem item, int position) {
		onBackPressed();
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.layout_settings;
	}

	@Override
    public boolean isEnabledAt(int position) {
        return false;
    }


	@Override
	public TitleBarStyle getTitleBarStyle() {
		return TitleBarStyle.Back;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1000:{
			if(resultCode==RESULT_OK){
				// The picker returns the chosen paths in the "backup_dir_paths" extra, which reach
				// onAddBackupDirs through the service action.
				String[] dirs = data.getStringArrayExtra("backup_dir_paths");
				performOperation(SERVICE_ACTION_ADD_BACKUPDIRS, new Object[]{dirs});
			}
		}
		}
	}

	@Override
	public void onClick(View v) {
		String tag=(String)v.getTag();
		// Any click is refused with a message while external storage is not ready, and items
		// without a tag do nothing.
		if(!StorageUtils.isExternalStorageReady()){
			showMessage(getString(R.string.sdcard_invalid));
		}else if(tag!=null){
			performOperation(SERVICE_ACTION_ITEM_CLICK,new Object[]{tag});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemFactory=new SettingItemFactory(this);
		midConfig=new MidConfig(this);
		settingsContainer=(LinearLayout) findViewById(R.id.layout_settings_infos);
		
		Resources res = getResources();
		// The icons and the item factory must exist before initViews, which creates items with
		// them.
		onIcon = res.getDrawable(R.drawable.bt_on);
		offIcon = res.getDrawable(R.drawable.bt_off);
		extendIcon=res.getDrawable(R.drawable.extend);
		initViews();
		setNavigationAction(new ActionRequest(3003));
	}
}
