/*
 * Writes server file listings and share information into the local content provider's tables,
 * turning each incoming SybedorFile into an insert, update or delete on KssFile rows. syncFiles
 * sorts a flat change list into live and deleted folders and files, drops entries already covered
 * by a listed folder, and hands the rest to applyChanges. saveFolder rewrites one folder's direct
 * children and its summary counts and previews. saveShareInfo rebuilds the per-user share tree
 * under the share root by rebasing paths and calling saveFolder once per user, and
 * saveFolderFilterResult tags a set of folders with a user name. All work goes through the
 * ContentResolver taken at construction, and folder removals and parent rebuilds go through the
 * provider's "deletes" and "build_folder" calls with a "files" path list.
 */
package cn.sybedor.android.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.sdk.model.SybedorUser;
import cn.sybedor.android.sdk.model.ShareInfo;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.impl.fileinfo.KscFileInfoService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncFileHelper {
	private final Context context;
	private final ContentResolver resolver;
	/**
	 * Shared by every instance; saveFolder sorts each folder's children with it before building
	 * the preview strings, so it decides which files end up in the previews.
	 */
	private static final Comparator fileOrder;

	static {
		fileOrder = new ModifyTimeComparator();
	}

	public SyncFileHelper(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
	}

	/**
	 * Returns null for a null or empty list, otherwise the collated paths of the live folders that
	 * remain after pruning. Provider and batch failures are thrown to the caller instead of being
	 * logged.
	 */
	public ArrayList syncFiles(List files) throws OperationApplicationException,
			RemoteException {
		if (files == null || files.isEmpty())
			return null;
		// Four maps keyed by collated path; a later entry with the same path and the same kind
		// replaces an earlier one.
		HashMap folders = new HashMap();
		HashMap deletedFolders = new HashMap();
		HashMap deletedFiles = new HashMap();
		HashMap files2 = new HashMap();
		SybedorFile file;
		HashMap container;
		// The put sits in the loop's update clause, so it runs after the body has picked the
		// container and stores every file in exactly one of the four maps.
		for (Iterator iterator = files.iterator(); iterator.hasNext(); container
				.put(FileProvider.collatePath(file.path), file))
		{
			file = (SybedorFile) iterator.next();
			if (file.isDirectory())
				container = ((SybedorFile) (file)).is_deleted ? ((HashMap) (deletedFolders))
						: folders;
			else
				container = ((SybedorFile) (file)).is_deleted ? ((HashMap) (deletedFiles))
						: files2;
		}

		// Live files are added after deleted ones, so if a path is listed both as deleted and as
		// live, the live entry is kept.
		HashMap deletedAndFiles = new HashMap(deletedFiles);
		deletedAndFiles.putAll(files2);
		// Keeps only live folders whose parent is not at or below another live folder; with "/a"
		// and "/a/b" both listed, "/a/b" is dropped because its parent "/a/" starts with "/a/".
		removeMatchedFiles(folders, folders.keySet(), true);
		removeMatchedFiles(deletedFolders, deletedFolders.keySet(), true);
		// Files and deleted files whose parent is at or below a live folder are dropped, leaving
		// those paths to the live folder entries sent to applyChanges.
		removeMatchedFiles(deletedAndFiles, folders.keySet(), true);
		// With allowSameFolder false only entries strictly deeper than a deleted folder are
		// dropped: for deleted folder "/a/b", "/a/b/d/x" is removed but "/a/b/x" stays, because
		// its parent equals "/a/b/".
		removeMatchedFiles(deletedAndFiles, deletedFolders.keySet(), false);
		// Deleted folders are sent to the provider's "deletes" call by path instead of being
		// deleted row by row.
		if (!deletedFolders.isEmpty()) {
			Bundle bundle = new Bundle();
			ArrayList deleteList = new ArrayList(deletedFolders.keySet());
			bundle.putStringArrayList("files", deleteList);
			KssProvider.callProvider(resolver, KssProvider.getContentUri(), "deletes", null,
					bundle);
		}
		// Files go before folders in the list passed to applyChanges, which keeps that order while
		// building its operations.
		ArrayList toDeals = new ArrayList();
		toDeals.addAll(deletedAndFiles.values());
		toDeals.addAll(folders.values());
		applyChanges(toDeals);
		ArrayList pathsList = new ArrayList(folders.keySet());
		return pathsList;

	}

	/**
	 * Returns false for a null ShareInfo, on any exception, or as soon as saveFolder fails for a
	 * user. The sync cursor is stored through fileService only when every step has succeeded. New
	 * sub-folder paths found by saveFolder are added to toBuilds.
	 */
	public boolean saveShareInfo(KscFileInfoService fileService, ShareInfo shareinfo,
			Collection toBuilds) {
		if (null == shareinfo) {
            Logger.d("SyncFileHelper", "Meet null info when handler ShareInfo.");
            return false;
        }
		Cursor cursor = null;
		String path = null;
		// Called before the try block, so an exception thrown here reaches the caller instead of
		// being logged.
		KssShareFolder.rebuild(resolver, shareinfo);
		try {
			Map shareMap = shareinfo.getShareMap();

			ShareUserMap userMap = KssShareUser.getMap(resolver);
			HashMap oldUsers = userMap.getUsers();
			path = KssFolder.getShareRoot();
			// Starts as every existing child of the share root; each user handled below removes
			// its own folder, so whatever is left afterwards is deleted.
			String allChildes[] = KssFolder.getMap(resolver).getSubFolders(path, 1, 1);
			HashSet deleteds = new HashSet<String>(Arrays.asList(allChildes));
			if (shareMap != null && !shareMap.isEmpty()) {
				SybedorUser user;
				for (Iterator iterator = shareMap.entrySet().iterator();iterator
						.hasNext();) {
					java.util.Map.Entry item = (java.util.Map.Entry) iterator
							.next();
					user = (SybedorUser) item.getKey();
					Set shareFiles = (Set) item.getValue();
					String userId = String.valueOf(user.user_id);
					// Removing the user from oldUsers marks it as still shared; users left in the
					// map at the end have their rows deleted.
					KssShareUser shareUser = (KssShareUser) oldUsers
							.remove(userId);
					if (shareUser == null)
						shareUser = userMap.getUserRow(userMap.addUser(
								user.user_name, userId));
					else
						shareUser.updateUser(resolver, user.user_name, userId);
					// The folder path is built from the stored s_user_name column, read after the
					// row has been added or updated.
					String userpath = KssShareFolder.buildSharePath(
							shareUser.getString("s_user_name"), null, null);
					deleteds.remove(userpath);
					if (shareFiles != null) {
						SybedorFile shareFile;
						// The rebase runs in the loop's update clause, after each file is fetched;
						// its boolean result is ignored, so a file whose rebase fails keeps its
						// old path.
						for (Iterator fileIt = shareFiles.iterator(); fileIt
								.hasNext(); rebaseFilePath(shareFile,
								shareUser.getString("s_user_name"), KssShareFolder.toSharePath(shareFile.path)))
							shareFile = (SybedorFile) fileIt.next();
					}

					// A synthetic folder holding this user's shared files is written through
					// saveFolder, so its children get the same insert, update and delete handling
					// as a normal folder.
					if (!saveFolder(new SybedorFile(userpath, shareFiles), toBuilds))
						return false;
				}

			}
			// Looks up the share root row itself; if none exists a new KssFile is created, and its
			// folder info is set with the number of sharing users as the count (0 when the map is
			// null) and committed directly.
			Uri uri = FileRequest
					.buildUriWithMode(path, 0, 0, FileType.FOLDER, 3, null);
			cursor = resolver.query(uri, null, null, null, null);
			Object selfShare;
			if (cursor.moveToFirst())
				selfShare = new KssFile(cursor);
			else
				selfShare = new KssFile(resolver, path, 0, null, 0L, null,
						null, "1");
			((KssFile) (selfShare)).setFolderInfo(context, shareMap == null ? 0 : shareMap.size(), "",
					0, null);
			((KssFile) (selfShare)).commitChange(resolver);
			// Share-root children that no current user claimed are removed through the provider's
			// "deletes" call.
			if (!deleteds.isEmpty()) {
				Bundle bundle = new Bundle();
				ArrayList folderPaths = new ArrayList(deleteds);
				bundle.putStringArrayList("files", folderPaths);
				KssProvider.callProvider(resolver, KssProvider.getContentUri(), "deletes", null,
						bundle);
			}
			// Users no longer present in the share map are deleted in one batch; rows without a
			// URI are skipped.
			if (!oldUsers.isEmpty()) {
				ArrayList operations = new ArrayList();
				for (Iterator iter = oldUsers.values().iterator(); iter
						.hasNext();) {
					KssShareUser user = (KssShareUser) iter.next();
					Uri removeUri = user.getUri();
					if (removeUri != null)
						operations
								.add(ContentProviderOperation.newDelete(
										removeUri).build());
				}
				resolver.applyBatch(KssProvider.getAuthority(), operations);
			}
			fileService.updateCursor(true, shareinfo.cursor);
			// Setting the cursor to null after closing keeps the finally block from closing it a
			// second time.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			return true;
		} catch (Exception e) {
			Logger.e("SyncFileHelper",
					"Unscheduled exception when handle ShareInfo to DB.", e);
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
			return false;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	/**
	 * Walks up the converted path until a prefix is a known share folder. For "/a/b/c" with only
	 * "/a/b" in the map: the first pass leaves the path unchanged and sets subIdx to 4, the second
	 * cuts to "/a/b" and the map match ends the loop, returning "/a/b". When subIdx reaches 0 the
	 * result is null.
	 */
	private static String findShareRoot(ContentResolver resolver, String path) {
		path = KssShareFolder.toSharePath(path);
		ShareFolderMap map = KssShareFolder.getMap(resolver);
		int subIdx = path.length();
		// The first pass cuts at the full length, so the path is unchanged and only subIdx moves
		// to the last slash; later passes cut one segment each.
		while (!map.contains(path) && subIdx > 0) {
			path = path.substring(0, subIdx);
			subIdx = path.lastIndexOf('/');
		}
		return subIdx > 0 ? path : null;
	}

	/**
	 * Accepts paths that start with "|" or "/|" and returns the text between the first and second
	 * "|": "/|user1|/docs" gives "user1". Returns null when the path is empty, has another start,
	 * or has no closing "|".
	 */
	private static String parseShareUserName(String path) {
		if (TextUtils.isEmpty(path)
				|| path.charAt(0) != '|' && !path.startsWith("/|"))
			return null;
		int firstIdx = path.indexOf('|') + 1;
		int lastIdx = path.indexOf('|', firstIdx);
		return lastIdx > 0 ? path.substring(firstIdx, lastIdx) : null;
	}

	/**
	 * A null file counts as success. Otherwise the file and its children are rebased onto the
	 * nearest known share folder above its path.
	 */
	private static boolean transferFileToShare(ContentResolver resolver,
			SybedorFile file, String userName) {
		if (file == null)
			return true;
		String shareRoot = findShareRoot(resolver, file.path);
		return rebaseFilePath(file, userName, shareRoot);
	}

	/**
	 * Returns false when the path holds no user name or no share user row matches it. The row's
	 * stored s_user_name, not the parsed text, is passed on for rebasing.
	 */
	public boolean transferShareFile(ContentResolver resolver,
			SybedorFile file)
    {
        if (file == null)
            return true;
        String userName = parseShareUserName(file.path);
        if (TextUtils.isEmpty(userName))
            return false;
        // The user map is read through this helper's own resolver, while the file lookup uses the
        // resolver passed in.
        ShareUserMap userMap = KssShareUser.getMap(this.resolver);
        KssShareUser shareUser = userMap.getUserRow(userMap.findId(userName));
        if (shareUser == null)
            return false;
        String.format("|%s|", userName);
        return transferFileToShare(resolver, file, (String) shareUser.get("s_user_name"));
    }

	/**
	 * Rewrites file.path in place, then does the same for each child. Returns false without
	 * changing the file when shareRoot is empty; a RuntimeException from building the path is
	 * logged with the path and user name and then rethrown.
	 */
	private static boolean rebaseFilePath(SybedorFile file, String userName,
			String shareRoot) {
		if (file == null)
			return true;
		if (TextUtils.isEmpty(shareRoot))
			return false;
		try {
			file.path = KssShareFolder.buildSharePath(userName, shareRoot, file.path);
		} catch (RuntimeException e) {
			Logger.d("SyncFileHelper",
					"Meet exception when transfore Share path. path="
							+ file.path + " , userName=" + userName, e);
			throw e;
		}
		// Children are rebased after the parent's path has changed, but each child is rebuilt from
		// its own path.
		return rebaseFiles(file.getChildren(), userName, shareRoot);
	}

	/**
	 * Returns true for a null list. Because of the && in the update clause, once one file fails
	 * the remaining files are neither processed nor changed.
	 */
	public boolean transferShareFiles(ContentResolver resolver,
			List files)
    {
        if (files == null)
            return true;
        boolean result = true;
        SybedorFile file;
        for (Iterator iterator = files.iterator(); iterator.hasNext(); result = result
				&& transferShareFile(resolver, file))
				file = (SybedorFile) iterator.next();

        return result;
    }

	/**
	 * True when the parent directory of subPath lies at or below pathParent. An empty subPath
	 * gives false, and an empty pathParent matches any non-empty subPath.
	 */
	private static boolean isUnderFolder(String subPath, String pathParent,
			boolean allowSameForder) {
		if (TextUtils.isEmpty(subPath))
			return false;
		if (TextUtils.isEmpty(pathParent))
			return true;
		// Both sides get a trailing slash so the prefix test works on whole segments: "/ab/x" has
		// parent "/ab/", which does not start with "/a/".
		String myParent = (new File(subPath)).getParent();
		if (!myParent.endsWith("/"))
			myParent = (new StringBuilder()).append(myParent).append("/")
					.toString();
		if (!pathParent.endsWith("/"))
			pathParent = (new StringBuilder()).append(pathParent).append("/")
					.toString();
		if (!myParent.startsWith(pathParent))
			return false;
		// With allowSameForder false a direct child is rejected: for "/a/b/c" under "/a/b" both
		// sides are "/a/b/", so only deeper paths match.
		if (allowSameForder || !TextUtils.equals(pathParent, myParent))
			return true;
		else
			return false;
	}

	/**
	 * Removes from target every key that isUnderFolder places below any path in folders. Matches
	 * are gathered first and removed afterwards, which also allows folders to be target's own key
	 * set.
	 */
	private void removeMatchedFiles(HashMap target, Set folders,
			boolean allowSameFolder) {
		Set allKeys = target.keySet();
		HashSet set = new HashSet();
		for (Iterator iterator = allKeys.iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			for (Iterator iterator1 = folders.iterator(); iterator1.hasNext();) {
				String parentFolder = (String) iterator1.next();
				if (isUnderFolder(key, parentFolder, allowSameFolder)) {
					set.add(key);
					break;
				}
			}
		}
		// Removed after iterating so the key set is not modified while in use
		for (Iterator iter = set.iterator(); iter.hasNext();)
			target.remove(iter.next());

	}

	/**
	 * Every listed folder gets userName as an extension, and every other folder row under the root
	 * loses it and has its type counts reset for fileType. Returns false for a null list or on any
	 * exception.
	 */
	public boolean saveFolderFilterResult(List files, String userName,
			int fileType, Collection refreshFolder)
    {
        if (files == null)
        {
            Logger.d("SyncFileHelper", "Meet null path list when handle folderFilter result.");
            return false;
        }
        // The paths are added to refreshFolder before any database work, so the caller gets them
        // even when a later step fails. refreshFolder must not be null here.
        refreshFolder.addAll(files);
        HashMap existFiles = new HashMap();
        Cursor cursor = null;
        try
        {
            // The folder index is extended first, then every folder row under the root is loaded
            // into a map keyed by its stored path.
            KssFolder.addFolders(resolver, files);
            Uri uri = FileRequest.buildUriWithMode("/", 0, 127, FileType.FOLDER, 1, NotifyMode.NOT_DO);
            cursor = resolver.query(uri, null, null, null, null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                KssFile kssFile = new KssFile(cursor);
                existFiles.put(kssFile.getPath(), kssFile);
            }
            ArrayList adds = new ArrayList();
            ArrayList operations = new ArrayList();
            String path;
            for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
                KssFile kssFile;
                path = (String)iterator.next();
                path = FileProvider.collatePath(path);
                // Existing rows are taken out of the map, so whatever remains after this loop is a
                // folder missing from the filter result.
                if (existFiles.containsKey(path)) {
                    kssFile = (KssFile)existFiles.remove(path);
                    if (!kssFile.hasOverlappingExtension(userName))
                        kssFile.addExtension(userName);
                    if (kssFile.needCommitChange()) {
                        Uri uri_1 = kssFile.getUri();
                        ContentProviderOperation updateOperation = ContentProviderOperation.newUpdate(uri_1).withValues(kssFile.getUncommitedValues(true)).build();
                        operations.add(updateOperation);
                    }
                } else {
                    // Folders without a row are created already tagged with userName and are
                    // written in one bulk insert.
                    kssFile = new KssFile(resolver, path, userName);
                    adds.add(kssFile.getUncommitedValues(false));
                }
            }

            // Folders no longer in the filter result lose this share user
            for (Iterator it = existFiles.values().iterator(); it.hasNext(); ) {
                KssFile kssFile = (KssFile)it.next();
                kssFile.removeExtension(userName);
                kssFile.resetTypeCounts(fileType);
                if (kssFile.needCommitChange()) {
                    ContentProviderOperation updateOperation = ContentProviderOperation.newUpdate(kssFile.getUri()).withValues(kssFile.getUncommitedValues(true)).build();
                    operations.add(updateOperation);
                }
            }
            // New rows are inserted before the update batch runs.
            if (adds.size() > 0) {
                ContentValues values[] = new ContentValues[adds.size()];
                values = (ContentValues[])adds.toArray(values);
                uri = KssEntity.getEntryUri();
                resolver.bulkInsert(uri, values);
            }

            if(operations.size() > 0) {
                resolver.applyBatch(KssProvider.getAuthority(), operations);
            }
            boolean result = true;
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
            return result;
        } catch (Exception e) {
            Logger.e("SyncFileHelper", "Unscheduled exception when handle folderFilter result to DB.", e);
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return false;
    }

	/**
	 * Returns false for a null folder, an empty path or any exception. An entry that is really a
	 * file is handed to saveSingleFile. Otherwise the folder row and its direct children are
	 * brought in line with folder.getChildren(), and the collated paths of its sub-folders are
	 * added to refreshFolder when it is not null.
	 */
	public boolean saveFolder(SybedorFile folder, Collection refreshFolder)
    {
        if(folder == null || TextUtils.isEmpty(folder.path))
        {
            Logger.d("SyncFileHelper", "Meet null path when handler SybedorFile.");
            return false;
        }
        // Duplicates are removed before the file check and before sorting, so each path is counted
        // and written once.
        removeDuplicateFiles(folder.getChildren());
        if(folder.isFile())
            return saveSingleFile(folder);
        String path = FileProvider.collatePath(folder.path);
        HashMap existFiles = new HashMap();
        Cursor cursor = null;
        try
        {
            // The first query loads or creates the folder's own row; the second loads its direct
            // children keyed by their stored path.
            Uri uri = FileRequest.buildUriWithMode(path, 0, 0, FileType.FOLDER, 3, NotifyMode.NOT_DO);
            cursor = resolver.query(uri, null, null, null, null);
            KssFile folderFlie;
            if(cursor.moveToFirst())
            {
                folderFlie = new KssFile(cursor);
                folderFlie.fillFromResolvedFile(resolver, folder);
            } else
            {
                folderFlie = new KssFile(resolver, folder);
            }
            cursor.close();
            uri = FileRequest.buildUriWithMode(path, 1, 1, FileType.ALL, 3, NotifyMode.NOT_DO);
            cursor = resolver.query(uri, null, null, null, null);
            int pathColName = cursor.getColumnIndexOrThrow("path");
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                KssFile child = new KssFile(cursor);
                existFiles.put(cursor.getString(pathColName), child);
            }

            ArrayList adds = new ArrayList();
            ArrayList operations = new ArrayList();
            FileTypes typeTable = FileTypes.getInstance();
            // The folder's id from the folder index is given to each existing child through
            // fillFromFile.
            int entrySnId = KssFolder.getMap(resolver).getIdByPath(path);
            List children = folder.getChildren();
            // Both arrays are indexed by the ids that FileTypes returns for an extension.
            int typeCount[] = new int[typeTable.getTypeCount()];
            int[] sizeLimits = typeTable.getSizeLimits();
            int deletes = 0;
            int fileCount = 0;
            String preview = null;
            HashSet extensionSet = new HashSet();
            HashSet subFolders = new HashSet();
            String typePreviews[] = new String[typeCount.length];
            if(children != null)
            {
                // Sorting happens in place on the caller's list, and the sort order decides which
                // files fill the previews.
                Collections.sort(children, fileOrder);
                fileCount = children.size();
                for(Iterator iterator = children.iterator(); iterator.hasNext();)
                {
                    SybedorFile itemFile = (SybedorFile)iterator.next();
                    // Deleted children are skipped and not counted; their rows stay in existFiles
                    // and are deleted after the loop.
                    if(((SybedorFile) (itemFile)).is_deleted)
                    {
                        fileCount--;
                        continue;
                    }
                    if(!itemFile.isFile())
                        subFolders.add(FileProvider.collatePath(itemFile.path));
                    String itemPath = FileProvider.collatePath(itemFile.path);
                    KssFile commitFile;
                    // Matched rows leave existFiles, so what remains afterwards are rows with no
                    // live counterpart among the children.
                    if(existFiles.containsKey(itemPath))
                    {
                        commitFile = (KssFile)existFiles.remove(itemPath);
                        commitFile.fillFromFile(entrySnId, itemFile);
                        if(commitFile.needCommitChange())
                        {
                            uri = commitFile.getUri();
                            ContentProviderOperation updateOperation = ContentProviderOperation.newUpdate(uri).withValues(commitFile.getUncommitedValues(false)).build();
                            operations.add(updateOperation);
                        }
                    } else
                    {
                        commitFile = new KssFile(resolver, itemFile);
                        adds.add(commitFile.getUncommitedValues(false));
                    }
                    // Only files feed the extension set, the per-type counts and the previews;
                    // sub-folders only count toward fileCount.
                    if(itemFile.isFile())
                    {
                        String extension = KssFile.extractExtension(itemPath, false);
                        String fileName = KssFile.getFileName(itemPath);
                        String fileSha = itemFile.sha1;
                        // The preview limit is read from the configuration for each file.
                        int previewCountLimit = ConfigFactory.getConfig(context).getPreviewCount();
                        if(!TextUtils.isEmpty(extension))
                        {
                            extensionSet.add(extension);
                            int typeIds[] = typeTable.getIdsByExtension(extension);
                            int iArr[] = typeIds;
                            int len = typeIds.length;
                            for(int index = 0; index < len; index++)
                            {
                                int id = iArr[index];
                                // A file counts toward a type only when its size is at least that
                                // type's limit.
                                if(sizeLimits[id] <= itemFile.size)
                                {
                                    // Entries are "name=sha" joined by "/", up to the limit per
                                    // type. With a limit of 2 and matching files a, b and c
                                    // holding hashes s1, s2 and s3, the preview is "a=s1/b=s2" and
                                    // the count is 3.
                                    if(typeCount[id] < previewCountLimit)
                                    {
                                        if(typeCount[id] == 0)
                                            typePreviews[id] = "";
                                        else
                                            typePreviews[id] = (new StringBuilder()).append(typePreviews[id]).append("/").toString();
                                        typePreviews[id] = (new StringBuilder()).append(typePreviews[id]).append(fileName).append("=").append(fileSha).toString();
                                    }
                                    typeCount[id]++;
                                }
                            }

                        }
                        // Builds the folder preview the same way across all files, and deletes
                        // counts every live file, including those past the limit.
                        if(deletes < previewCountLimit)
                        {
                            if(deletes == 0)
                                preview = "";
                            else
                                preview = (new StringBuilder()).append(preview).append("/").toString();
                            preview = (new StringBuilder()).append(preview).append(fileName).append("=").append(fileSha).toString();
                        }
                        deletes++;
                    }
                }

            }
            // Counts and previews are set on the folder row after the loop, and the row is written
            // only if they or earlier fills changed something.
            folderFlie.setTypeCounts(typeCount, typePreviews);
            folderFlie.setFolderInfo(context, fileCount, KssFile.joinExtensions(extensionSet), deletes, preview);
            // A folder row that has no URI yet joins the bulk insert; an existing one gets an
            // update operation.
            if(folderFlie.needCommitChange())
            {
                Uri itemUri = folderFlie.getUri();
                if(itemUri == null)
                    adds.add(folderFlie.getUncommitedValues(false));
                else
                    operations.add(ContentProviderOperation.newUpdate(itemUri).withValues(folderFlie.getUncommitedValues(false)).build());
            }
            HashSet set = new HashSet();
            // The share root row is never deleted by this pass, even when it is not among the
            // children.
            existFiles.remove(KssFolder.getShareRoot());
            for(Iterator iterator1 = existFiles.values().iterator(); iterator1.hasNext();)
            {
                KssFile toDel = (KssFile)iterator1.next();
                Uri entryUri = toDel.getUri();
                // Leftover rows whose type column is 0 are removed through the provider's
                // "deletes" call by path; the others are deleted by URI within the batch.
                if(toDel.getInt("type") == 0)
                {
                    set.add(toDel.getPath());
                    continue;
                }
                if(entryUri != null)
                    operations.add(ContentProviderOperation.newDelete(entryUri).build());
            }

            if(set.size() > 0)
            {
                Bundle bundle = new Bundle();
                ArrayList folderPaths = new ArrayList(set);
                bundle.putStringArrayList("files", folderPaths);
                KssProvider.callProvider(resolver, KssProvider.getContentUri(), "deletes", null, bundle);
            }
            // New sub-folders are registered in the folder index before the child rows are
            // inserted.
            if(subFolders.size() > 0)
            {
                KssFolder.addFolders(resolver, subFolders);
                if(refreshFolder != null)
                    refreshFolder.addAll(subFolders);
            }
            // Inserts run before the batch of updates and deletes.
            if(adds.size() > 0)
            {
                ContentValues values[] = new ContentValues[adds.size()];
                values = (ContentValues[])adds.toArray(values);
                uri = KssEntity.getEntryUri();
                resolver.bulkInsert(uri, values);
            }
            if(operations.size() > 0)
                resolver.applyBatch(KssProvider.getAuthority(), operations);
            boolean result = true;
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
            return result;
        } catch (Exception e) {
            Logger.e("SyncFileHelper", "Unscheduled exception when handle SybedorFile to DB.", e);
            if(null != cursor) {
                cursor.close();
                cursor = null;
            }
            return false;
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

	/**
	 * Returns false for null or a directory, and on any exception. Returns true both when the row
	 * changed and when it did not.
	 */
	private boolean saveSingleFile(SybedorFile file) {
		if (file == null || file.isDirectory())
			return false;
		String path = FileProvider.collatePath(file.path);
		Cursor cursor = null;
		try {
			Uri uri = FileRequest.buildUriWithMode(path, 0, 0, FileType.ALL,
					3, NotifyMode.NOT_DO);
			cursor = resolver.query(uri, null, null, null, null);
			KssFile f;
			ArrayList paths;
			Bundle bundle;
			if (cursor.moveToFirst()) {
				f = new KssFile(cursor);
				f.fillFromResolvedFile(resolver, file);
			} else {
				f = new KssFile(resolver, file);
			}
			// Only a real change is committed, and only then does the provider run "build_folder"
			// on the file's parent.
			if (f.needCommitChange()) {
				f.commitChange(resolver);
				paths = new ArrayList(1);
				paths.add(f.getParent());
				bundle = new Bundle();
				bundle.putStringArrayList("files", paths);
				KssProvider.callProvider(resolver, KssProvider.getContentUri(), "build_folder", null,
						bundle);
			}
			return true;
		} catch (Exception e) {
			Logger.e("SyncFileHelper",
					"Unscheduled exception when handle Single SybedorFile to DB.",
					e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Returns true for a null list; because of the &&, children after the first failure are left
	 * unchanged.
	 */
	private static boolean rebaseFiles(List files, String userName,
			String shareRoot)
    {
        boolean result = true;
        if(files == null)
            return true;
        SybedorFile child;
        for(Iterator iterator = files.iterator(); iterator.hasNext(); result = result && rebaseFilePath(child, userName, shareRoot))
            child =  (SybedorFile)iterator.next();
        return result;
    }

	/**
	 * Removes later entries whose path repeats an earlier one, keeping the first, and changes the
	 * list in place.
	 */
	private static void removeDuplicateFiles(List files)
    {
        if(files == null || files.size() <= 1)
            return;
        HashSet set = new HashSet();
        int size = files.size();
        for(int i = 0; i < size;)
        {
            // After a removal i is stepped back and then incremented, so the element that moved
            // into slot i is checked next: [a, b, a, c] becomes [a, b, c] and c is still checked.
            if(!set.add(((SybedorFile)files.get(i)).path))
            {
                int j = i - 1;
                files.remove(i);
                i = j;
                size--;
            }
            i++;
        }

    }

	/**
	 * Each file is looked up by its path as given. Existing rows are deleted or updated, missing
	 * live files are inserted, and missing deleted files are ignored. Exceptions are thrown to the
	 * caller.
	 */
	private void applyChanges(List files)
			throws OperationApplicationException, RemoteException {
		if (files == null || files.isEmpty())
			return;
		ArrayList operations = new ArrayList();
		ArrayList adds = new ArrayList();
		HashSet set = new HashSet();
		Cursor cursor = null;
		try {
			for (Iterator iterator = files.iterator(); iterator.hasNext();) {
				SybedorFile file = (SybedorFile) iterator.next();
				// Each file needs its own query, so the previous cursor is closed first; the
				// finally block closes the last one.
				if (cursor != null)
					cursor.close();
				Uri uri = FileRequest.buildUriWithMode(file.path, 0, 0,
						FileType.ALL, 3, NotifyMode.NOT_DO);
				cursor = resolver.query(uri, null, null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					KssFile kssFile = new KssFile(cursor);
					// A deleted file with an existing row is removed, and its parent is still
					// queued for rebuilding.
					if (file.is_deleted) {
						Uri dUri = kssFile.getUri();
						operations
								.add(ContentProviderOperation.newDelete(dUri)
										.build());
					} else {
						kssFile.fillFromResolvedFile(resolver, file);
						ContentValues values = kssFile.getUncommitedValues(false);
						if (values != null && values.size() > 0) {
							uri = kssFile.getUri();
							operations.add(ContentProviderOperation
									.newUpdate(uri).withValues(values).build());
						}
					}
					set.add(kssFile.getParent());
				} else if (!file.is_deleted) {
					// New files are added through the bulk insert, and their parent folder is
					// queued for rebuilding.
					KssFile kssFile = new KssFile(resolver, file);
					adds.add(kssFile.getUncommitedValues(false));
					set.add(kssFile.getParent());
				}
			}

			if (!adds.isEmpty()) {
				ContentValues values[] = new ContentValues[adds.size()];
				values = (ContentValues[]) adds.toArray(values);
				Uri uri = KssEntity.getEntryUri();
				resolver.bulkInsert(uri, values);
			}
			if (!operations.isEmpty())
				resolver.applyBatch(KssProvider.getAuthority(), operations);
			// "build_folder" runs once per distinct parent, after all inserts, updates and deletes
			// have been applied.
			if (!set.isEmpty()) {
				Bundle bundle = new Bundle();
				ArrayList parents = new ArrayList(set);
				bundle.putStringArrayList("files", parents);
				KssProvider.callProvider(resolver, KssProvider.getContentUri(), "build_folder", null,
						bundle);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

}
