/*
 * Loads an INI file once in the constructor and serves lookups from memory: load feeds each line
 * to parseLine, which files key=value pairs into the Properties of the most recent [section].
 */
package cn.sybedor.android.theme;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class IniReader {

	protected HashMap sections = new HashMap();
	Properties currentSection = null;
	private ArrayList sectionNames = new ArrayList();

	public IniReader(String filePath) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filePath));
			load(reader);
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	private void parseLine(String line) {
		line = line.trim();
		if (line.matches("\\[.*\\]")) {
			// A repeated header replaces the earlier section's Properties, so only the keys of its
			// last block remain.
			String secName = line.replaceFirst("\\[(.*)\\]", "$1");
			currentSection = new Properties();
			sections.put(secName, currentSection);
			if (!sectionNames.contains(secName))
				sectionNames.add(secName);
		} else if (line.matches(".*=.*")) {
			if (currentSection != null) {
				// The split is at the first '=' with no trimming around it, so "a = b" stores key
				// "a " and value " b"; pairs before any header are ignored.
				int i = line.indexOf('=');
				String name = line.substring(0, i);
				String value = line.substring(i + 1);
				currentSection.setProperty(name, value);
			}
		}
	}

	public String getValue(String section, String name) {
		// Returns null both for an unknown section and for an unknown key; section names match
		// case-sensitively.
		Properties p = (Properties) sections.get(section);
		if (p == null)
			return null;

		String value = p.getProperty(name);
		return value;
	}

	public Properties getSection(String sectionName) {
		return (Properties) sections.get(sectionName);
	}

	protected void load(BufferedReader reader) throws IOException {
		String line = null;
		while ((line = reader.readLine()) != null) {
			parseLine(line);
		}
	}

}
