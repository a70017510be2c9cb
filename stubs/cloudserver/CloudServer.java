/*
 * Stand-in for the cloud-drive server that cn.sybedor.android.sdk (ApiClient, ApiClient2) talks
 * to; the real one can't be had here. Plain Java on the JDK's HTTP server, loopback only. It
 * serves exactly the calls the SDK makes, as plain JSON over HTTP, and does the work for real on
 * a folder per user: files and folders, shares between users, public and download links,
 * thumbnails, documents as HTML, change cursors that move on each change, and a push long poll
 * that answers when something changed. Sign-in is a plain stand-in: users and passwords come
 * from users.txt beside this file ("name:password" a line; "qq:<token>:x" lets that QQ token
 * in), each sign-in gets its own token, and a wrong password is refused. Accounts registered
 * through the API live in memory only.
 *
 * Start: mvn -B -q test-compile, then
 *   java -cp target/test-classes cloudserver.CloudServer [port] [data folder] [users file]
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class CloudServer {
	/** The port of the app's setting sybedor_api_server (res/values/sybedor_config.xml). */
	public static final int PORT = 18081;
	static final long QUOTA = 1L << 30, MAX_FILE = 100L << 20, CHECKIN_BONUS = 10L << 20;
	static final List<String> DOCUMENT_TYPES = Arrays.asList(
			"pdf", "doc", "wps", "csv", "prn", "xls", "et", "ppt", "dps", "txt", "rtf");

	/** An answer that isn't 200: the API's error code and its text. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static class User {
		long id, quota = QUOTA, fileSeq, shareSeq;
		String name, password, mobile, email, checkinDay, fileDevice, shareDevice;
		final List<Change> log = new ArrayList<Change>(), shareLog = new ArrayList<Change>();
	}

	/** A change to owner's path (a folder when dir), number seq of the log it is in. */
	static class Change {
		long seq;
		User owner;
		String path;
		boolean dir;
	}

	static class Session {
		String sid, token, secret, device, consumer, root;
		User user;
		long time;
	}

	static class Share {
		String id, path;
		User owner, to;
		boolean write;
	}

	static class Link {
		String path, code, name;
		User owner;
	}

	static class Device {
		User user;
		long file, share;
	}

	/** A path as the asking session sees it, resolved to the owner's folder. */
	class Loc {
		User owner;
		String path, from = "", to = "";

		File file() {
			return new File(folder(owner), path);
		}

		String view(String ownerPath) {
			return to + ownerPath.substring(from.length());
		}
	}

	private final HttpServer mHttp;
	private final File mRoot;
	private final String mBase;
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final Map<String, Session> mSessions = new LinkedHashMap<String, Session>();
	private final List<Share> mShares = new ArrayList<Share>();
	private final Map<String, Link> mLinks = new HashMap<String, Link>();
	private final Map<String, Device> mDevices = new HashMap<String, Device>();
	private final Map<String, String> mMobileCodes = new HashMap<String, String>();
	private final Map<String, User> mWebTokens = new HashMap<String, User>();
	private long mSeq, mLastTime;
	/** The theme server's part (Themes.java) with its list and theme folders. */
	private final Themes mThemes = new Themes(new File("stubs/cloudserver/themes/themes.txt"));

	public CloudServer(int port, File root, File usersFile) throws IOException {
		mRoot = root;
		for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
			int at = line.lastIndexOf(':');
			if (!line.trim().isEmpty() && !line.startsWith("#") && at > 0)
				addUser(line.substring(0, at).trim(), line.substring(at + 1).trim(), null);
		}
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mBase = "http://127.0.0.1:" + mHttp.getAddress().getPort();
		mHttp.setExecutor(Executors.newCachedThreadPool());
		mHttp.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File data = new File(args.length > 1 ? args[1] : "target/cloudserver-data");
		File users = new File(args.length > 2 ? args[2] : "stubs/cloudserver/users.txt");
		new CloudServer(port, data, users).start();
		System.out.println("cloudserver: serving " + data + " on 127.0.0.1:" + port);
	}

	public void start() {
		mHttp.start();
	}

	public void stop() {
		mHttp.stop(0);
	}

	private User addUser(String name, String password, String mobile) {
		User user = new User();
		user.id = mUsers.size() + 1;
		user.name = name;
		user.password = password;
		user.mobile = mobile;
		mUsers.put(name, user);
		return user;
	}

	private File folder(User user) {
		File dir = new File(mRoot, String.valueOf(user.id));
		dir.mkdirs();
		return dir;
	}

	/*======================== HTTP ========================*/

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object reply;
		try {
			Map<String, String> p = params(ex);
			reply = serve(ex, ex.getRequestURI().getPath(), p);
		} catch (Fail f) {
			status = f.code == 240404 ? 404 : f.code >= 500000 ? 503 : 400;
			reply = map("code", f.code, "msg", f.getMessage());
		} catch (Exception e) {
			status = 500;
			reply = map("code", 500000, "msg", String.valueOf(e));
		}
		if (reply == null) {
			ex.sendResponseHeaders(204, -1);
		} else {
			byte[] body = reply instanceof byte[] ? (byte[]) reply
					: json(reply).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", reply instanceof byte[]
					? "application/octet-stream" : "application/json; charset=utf-8");
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(body);
			}
		}
		ex.close();
	}

	/** The query's and (for a form post) the body's parameters. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String form = type != null && type.startsWith("application/x-www-form-urlencoded")
				? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private Object serve(HttpExchange ex, String api, Map<String, String> p) throws Exception {
		if (api.startsWith("/s/") || api.startsWith("/d/"))
			return openLink(api.substring(3), p.get("code"), api.startsWith("/s/"));
		if (api.equals("/push/poll"))
			return poll(p.get("device"), Long.parseLong(need(p, "timeout")));
		if (api.equals("/api/androidTheme") || api.startsWith("/themes/"))
			return mThemes.serve(mBase, api, p);
		synchronized (this) {
			switch (api) {
			case "/oauth/login": {
				User user = mUsers.get(need(p, "user"));
				if (user == null || !user.password.equals(p.get("password")))
					throw new Fail(240101, "Wrong user or password");
				return tokenReply(newSession(user, ex));
			}
			case "/oauth/third": {
				User user = mUsers.get(need(p, "type") + ":" + need(p, "token"));
				if (user == null)
					throw new Fail(240101, "Unknown third-party token");
				return tokenReply(newSession(user, ex));
			}
			case "/oauth/access_token": {
				User user = mWebTokens.remove(need(p, "oauth_token"));
				if (user == null)
					throw new Fail(240101, "Unknown request token");
				return tokenReply(newSession(user, ex));
			}
			case "/oauth/refresh": {
				Session s = mSessions.remove(need(p, "token"));
				if (s == null || !s.secret.equals(p.get("secret"))) {
					if (s != null)
						mSessions.put(s.token, s);
					throw new Fail(240106, "Token invalid");
				}
				s.token = random();
				s.secret = random();
				mSessions.put(s.token, s);
				return tokenReply(s);
			}
			case "/account/register":
				if (mUsers.containsKey(need(p, "user")))
					throw new Fail(240102, "Account exists");
				addUser(p.get("user"), need(p, "password"), p.get("mobile"));
				return map();
			case "/account/mobile_code": {
				String code = String.valueOf(100000 + mRandom.nextInt(900000));
				mMobileCodes.put(need(p, "mobile"), code);
				System.out.println("cloudserver: code for " + p.get("mobile") + ": " + code);
				return map();
			}
			default:
				return serveSignedIn(session(ex), api, p, ex);
			}
		}
	}

	private Object serveSignedIn(Session s, String api, Map<String, String> p, HttpExchange ex)
			throws Exception {
		User me = s.user;
		switch (api) {
		case "/account/info":
			return map("user_id", me.id, "user_name", me.name, "mobile", me.mobile,
					"e_mail", me.email, "max_file_size", MAX_FILE, "quota_total", me.quota,
					"quota_used", size(folder(me)), "quota_recycled", 0);
		case "/account/checkin": {
			String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
			long bonus = today.equals(me.checkinDay) ? 0 : CHECKIN_BONUS;
			me.checkinDay = today;
			me.quota += bonus;
			return map("bonus", bonus, "quota_total", me.quota);
		}
		case "/account/bind_email":
			checkPassword(me, p);
			me.email = need(p, "email");
			return map();
		case "/account/bind_mobile":
			checkPassword(me, p);
			if (!need(p, "code").equals(mMobileCodes.get(need(p, "mobile"))))
				throw new Fail(240107, "Wrong code");
			mMobileCodes.remove(p.get("mobile"));
			me.mobile = p.get("mobile");
			return map();
		case "/account/assign_token":
			return tokenReply(newSession(me, ex));
		case "/account/web_token": {
			String token = random();
			mWebTokens.put(token, me);
			return map("web_token", token);
		}
		case "/account/sessions": {
			String last = p.get("last_time");
			long after = last == null || !last.matches("\\d+") ? -1 : Long.parseLong(last);
			int count = Integer.parseInt(p.getOrDefault("count", "100"));
			List<Object> list = new ArrayList<Object>();
			String latest = last;
			for (Session x : mSessions.values()) {
				if (x.user == me && x.time > after && list.size() < count) {
					list.add(map("sid", x.sid, "time", x.time));
					latest = String.valueOf(x.time);
				}
			}
			return map("sessions", list, "latest_time", latest);
		}
		case "/account/tokens": {
			int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
			int count = Integer.parseInt(p.getOrDefault("count", "100"));
			List<Object> list = new ArrayList<Object>();
			for (Session x : mSessions.values())
				if (x.user == me)
					list.add(x.token);
			return map("tokens", list.subList(Math.min(offset, list.size()),
					Math.min(offset + count, list.size())));
		}
		case "/account/session_delete":
		case "/account/token_delete":
			mSessions.values().removeIf(x -> x.user == me
					&& (x.sid.equals(p.get("sid")) || x.token.equals(p.get("token"))));
			return map();
		case "/file/meta": {
			Loc loc = existing(s, need(p, "path"), false);
			return entry(loc, loc.path, "1".equals(p.get("list"))
					? Math.max(1, Integer.parseInt(p.getOrDefault("depth", "1"))) : 0, p);
		}
		case "/file/search":
			return map("paths", search(resolve(s, "/", false), need(p, "ext").toLowerCase(),
					Long.parseLong(p.getOrDefault("since", "0"))));
		case "/file/mkdir": {
			Loc loc = resolve(s, need(p, "path"), true);
			if (loc.file().exists())
				throw new Fail(240301, "Exists already");
			makeParents(s, loc.owner, loc.path + "/x");
			return map();
		}
		case "/file/copy":
		case "/file/move": {
			Loc from = existing(s, need(p, "from"), api.equals("/file/move"));
			Loc to = resolve(s, need(p, "to"), true);
			if (to.file().exists())
				throw new Fail(240301, "Target exists already");
			if (to.path.startsWith(from.path + "/") && to.owner == from.owner)
				throw new Fail(240201, "Target is inside the source");
			if (to.owner != from.owner || api.equals("/file/copy"))
				checkQuota(to.owner, size(from.file()));
			makeParents(s, to.owner, to.path);
			boolean dir = from.file().isDirectory();
			copyTree(from.file(), to.file());
			if (api.equals("/file/move")) {
				deleteTree(from.file());
				changed(s, from.owner, from.path, dir);
			}
			changedTree(s, to.owner, to.path);
			return map();
		}
		case "/file/delete": {
			Loc loc = existing(s, need(p, "path"), true);
			String[] children = loc.file().list();
			if (children != null && children.length > 0 && !"1".equals(p.get("force")))
				throw new Fail(240303, "Folder not empty");
			boolean dir = loc.file().isDirectory();
			deleteTree(loc.file());
			changed(s, loc.owner, loc.path, dir);
			return map();
		}
		case "/file/share": {
			Loc loc = existing(s, need(p, "path"), false);
			User to = mUsers.get(need(p, "user"));
			if (loc.owner != me || !loc.file().isDirectory())
				throw new Fail(240302, "Only own folders can be shared");
			if (to == null || to == me)
				throw new Fail(240402, "No such user");
			Share share = new Share();
			share.id = "s" + (++mSeq);
			share.owner = me;
			share.to = to;
			share.path = loc.path;
			share.write = "write".equals(p.get("access"));
			mShares.add(share);
			addChange(to.shareLog, ++to.shareSeq, me, loc.path, true);
			to.shareDevice = s.device;
			notifyAll();
			return map("share_id", share.id);
		}
		case "/file/link":
		case "/file/download_link": {
			Loc loc = existing(s, need(p, "path"), false);
			Link link = new Link();
			link.owner = loc.owner;
			link.path = loc.path;
			link.code = p.get("access_code");
			link.name = p.getOrDefault("name", loc.file().getName());
			String id = random();
			mLinks.put(id, link);
			return map("url", mBase + (api.equals("/file/link") ? "/s/" : "/d/") + id);
		}
		case "/file/download": {
			Loc loc = existing(s, need(p, "path"), false);
			if (loc.file().isDirectory())
				throw new Fail(240201, "Not a file");
			byte[] data = Files.readAllBytes(loc.file().toPath());
			ex.getResponseHeaders().set("X-Sha1", sha1(loc.file()));
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			return Arrays.copyOfRange(data, Math.min(from, data.length), data.length);
		}
		case "/file/upload": {
			Loc loc = resolve(s, need(p, "path"), true);
			byte[] data = ex.getRequestBody().readAllBytes();
			if (data.length > MAX_FILE)
				throw new Fail(240508, "File too big");
			if (loc.file().isDirectory())
				throw new Fail(240301, "A folder exists there");
			checkQuota(loc.owner, data.length - (loc.file().exists() ? loc.file().length() : 0));
			makeParents(s, loc.owner, loc.path);
			Files.write(loc.file().toPath(), data);
			changed(s, loc.owner, loc.path, false);
			return entry(loc, loc.path, 0, p);
		}
		case "/file/thumb":
			return thumbnail(existing(s, need(p, "path"), false).file(),
					Integer.parseInt(need(p, "w")), Integer.parseInt(need(p, "h")));
		case "/file/convert": {
			File file = existing(s, need(p, "path"), false).file();
			if (!DOCUMENT_TYPES.contains(need(p, "type").toLowerCase()) || file.isDirectory())
				throw new Fail(240201, "Can't convert this");
			return toHtml(file, "1".equals(p.get("zip")));
		}
		case "/delta":
			return delta(s, me.log, me.fileSeq + "", p.get("cursor"), false);
		case "/share_delta":
			return delta(s, me.shareLog, me.shareSeq + "-" + me.id, p.get("cursor"), true);
		case "/shares": {
			Map<User, List<Object>> byOwner = new LinkedHashMap<User, List<Object>>();
			for (Share share : mShares) {
				Loc loc = shareLoc(share);
				if (share.to == me && loc.file().exists())
					byOwner.computeIfAbsent(share.owner, u -> new ArrayList<Object>())
							.add(entry(loc, share.path, 0, p));
			}
			List<Object> shares = new ArrayList<Object>();
			for (Map.Entry<User, List<Object>> e : byOwner.entrySet())
				shares.add(map("user", map("user_id", e.getKey().id, "user_name",
						e.getKey().name), "files", e.getValue()));
			return map("cursor", me.shareSeq + "-" + me.id, "shares", shares);
		}
		case "/push/server": {
			Device device = new Device();
			device.user = me;
			device.file = me.fileSeq;
			device.share = me.shareSeq;
			mDevices.put(s.device, device);
			return map("url", mBase + "/push/poll?device=" + s.device, "device", s.device);
		}
		default:
			throw new Fail(240404, "No such call: " + api);
		}
	}

	/*======================== sign-in ========================*/

	private Session newSession(User user, HttpExchange ex) {
		Session s = new Session();
		s.user = user;
		s.sid = "sid" + (++mSeq);
		s.device = "dev" + mSeq;
		s.token = random();
		s.secret = random();
		s.consumer = ex.getRequestHeaders().getFirst("X-Consumer-Key");
		s.root = ex.getRequestHeaders().getFirst("X-Root");
		s.time = mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
		mSessions.put(s.token, s);
		return s;
	}

	private Map<String, Object> tokenReply(Session s) {
		return map("token", s.token, "secret", s.secret);
	}

	private Session session(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Session s = auth == null ? null : mSessions.get(auth.replaceFirst("^Token ", ""));
		if (s == null)
			throw new Fail(240106, "Token invalid");
		return s;
	}

	private static void checkPassword(User user, Map<String, String> p) {
		if (!user.password.equals(p.get("password")))
			throw new Fail(240101, "Wrong password");
	}

	private String random() {
		return new java.math.BigInteger(80, mRandom).toString(36);
	}

	/*======================== paths ========================*/

	/**
	 * "/|owner|/path" is a folder another user shares with this one (write for changes); an app
	 * session (X-Root app_folder) works in /apps/<consumer key>.
	 */
	private Loc resolve(Session s, String path, boolean write) {
		path = ("/" + path).replaceAll("/+", "/").replaceAll("(.)/$", "$1");
		if (Arrays.asList(path.split("/")).contains(".."))
			throw new Fail(240201, "Bad path");
		Loc loc = new Loc();
		if (path.startsWith("/|")) {
			int end = path.indexOf('|', 2);
			User owner = end < 0 ? null : mUsers.get(path.substring(2, end));
			String rest = end < 0 ? "" : ("/" + path.substring(end + 1)).replaceAll("/+", "/");
			for (Share share : mShares) {
				if (share.owner == owner && share.to == s.user && under(rest, share.path)
						&& (share.write || !write)) {
					loc = shareLoc(share);
					loc.path = rest.replaceAll("(.)/$", "$1");
					return loc;
				}
			}
			throw new Fail(240302, "Not shared with you");
		}
		loc.owner = s.user;
		if ("app_folder".equals(s.root)) {
			loc.from = "/apps/" + s.consumer;
			path = path.equals("/") ? loc.from : loc.from + path;
		}
		loc.path = path;
		return loc;
	}

	private Loc shareLoc(Share share) {
		Loc loc = new Loc();
		loc.owner = share.owner;
		loc.path = share.path;
		loc.to = "/|" + share.owner.name + "|";
		return loc;
	}

	private Loc existing(Session s, String path, boolean write) {
		Loc loc = resolve(s, path, write);
		if (write && loc.path.equals("/"))
			throw new Fail(240201, "The root can't be changed");
		if (!loc.file().exists())
			throw new Fail(240401, "Not found: " + path);
		return loc;
	}

	private static String child(String path, String name) {
		return path.endsWith("/") ? path + name : path + "/" + name;
	}

	private static boolean under(String path, String parent) {
		return path.equals(parent) || path.startsWith(parent.equals("/") ? "/" : parent + "/");
	}

	/*======================== changes, cursors, push ========================*/

	private void addChange(List<Change> log, long seq, User owner, String path,
			boolean dir) {
		Change c = new Change();
		c.seq = seq;
		c.owner = owner;
		c.path = path;
		c.dir = dir;
		log.add(c);
	}

	/** Logs a change to owner's path, also for each user it is shared with, and wakes polls. */
	private void changed(Session s, User owner, String path, boolean dir) {
		addChange(owner.log, ++owner.fileSeq, owner, path, dir);
		owner.fileDevice = s.device;
		for (Share share : mShares) {
			if (share.owner == owner && (under(path, share.path) || under(share.path, path))) {
				User to = share.to;
				addChange(to.shareLog, ++to.shareSeq, owner,
						under(path, share.path) ? path : share.path, dir);
				to.shareDevice = s.device;
			}
		}
		notifyAll();
	}

	private void changedTree(Session s, User owner, String path) {
		File file = new File(folder(owner), path);
		changed(s, owner, path, file.isDirectory());
		String[] names = file.list();
		for (int i = 0; names != null && i < names.length; i++)
			changedTree(s, owner, path + "/" + names[i]);
	}

	/** Creates the missing parent folders of path, each logged. */
	private void makeParents(Session s, User owner, String path) {
		String parent = path.substring(0, path.lastIndexOf('/'));
		if (parent.isEmpty() || new File(folder(owner), parent).isDirectory())
			return;
		makeParents(s, owner, parent);
		if (!new File(folder(owner), parent).mkdir())
			throw new Fail(240301, "A file exists at " + parent);
		changed(s, owner, parent, true);
	}

	/**
	 * The entries changed after cursor (each path once, as it is now), or with no cursor all
	 * entries; and the cursor now.
	 */
	private Map<String, Object> delta(Session s, List<Change> log, String now, String cursor,
			boolean shares) {
		List<Object> entries = new ArrayList<Object>();
		String digits = cursor == null ? "" : cursor.replaceFirst("-.*", "");
		if (!digits.matches("\\d+")) {
			if (shares) {
				for (Share share : mShares)
					if (share.to == s.user)
						walk(shareLoc(share), share.path, entries);
			} else {
				Loc loc = resolve(s, "/", false);
				String[] names = loc.file().list();
				for (int i = 0; names != null && i < names.length; i++)
					walk(loc, child(loc.path, names[i]), entries);
			}
			return map("cursor", now, "entries", entries);
		}
		Map<String, Change> last = new LinkedHashMap<String, Change>();
		for (Change c : log) {
			if (c.seq > Long.parseLong(digits)) {
				last.remove(c.owner.id + c.path);
				last.put(c.owner.id + c.path, c);
			}
		}
		for (Change c : last.values()) {
			Loc loc = shares ? shareLocOf(s.user, c.owner) : resolve(s, "/", false);
			if (loc == null || !under(c.path, loc.from.isEmpty() ? "/" : loc.from))
				continue;
			loc.path = c.path;
			if (loc.file().exists())
				entries.add(entry(loc, c.path, 0, new HashMap<String, String>()));
			else
				entries.add(map("path", loc.view(c.path), "is_deleted", true, "is_dir", c.dir));
		}
		return map("cursor", now, "entries", entries);
	}

	private Loc shareLocOf(User to, User owner) {
		for (Share share : mShares)
			if (share.to == to && share.owner == owner)
				return shareLoc(share);
		return null;
	}

	private void walk(Loc loc, String path, List<Object> entries) {
		File file = new File(folder(loc.owner), path);
		if (!file.exists())
			return;
		entries.add(entry(loc, path, 0, new HashMap<String, String>()));
		String[] names = file.list();
		for (int i = 0; names != null && i < names.length; i++)
			walk(loc, child(path, names[i]), entries);
	}

	/** Waits up to timeout ms for the device's user to change; null (204) when nothing did. */
	private synchronized Object poll(String deviceId, long timeout) throws InterruptedException {
		Device d = mDevices.get(deviceId);
		if (d == null)
			throw new Fail(503504, "Unknown device, ask for the push server again");
		long end = System.currentTimeMillis() + timeout;
		while (d.user.fileSeq == d.file && d.user.shareSeq == d.share) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
		List<Object> types = new ArrayList<Object>();
		String device = null;
		if (d.user.shareSeq != d.share) {
			types.add("share");
			device = d.user.shareDevice;
		}
		if (d.user.fileSeq != d.file) {
			types.add("file");
			device = d.user.fileDevice;
		}
		d.file = d.user.fileSeq;
		d.share = d.user.shareSeq;
		return map("types", types, "device", device, "file", String.valueOf(d.file),
				"share", String.valueOf(d.share));
	}

	/*======================== files ========================*/

	/** The entry as JSON; children down depth levels, filtered, sorted and paged as p asks. */
	private Map<String, Object> entry(Loc loc, String path, int depth, Map<String, String> p) {
		File file = new File(folder(loc.owner), path);
		Map<String, Object> e = map("path", loc.view(path),
				"file_id", Long.toHexString((loc.owner.id + ":" + path).hashCode() & 0xffffffffL),
				"rev", Long.toHexString(file.lastModified()), "size", file.length(),
				"modify_time", file.lastModified(), "is_dir", file.isDirectory());
		if (file.isFile()) {
			e.put("sha1", sha1(file));
		} else if (depth > 0) {
			List<File> kids = new ArrayList<File>();
			String filter = p.get("filter");
			for (File kid : file.listFiles())
				if (filter == null || kid.isDirectory()
						|| kid.getName().toLowerCase().endsWith("." + filter.toLowerCase()))
					kids.add(kid);
			String order = p.getOrDefault("order", "name");
			kids.sort(order.equals("time") ? Comparator.comparingLong(File::lastModified)
					: order.equals("size") ? Comparator.comparingLong(File::length)
					: Comparator.comparing(File::getName));
			int from = Math.min(kids.size(),
					Math.max(0, Integer.parseInt(p.getOrDefault("offset", "0"))));
			int count = Integer.parseInt(p.getOrDefault("count", "-1"));
			List<Object> children = new ArrayList<Object>();
			for (File kid : kids.subList(from, count < 0 ? kids.size()
					: Math.min(kids.size(), from + count)))
				children.add(entry(loc, child(path, kid.getName()), depth - 1, p));
			e.put("children", children);
		}
		return e;
	}

	private List<String> search(Loc loc, String ext, long since) {
		LinkedHashSet<String> folders = new LinkedHashSet<String>();
		List<Object> all = new ArrayList<Object>();
		walk(loc, loc.path, all);
		for (Object o : all) {
			@SuppressWarnings("unchecked")
			Map<String, Object> e = (Map<String, Object>) o;
			String path = (String) e.get("path");
			// ext: the client's comma list of extensions
			if (!(Boolean) e.get("is_dir")
					&& Arrays.stream(ext.split(",")).anyMatch(x -> path.toLowerCase().endsWith("." + x))
					&& (Long) e.get("modify_time") > since)
				folders.add(path.lastIndexOf('/') == 0 ? "/" : path.substring(0, path.lastIndexOf('/')));
		}
		return new ArrayList<String>(folders);
	}

	private Object openLink(String id, String code, boolean shareLink) throws IOException {
		Link link;
		synchronized (this) {
			link = mLinks.get(id);
		}
		if (link == null)
			throw new Fail(240401, "No such link");
		if (shareLink && link.code != null && !link.code.isEmpty() && !link.code.equals(code))
			throw new Fail(240302, "Wrong access code");
		File file = new File(folder(link.owner), link.path);
		if (!file.exists())
			throw new Fail(240401, "Gone");
		if (file.isDirectory())
			return map("name", link.name, "children", Arrays.asList(file.list()));
		return Files.readAllBytes(file.toPath());
	}

	private void checkQuota(User owner, long more) {
		if (size(folder(owner)) + more > owner.quota)
			throw new Fail(240507, "Quota exceeded");
	}

	private static long size(File file) {
		long size = file.isFile() ? file.length() : 0;
		File[] kids = file.listFiles();
		for (int i = 0; kids != null && i < kids.length; i++)
			size += size(kids[i]);
		return size;
	}

	private static void copyTree(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File kid : from.listFiles())
				copyTree(kid, new File(to, kid.getName()));
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void deleteTree(File file) {
		File[] kids = file.listFiles();
		for (int i = 0; kids != null && i < kids.length; i++)
			deleteTree(kids[i]);
		file.delete();
	}

	private static String sha1(File file) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The image scaled to fit in width x height (never enlarged), as PNG. */
	private static byte[] thumbnail(File file, int width, int height) throws IOException {
		BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
		if (image == null)
			throw new Fail(240405, "Not an image");
		double scale = Math.min(1, Math.min(width / (double) image.getWidth(),
				height / (double) image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * scale));
		int h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		thumb.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", out);
		return out.toByteArray();
	}

	/** The document's text as an HTML page, in a zip when zipped. */
	private static byte[] toHtml(File file, boolean zipped) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String name = file.getName().replaceFirst("\\.[^.]*$", "");
		byte[] html = ("<html><head><meta charset=\"utf-8\"><title>" + name
				+ "</title></head><body><pre>" + text + "</pre></body></html>")
				.getBytes(StandardCharsets.UTF_8);
		if (!zipped)
			return html;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(name + ".html"));
		zip.write(html);
		zip.close();
		return out.toByteArray();
	}

	/*======================== JSON ========================*/

	private static String need(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null)
			throw new Fail(240201, "Missing parameter " + name);
		return value;
	}

	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}

	static String json(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':')
						.append(json(e.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (Collection<?>) o)
				sb.append(sb.length() > 1 ? "," : "").append(json(item));
			return sb.append(']').toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : o.toString().toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c)
					: String.valueOf(c));
		return sb.append('"').toString();
	}
}
