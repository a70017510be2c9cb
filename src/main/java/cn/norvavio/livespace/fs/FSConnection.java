/*
 * A client for an XML-over-HTTP file service: it logs in for a token, then sends XML bodies
 * carrying that token to "/xsvr/<method>" endpoints and turns the XML replies into DirEntry,
 * SharedDirEntry, UserInfo and SpaceInfo objects. Most calls go through the private post, which
 * returns a parsed DOM Document or null; parseResult then maps the reply's result string to an
 * FSError, and a non-OK result is thrown as an FSException. Directory and shared-file listings go
 * to the SAX parsers built in the constructor. Uploads first call requestUpload for a stub and a
 * URL, then stream a multipart body while reporting progress to an UploadItem. The token, the
 * connected flag and the header map are kept per instance and used by every call, so login or
 * setToken must come before the other calls.
 */
package cn.norvavio.livespace.fs;

import cn.norvavio.livespace.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FSConnection {
	public static final long FILEDOWNLOADSIZW = 0;
	private String token;
	private String userName;
	private String password;
	private String server;

	public String deviceId;
	public String clientName;
	public String userAgent;
	private HashMap<String, String> httpHeaders;
	/**
	 * Package-visible; when true, downloadHttpFile refuses with FSE_OFFLINE before opening any
	 * connection. logout resets it to false.
	 */
	boolean foreceOffline = false;
	/**
	 * Set true after a request body has been written or a login has succeeded, and set false by
	 * logout or when an upload reply says clientNoLogin. isConnected also requires a non-empty
	 * token.
	 */
	boolean connected = false;

	/**
	 * Sent as the "v" request header on ordinary posts and uploads; postForShared sends "3"
	 * instead.
	 */
	private int defaultVersion;
	private SaxDirParser dirParser;
	private SaxSharedParser shareParser;

	public FSConnection(String server) {
		this.server = server;
		this.deviceId = "lsa-" + UUID.randomUUID().toString();
		this.clientName = "LivespaceAndroid";
		this.defaultVersion = 2;
		this.httpHeaders = new HashMap<String, String>();
		// The header map stores the value userAgent has at this moment, so giving userAgent a
		// value after construction does not change the header that posts send.
		httpHeaders.put("User-Agent", this.userAgent);

		// The parsers get the endpoint URL and this connection. The connection's postForDir and
		// postForShared configure the request and send the body.
		String strURL = "http://" + server + "/xsvr/dir";
		dirParser = new SaxDirParser(strURL, this);
		String strSharedURL = "http://" + server + "/xsvr/asmGetAllSharedFiles/";
		shareParser = new SaxSharedParser(strSharedURL, this);
	}

	public String getHomeId() {
		// A fixed id for the root folder. Requests that take a folder id send it as an empty
		// string, and getItemInfo uses it in place of an empty parentId or fileId.
		return "__HOME__";
	}
	/**
	 * Posts to "/xsvr/<func>/" with the default headers and version. It returns the parsed reply,
	 * or null on any network or parse failure.
	 */
	public  Document serverCall(String func, String strBody) {
		String strURL = "http://" + server + "/xsvr/" + func + "/";
		return post(strURL, strBody);
	}
	public boolean checkHttpdown(HttpURLConnection conn)
	{
		if(conn == null)
		{
			return false;
		}
		// getContentLength is -1 when the server sends no length, so both an unknown length and an
		// empty body count as "nothing to download".
		long length = conn.getContentLength();
		return (length > 0);
	}
	public boolean httpdown(InputStream input, String savePathAndFile)
	{
		try
		{
			long nPos = 0;

			// The text before the index that StringUtil.getPathLastIndex returns is treated as the
			// target folder, and it is created when it is not yet a directory. When the index is 0
			// or below, no folder is created.
			int pos = StringUtil.getPathLastIndex(savePathAndFile);
			if(pos > 0)
			{
				String strFolder = savePathAndFile.substring(0, pos);
				File file = new File(strFolder);
				if(!file.isDirectory())
					file.mkdirs();
			}
			// written beside the target and renamed when whole, so a reader finds the whole file or none
			File file =  new File(savePathAndFile + "." + Thread.currentThread().getId());
			// A leftover temp file from an earlier run on the same thread id is removed, so the
			// new data never mixes with old bytes.
			if(file.exists())
				file.delete();
			file.createNewFile();
			RandomAccessFile savedFile = new RandomAccessFile(file, "rw");
			savedFile.seek(nPos);
			byte[] buffer = new byte[1024];  
			int nRead;  
			// read returns -1 at end of stream. With a 1024-byte request it only returns 0 for an
			// empty buffer, so the loop stops exactly at end of data.
			while((nRead = input.read(buffer, 0, 1024))>0)
			{
				savedFile.write(buffer, 0, nRead);  
			}  
			savedFile.close();
			// The result is the rename result, so true means the complete file now sits at the
			// requested path.
			return file.renameTo(new File(savePathAndFile));
		}
		catch (Exception e) {

		}
		finally {
			if(input != null )
			{
				try {
					input.close();
				} catch (IOException e) {

				}  
			}
		}
		return false;		
	}
	public boolean httpdown(HttpURLConnection httpConnection, String savePathAndFile)
	{
		InputStream input = null;  
		try {
			// When getInputStream fails (for example on an HTTP error status), input stays null
			// and the method returns false without touching the disk.
			input = httpConnection.getInputStream();
		} catch (IOException e) {

		}
		if (input == null) {
			return false;
		}
		RandomAccessFile savedFile = null;  
		try {
			long nPos = 0;
			int pos = StringUtil.getPathLastIndex(savePathAndFile);
			if (pos > 0) {
				String strFolder = savePathAndFile.substring(0, pos);
				File file = new File(strFolder);
				if (!file.isDirectory())
					file.mkdirs();
			}
			File file = new File(savePathAndFile + "." + Thread.currentThread().getId()); // renamed when whole
			if (file.exists())
				file.delete();
			file.createNewFile();
			savedFile = new RandomAccessFile(file, "rw");
			savedFile.seek(nPos);
			byte[] buffer = new byte[1024];
			int nRead;
			while ((nRead = input.read(buffer, 0, 1024)) > 0) {
				savedFile.write(buffer, 0, nRead);
			}
			savedFile.close();
			return file.renameTo(new File(savePathAndFile));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// savedFile may already be closed on the success path; closing a RandomAccessFile
			// again has no effect.
			try {
				if (input != null) {
					input.close();
				}
				if (savedFile != null) {
					savedFile.close();
				}
			} catch (IOException e) {

			}
		}
		return false;
	}

	public byte[] httpGet(String url)
	{
		byte[]  stURL = null;
		try {
			// Uses the Apache HttpClient rather than HttpURLConnection. Any failure, including a
			// bad URI, returns null instead of throwing, and the status code is not checked, so an
			// error page's bytes come back as data.
			URI uri = new URI(url);
			HttpGet hget =new HttpGet(uri);
			HttpClient hclient = new DefaultHttpClient();
			HttpResponse hResp = hclient.execute(hget);
			HttpEntity entiy = hResp.getEntity();
			InputStream inputStream = entiy.getContent();
			stURL = FSUtil.getBytesByStream(inputStream);			
		} catch (Exception e) {
			return null;
		}
		return stURL;	
	}

	public String  convertStreamToString(InputStream is)   
	{   
		// InputStreamReader without a charset decodes with the platform default. Every line,
		// including the last, gets a "\n", so "a\r\nb" comes back as "a\nb\n".
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();   
		String line = null;   
		try   
		{   
			while ((line = reader.readLine()) != null)   
			{   
				sb.append(line + "\n");   
			}   
		}   
		catch (IOException e)   
		{   
			e.printStackTrace();   
		}finally   
		{   
			try   
			{   
				is.close();   
			}   
			catch (IOException e)   
			{   
				e.printStackTrace();   
			}   
		}   
		return sb.toString();   
	}  
	/**
	 * Used with a connection created elsewhere; it sets the method, version header and 15-second
	 * timeouts, then writes the body. connected is set before the response is read. The caller
	 * gets the raw response stream, or null when any step fails, and must close it.
	 */
	public InputStream postForDir(HttpURLConnection connection, String strBody)
	{
		if(connection == null)
			return null;
		InputStream inputStream = null;
		try {
			connection.setDoOutput(true);  
			connection.setRequestMethod("POST");  
			connection.setRequestProperty("v",String.valueOf(defaultVersion));
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			OutputStream osw = connection.getOutputStream();
			osw.write(strBody.getBytes());
			osw.flush();
			osw.close();
			this.connected = true;
			inputStream = connection.getInputStream();

			return inputStream;
		} catch (Exception e) {
		}
		return inputStream;
	}

	public InputStream postForShared(HttpURLConnection connection, String strBody)
	{
		if(connection == null)
			return null;
		InputStream inputStream = null;
		try {
			connection.setDoOutput(true);  
			connection.setRequestMethod("POST");  
			// Same steps as postForDir, but the shared-files request always sends version 3.
			connection.setRequestProperty("v", "3");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			OutputStream osw = connection.getOutputStream();
			osw.write(strBody.getBytes());
			osw.flush();
			osw.close();
			this.connected = true;
			inputStream = connection.getInputStream();
			return inputStream;
		} catch (Exception e) {
		}
		return inputStream;
	}
	private Document post(String strURL, String strBody, HashMap<String, String> headers, int version) {
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The version header is set before the extra headers, so an entry named "v" in headers
			// would replace it.
			connection.setRequestProperty("v", String.valueOf(version));
			if (headers != null) {
				for (String s : headers.keySet()) {
					connection.setRequestProperty(s, headers.get(s));
				}
			}
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			OutputStream osw = connection.getOutputStream();
			// The body is encoded with the platform default charset.
			osw.write(strBody.getBytes());
			osw.flush();
			osw.close();
			InputStream is = connection.getInputStream();
			DocumentBuilder db = XmlDocument.getDocumentBuilderFactory();
			Document docxml = db.parse(is);
			// The reply is parsed fully before disconnect, so the returned Document no longer
			// depends on the connection. connected is set only when parsing succeeds. Any
			// exception gives null, and parseResult reports a null reply as FSE_ERROR.
			connection.disconnect();
			this.connected = true;
			return docxml;
		} catch (Exception e) {
		}
		return null;
	}

	private Document post(String strURL, String strBody) {
		return post(strURL, strBody, this.httpHeaders, this.defaultVersion);
	}

	public static class LoginResult {
		public String token;
		public String nickname;
		public String userId;
	}

	/**
	 * Stores the name and password, posts them with this.deviceId and clientName, and requires
	 * non-empty token, nickName and userId elements in the reply. A null reply throws
	 * FSE_NETWORK_ERROR, and a non-OK result throws that result's error.
	 */
	public LoginResult login(String strName, String strPassword)
	throws FSException {
		this.userName = strName;
		this.password = strPassword;
		String strURL = "http://" + this.server + "/xsvr/login";
		String strBody = "<?xml version=\"1.0\" ?><xLive><user>" + this.userName
		+ "</user><password>" + FSUtil.xmlSimpleEscape(this.password)
		+ "</password><deviceId>" + this.deviceId
		+ "</deviceId><clientName>" + this.clientName
		+ "</clientName><clientVersion>1</clientVersion></xLive>";
		Document xml = post(strURL, strBody);
		if (xml == null)
			throw new FSException(FSError.FSE_NETWORK_ERROR);
		FSError e = parseResult(xml);
		if (e != FSError.FSE_OK)
			throw new FSException(e);
		Element root = xml.getDocumentElement();

		if (root == null)
			throw new FSException(FSError.FSE_NETWORK_ERROR);

		LoginResult r = new LoginResult();
		Node n = FSUtil.xmlGetFirstChild(root, "token");
		if (n == null) {
			throw new FSException(FSError.FSE_ERROR);
		}
		r.token = FSUtil.xmlGetTextContent(n);
		if (r.token == null || r.token.length() == 0) {
			throw new FSException(FSError.FSE_ERROR);
		}
		// The token is stored before nickName and userId are checked. If a later check throws, the
		// token stays set while connected is unchanged.
		this.token = r.token;

		n = FSUtil.xmlGetFirstChild(root, "nickName");
		if (n == null) {
			throw new FSException(FSError.FSE_ERROR);
		}
		r.nickname = FSUtil.xmlGetTextContent(n);
		if (r.nickname == null || r.nickname.length() == 0) {
			throw new FSException(FSError.FSE_ERROR);
		}

		n = FSUtil.xmlGetFirstChild(root, "userId");
		if (n == null) {
			throw new FSException(FSError.FSE_ERROR);
		}
		r.userId = FSUtil.xmlGetTextContent(n);
		if (r.userId == null || r.userId.length() == 0) {
			throw new FSException(FSError.FSE_ERROR);
		}
		this.connected = true;
		return r;
	}

	/**
	 * Replaces the stored token and posts it with the device id to the login endpoint. connected
	 * is set true whatever the reply, and the raw Document (possibly null) is returned for the
	 * caller to check with parseResult.
	 */
	public Document relogin(String token ) throws FSException
	{
		this.token = token;
		String strBody = StringUtil.stringWithFormat("<?xml version=\"1.0\" ?><xLive><token>%s</token><deviceId>%s</deviceId></xLive>", this.token, this.deviceId);
		String strURL = "http://" + this.server + "/xsvr/login";
		Document xml = post(strURL, strBody);
		this.connected = true;
		return xml;
	}

	public boolean isConnected()
	{
		// Both a successful request and a non-empty token are needed, so setToken alone does not
		// make the connection count as connected.
		return this.connected && this.token != null && this.token.length() > 0;
	}
	public void logout()
	{
		this.userName = null;
		this.password = null;
		this.token = null;
		this.foreceOffline = false;
		this.connected = false;
	}

	public String getToken() {
		return token;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	private String lowerCaseExtension(String strFile) {
		return StringUtil.lowerCaseExtension(strFile);
	}

	/**
	 * Fills the given entry in place and returns it, or returns null when a required element is
	 * missing or invalid; on null the entry may already be partly filled. Required elements are
	 * parentId, name, fileId, type, size and modTime. sha1 and fileVer are optional. An empty
	 * parentId or fileId becomes strEmptyIdReplacement, which may be null.
	 */
	private DirEntry parseItemInfo(Element node, DirEntry entry,
			String strEmptyIdReplacement) {

		try {
			Node n = FSUtil.xmlGetFirstChild(node, "parentId");
			if (n == null) {
				return null;
			}
			entry.parent = FSUtil.xmlGetTextContent(n);
			if (entry.parent == null || entry.parent.length() == 0) {
				entry.parent = strEmptyIdReplacement;
			}
			n = FSUtil.xmlGetFirstChild(node, "name");
			if (n == null) {
				return null;
			}
			entry.name = FSUtil.xmlGetTextContent(n);
			if (entry.name == null || entry.name.length() == 0) {
				return null;
			}
			n = FSUtil.xmlGetFirstChild(node, "fileId");
			if (n == null) {
				return null;
			}
			entry.fileId = FSUtil.xmlGetTextContent(n);
			if (entry.fileId == null || entry.fileId.length() == 0) {
				entry.fileId = strEmptyIdReplacement;
			}
			n = FSUtil.xmlGetFirstChild(node, "type");
			if (n == null) {
				return null;
			}
			String strType = FSUtil.xmlGetTextContent(n);
			if (strType == null || strType.length() == 0) {
				return null;
			}
			// Only these three type strings are accepted; any other value rejects the whole item.
			if (strType.equals("folder")) {
				entry.type = FileType.FOLDER;
			} else if (strType.equals("file")) {
				entry.type = FileType.FILE;
			} else if (strType.equals("deleted")) {
				entry.type = FileType.DELETED;
			} else {
				return null;
			}
			n = FSUtil.xmlGetFirstChild(node, "size");
			if (n == null) {
				return null;
			} else {
				String strSize = FSUtil.xmlGetTextContent(n);
				// The size element must exist, but a null text leaves size unchanged. Non-numeric
				// text throws NumberFormatException, and the catch below turns it into null.
				if (strSize != null) {
					entry.size = Integer.parseInt(strSize);
				}
			}
			n = FSUtil.xmlGetFirstChild(node, "sha1");
			if (n != null) {
				entry.sha1 = FSUtil.xmlGetTextContent(n);
			}

			n = FSUtil.xmlGetFirstChild(node, "modTime");
			if (n == null) {
				return null;
			}
			String strModTime = FSUtil.xmlGetTextContent(n);
			if (strModTime == null || strModTime.length() == 0) {
				return null;
			}

			entry.modifyTime = FSUtil.parseDate(strModTime);
			if (entry.modifyTime == null) {
				return null;
			}
			n = FSUtil.xmlGetFirstChild(node, "fileVer");
			if (n != null) {
				entry.fileVer = FSUtil.xmlGetTextContent(n);
			}

			// Only files have their extension lower-cased, so "Report.PDF" is stored as whatever
			// StringUtil.lowerCaseExtension returns. Folder names are kept as sent.
			if (entry.type == FileType.FILE) {
				entry.name = lowerCaseExtension(entry.name);
			}
			return entry;
		} catch (Exception e) {
			return null;
		}
	}

	public List<DirEntry> dir(String fileId) throws FSException {
		// The home id is sent as an empty fileId, which the request uses for the root. The request
		// and parsing are done by dirParser.
		fileId = fileId.equals(this.getHomeId()) ? "" : fileId;
		String strBody = "<?xml version=\"1.0\" ?><xLive><token>" + this.token
		+ "</token><fileId>" + fileId + "</fileId></xLive>";
		return dirParser.parse(strBody);
	}

	public DirEntry getItemInfo(String fileId) throws FSException {
		// The root has no item record here, so asking for it is rejected before any network call.
		if (fileId.equals(this.getHomeId()))
			throw new FSException(FSError.FSE_GENERAL_ERROR);

		String strURL = "http://" + this.server + "/xsvr/getItemInfo";
		String strBody = "<?xml version=\"1.0\" ?><xLive><token>" + this.token
		+ "</token><fileId>" + fileId + "</fileId></xLive>";
		Document xml = post(strURL, strBody);
		FSError e = parseResult(xml);
		if (e != FSError.FSE_OK)
			throw new FSException(e);

		DirEntry entry = new DirEntry();
		// The home id replaces empty ids, so an item directly under the root with an empty
		// parentId gets parent "__HOME__".
		entry = parseItemInfo(xml.getDocumentElement(), entry, this.getHomeId());
		if (entry == null)
			throw new FSException(FSError.FSE_GENERAL_ERROR);
		return entry;
	}

	/**
	 * Requires url, stub and fileName in the reply and returns a download URL built from them.
	 * parseResult treats a null reply as FSE_ERROR, so the thrown error covers network failure
	 * too.
	 */
	public String requestDownload(String fileId) throws FSException {
		String strURL = "http://" + this.server + "/xsvr/requestDownload";
		String strBody = "<?xml version=\"1.0\" ?><xLive><token>" + this.token
		+ "</token><fileId>" + fileId + "</fileId></xLive>";
		Document xml = post(strURL, strBody);
		FSError e = parseResult(xml);
		if (e != FSError.FSE_OK)
			throw new FSException(e);

		Element root = xml.getDocumentElement();

		Node n = FSUtil.xmlGetFirstChild(root, "url");
		if (n == null)
			throw new FSException(FSError.FSE_GENERAL_ERROR);
		strURL = FSUtil.xmlGetTextContent(n);

		n = FSUtil.xmlGetFirstChild(root, "stub");
		if (n == null)
			throw new FSException(FSError.FSE_GENERAL_ERROR);
		String strStub = FSUtil.xmlGetTextContent(n);

		n = FSUtil.xmlGetFirstChild(root, "fileName");
		if (n == null)
			throw new FSException(FSError.FSE_GENERAL_ERROR);
		String strFileName = FSUtil.xmlGetTextContent(n);
		try {
			strFileName = URLEncoder.encode(strFileName, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			throw new FSException(FSError.FSE_GENERAL_ERROR,
			"UTF-8 not supported");
		}

		// Parameters are appended straight to the server's url, which must already end in "?" or
		// "&". For a url ending in "?", stub "abc" and file name "a b.txt" produce that url
		// followed by "stub=abc&uname=a+b.txt"; URLEncoder writes a space as "+".
		strURL = strURL + "stub=" + strStub + "&uname=" + strFileName;
		return strURL;
	}

	/**
	 * Unlike httpdown, this writes straight to the target path with no temp file, and it truncates
	 * an existing file. Any failure, including an HTTP error status, surfaces as
	 * FSE_NETWORK_ERROR.
	 */
	public void downloadHttpFile(String strURL, String strLocalPath)
	throws FSException {
		if (this.foreceOffline)
			throw new FSException(FSError.FSE_OFFLINE);
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url
			.openConnection();
            connection.setRequestMethod("GET");
        	connection.setConnectTimeout(30000);
        	connection.setReadTimeout(30000);
			File f = new File(strLocalPath);
			if (!f.exists()) {
				// Missing parent folders are created before the file is opened for writing.
				File p = f.getParentFile();
				if (!p.exists()) {
					p.mkdirs();
				}
				f.createNewFile();
			}
			OutputStream os = new FileOutputStream(f);
			InputStream is = null;
			try {
				is = connection.getInputStream();
				byte[] b = new byte[1024];
				int len;
				while ((len = is.read(b)) > 0) {
					os.write(b, 0, len);
				}
			} finally {
				if (is != null) {
					is.close();
				}
				os.close();
			}
			connection.disconnect();
		} catch (Exception e) {
			throw new FSException(FSError.FSE_NETWORK_ERROR);
		}
	}

	/**
	 * The cast is valid because parseItemInfo returns the same object it was given. A null
	 * replacement means empty parentId or fileId values stay null here.
	 */
	private SharedDirEntry parseSharedItemInfo(Element element,
			SharedDirEntry entry) {
		entry = (SharedDirEntry) this.parseItemInfo(element, entry, null);

		if (entry == null) {
			return null;
		}
		// getElementsByTagName searches all descendants, so sharer elements nested at any depth
		// are collected.
		NodeList sharers = ((Element) element)
		.getElementsByTagName("sharer");
		if (sharers == null) {
			assert (false);
			return entry;
		}
		for (int si = 0; si < sharers.getLength(); ++si) {
			Element sharer = (Element) sharers.item(si);
			ShareInfo shareInfo = new ShareInfo();

			// A sharer is kept only with a non-empty nickname, a right element, a non-empty userId
			// and a non-empty email. right may have empty text. A sharer that fails a check is
			// skipped without affecting the others.
			Node n = FSUtil.xmlGetFirstChild((Element) sharer, "nickname");
			if (n == null) {
				continue;
			}
			shareInfo.nickname = FSUtil.xmlGetTextContent(n);
			if (shareInfo.nickname == null || shareInfo.nickname.length() < 1) {
				continue;
			}

			n = FSUtil.xmlGetFirstChild((Element) sharer, "right");
			if (n == null) {
				continue;
			}
			shareInfo.right = FSUtil.xmlGetTextContent(n);

			n = FSUtil.xmlGetFirstChild((Element) sharer, "userId");
			if (n == null) {
				continue;
			}
			shareInfo.userId = FSUtil.xmlGetTextContent(n);
			if (shareInfo.userId == null || shareInfo.userId.length() < 1) {
				continue;
			}

			n = FSUtil.xmlGetFirstChild((Element) sharer, "email");
			if (n == null) {
				continue;
			}
			shareInfo.email = FSUtil.xmlGetTextContent(n);
			if (shareInfo.email == null || shareInfo.email.length() < 1) {
				continue;
			}

			entry.addSharer(shareInfo);
		}
		return entry;
	}

	public List<SharedDirEntry> asmGetAllSharedFiles(boolean bToMe)
	throws FSException {
		// bToMe chooses type "ToMe" (files shared with this user) or "out"; the request and
		// parsing are done by shareParser.
		String strBody = "<?xml version=\"1.0\" ?><xLive><token>" + this.token
		+ "</token>" + "<type>" + (bToMe ? "ToMe" : "out") + "</type>"
		+ "</xLive>";

		return shareParser.parse(strBody);
	}

	public SharedDirEntry asmGetSharedFileInfo(String fileId)
	throws FSException {
		if (fileId.equals(this.getHomeId())) {
			// This check only runs when assertions are enabled; otherwise the home id is sent to
			// the server as is.
			assert (false) : "getSharedItemInfo on xLive root";
		}

		String strURL = "http://" + this.server + "/xsvr/asmGetSharedFileInfo/";
		String strBody = "<?xml version=\"1.0\" ?><xLive><token>" + this.token
		+ "</token><fileId>" + fileId + "</fileId></xLive>";
		Document xml = post(strURL, strBody);
		FSError e = parseResult(xml);
		if (e != FSError.FSE_OK) {
			throw new FSException(e);
		}
		SharedDirEntry entry = new SharedDirEntry();

		entry = parseSharedItemInfo(xml.getDocumentElement(), entry);
		if (entry == null) {
			throw new FSException(FSError.FSE_GENERAL_ERROR);
		}

		// Also only checked with assertions enabled; the entry is returned either way.
		assert (entry.fileId.equals(fileId));

		return entry;
	}

	public List<UserInfo> asmGetRecentReceiver() throws FSException {
		String strURL = "http://" + this.server + "/xsvr/asmGetRecentReceiver/";
		String strBody = "<?xml version=\"1.0\" ?><xLive><token>" + this.token
		+ "</token></xLive>";
		Document xml = post(strURL, strBody);
		FSError r = parseResult(xml);
		if (r != FSError.FSE_OK)
			throw new FSException(r);
		List<UserInfo> users = new ArrayList<UserInfo>();
		// Each direct child of the reply's root is read as one user, and children lacking the
		// required fields are dropped from the list.
		NodeList nodes = xml.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			UserInfo ui = new UserInfo();
			ui = parseUserInfo((Element) n, ui);
			if (ui != null) {
				users.add(ui);
			}
		}
		return users;
	}

	/**
	 * Fills the given object and returns it, or null when userId, email/username or nickname is
	 * missing. email is preferred; username is the fallback for the name.
	 */
	private static UserInfo parseUserInfo(Element root, UserInfo ui) {
		Node n = FSUtil.xmlGetFirstChild(root, "userId");
		if (n == null) {
			return null;
		}
		ui.setUserId(FSUtil.xmlGetTextContent(n));
		n = FSUtil.xmlGetFirstChild(root, "email");
		if (n == null) {
			n = FSUtil.xmlGetFirstChild(root, "username");
		}
		if (n == null) {
			return null;
		}
		ui.setUserName(FSUtil.xmlGetTextContent(n));
		n = FSUtil.xmlGetFirstChild(root, "nickname");
		if (n == null) {
			return null;
		}
		ui.setNickname(FSUtil.xmlGetTextContent(n));
		return ui;
	}

	/**
	 * Filled on the first call to parseResult(String) and only read after that.
	 */
	private static HashMap<String, FSError> gdict = null;

	private static void initXLiveResult() {
		gdict = new HashMap<String, FSError>();
		gdict.put("ok", FSError.FSE_OK);
		gdict.put("clientNoLogin", FSError.FSE_CLIENTNOLOGIN);
		gdict.put("clientNoMethod", FSError.FSE_CLIENTNOMETHOD);
		gdict.put("clientBadParams", FSError.FSE_CLIENTBADPARAMS);
		gdict.put("clientTooFrequent", FSError.FSE_CLIENTTOOFREQUENT);
		gdict.put("serverDeny", FSError.FSE_SERVERDENY);
		gdict.put("serverBusy", FSError.FSE_SERVERBUSY);
		gdict.put("serverError", FSError.FSE_SERVERERROR);
		gdict.put("clientTokenExpired", FSError.FSE_CLIENTTOKENEXPIRED);
		gdict.put("methodVersionNotMatch", FSError.FSE_METHODVERSIONNOTMATCH);
		gdict.put("serverDenyReadOnly", FSError.FSE_SERVERDENYREADONLY);
		gdict.put("accountServerError", FSError.FSE_ACCOUNTSERVER_ERROR);
		gdict.put("accountNotActive", FSError.FSE_ACCOUNTNOTACTIVE);
		// The server's "accountNotMatch" is reported as FSE_NAME_PASSWORD_ERROR, the only entry
		// whose name differs from the server string.
		gdict.put("accountNotMatch", FSError.FSE_NAME_PASSWORD_ERROR);
		gdict.put("forbidden", FSError.FSE_FORBIDDEN);
		gdict.put("targetNotExist", FSError.FSE_TARGETNOTEXIST);
		gdict.put("getFileKeyFailed", FSError.FSE_GETFILEKEYFAILED);
		gdict.put("emptyFile", FSError.FSE_EMPTYFILE);
		gdict.put("storageError", FSError.FSE_STORAGEERROR);
		gdict.put("dataOperationFailed", FSError.FSE_DATAOPERATIONFAILED);
		gdict.put("badStub", FSError.FSE_BADSTUB);
		gdict.put("failureToApplyStub", FSError.FSE_FAILURETOAPPLYSTUB);
		gdict.put("targetExist", FSError.FSE_TARGETEXIST);
	}

	public static FSError parseResult(Document xml) {

		if (xml == null)
			return FSError.FSE_ERROR;
		Element root = xml.getDocumentElement();
		if (root == null)
			return FSError.FSE_ERROR;

		String strResult = null;
		// Replies rooted at "xLive" carry the result as an attribute, and replies rooted at "wss"
		// carry it as a child element. For any other root the result stays null, which gives
		// FSE_ERROR.
		if (root.getTagName().equals("xLive")) {
			// DOM getAttribute returns "" when the attribute is absent. "" is not in the table, so
			// a missing result attribute gives FSE_ERROR.
			strResult = root.getAttribute("result");
		} else if (root.getTagName().equals("wss")) {
			Node resultNode = FSUtil.xmlGetFirstChild(root, "result");
			if (resultNode != null)
				strResult = FSUtil.xmlGetTextContent(resultNode);
		}

		return parseResult(strResult);
	}

	public static FSError parseResult(String strResult) {
		if (strResult == null)
			return FSError.FSE_ERROR;

		if (gdict == null) {
			initXLiveResult();
		}

		// Matching is exact and case-sensitive; "OK" or an unknown string gives FSE_ERROR.
		FSError code = gdict.get(strResult);
		if (code == null) {
			return FSError.FSE_ERROR;
		}
		return code;
	}

	/**
	 * Returns the new item's id, or null when there is no reply or no fileId element. The result
	 * attribute is not consulted. Note the argument order: name first, parent second, the reverse
	 * of newFolder.
	 */
	public String newFile(String strFileName, String strParentId) {
		strParentId = strParentId.equals(this.getHomeId()) ? "" : strParentId;
		String strBody = StringUtil
		.stringWithFormat(
		"<?xml version=\"1.0\" ?><xLive><token>%s</token><parentId>%s</parentId><name>%s</name></xLive>",
		this.token, strParentId, FSUtil.xmlSimpleEscape(strFileName));
		Document xml = serverCall("newFile", strBody);
		if (xml == null)
			return null;
		Element root = xml.getDocumentElement();
		if (root == null)
			return null;

		Node fileIdNode = FSUtil.xmlGetFirstChild(root, "fileId");
		if (fileIdNode == null)
			return null;
		return FSUtil.xmlGetTextContent(fileIdNode);
	}

	/**
	 * Same request shape and return rules as newFile, with the parent id first.
	 */
	public String newFolder(String strParentId, String strName) {
		strParentId = strParentId.equals(this.getHomeId()) ? "" : strParentId;
		String strBody = StringUtil
		.stringWithFormat(
		"<?xml version=\"1.0\" ?><xLive><token>%s</token><parentId>%s</parentId><name>%s</name></xLive>",
		this.token, strParentId, FSUtil.xmlSimpleEscape(strName));
		Document xml = serverCall("newFolder", strBody);
		if (xml == null)
			return null;
		Element root = xml.getDocumentElement();
		if (root == null)
			return null;

		Node fileIdNode = FSUtil.xmlGetFirstChild(root, "fileId");
		if (fileIdNode == null)
			return null;
		return FSUtil.xmlGetTextContent(fileIdNode);
	}

	/**
	 * The steps must run in this order: create sets cache flags, writeHeader adds to a copy of the
	 * default headers, the headers are applied, and only then is the output stream opened. Request
	 * properties cannot be set once getOutputStream has connected.
	 */
	private Document post(UploadItem pItem, String strURL, HttpWriter bodyWriter)throws FSException  {
		HttpURLConnection connection = null;
		try {
			HttpURLConnection httpURLConnection = (HttpURLConnection) (new URL(strURL)).openConnection();  
			connection = httpURLConnection;

			httpURLConnection.setDoOutput(true);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("v", String.valueOf(this.defaultVersion));
			httpURLConnection.setReadTimeout(30000);
			httpURLConnection.setConnectTimeout(15000);

			bodyWriter.create(httpURLConnection);
			// The default headers are cloned so the upload's content-type and content-length never
			// leak into later ordinary posts.
			HashMap<String, String> headers = (HashMap<String, String>) this.httpHeaders
			.clone();
			bodyWriter.writeHeader(headers);
			for (Map.Entry<String, String> e : headers.entrySet()) {
				httpURLConnection.setRequestProperty(e.getKey(), e.getValue());
			}
			OutputStream osw = httpURLConnection.getOutputStream();
			bodyWriter.writeBody(osw);
			osw.close();

			InputStream is = httpURLConnection.getInputStream();
			DocumentBuilder db = XmlDocument.getDocumentBuilderFactory();
			Document docxml = db.parse(is);
			FSError nError = FSConnection.parseResult(docxml);

			// A clientNoLogin reply clears connected, so isConnected turns false until a new
			// login. Other error results are returned for the caller to check.
			if(nError == FSError.FSE_CLIENTNOLOGIN)
			{
				this.connected = false;
			}
			if (docxml == null) {
				throw new FSException(FSError.FSE_NETWORK_ERROR);
			}
			else
			{
				return docxml;
			}
		} catch (FSException e) {
			throw new FSException(e.getErrorCode());
		}
		catch (Exception e) {
			throw new FSException(FSError.FSE_NETWORK_ERROR);
		}finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A null entry or a non-OK requestUpload reply sets pItem.error, calls onEndUpload and returns
	 * without throwing. A missing local file or a reply lacking stub or url throws. After the data
	 * post, onEndUpload runs before the result is checked, so a non-OK upload result throws after
	 * the callback has fired.
	 */
	public void startUpload(final String strDataURL,
			DirEntry entry, final UploadItem pItem) throws FSException {
		if (entry == null) {
			pItem.error = true;
			pItem.onEndUpload();
			return;
		}
		final File file = new File(strDataURL);
		if(!file.exists())
			throw new FSException(FSError.FSE_TARGETNOTEXIST);


		String sha1 = new FSUtil().csha1File(strDataURL);

		String strURL = StringUtil.stringWithFormat(
				"http://%s/xsvr/requestUpload/", this.server);

		// Asks for upload permission with the entry's current fileVer, the local size and the
		// SHA-1 returned by FSUtil.csha1File for the local file.
		String strBody = "<?xml version=\"1.0\" ?><xLive><token>" + token
				+ "</token>" + "<fileVer>" + entry.fileVer + "</fileVer>"
				+ "<size>" + file.length() + "</size>" + "<fileId>" + entry.fileId
				+ "</fileId>" + "<sha1>" + sha1 + "</sha1>" + "</xLive>";

		Document xml = post(strURL, strBody);
		FSError e = parseResult(xml);
		if (e != FSError.FSE_OK) {
			pItem.error = true;
			pItem.onEndUpload();
			return;
		}

		Node n = FSUtil.xmlGetFirstChild(xml.getDocumentElement(), "stub");
		if (n == null)
			throw new FSException(FSError.FSE_GENERAL_ERROR);
		final String stub = FSUtil.xmlGetTextContent(n);

		n = FSUtil.xmlGetFirstChild(xml.getDocumentElement(), "url");
		if (n == null)
			throw new FSException(FSError.FSE_GENERAL_ERROR);
		strURL = FSUtil.xmlGetTextContent(n);

		// Ensures a separator before the added parameters. For a url ending in "?a=1" the result
		// ends in "?a=1&stub=S&uploadSha1=H&uploadSize=N&uploadType=encrypted_compressed".
		if (strURL.charAt(strURL.length() - 1) != '&')
			strURL = strURL + "&";
		strURL = strURL + "stub=" + stub + "&uploadSha1=" + sha1 + "&uploadSize="
				+ file.length() + "&uploadType=" + "encrypted_compressed";

		// multipart delimiter line: "--" followed by the boundary declared in the content-type header
		final String boundary = "------------------xLivE_boUndarY_$";
		final String body1 = boundary + "\r\nContent-Disposition: form-data; name=\"FileCont\"; filename=\""
				+ entry.name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
		final String body3 = "\r\n" + boundary + "--";
		// Encoded once with the platform charset. The content length below is taken from these
		// byte arrays, so a non-ASCII file name still gives a matching length.
		final byte[] body1_data = body1.getBytes();
		final byte[] body3_data = body3.getBytes();

		class SendBody implements HttpWriter {
			public void create(HttpURLConnection conn) {
				conn.setDefaultUseCaches(false);
				conn.setUseCaches(false);
			}

			public void writeHeader(HashMap<String, String> header) {
				header.put("content-type", "multipart/form-data; boundary=----------------xLivE_boUndarY_$");
				// Total length = preamble bytes + file bytes + trailer bytes. For a 1000-byte file
				// with a 150-byte preamble and a 40-byte trailer the header says 1190. bytesTotal
				// and fileSize are set here, before any body byte is sent.
				int length = body1_data.length + (int) file.length()
						+ body3_data.length;
				header.put("content-length", "" + length);
				pItem.bytesTotal = length;
				pItem.fileSize = (int) file.length();
			}

			public void writeBody(OutputStream output) throws Exception {
				// Progress is cumulative. It is reported after the preamble, after each chunk of
				// up to 8192 bytes and after the trailer, so the last value equals bytesTotal.
				int nCurrent = 0;
				pItem.setCurrent(nCurrent);
				output.write(body1_data);
				nCurrent += body1_data.length;
				pItem.setCurrent(nCurrent);
				FileInputStream fileInput = new FileInputStream(file);
				try {
					byte[] buf = new byte[8192];
					int nRead;
					while ((nRead = fileInput.read(buf)) > 0) {
						output.write(buf, 0, nRead);
						// Flushing each chunk lets the progress reported through setCurrent track
						// what has actually been handed to the connection.
						output.flush();
						nCurrent += nRead;
						pItem.setCurrent(nCurrent);
					}
				} finally {
					fileInput.close();
				}
				output.write(body3_data);
				nCurrent += body3_data.length;
				pItem.setCurrent(nCurrent);
			}
		}

		KSLog.d("LiveSpace","Uploading data");
		try {
			xml = post(pItem, strURL, new SendBody());
		} catch (FSException exError) {
			// On a transport failure the item is marked finished with no reply and the error is
			// rethrown. pItem.error is not set on this path.
			pItem.docxml = null;
			pItem.finished = true;
			pItem.onEndUpload();
			throw exError;
		}

		pItem.docxml = xml;
		pItem.finished = true;
		pItem.onEndUpload();
		e = parseResult(xml);
		if (e != FSError.FSE_OK)
			throw new FSException(e);

	}

	/**
	 * Requires total and used elements. Long.valueOf throws NumberFormatException on non-numeric
	 * text, and nothing here catches it.
	 */
	private static SpaceInfo parseSpaceInfo(Document xml)
	{
		SpaceInfo si = new SpaceInfo();
		Element root = xml.getDocumentElement();

		Node n = FSUtil.xmlGetFirstChild(root, "total");
		if (n == null)
			return null;
		String str = FSUtil.xmlGetTextContent(n);
		if (str == null)
			return null;
		si.total = Long.valueOf(str);
		n = FSUtil.xmlGetFirstChild(root, "used");
		if (n == null)
			return null;
		str = FSUtil.xmlGetTextContent(n);
		if (str == null)
			return null;
		si.used = Long.valueOf(str);

		return si;

	}

	/**
	 * Returns null when the reply is missing, non-OK or lacks either value; otherwise returns the
	 * total and used amounts as sent by the server.
	 */
	public SpaceInfo getSpace() {
		String strURL = StringUtil.stringWithFormat(
				"http://%s/xsvr/getSpace/", this.server);

		String strBody = StringUtil.stringWithFormat("<?xml version=\"1.0\" ?><xLive><token>%s</token></xLive>", token);

		Document xml = post(strURL, strBody);
		FSError e = parseResult(xml);
		if (e != FSError.FSE_OK)
			return null;
		return parseSpaceInfo(xml);

	}
}
