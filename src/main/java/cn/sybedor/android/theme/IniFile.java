/*
 * Rewrites an INI file with one key changed: setValue reads every line through parseLine into the
 * shared sections map and sectionNames list, updates the named key in the chosen section, then
 * truncates the file and writes every section back. Sections keep their first-seen order, but keys
 * come out in Properties hash order rather than file order. Lines that are neither headers nor
 * key=value pairs are not written back.
 */
package cn.sybedor.android.theme;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class IniFile {
	private File file = null;
	private HashMap sections = new HashMap();
	private Properties currentSection = null;
	private ArrayList sectionNames = new ArrayList();

	public IniFile(File file) {
		this.file = file;
	}

	private void parseLine(String line) {
		line = line.trim();
		// A trimmed line wrapped in brackets opens a section; a repeated header puts a fresh
		// Properties in the map, so keys from the earlier block are lost while the name keeps its
		// first position.
		if (line.matches("\\[.*\\]")) {
			String secName = line.replaceFirst("\\[(.*)\\]", "$1");
			currentSection = new Properties();
			sections.put(secName, currentSection);
			if (!sectionNames.contains(secName))
				sectionNames.add(secName);
		} else if (line.matches(".*=.*")) {
			if (currentSection != null) {
				int i = line.indexOf('=');
				String name = line.substring(0, i);
				String value = line.substring(i + 1);
				currentSection.setProperty(name, value);
			}
		}
	}

	public void setValue(String section, String name, String value) throws IOException {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = reader.readLine()) != null) {
				parseLine(line);
			}
			
			Properties sectionProp = (Properties)sections.get(section);
			// Only an existing section is updated; if the section is absent the key is written
			// nowhere, which is why ThemeIniFile seeds empty info and index sections.
			if( sectionProp != null ) {
				sectionProp.remove(name);
				sectionProp.put(name, value);
			}
			
			writer = new BufferedWriter(new FileWriter(file));
			if( sections.size() > 0 ) {
				for(String key : (ArrayList<String>) sectionNames) {
					Properties p = (Properties)sections.get(key);
					Enumeration<Object> names = p.keys();  
					writer.append("[" + key + "]" + "\n");
					while(names.hasMoreElements()) {
						String k = (String)names.nextElement();
						if( key.equalsIgnoreCase(section) && k.equalsIgnoreCase(name) )
							writer.append(name + "=" + value + "\n");
						else
							writer.append(k + "=" + p.getProperty(k) + "\n");
					}
				}
			}
		} finally {
			if( writer != null )
				writer.close();
			if (reader != null)
				reader.close();
		}
		
	}
}
