/*
 * Fetches one directory listing by posting a request body, then streams the xLive reply through
 * android.sax listeners into DirEntry objects. Every child listener of a file element writes into
 * one scratch DirEntry. When the file element closes, a copy is stored and the scratch entry is
 * reset. parse sets strBody before getInputStream uses it, and every failure reaches the caller as
 * an FSException.
 */
package cn.norvavio.livespace.fs;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import cn.norvavio.livespace.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

public class SaxDirParser extends BaseDirParser{
	private FSConnection fscon;
	private HttpURLConnection con;
	private String strBody;
	public SaxDirParser(String url, FSConnection fscon) {
		super(url);
		this.fscon = fscon;
	}

	/**
	 * Opens a new connection on each call and keeps it in con for the disconnect in parse. An
	 * IOException from openConnection is ignored, and con keeps its earlier value.
	 */
	protected InputStream getInputStream() {
		try {
			con = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
		}
        InputStream in = fscon.postForDir(con, strBody);
		return in;
	}

	public List<DirEntry> parse(String strBody) throws FSException {
        this.strBody = strBody;
		// Child elements end before their file element, so this entry is complete when it is
		// copied.
		final DirEntry currentDirEntry = new DirEntry();
		RootElement root = new RootElement("xLive");
		final List<DirEntry> dirEntrys = new ArrayList<DirEntry>();
		Element file = root.getChild("file");
		file.setEndElementListener(new EndElementListener() {
			public void end() {
				// Only files get a lowercased extension; folder names stay as sent.
				if (currentDirEntry.type == FileType.FILE)
					currentDirEntry.name = StringUtil.lowerCaseExtension(currentDirEntry.name);
				dirEntrys.add(currentDirEntry.copy());
				currentDirEntry.reset();
			}
		});
		Element parentId = file.getChild("parentId");
		parentId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentDirEntry.parent = body;
				// An empty parentId becomes __HOME__, the same marker used below for an empty
				// fileId.
				if(body==null || body.length()==0)
					currentDirEntry.parent = "__HOME__";
			}
		});
		Element name = file.getChild("name");
		name.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentDirEntry.name = body;
			}
		});
		Element fileId = file.getChild("fileId");
		fileId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentDirEntry.fileId = body;
				if(body==null || body.length()==0)
					currentDirEntry.fileId = "__HOME__";
			}
		});
		Element type = file.getChild("type");
		type.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Unknown type text leaves the type that reset set.
				if (body == null || body.length() == 0)
					return;
				if (body.equals("folder"))
					currentDirEntry.type = FileType.FOLDER;
				else if (body.equals("file"))
					currentDirEntry.type = FileType.FILE;
				else if (body.equals("deleted"))
					currentDirEntry.type = FileType.DELETED;
				
			}
		});
		Element size = file.getChild("size");
		size.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Empty or non-numeric text makes parseInt throw, which ends the parse as
				// FSE_NETWORK_ERROR.
				if (body == null)
					return;
				int s = Integer.parseInt(body);
				currentDirEntry.size = s;
			}
		});
		Element sha1 = file.getChild("sha1");
		sha1.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentDirEntry.sha1 = body;
			}
		});
		Element modTime = file.getChild("modTime");
		modTime.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body == null || body.length() == 0)
					return;
				currentDirEntry.modifyTime = FSUtil.parseDate(body);
			}
		});
		
		Element fileVer = file.getChild("fileVer");
		fileVer.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body == null || body.length() == 0)
					return;
				currentDirEntry.fileVer = body;
			}
		});

		
		InputStream in = getInputStream();
		if (in == null) {
			if (con != null) {
				con.disconnect();
			}
			throw new FSException(FSError.FSE_NETWORK_ERROR);
		}
		try {
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			// If the listing is empty, the body is posted again on a fresh connection and the
			// reply is read as a result code; an OK code returns the empty list.
			if (dirEntrys.size() == 0) {
				// no entries: request again and read the server's result code
				DocumentBuilder builder = XmlDocument.getDocumentBuilderFactory();
				Document xml = builder.parse(getInputStream());
				FSError ret = FSConnection.parseResult(xml);
				if (ret != FSError.FSE_OK) {
					throw new FSException(ret);
				}
			}
		} catch (FSException e) {
			throw e;
		} catch (Exception e) {
			// Any other exception, including SAX and number-format errors, becomes
			// FSE_NETWORK_ERROR.
			throw new FSException(FSError.FSE_NETWORK_ERROR);
		} catch (AssertionError e) {
			throw new FSException(FSError.FSE_NETWORK_ERROR);
		} finally {
			// Disconnects the connection that getInputStream last set.
			if (con != null) {
				con.disconnect();
			}
		}
		return dirEntrys;
	}
}
