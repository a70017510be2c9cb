/*
 * Fetches a shared-files listing through postForShared and parses it with android.sax listeners
 * into SharedDirEntry objects. Each file element fills one scratch SharedDirEntry, and its sharer
 * children fill one scratch ShareInfo. That ShareInfo is copied into the entry when a sharer
 * element closes. When a file element closes, the entry is copied with its sharers and reset.
 * Empty ids become null, not a home marker, and all failures reach the caller as an FSException.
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

public class SaxSharedParser extends BaseDirParser {
	private FSConnection fscon;
	private HttpURLConnection con;
	private String strBody;

	/**
	 * Element names of the sharer block inside each file element.
	 */
	static final String SHARER = "sharer";
	static final String USERID = "userId";
	static final String EMAIL = "email";
	static final String NICKNAME = "nickname";
	static final String RIGHT = "right";

	public SaxSharedParser(String url, FSConnection fscon) {
		super(url);
		this.fscon = fscon;
	}
	/**
	 * Opens a new connection on each call and keeps it in con so parse can disconnect it. An
	 * IOException from openConnection is ignored.
	 */
	protected InputStream getInputStream() {
		try {
			con = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
		}
        InputStream in = fscon.postForShared(con, strBody);
		return in;
	}

    public List<SharedDirEntry> parse(String strBody) throws FSException {
        this.strBody = strBody;
        // Stands in for an empty parentId or fileId, so blank ids stay null here.
        final String strEmptyIdReplacement = null;
		final SharedDirEntry currentDirEntry = new SharedDirEntry();
		RootElement root = new RootElement("xLive");
		final List<SharedDirEntry> dirEntrys = new ArrayList<SharedDirEntry>();
		Element file = root.getChild("file");
		// Sharer elements close before their file element, so every accepted sharer is already
		// attached when the entry is copied.
		file.setEndElementListener(new EndElementListener() {
			public void end() {
				// Only files get a lowercased extension.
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
				if(body==null || body.length()==0)
					currentDirEntry.parent = strEmptyIdReplacement;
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
					currentDirEntry.fileId = strEmptyIdReplacement;
			}
		});
		Element type = file.getChild("type");
		type.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Unknown type text keeps the value that reset left.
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
				// Only null is skipped; empty or non-numeric text throws and ends the parse as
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
		// sharers
		Element sharer = file.getChild(SHARER);
		// One ShareInfo is reused for every sharer in the reply.
		final ShareInfo si = new ShareInfo();
		sharer.setEndElementListener(new EndElementListener() {
			public void end() {
				// A sharer with no userId is not added and si is not reset, so its nickname, right
				// and email stay until the next sharer's elements overwrite them.
				if (si.userId != null) {
					currentDirEntry.addSharer(si.copy());
					si.reset();
				}
			}
		});
		Element nickname = sharer.getChild(NICKNAME);
		nickname.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				si.nickname = body;
			}
		});
		Element right = sharer.getChild(RIGHT);
		right.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				si.right = body;
			}
		});
		Element userId = sharer.getChild(USERID);
		userId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				si.userId = body;
			}
		});
		Element email = sharer.getChild(EMAIL);
		email.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				si.email = body;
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
			// An empty listing leads to a second post on a fresh connection. Its reply is read
			// only as a result code, and FSE_OK returns the empty list.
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
			// A server code from parseResult passes through unchanged.
			throw e;
		} catch (Exception e) {
			// Parser, stream and number-format failures surface as FSE_NETWORK_ERROR; a server code as itself.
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
