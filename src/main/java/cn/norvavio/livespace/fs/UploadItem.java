/*
 * Holds one upload's state, writes it as an item XML fragment and reads it back from an XmlNode,
 * and after a transfer settles its status from the server's reply. Status 2 becomes 1 both when
 * written and when read, and onEndUpload sets 3 on success or 6 on failure before the owning
 * uploader saves.
 */
package cn.norvavio.livespace.fs;

import cn.norvavio.livespace.util.FileUtil;
import cn.norvavio.livespace.util.StringUtil;

import java.util.Date;

import org.w3c.dom.Document;

/**
 * UploadItem for FSUploader
 */
public class UploadItem {
	public String sourceURL;
	public String fileId;
	public String fileName;
	public int status;
	public int bytesTotal;
	public int bytesSent;
	public int fileSize;

	FSUploader uploader;
	boolean error;
	boolean finished;
	Document docxml;

	public void setCurrent(int nCurrent) {
		this.bytesSent = nCurrent;
	}

	/**
	 * Resets progress and the outcome flags; fromXml calls it on each new item.
	 */
	public void init() {
		bytesTotal = 1;
		bytesSent = 0;
		finished = false;
		error = false;
	}

	public void dispose() {
		uploader = null;
		sourceURL = null;
		fileName = null;
		fileId = null;
		docxml = null;
	}

	/**
	 * Only sourceURL, fileName, fileId and status are written; sizes and progress are not kept.
	 */
	public String toXmlString() {
		return StringUtil.stringWithFormat(
				"<item><sourceURL>%s</sourceURL>" +
				"<fileName>%s</fileName>"+
				"<fileId>%s</fileId>"+
				"<status>%d</status>"+
				"</item>",
				escapeXml(this.sourceURL), 
				(fileName == null ? "" : escapeXml(fileName)),
				(fileId == null ? "" : escapeXml(fileId)),
				(status == 2 ? 1 : status));
	}

	// Escapes XML markup characters so values cannot break the item structure
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added for < and > are not escaped again;
		// quotes are left alone because values only go into element text.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns null when the node has no sourceURL child; otherwise the fileName, fileId and status
	 * children are read without checks, and status must parse as an int.
	 */
	public static UploadItem fromXml(XmlNode node) {
		UploadItem item = new UploadItem();
		item.init();
		
		XmlNode n = node.getFirstChildByName("sourceURL");
		if (n == null) {
			item = null;
		} else {
			item.sourceURL = n.content();
			item.fileName = node.getFirstChildByName("fileName").content();
			item.fileId = node.getFirstChildByName("fileId").content();
			item.status = Integer.parseInt(node.getFirstChildByName("status").content());
			if (item.status == 2) {
				item.status = 1;
			}
		}
		return item;
	}

	public void onEndUpload() {
        if (!finished || error) {
            this.status = 6;
        } else {
        	// Reached only when the transfer finished without error; the server's XML reply then
        	// decides success or failure.
        	FSError result = FSConnection.parseResult(docxml);
            if (result != FSError.FSE_OK) {
                this.status = 6;
            } else {
            	// On success the local copy under uploader.localPath is deleted and the upload
            	// folder is refreshed.
            	String strFullname = StringUtil.stringByAppendingPathComponent(
            			uploader.localPath, fileName);
            	FileUtil.delFile(strFullname);
            	
            	String uploads = uploader.getFolderId();
            	DmFileSystem fs = uploader.fs;
            	fs.updateItem(uploads);
            	DirEntry pThis = fs.getItemInfo(fileId);
            	// A file not yet known is added at once as a placeholder under the upload folder,
            	// with the epoch as both modify and update time.
            	if (pThis == null) {
            		DirEntry entry = new DirEntry();
            		entry.fileId = fileId;
            		entry.name = fileName;
            		entry.size = fileSize;
            		entry.modifyTime = new Date(0);
            		entry.updateTime = entry.modifyTime;
            		entry.type = FileType.FILE;
            		entry.parent = uploads;
            		fs.addEntry(entry);

            		DirEntry pUploads = fs.getItemInfo(uploads);
            		if (pUploads != null) {
            			pUploads.updateTime = new Date(0);
            			fs.postRequest(uploads);
            		} else {
            			fs.postRequest(fs.getHomeId());
            			fs.postRequest(uploads);
            		}
            	}
            	fs.getItemInfo(fileId);
                this.status = 3;
            }
        }
        // Runs on every outcome, so failed uploads are saved too.
        uploader.save();
	}
}
