/*
 * Stand-in for the theme server that cn.sybedor.android.theme.ThemeApi asks (the real one can't
 * be had here), served as part of CloudServer: it hands this class /api/androidTheme and
 * /themes/. The list is themes/themes.txt beside this file, a line per theme: its folder (beside
 * the list), the first and the last day it is shown (yyyyMMdd). Each theme's zip is made from its
 * folder on request, the folder's name as the zip's top folder, which is where ThemeService looks
 * for theme.ini.
 */
package cloudserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Themes {
	private final File mList;

	Themes(File list) {
		mList = list;
	}

	/** The list (every theme not over before utime, the client's last update day) or a zip. */
	Object serve(String base, String api, Map<String, String> p) throws IOException {
		List<String[]> themes = read();
		if (api.startsWith("/themes/")) {
			String n = api.substring("/themes/".length()).replaceFirst("\\.zip$", "");
			if (!n.matches("\\d+") || Integer.parseInt(n) >= themes.size())
				throw new CloudServer.Fail(240404, "No such theme");
			return zip(new File(mList.getParentFile(), themes.get(Integer.parseInt(n))[0]));
		}
		String utime = p.getOrDefault("utime", "");
		List<Object> info = new ArrayList<Object>();
		for (int i = 0; i < themes.size(); i++) {
			String[] t = themes.get(i);
			if (t[2].compareTo(utime) >= 0)
				info.add(CloudServer.map("url", base + "/themes/" + i + ".zip", "begin", t[1], "end", t[2]));
		}
		return CloudServer.map("result", "ok", "info", info);
	}

	/** The list's lines as {folder, begin, end}. */
	private List<String[]> read() throws IOException {
		List<String[]> themes = new ArrayList<String[]>();
		for (String line : Files.readAllLines(mList.toPath(), StandardCharsets.UTF_8)) {
			String[] t = line.trim().split("\\s+");
			if (!line.startsWith("#") && t.length == 3)
				themes.add(t);
		}
		return themes;
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		Path root = folder.toPath().getParent();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder.toPath())) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		for (Path file : files) {
			zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
			zip.write(Files.readAllBytes(file));
		}
		zip.close();
		return out.toByteArray();
	}
}
