/*
 * Picks the theme that is active now from main.ini: the [index] keys are day ranges of the form
 * start-end in yyyyMMdd, each mapped to a theme directory, and the first range in Properties hash
 * order that covers the current time sets themeDir, startDate and endDate. update_time from [info]
 * is kept as is. When no range matches, those three fields stay null.
 */
package cn.sybedor.android.theme;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class MainConfig {
	
	private String updateTime;
	private Date startDate;
	private Date endDate;
	private String themeDir;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	public MainConfig(String path) throws IOException {
		load(new IniReader(path));
	}
	
	private void load(IniReader ini) {
		
		updateTime = ini.getValue("info", "update_time");
		
		Properties index = ini.getSection("index");
		
		if( index != null ) {
			Set<Object> keys = index.keySet();
			Date now = new Date(System.currentTimeMillis());
			if( keys != null && keys.size() > 0 ) {
				
				Iterator<Object> it = keys.iterator();
				// Dates carry over between entries when an entry cannot be parsed
				Date start = null;
				Date end = null;
				while( it.hasNext() ) {
					String index_item = (String)it.next();
					// A key with no dash becomes a one-day range, since start and end are both set
					// from the first part; a second part only moves the end.
					String[] tss = index_item.split("-");
					if( tss.length > 0 )
						try {
							end = dateFormat.parse(tss[0]);
							start = end;
						} catch (ParseException e) {
							e.printStackTrace();
						}
					if( tss.length > 1 )
						try {
							end = dateFormat.parse(tss[1]);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					
					// The end day is inclusive: one day in milliseconds is added to its midnight,
					// so a range ending on day D still matches until midnight after D.
					if (start != null && end != null && start.getTime() <= now.getTime() && end.getTime() + 86400000L >= now.getTime()) {
						themeDir = ini.getValue("index", index_item);
						if( themeDir != null && !themeDir.endsWith(File.separator) )
							themeDir = themeDir + File.separator;
						startDate = start;
						endDate = end;
						break;
					}
				}
			}
		}
	}
	
	public String getThemeDir() {
		return themeDir;
	}
	
	public String getUpdateTime() {
		return updateTime;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}

}
