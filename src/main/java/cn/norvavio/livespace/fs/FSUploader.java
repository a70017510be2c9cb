/*
 * Queues local files for upload to the user's Uploads folder on the server. add copies each source
 * into a private staging folder and puts an UploadItem at the front of a shared list.
 * uploadOneFile then picks one item, makes sure the Uploads folder and a server file id exist, and
 * hands the staged copy to the connection. load and save keep the list as XML, and removeItem and
 * cleanupCompleted trim it. One ReentrantLock guards the list changes and the scans in findByURL,
 * uploadOneFile and cleanupCompleted.
 */
package cn.norvavio.livespace.fs;

import android.net.Uri;

import cn.norvavio.livespace.R;
import cn.norvavio.livespace.util.FileUtil;
import cn.norvavio.livespace.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FSUploader {
    /**
     * Values of UploadItem.status. add moves an existing item in state 4, 5 or 6 back to 1; an
     * item in state 7 stays as it is.
     */
    public static final int UPLOAD_WAITING = 1;
    public static final int UPLOAD_UPLOADING = 2;
    public static final int UPLOAD_COMPLETE = 3;
    public static final int UPLOAD_ERROR_UPDATED = 4;
    public static final int UPLOAD_INVALIDSOURCE = 5;
    public static final int UPLOAD_ERROR = 6;
    public static final int UPLOAD_CANCEL = 7;

    DmFileSystem fs;
    /**
     * Newest item first, because add inserts at index 0. load replaces the whole list.
     */
    List<UploadItem> list;
    /**
     * Staging folder; each staged copy lives at localPath/fileName.
     */
    String localPath;

    public FSUploader(DmFileSystem fs) {
        this.fs = fs;
        this.localPath = fs.context.getFilesDir() + "/tmp/uploading";

        list = new Vector<UploadItem>();
    }

    /**
     * Held only around list scans and changes, never across network calls.
     */
    Lock lock = new ReentrantLock();

    /**
     * Returns the item for this URI, reusing one with the same URI string. Returns null for a null
     * URI, or for a name that would put the copy outside the staging folder.
     */
    public UploadItem add(Uri url, String strName) {
        if (url == null)
            return null;
        String sourceURL = url.toString();
        UploadItem item = findByURL(sourceURL);
        if (item != null) {
            // A failed item that is added again is queued again; a waiting, uploading, complete or
            // cancelled item comes back unchanged.
            if (item.status == UPLOAD_INVALIDSOURCE || item.status == UPLOAD_ERROR || item.status == UPLOAD_ERROR_UPDATED) {
                item.status = UPLOAD_WAITING;
            }
        } else {
            item = new UploadItem();
            item.uploader = this;
            item.sourceURL = sourceURL;
            if (strName == null || strName.length() == 0) {
                item.fileName = StringUtil.getNamePart(url.getPath());
            } else {
                item.fileName = strName;
            }
            // Starts as an invalid source and becomes waiting only if the copy succeeds, so a
            // source that could not be copied is listed but never picked.
            item.status = UPLOAD_INVALIDSOURCE;
            String targetPath = StringUtil.stringByAppendingPathComponent(localPath, item.fileName);
            // The canonical check rejects names such as ../x that resolve outside localPath.
            if (!isInsideUploadFolder(targetPath))
                return null;
            File file = new File(localPath);
            if (!file.isDirectory())
                file.mkdirs();
            // Copies from url.getPath(), so the URI path must be a readable local file.
            if (FileUtil.copyFile(url.getPath(), targetPath))
                item.status = UPLOAD_WAITING;
            file = new File(targetPath);
            // The size comes from the staged copy; when the copy failed and left no file, it is 0.
            item.fileSize = (int) file.length();
            lock.lock();
            list.add(0, item);
            lock.unlock();
        }
        return item;
    }

    public UploadItem findByURL(String strURL) {
        UploadItem pItem = null;
        lock.lock();
        for (int i = 0; i < list.size(); i++) {
            UploadItem item = list.get(i);
            if (item.sourceURL.equals(strURL)) {
                pItem = item;
                break;
            }
        }
        lock.unlock();
        return pItem;
    }

    /**
     * Rebuilds the list from the config XML, keeping only the item children that
     * UploadItem.fromXml accepts. A missing or unreadable file gives an empty list, and the old
     * list is dropped either way.
     */
    public void load() {
        List<UploadItem> list = new ArrayList<UploadItem>();
        String strFile = getConfigFile();
        byte[] data = FSUtil.getDatabyFileName(strFile);
        if (data != null) {
            XmlDocument xml = XmlDocument.xmlFromData(data);
            if (xml != null) {
                XmlNode root = xml.getRoot();
                for (int i = 0; i < root.count(); i++) {
                    XmlNode node = root.at(i);
                    if (node.name.equals("item")) {
                        UploadItem pItem = UploadItem.fromXml(node);
                        if (pItem != null)
                            list.add(pItem);
                    }
                }
            }
        }
        this.list = list;
    }

    public void save() {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        sb.append("<list>");
        for (UploadItem pItem : list) {
            sb.append(pItem.toXmlString());
        }
        sb.append("</list>");
        // getBytes uses the platform default charset, which on Android is UTF-8 and matches the
        // declared encoding.
        byte[] data = sb.toString().getBytes();
        FSUtil.writeDataToFile(data, getConfigFile());
    }

    public List<UploadItem> getAll() {
        return list;
    }

    /**
     * True when no item is uploading.
     */
    public boolean checkListUpdated() {
        boolean bRet = true;
        for (int i = 0; i < list.size(); i++) {
            UploadItem item = list.get(i);
            if (item.status == UPLOAD_UPLOADING) {
                bRet = false;
                break;
            }
        }
        return bRet;
    }

    /**
     * Runs one step of the queue. Returns false when nothing is queued or when preparation fails,
     * and the item then keeps its status. Returns true once an upload was attempted, even if it
     * failed.
     */
    public boolean uploadOneFile() {
        UploadItem pItem = null;

        lock.lock();
        // An item already uploading wins over waiting items. Among equals, the first in the list
        // (the newest) is chosen.
        for (UploadItem item : list) {
            if (item.status == UPLOAD_UPLOADING) {
                pItem = item;
                break;
            }
        }
        if (pItem == null) {
            for (UploadItem item : list) {
                if (item.status == UPLOAD_WAITING) {
                    pItem = item;
                    break;
                }
            }
        }
        lock.unlock();

        if (pItem == null)
            return false;

        // An item with no name has no staged file, so it is dropped.
        if (pItem.fileName == null) {
            removeItem(pItem);
            return false;
        }

        // Clearing the cache makes getFolderId list the home folder again, so a removed Uploads
        // folder is found again or recreated.
        folderId = null;
        String fid = getFolderId();
        if (fid == null)
            return false;

        if (pItem.uploader == null)
            pItem.uploader = this;

        // The server file is created only once; a fileId that is already set is reused on later
        // attempts.
        if (pItem.fileId == null || pItem.fileId.length() == 0) {
            String fileId = fs.connection.newFile(pItem.fileName, fid);
            if (fileId == null)
                return false;
            pItem.fileId = fileId;
            fs.updateItem(fid);
        }

        pItem.status = UPLOAD_UPLOADING;
        FSError ret = uploadImpl(pItem);
        // Only failures are finished here; on success the item stays uploading.
        if (ret != FSError.FSE_OK) {
            pItem.error = true;
            pItem.onEndUpload();
        }
        return true;
    }

    /**
     * Sends localPath/fileName to the server item named by fileId. An FSException from either
     * connection call is turned into its error code.
     */
    public FSError uploadImpl(UploadItem pItem) {
        String strFullName = StringUtil.stringByAppendingPathComponent(localPath, pItem.fileName);
        try {
            fs.connection.startUpload(strFullName, fs.connection.getItemInfo(pItem.fileId), pItem);
        } catch (FSException e) {
            return e.getErrorCode();
        }
        return FSError.FSE_OK;
    }

    /**
     * Deletes the staged copy only if it is a regular file inside the staging folder, then
     * disposes the item and removes it under the lock.
     */
    public void removeItem(UploadItem item) {
        if (item == null)
            return;
        String file = StringUtil.stringByAppendingPathComponent(localPath, item.fileName);
        File f = new File(file);
        if (isInsideUploadFolder(file) && f.isFile())
            f.delete();
        lock.lock();
        item.dispose();
        list.remove(item);
        lock.unlock();
    }

    /**
     * Cached Uploads folder id; null means unknown, and uploadOneFile resets it on each call.
     */
    String folderId;

    /**
     * Returns the cached id if there is one. If home's info is not loaded yet, it requests a home
     * update and returns null so the caller retries later. Otherwise it lists home for an entry
     * named exactly like the localized Uploads string, and creates that folder when none is found.
     */
    public String getFolderId() {
        String fid;
        if (folderId != null) {
            fid = folderId;
        } else {
            DirEntry pHome = fs.getItemInfo(fs.getHomeId());
            if (pHome == null) {
                fs.requestUpdate(fs.getHomeId());
                fid = null;
            } else {
                fid = null;
                try {
                	KSLog.d("Directory dir","getHomeId For UploadsFolder");
                    List<DirEntry> pFiles = fs.connection.dir(fs.getHomeId());

                    String uploads = fs.getLocalizedString(R.string.HOME_Uploads);
                    for (DirEntry pFile : pFiles) {
                        if (pFile == null)
                            continue;
                        if (uploads.equals(pFile.name)) {
                            fid = pFile.fileId;
                            break;
                        }
                    }
                } catch (FSException ex) {
                    // A listing error is only logged, so the code goes on to create the folder.
                    KSLog.d("getFolderId", "getHomeId dir error: " + ex.getErrorCode());
                }

                if (fid != null) {
                    folderId = fid;
                } else {
                    // no uploads folder in home yet: create it
                    String name = fs.getLocalizedString(R.string.HOME_Uploads);
                    fid = fs.newFolderImpl(fs.getHomeId(), name);
                    // The result is cached even when null; since null means unknown, the next call
                    // tries again.
                    folderId = fid;
                }
            }
        }
        return fid;
    }

    public String getConfigFile() {
        return fs.context.getFilesDir() + "/Documents/uploading.xml";
    }

    /**
     * Canonical paths resolve .. and links. Requiring base plus the separator means localPath
     * itself and a sibling such as uploading2 do not count. An IOException counts as outside.
     */
    private boolean isInsideUploadFolder(String path) {
        try {
            String base = new File(localPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the whole staging folder and empties the list without disposing the items.
     */
    public void clear() {
        FileUtil.delFolder(localPath);
        list.clear();
    }

    /**
     * nCount 0 means no limit. Each pass removes every completed item, so nCount can drop below
     * zero, and a pass that removes nothing ends the loop. Example: five items, two complete,
     * nCount 0 becomes 5; pass one removes both, leaving 3, and pass two finds none. With nCount
     * 1, both are still removed.
     */
    public void cleanupCompleted(int nCount) {
        lock.lock();
        if (nCount == 0)
            nCount = list.size();
        boolean bHasCompleted = true;
        while (nCount > 0 && bHasCompleted) {
            bHasCompleted = false;
            if (list.size() == 0)
                break;

            // Going backwards keeps the indexes valid after list.remove(i).
            for (int i = list.size() - 1; i >= 0; i--) {
                UploadItem pItem = list.get(i);
                if (pItem.status == UPLOAD_COMPLETE) {
                    list.remove(i);
                    bHasCompleted = true;
                    nCount--;
                }
            }
        }
        lock.unlock();
    }
}
