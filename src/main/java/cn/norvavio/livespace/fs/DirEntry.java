/*
 * Mutable record for one file-system node: its id, parent id, name, type, size, hash, version and
 * times, plus a list of child ids. The constructor and reset both give a fresh random guid, a
 * placeholder sha1, no sharing and epoch times.
 */
package cn.norvavio.livespace.fs;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DirEntry
{
	public String fileId;
	public String parent;
	public String name;
	
	public String guid;
	public FileType type;
	public int size;
	public String sha1;
	public Date modifyTime;

	public String fileVer;
	
	public List<String> children;
	public ShareType shareType; 
	public Date updateTime;
	public boolean updating;
	
	public int errorCount;

	public DirEntry()
	{
		guid = UUID.randomUUID().toString();
		sha1 = "__dummysha1__";
		updating = false;
		children = new CopyOnWriteArrayList<String>();
		shareType = ShareType.ShareNone;
		updateTime = new Date(0);
		modifyTime = new Date(0);
	}
	
	/**
	 * Leaves fileId, parent, name, type, size, fileVer and errorCount unchanged.
	 */
	public void reset()
	{
		guid = UUID.randomUUID().toString();
		sha1 = "__dummysha1__";
		updating = false;
		children = new CopyOnWriteArrayList<String>();
		shareType = ShareType.ShareNone;
		updateTime = new Date(0);
		modifyTime = new Date(0);
	}
	
	/**
	 * Skips ids already present, so children holds no duplicates as long as ids are added only
	 * through this method.
	 */
	public void addChild(String aFileId){	
		if(children.contains(aFileId)==false)
			children.add(aFileId);
	}
	
	public String toString()
	{
		return name;
	}
	
	/**
	 * Copies identity and content fields only: children, shareType, updateTime, updating and
	 * errorCount get fresh defaults, the guid is new, and modifyTime refers to the same Date
	 * object.
	 */
	public DirEntry copy() {
		DirEntry dupli = new DirEntry();
		dupli.parent = parent;
		dupli.name = name;
		dupli.fileId = fileId;
		dupli.type = type;
		dupli.size = size;
		dupli.sha1 = sha1;
		dupli.modifyTime = modifyTime;
		dupli.fileVer = fileVer;
		return dupli;
	}
}
