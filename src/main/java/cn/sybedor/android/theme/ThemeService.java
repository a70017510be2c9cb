/*
 * Downloads and installs the themes listed in an intent on the IntentService worker thread. Each
 * ThemeInfo URL is saved in the storage theme directory as <index>.zip, checked so no entry
 * unpacks outside the internal theme directory, unzipped there, and registered in main.ini under
 * its date range. ThemeManager then reloads so the new files and dates take effect.
 */
package cn.sybedor.android.theme;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import cn.sybedor.android.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipException;

public class ThemeService extends IntentService {
	
	/**
	 * Latest end date written as update_time; it persists across intents while this service
	 * instance lives.
	 */
	private String lastUpdateTime = null;

	public ThemeService(){
		this("ThemeService");
	}
	
	public ThemeService(String name) {
		super(name);
	}
	
	private void installTheme(File theme, ThemeInfo info) {
		String dest = ThemeUtils.getInternalThemeDir(getApplicationContext());
		Log.d("ThemeService", theme.getAbsolutePath());
		Log.d("ThemeService", dest);
		try {
			if (theme != null && theme.exists()) {
				ArrayList<String> files = ZipUtils.getEntryNames(theme);
				if (files != null) {
					for (String fileName : files) {
						// One escaping entry aborts the whole install before anything is unzipped,
						// so nothing from that archive reaches the directory.
						if (fileName != null && !isInsideDir(dest, fileName)) {
							Log.e("ThemeService", "zip entry outside theme dir: " + fileName);
							return;
						}
					}
				}
				ZipUtils.unzip(theme, dest);
				
				String themeDir = null;
				if (files != null && files.size() > 0) {
					for (String fileName : files) {
						// The theme subdirectory is the entry's prefix before theme.ini, e.g.
						// "spring/theme.ini" gives "spring/". With several matches the last wins;
						// a theme.ini at the archive root does not match, leaving themeDir null.
						if (fileName != null && fileName.endsWith(File.separator + "theme.ini")) {
							themeDir = fileName.substring(0, fileName.lastIndexOf("theme.ini"));
						}
					}
				}
				
				if( info.getBegin() != null ) {
					String begin = info.getBegin();
					String end = null;
					// A blank end makes a one-day range, e.g. begin and end both D give index key
					// "D-D".
					if( info.getEnd() != null && info.getEnd().trim().length() != 0)
						end = info.getEnd();
					else
						end = begin;
					
					File mainFile = new File(dest + "main.ini");
					ThemeIniFile mainIni = new ThemeIniFile(mainFile);
					mainIni.setValue("index", begin + "-" + end, themeDir);
	
					// update_time is replaced when nothing is stored yet or when
					// ThemeUtils.compareDate ranks the stored value below this theme's end.
					if (lastUpdateTime == null || ThemeUtils.compareDate(lastUpdateTime, info.getEnd(), "yyyyMMdd") < 0) {
						lastUpdateTime = info.getEnd();
					}
					mainIni.setValue("info", "update_time", lastUpdateTime);
				}
			}
		} catch (ZipException e) {
			Log.e("ThemeService",  "zip error", e);
		} catch (IOException e) {
			Log.e("ThemeService", "write ini error", e);
		}
	}

	private static boolean isInsideDir(String dir, String entryName) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = new File(dir, entryName).getCanonicalPath();
		// Canonical paths resolve ".." and links; the separator is appended so a sibling such as
		// themes2 does not pass as inside themes.
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Parcelable[] themes = (Parcelable[])intent.getParcelableArrayExtra("theme_infos");
		if( themes == null )
			return;
		String dir = ThemeUtils.getStorageThemeDir(getApplicationContext());
		InputStream is = null;
		FileOutputStream out = null;
		int i = 0;
		for(Parcelable theme : themes){
			ThemeInfo themeInfo = (ThemeInfo)theme;
			try {
				HttpURLConnection conn = (HttpURLConnection)new URL(themeInfo.getUrl()).openConnection();
				conn.connect();
				is = conn.getInputStream();
				// Files are named by position in the array, so each intent overwrites the previous
				// intent's downloads.
				File file = new File(dir + i + ".zip");
				if (file.exists())
					file.delete();
				out = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				while (true) {
				    int flag = is.read(buffer, 0, buffer.length);
				    if (flag == -1)
				    	break;
				    out.write(buffer, 0, flag);
		        }
				
				// Flushed before installTheme reads the archive, since the stream is closed only
				// in finally.
				out.flush();
				installTheme(file, themeInfo);
			} catch (IOException e) {
				Log.e("ThemeService", "download theme error", e);
			}finally{
				if( is != null ){
					try{
						is.close();
					}catch(IOException e){
						Log.e("ThemeService", "close inputstream error", e);
					}
				}
				if( out != null ){
					try{
						out.close();
					}catch(IOException e){
						Log.e("ThemeService", "close fileoutputstream error", e);
					}
				}
			}
			i++;
		}
		ThemeManager.getInstance(getApplicationContext()).reload();
	}

}
