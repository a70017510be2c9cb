/*
 * Makes sure an INI file exists before IniFile edits it: a missing file is created holding only
 * empty [info] and [index] headers, because setValue writes keys only into sections already
 * present.
 */
package cn.sybedor.android.theme;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ThemeIniFile extends IniFile {

	public ThemeIniFile(File file) throws IOException {
		super(file);
		if( !file.exists() || !file.isFile() ) {
			file.createNewFile();
			
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(file, true));
				writer.append("[info]\n");
				writer.append("[index]\n");
			} finally {
				if( writer != null )
					writer.close();
			}
		}
	}

}
