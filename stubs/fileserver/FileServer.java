/*
 * Stand-in for the file-space server, which can't be had here: a small working replacement on the
 * JDK's HTTP server, listening on loopback only. It serves a folder of files, one sub-folder per
 * user: the /xsvr calls of the client (login, dir, getItemInfo, requestDownload, requestUpload,
 * newFile, newFolder, delete, getSpace, asmGetAllSharedFiles, asmGetSharedFileInfo), the download
 * and upload URLs it hands out, the conversion service (/dsagent: a zip holding an .html) and the
 * report URL (/report). Users come from users.txt beside this file ("name password nickname
 * email" a line); shares from <data>/shares.txt ("owner<TAB>path<TAB>toUser<TAB>right" a line).
 * Start: java -cp target/test-classes fileserver.FileServer [port [dataFolder [usersFile]]]
 */
package fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileServer {
	public static final long QUOTA = 1024L * 1024 * 1024;

	private final File data;
	private final String base;
	private final HttpServer server;
	private final Map<String, String[]> users = new HashMap<>(); // name -> password, nickname, email
	private final Map<String, String> tokens = new HashMap<>(); // token -> name
	private final Map<String, File> stubs = new HashMap<>(); // stub -> file
	public final List<String> reports = new ArrayList<>();

	public FileServer(int port, File data, File usersFile) throws IOException {
		this.data = data.getCanonicalFile();
		for (String line : Files.readAllLines(usersFile.toPath())) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 4 && !line.startsWith("#")) {
				users.put(f[0], new String[] { f[1], f[2], f[3] });
				new File(this.data, f[0]).mkdirs();
			}
		}
		base = "http://127.0.0.1:" + port;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File dataDir = new File(args.length > 1 ? args[1] : "target/fileserver-data");
		File usersFile = new File(args.length > 2 ? args[2] : "stubs/fileserver/users.txt");
		new FileServer(port, dataDir, usersFile);
		System.out.println("file server on 127.0.0.1:" + port + ", serving " + dataDir);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] reply;
		String type = "text/xml; charset=utf-8";
		try {
			if (path.startsWith("/xsvr/")) {
				String func = path.substring(6).replace("/", "");
				Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new java.io.ByteArrayInputStream(body)).getDocumentElement();
				reply = xml(call(func, req));
			} else if (path.equals("/dl")) {
				File f = stubs.get(q.get("stub"));
				if (f == null || !f.isFile()) {
					send(ex, 404, new byte[0], type);
					return;
				}
				reply = Files.readAllBytes(f.toPath());
				type = "application/octet-stream";
			} else if (path.equals("/ul")) {
				reply = xml(upload(stubs.get(q.get("stub")), body, q));
			} else if (path.equals("/dsagent")) {
				reply = convert(q);
				type = reply[0] == 'P' ? "application/zip" : type;
			} else if (path.equals("/report")) {
				reports.add(ex.getRequestURI().getRawQuery());
				reply = new byte[0];
				type = "text/plain";
			} else {
				send(ex, 404, new byte[0], type);
				return;
			}
		} catch (Exception e) {
			reply = xml("<xLive result=\"clientBadParams\"/>");
		}
		send(ex, 200, reply, type);
	}

	private String call(String func, Element req) throws Exception {
		if (func.equals("login")) {
			String name = text(req, "user");
			String[] u = users.get(name);
			if (u == null || !u[0].equals(text(req, "password")))
				return "<xLive result=\"accountNotMatch\"/>";
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, name);
			return "<xLive result=\"ok\"><token>" + token + "</token><nickName>" + esc(u[1])
					+ "</nickName><userId>" + name + "</userId></xLive>";
		}
		String user = tokens.get(text(req, "token"));
		if (user == null)
			return "<xLive result=\"clientNoLogin\"/>";
		File home = new File(data, user);
		String id = text(req, "fileId");
		File f = id == null || id.isEmpty() ? home : file(id);
		StringBuilder sb = new StringBuilder("<xLive result=\"ok\">");
		switch (func) {
		case "dir":
			if (f == null || !f.isDirectory() || !canRead(user, f))
				return "<xLive result=\"targetNotExist\"/>";
			for (File c : sorted(f))
				sb.append("<file>").append(record(c, false)).append("</file>");
			return sb.append("</xLive>").toString();
		case "getItemInfo":
		case "asmGetSharedFileInfo":
			if (f == null || !f.exists() || f.equals(home) || !canRead(user, f))
				return "<xLive result=\"targetNotExist\"/>";
			sb.append(record(f, false));
			if (func.startsWith("asm"))
				for (String[] s : shares())
					if (s[2].equals(user) && isUnder(f, shared(s)))
						sb.append(sharer(s[0], s[3]));
			return sb.append("</xLive>").toString();
		case "requestDownload":
			if (f == null || !f.isFile() || !canRead(user, f))
				return "<xLive result=\"targetNotExist\"/>";
			String stub = UUID.randomUUID().toString().replace("-", "");
			stubs.put(stub, f);
			return sb.append("<url>" + base + "/dl?</url><stub>" + stub + "</stub><fileName>" + esc(f.getName())
					+ "</fileName></xLive>").toString();
		case "requestUpload":
			if (f == null || !f.isFile() || !canWrite(user, f))
				return "<xLive result=\"targetNotExist\"/>";
			String ustub = UUID.randomUUID().toString().replace("-", "");
			stubs.put(ustub, f);
			return sb.append("<stub>" + ustub + "</stub><url>" + base + "/ul?x=1</url></xLive>").toString();
		case "newFile":
		case "newFolder":
			String pid = text(req, "parentId");
			File parent = pid == null || pid.isEmpty() ? home : file(pid);
			String name = text(req, "name");
			if (parent == null || !parent.isDirectory() || !canWrite(user, parent) || name == null
					|| name.isEmpty() || name.contains("/") || name.startsWith(".."))
				return "<xLive result=\"clientBadParams\"/>";
			File n = new File(parent, name);
			if (!n.exists() && !(func.equals("newFolder") ? n.mkdir() : n.createNewFile()))
				return "<xLive result=\"storageError\"/>";
			return sb.append("<fileId>" + id(n) + "</fileId></xLive>").toString();
		case "delete":
			if (f == null || !f.exists() || f.equals(home) || !canWrite(user, f))
				return "<xLive result=\"targetNotExist\"/>";
			delete(f);
			return "<xLive result=\"ok\"/>";
		case "getSpace":
			return sb.append("<total>" + QUOTA + "</total><used>" + size(home) + "</used></xLive>").toString();
		case "asmGetAllSharedFiles":
			boolean toMe = "ToMe".equals(text(req, "type"));
			Map<File, StringBuilder> items = new HashMap<>();
			List<File> order = new ArrayList<>();
			for (String[] s : shares()) {
				File root = shared(s);
				if (!root.exists() || !(toMe ? s[2].equals(user) : s[0].equals(user)))
					continue;
				if (!items.containsKey(root)) {
					items.put(root, new StringBuilder());
					order.add(root);
				}
				items.get(root).append(toMe ? sharer(s[0], s[3]) : sharer(s[2], s[3]));
			}
			for (File root : order) {
				sb.append("<file>").append(record(root, true)).append(items.get(root)).append("</file>");
				if (toMe)
					descendants(root, sb);
			}
			return sb.append("</xLive>").toString();
		default:
			return "<xLive result=\"clientNoMethod\"/>";
		}
	}

	/** The multipart body's file part replaces the file, if its size and sha1 are those announced. */
	private String upload(File f, byte[] body, Map<String, String> q) throws Exception {
		if (f == null)
			return "<xLive result=\"badStub\"/>";
		String s = new String(body, StandardCharsets.ISO_8859_1);
		int start = s.indexOf("\r\n\r\n") + 4;
		int end = s.lastIndexOf("\r\n--");
		if (start < 4 || end < start)
			return "<xLive result=\"clientBadParams\"/>";
		byte[] content = java.util.Arrays.copyOfRange(body, start, end);
		if (content.length != Long.parseLong(q.get("uploadSize")) || !sha1(content).equals(q.get("uploadSha1")))
			return "<xLive result=\"dataOperationFailed\"/>";
		Files.write(f.toPath(), content);
		return "<xLive result=\"ok\"/>";
	}

	/** A zip holding <name>.html that wraps the file's text, or a dsAgent error document. */
	private byte[] convert(Map<String, String> q) throws Exception {
		String user = tokens.get(q.get("token"));
		File f = q.get("fileId") == null ? null : file(q.get("fileId"));
		if (user == null || f == null || !f.isFile() || !canRead(user, f))
			return xml("<dsAgent result=\"targetNotExist\"/>");
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("x.html"));
			zip.write(("<html><head><meta charset=\"utf-8\"><title>" + esc(f.getName()) + "</title></head><body><pre>"
					+ esc(text) + "</pre></body></html>").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	// ids: "f" + hex of the path below the data folder, so they stay the same across restarts
	private String id(File f) {
		String rel = data.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		StringBuilder sb = new StringBuilder("f");
		for (byte b : rel.getBytes(StandardCharsets.UTF_8))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private File file(String id) throws IOException {
		if (!id.matches("f([0-9a-f]{2})+"))
			return null;
		byte[] b = new byte[(id.length() - 1) / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(id.substring(1 + 2 * i, 3 + 2 * i), 16);
		File f = new File(data, new String(b, StandardCharsets.UTF_8)).getCanonicalFile();
		return f.toPath().startsWith(data.toPath()) && !f.equals(data) ? f : null;
	}

	private String owner(File f) {
		return data.toPath().relativize(f.toPath()).getName(0).toString();
	}

	private boolean isUnder(File f, File root) {
		return f.toPath().startsWith(root.toPath());
	}

	private File shared(String[] s) {
		return new File(new File(data, s[0]), s[1]);
	}

	private boolean canRead(String user, File f) throws IOException {
		if (owner(f).equals(user))
			return true;
		for (String[] s : shares())
			if (s[2].equals(user) && isUnder(f, shared(s)))
				return true;
		return false;
	}

	private boolean canWrite(String user, File f) throws IOException {
		if (owner(f).equals(user))
			return true;
		for (String[] s : shares())
			if (s[2].equals(user) && "2".equals(s[3]) && isUnder(f, shared(s)))
				return true;
		return false;
	}

	private List<String[]> shares() throws IOException {
		List<String[]> r = new ArrayList<>();
		File f = new File(data, "shares.txt");
		if (f.isFile())
			for (String line : Files.readAllLines(f.toPath())) {
				String[] s = line.split("\t");
				if (s.length == 4 && users.containsKey(s[0]) && users.containsKey(s[2]))
					r.add(s);
			}
		return r;
	}

	private String sharer(String name, String right) {
		String[] u = users.get(name);
		return "<sharer><nickname>" + esc(u[1]) + "</nickname><right>" + right + "</right><userId>" + name
				+ "</userId><email>" + esc(u[2]) + "</email></sharer>";
	}

	/** The item record; parentId is empty for an item in its owner's home, or for a share's root. */
	private String record(File f, boolean shareRoot) {
		File p = f.getParentFile();
		String parentId = shareRoot || p.getParentFile().equals(data) ? "" : id(p);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		long mod = f.lastModified() / 1000 * 1000;
		String sha1 = "";
		try {
			sha1 = f.isFile() ? sha1(Files.readAllBytes(f.toPath())) : "";
		} catch (Exception e) {
		}
		return "<parentId>" + parentId + "</parentId><name>" + esc(f.getName()) + "</name><fileId>" + id(f)
				+ "</fileId><type>" + (f.isDirectory() ? "folder" : "file") + "</type><size>"
				+ (f.isFile() ? f.length() : 0) + "</size><sha1>" + sha1 + "</sha1><modTime>" + df.format(new Date(mod))
				+ "</modTime><fileVer>" + mod + "</fileVer>";
	}

	private void descendants(File dir, StringBuilder sb) {
		for (File c : sorted(dir)) {
			sb.append("<file>").append(record(c, false)).append("</file>");
			if (c.isDirectory())
				descendants(c, sb);
		}
	}

	private static List<File> sorted(File dir) {
		List<File> r = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (!f.getName().equals("shares.txt"))
					r.add(f);
		r.sort(null);
		return r;
	}

	private static long size(File f) {
		long n = f.isFile() ? f.length() : 0;
		for (File c : sorted(f))
			n += size(c);
		return n;
	}

	private static void delete(File f) {
		for (File c : sorted(f))
			delete(c);
		f.delete();
	}

	private static String text(Element root, String tag) {
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (tag.equals(n.getNodeName()))
				return n.getTextContent();
		return null;
	}

	private static String sha1(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("SHA-1").digest(b))
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] xml(String s) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + s).getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
