/*
 * Builds an in-memory snapshot of one DmFileSystem entry and its direct children, split into
 * folder and file lists, for list display. An init method reads the entry through getItemInfo,
 * fills this node and one level of child nodes, and may sort them by name. getCount and getChild
 * then expose folders followed by files as a single index range. isNeedUpdate builds a fresh
 * snapshot to detect changed children, and release drops the lists.
 */
package cn.norvavio.livespace.view;

import android.text.format.DateFormat;

import cn.norvavio.livespace.R;
import cn.norvavio.livespace.fs.DirEntry;
import cn.norvavio.livespace.fs.DmFileSystem;
import cn.norvavio.livespace.fs.FileType;
import cn.norvavio.livespace.fs.KSLog;
import cn.norvavio.livespace.util.StringUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileSystemList {
    /**
     * Child nodes carry only their own fields; their own lists stay empty because the init methods
     * never recurse.
     */
    public List<FileSystemList> arrChildFolders = new ArrayList<FileSystemList>();
    public List<FileSystemList> arrChildFiles = new ArrayList<FileSystemList>();
    
    public Date updateTime;
    public FileType type;
    public int size;
    public String name;
    public String fileID;
    /**
     * Records whether sort ran, so that isNeedUpdate builds its comparison snapshot in the same
     * order.
     */
    private boolean isSorted;
    
    
    /**
     * Keeps only file children and always sorts them by name; folder children are ignored and no
     * waiting placeholder is made. For a file entry, only type, fileID and updateTime are set,
     * leaving name null and size -1.
     */
    public FileSystemList initFileSystemForPic(DmFileSystem dmFileSystem, String strFileID)
    {
        initEmpty(dmFileSystem);
        updateTime = new Date();
        fileID = strFileID;
        DirEntry DirInfo = dmFileSystem.getItemInfo(fileID);
        if(FileType.FILE == DirInfo.type)
        {
            type = FileType.FILE;
        }
        else
        {
            type = FileType.FOLDER;
            name = DirInfo.name;
            size = 0;
            if (DirInfo.children ==null || DirInfo.children.size() ==0)
            {

                return this;
            }
            else
            {
                List<String> array = DirInfo.children;
                for (String strChildID : array)
                {
                    DirEntry FileInfo = dmFileSystem.getItemInfo(strChildID);
                    if (FileInfo ==null)
                        continue;
                    if (FileInfo.type ==FileType.FILE )
                    {
                        FileSystemList child = new FileSystemList();
                        child.initEmpty(dmFileSystem);
                        child.fileID = FileInfo.fileId;
                        child.name = FileInfo.name;
                        child.type = FileInfo.type;
                        child.size = FileInfo.size;
                        child.updateTime = FileInfo.modifyTime;
                        arrChildFiles.add(child);			
                    }
                }
            
                if (arrChildFiles.size() >0)
                {	            	
                    Collections.sort(arrChildFiles, new ComparatorFileSystemList());
                }
            }
        }
        
        return this;
    }
    
    /**
     * Fills this node from the entry with ID strFileID. A file entry only sets type. A folder gets
     * its name and children; if it is still waiting for the server listing, the method may wait
     * nDelay milliseconds once and re-read it before falling back to a placeholder. bNeedSort
     * decides whether the children are name-sorted.
     */
    public FileSystemList initFileSystem(DmFileSystem dmFileSystem, String strFileID, int nDelay, boolean bNeedSort)
    {		
        initEmpty(dmFileSystem);
        updateTime = new Date();
        fileID = strFileID;
        DirEntry DirInfo = dmFileSystem.getItemInfo(fileID);
        if(FileType.FILE == DirInfo.type)
        {
            type = FileType.FILE;
        }
        else
        {
            type = FileType.FOLDER;
            
            // An empty folder that was never updated is still waiting for the server listing
            boolean isWaiting = (DirInfo.children ==null || DirInfo.children.size() ==0) && DirInfo.updateTime.equals(new Date(0));
            // For example, nDelay 500 sleeps half a second and then a single re-read decides. An
            // interrupted sleep is ignored and the re-read still happens, and a zero or negative
            // delay skips the wait.
            if (isWaiting && nDelay >0)
            {
                try
                {
                    Thread.sleep(nDelay);
                }
                catch(Exception err)
                {						
                }
                DirInfo = dmFileSystem.getItemInfo(fileID);
                isWaiting = (DirInfo.children ==null || DirInfo.children.size() ==0) && DirInfo.updateTime.equals(new Date(0));
            }
            
            // A still-waiting folder gets type WaitingForWeb and a single placeholder folder child
            // that reuses this folder's ID and shows a localized name.
            if(isWaiting)
            {
                type = FileType.WaitingForWeb;
                name = DirInfo.name;

                FileSystemList child = new FileSystemList();
                child.initEmpty(dmFileSystem);
                child.type = FileType.FOLDER;
                child.fileID = fileID;
                child.name = dmFileSystem.getLocalizedString(R.string.listView_waitingFolderName);
                arrChildFolders.add(child);
                return this;	            		
            }
            
            name = DirInfo.name;
            size = 0;
            if (DirInfo.children ==null || DirInfo.children.size() ==0)
            {
                return this;
            }
            else
            {
                List<String> array = DirInfo.children;
                for (String strChildID : array)
                {
                    // Children whose entry cannot be found are skipped.
                    DirEntry FileInfo = dmFileSystem.getItemInfo(strChildID);
                    if (FileInfo ==null)
                        continue;
                    
                    FileSystemList child = new FileSystemList();
                    child.initEmpty(dmFileSystem);
                    child.fileID = FileInfo.fileId;
                    child.name = FileInfo.name;
                    child.type = FileInfo.type;
                    child.size = FileInfo.size;
                    child.updateTime = FileInfo.modifyTime;
                    
                    // Child types other than FILE and FOLDER go into neither list and are dropped.
                    if(FileType.FILE == child.type)
                    {
                        arrChildFiles.add(child);
                    }
                    else if(FileType.FOLDER == child.type)
                    {
                        arrChildFolders.add(child);
                    }
                }
                
                if (bNeedSort)
                {
                    sort();
                }
            }
        }
        
        return this;
    }
    
    /**
     * Orders folders and files separately by name with one shared comparator, and logs the elapsed
     * milliseconds.
     */
    public void sort()
    {
        long nStart = System.currentTimeMillis();
        isSorted = true;

        ComparatorFileSystemList comp = new ComparatorFileSystemList();
        if (arrChildFolders.size() >0)
        {	            	
            Collections.sort(arrChildFolders, comp);
        }
        if (arrChildFiles.size() >0)
        {	            	
            Collections.sort(arrChildFiles, comp);
        }
        
        KSLog.d("sort fileList", String.valueOf(System.currentTimeMillis() - nStart));
    }
    
    public int getCount()
    {
        int result = 0;
        if (arrChildFolders !=null)
            result= arrChildFolders.size();
        if(arrChildFiles !=null)
            result += arrChildFiles.size();
        return result;
    }
    
    /**
     * Indexes folders first, then files. With 2 folders and 3 files, index 1 is the second folder,
     * index 3 maps to file 1, and index 5 or beyond gives null.
     */
    public FileSystemList getChild(int intIndex)
    {
        FileSystemList result = null;

        int intFolderCount = 0;
        if (arrChildFolders !=null)
            intFolderCount = arrChildFolders.size();

        if (arrChildFolders !=null && intIndex < arrChildFolders.size())
        {
            result = arrChildFolders.get(intIndex);
        }
        else
        {
            int intTemp = intIndex - intFolderCount;
            if (intTemp >=0 && intTemp < arrChildFiles.size() )
                result = arrChildFiles.get(intTemp);
            else
                result = null;
        }
        return result;
    }
    
    /**
     * Resets this node to a deleted type with size -1 and empty child lists. Both init methods
     * call it first, so a node can be rebuilt in place; the lists must still exist, so it cannot
     * follow release.
     */
    public void initEmpty(DmFileSystem dmFileSystem)
    {
        type = FileType.DELETED;
        size = -1;
        fileID = null;
        name = null;
        arrChildFolders.clear();
        arrChildFiles.clear();
        isSorted = false;
    }
    
    /**
     * Returns true when the children shown by this node no longer match the file system. If the
     * entry's update time equals the one stored here, nothing is rebuilt and the answer is false.
     * Otherwise a fresh node is built and folder and file IDs are compared position by position,
     * so a change that keeps every ID in the same place reports false.
     */
    public boolean isNeedUpdate(DmFileSystem dmFileSystem)
    {
        boolean result = false;
        
        DirEntry DirInfo = dmFileSystem.getItemInfo(fileID);

        if (!updateTime.equals(DirInfo.updateTime))
        {
            // Rebuilt with no delay and sorted the same way as this node, then released once the comparison is done.
            FileSystemList newItem = new FileSystemList().initFileSystem(dmFileSystem, fileID, 0, isSorted);
            if (arrChildFolders.size() ==newItem.arrChildFolders.size())
            {
                for (int i =0; i < arrChildFolders.size(); i++)
                {
                    FileSystemList child = arrChildFolders.get(i);
                    FileSystemList newChild = newItem.arrChildFolders.get(i);
                    if (!child.fileID.equals(newChild.fileID) )
                    {
                        result = true;
                        break;
                    }
                }
                
                // Files are compared only when every folder ID matched.
                if (!result)
                {
                    if (arrChildFiles.size() ==newItem.arrChildFiles.size())
                    {
                        for (int i =0; i < arrChildFiles.size(); i++)
                        {
                            FileSystemList child = arrChildFiles.get(i);
                            FileSystemList newChild = newItem.arrChildFiles.get(i);
                            if (!child.fileID.equals(newChild.fileID) )
                            {
                                result = true;
                                break;
                            }
                        }
                    }
                    else
                    {
                        result = true;
                    }
                }
            }
            else
            {
                result = true;
            }

            newItem.release();
        }
        
        return result;
    }
    
    /**
     * Gives the formatted modification time followed by a scaled size; for example, 1536 bytes
     * become 1.5 KB. Non-file nodes return an empty string.
     */
    public String getFileInfoString()
    {
        String result = "";
        if (FileType.FILE ==type)
        {
            float fSize = size;
            String strFormat = "%s %.0f B";
            // Units step at 1024: 1023 stays in bytes, 1024 becomes 1.0 KB, and 1048576 reaches
            // the second step as 1.0 MB. Nothing goes beyond MB, so 2^30 shows as 1024.0 MB.
            if (fSize >=1024)
            {
                strFormat = "%s %.1f KB";
                fSize /= 1024.0;
                
                if (fSize >=1024)
                {
                    strFormat = "%s %.1f MB";
                    fSize /= 1024.0;
                }
            }
            
            result = StringUtil.stringWithFormat(strFormat, StringFromDate(updateTime), fSize);
        }
        
        return result;
    }
    
    /**
     * Uses the same scaling as getFileInfoString, then places the sized text into the caller's
     * format. The type is not checked, so a node left at size -1 yields -1 B.
     */
    public String getFileInfoSize(String format)
    {
            float fSize = size;
            String strFormat = "%.0f B";
            if (fSize >=1024)
            {
                strFormat = "%.1f KB";
                fSize /= 1024.0;
                
                if (fSize >=1024)
                {
                    strFormat = "%.1f MB";
                    fSize /= 1024.0;
                }
            }
            String infoSize = StringUtil.stringWithFormat(strFormat, fSize);
            String strSingle = StringUtil.stringWithFormat(format, infoSize);
        return strSingle;
    }
    
    public String getFileInfoModifyTime(String format)
    {
        String time = StringFromDate(updateTime);
        String strSingle = StringUtil.stringWithFormat(format, time);
        return strSingle;
    }
    
    private String StringFromDate(Date date)
    {
        String time = DateFormat.format("yyyy-MM-dd HH:mm:ss" , date).toString();
        return time;      
    }
    
    /**
     * Clears the name and ID and nulls both child lists. After this, getCount still returns 0,
     * while initEmpty, sort, getChild and isNeedUpdate would dereference a null list or time.
     */
    public void release()
    {
        name = null;
        fileID = null;
        
        if (arrChildFolders !=null)
        {
            arrChildFolders.clear();
            arrChildFolders = null;
        }
        
        if (arrChildFiles !=null)
        {
            arrChildFiles.clear();
            arrChildFiles = null;
        }
        updateTime = null;
    }
    
    /**
     * Compares names with a China-locale collator at primary strength, so differences in case and
     * accents are ignored and only base letters decide the order.
     */
    class ComparatorFileSystemList implements Comparator<FileSystemList>
    {
        public int compare(FileSystemList c1, FileSystemList c2)
        {
            Collator myCollator = Collator.getInstance(Locale.CHINA);
            myCollator.setStrength(Collator.PRIMARY);
            return (myCollator.compare(c1.name, c2.name));
        }
    }
}
