/*
 * Turns a path-based content URI into a query description and back. The Uri constructor parses the
 * query parameters and clamps them to range, and buildUri with its wrappers writes the same
 * parameters. setQuery then turns them into a projection, a SQL selection and its argument list.
 * Until setQuery runs, the selection and the arguments are null and the projection falls back to
 * the default. buildWhereClause puts the type, type-filter, size and extension conditions in front
 * of the caller's selection. updateSelection then puts the folder and share_state conditions in
 * front of that, and each step prepends its arguments in the same order.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.utils.ColumnNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FileRequest {
    public final Uri uri;
    public final String path;
    public final int depth;
    /**
     * Depth range relative to path. 0..0 selects only the entry itself, and 1..1 selects the
     * path's direct folder contents.
     */
    public final int depthFrom;
    public final int depthTo;
    public final FileType fileType;
    /**
     * Index into FileTypes, or -1 for no type filter.
     */
    public final int filterType;
    public final String filterExt;
    /**
     * Minimum size in the size column, or -1 for no size filter.
     */
    public final int filterSize;
    /**
     * 0, 1 or 2, choosing the basic, default or full projection.
     */
    public final int queryLevel;
    public final NotifyMode notifyByUriMode;
    public final NotifyMode refreshMode;
    public final boolean notify;
    public final int limit;
    /**
     * 1 keeps rows with share_state >= 0, 2 keeps rows with share_state < 0, and 3 adds no share
     * condition.
     */
    public final int partSelection;
    
    private static final FileTypes fileTypes = FileTypes.getInstance();
    /**
     * Whole root folder to depth 1, with every file type, no filters and no share split. Its uri
     * is built from these same values.
     */
    static final FileRequest DEFAULT = new FileRequest();
    private FileRequest() {
        this.path = "/";
        this.depth = KssFile.getDepth(path);
        this.depthFrom = 0;
        this.depthTo = 1;
        this.fileType = FileType.ALL;
        this.filterType = -1;
        this.filterExt = null;
        this.filterSize = -1;
        this.queryLevel = 1;
        this.notifyByUriMode = NotifyMode.AUTO;
        this.refreshMode = NotifyMode.AUTO;
        this.notify = false;
        this.limit = -1;
        this.partSelection = 3;
        
        this.uri = buildUri(path, depthFrom, depthTo, fileType, 
                partSelection, filterType, filterExt, filterSize, 
                queryLevel, notifyByUriMode, refreshMode, notify, 
                limit, null);
    }
    
    /**
     * When depth parameters are absent, both default to 0, so a bare path URI selects the entry
     * itself. depth_to is raised to depth_from, so depth_from=2&depth_to=1 gives 2..2.
     */
    public FileRequest(Uri fileUri) {
        this.uri = fileUri;
        this.path = getPathFromUri(fileUri);
        this.depth = KssFile.getDepth(path);
        this.depthFrom = Math.max(0, getIntParam(fileUri, "depth_from", 0));
        this.depthTo = Math.max(depthFrom, getIntParam(fileUri, "depth_to", 0));
        String type = fileUri.getQueryParameter("type");
        // A type value that names no FileType makes valueOf throw IllegalArgumentException.
        this.fileType = type == null ? FileType.ALL : 
            FileType.valueOf(fileUri.getQueryParameter("type").toUpperCase());
        int filterType = getIntParam(fileUri, "filter_type", -1);
        // Values at or above the FileTypes count are reset to -1. Negative text such as "-2"
        // already falls back to -1 in getIntParam.
        if (filterType >= fileTypes.getTypeCount()) {
            filterType = -1;
        }
        this.filterType = filterType;
        this.filterExt = fileUri.getQueryParameter("filter_ext");
        this.filterSize = getIntParam(fileUri, "filter_size", -1);
        // Clamped to 0..2, so ql=7 becomes 2.
        this.queryLevel = Math.max(0, 
                Math.min(2, getIntParam(fileUri, "ql", 1)));
        this.notifyByUriMode = NotifyMode.parse(fileUri.getQueryParameter("notifyByUri"));
        this.refreshMode = NotifyMode.parse(fileUri.getQueryParameter("refresh"));
        this.notify = "1".equals(fileUri.getQueryParameter("notify"));
        this.limit = getIntParam(fileUri, "limit", -1);
        // Unlike DEFAULT, a missing part_selection gives 1, which keeps only rows with share_state
        // >= 0. Out-of-range values are clamped, so 9 becomes 3.
        this.partSelection = Math.max(1, 
                Math.min(3, getIntParam(fileUri, "part_selection", 1)));
    }
    
    /**
     * Only non-empty, all-digit text is parsed, so a sign or a decimal point keeps defVal. Digit
     * strings too long for an int, such as "99999999999", throw NumberFormatException, which is
     * logged, and defVal is returned.
     */
    private static int getIntParam(Uri uri, String key, int defVal) {
        String value = uri.getQueryParameter(key);
        if(!TextUtils.isEmpty(value)){
            if (TextUtils.isDigitsOnly(value)) {
                try {
                    defVal = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    Logger.d("FileReq", "The value of " + key + " is not a int number. "
                            + "Uri=" + uri, e);
                }
            }
        }
        return defVal;
    }
    
    public String[] getProjection() {
        return projection == null ? KssFile.PROJECTION_DEFAULT : projection;
    }
    
    /**
     * Assigning the selection and arguments replaces any earlier ones before buildWhereClause and
     * updateSelection prepend their clauses, so a repeated call does not stack old conditions.
     * When showRoot is set, updateSelection uses depthTo 127.
     */
    public void setQuery(ContentResolver cr, String[] projection,
            String selection,String[] selectionArgs, boolean showRoot) {
        setProjection(projection);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        
        buildWhereClause();
        updateSelection(cr, showRoot);
    }
    
    private static Uri toPathUri(String path) {
        path = FileProvider.collatePath(path);
        // Slashes stay literal while other characters are percent-encoded, so a segment "a b"
        // becomes "a%20b".
        Uri uri = Uri.withAppendedPath(KssFile.getPathUri(), 
                Uri.encode(path,"/"));
        return uri;
    }
    
    /**
     * Each parameter is written only when it is in range, and an omitted one parses back to its
     * default. For example, depthFrom -1 reads back as 0, and a queryLevel of -1 reads back as 1.
     * depth_to is written as max(depthFrom, depthTo), the same clamp the constructor applies.
     */
    public static Uri buildUri(String path, int depthFrom, int depthTo, FileType fileType, int partSelection,
            int filterType, String filterExt, int filterSize, int queryLevel, 
            NotifyMode notifyByUriMode, NotifyMode refreshMode, boolean notify, int limit, ContentValues values) {
        Uri.Builder builder = toPathUri(path).buildUpon();
        if (depthFrom >= 0) {
            builder.appendQueryParameter("depth_from",
                    String.valueOf(depthFrom));
        }
        if (depthTo >= 0) {
            builder.appendQueryParameter("depth_to",
                    String.valueOf(Math.max(depthFrom, depthTo)));
        }
        if (fileType != null) {
            builder.appendQueryParameter("type", fileType.toString());
        }
        if (partSelection >= 1 && partSelection <= 3) {
            builder.appendQueryParameter("part_selection",
                    String.valueOf(partSelection));
        }
        // A non-empty extension list takes precedence: filter_type is then not written at all.
        if(!TextUtils.isEmpty(filterExt)){
            builder.appendQueryParameter("filter_ext", filterExt.toLowerCase());
        }else if (filterType >= 0) {
            builder.appendQueryParameter("filter_type",
                    String.valueOf(filterType));
        }
        if (filterSize > 0) {
            builder.appendQueryParameter("filter_size",
                    String.valueOf(filterSize));
        }
        if (queryLevel >= 0 && queryLevel <= 2) {
            builder.appendQueryParameter("ql",
                    String.valueOf(queryLevel));
        }
        if (notifyByUriMode != null) {
            builder.appendQueryParameter("notifyByUri",
                    notifyByUriMode.toString());
        }
        if (refreshMode != null) {
            builder.appendQueryParameter("refresh",
                    refreshMode.toString());
        }
        // Writing "1" only when notify is true matches the parser, which treats only "1" as true.
        if (notify) {
            builder.appendQueryParameter("notify",
                    String.valueOf(notify ? 1 : 0));
        }
        if (limit > 0) {
            builder.appendQueryParameter("limit", String.valueOf(limit));
        }
        
        // Every extra value is appended as a query parameter via String.valueOf, so a null value
        // becomes the text "null".
        if (values != null && values.size()>0) {
            for (Map.Entry<String, Object> entry: values.valueSet()) {
                builder.appendQueryParameter(entry.getKey(), 
                        String.valueOf(entry.getValue()));
            }
        }
        
        return builder.build();
    }
    
    public static Uri buildUriWithMode(String fileId, int depthFrom, int depthTo,
            FileType fileType,  int partSelection, NotifyMode notifyByUriMode) {
        // Fixes the full query level, refresh NOT_DO and no filters.
        return buildUri(fileId, depthFrom, depthTo, fileType, partSelection,
                    -1, null, -1, 2, notifyByUriMode, 
                    NotifyMode.NOT_DO, false, -1, null);
    }
    
    public static Uri buildUriWithExt(String fileId, int depthFrom, int depthTo,
            FileType fileType, int filterType, String exts,
            NotifyMode refreshMode, boolean notify) {
        return buildUriWithValues(fileId, depthFrom, depthTo, fileType, filterType,
                exts, refreshMode, notify, -1, null);
    }
    
    public static Uri buildUriWithValues(String fileId, int depthFrom, int depthTo,
            FileType fileType, int filterType, String exts, NotifyMode refreshMode, 
            boolean notify, int limit, ContentValues values) {
        // Part selection 1 and query level -1, which is omitted, so it parses back as 1.
        // notifyByUri is omitted and parses back as AUTO.
        return buildUri(fileId, depthFrom, depthTo, fileType, 1,
                filterType, exts, -1, -1, null, 
                refreshMode, notify, limit, values);
    }
    
    /**
     * Strips the "/path" prefix and ensures a leading slash. For "/path/docs/a.txt", substring(5)
     * gives "/docs/a.txt", and "/path" alone becomes "/".
     */
    public static String getPathFromUri(Uri uri){
        String path = FileProvider.collatePath(uri.getPath());
        if(path.startsWith("/path")){
            path = path.substring("path".length()+1);
        }
        if(!path.startsWith("/")){
            path = "/"+path;
        }
        return path;
    }
    
    /**
     * For depth 0..0 the URI gets the parent folder's id and then the _id of the cursor's first
     * row, which moves the cursor to its first row. For depth 1..1 it gets the path's own folder
     * id. Otherwise it stays the bare vfile URI.
     */
    public Uri getResultUri(ContentResolver cr, Cursor c) {
        Uri uri = KssFile.getVFileUri();
        FolderMap map = KssFolder.getMap(cr);
        if ((depthFrom | depthTo) == 0) {
            File file = new File(path);
            Integer fid = map.getFolderId(file.getParent());
            if (fid != null) {
                uri = ContentUris.withAppendedId(uri, fid);
                if (c != null) {
                    int idIdx = c.getColumnIndex("_id");
                    if (idIdx >= 0 && c.moveToFirst()) {
                        // idIdx is reused here to hold the row id value, no longer the column
                        // index.
                        idIdx = c.getInt(idIdx);
                        uri = ContentUris.withAppendedId(uri, idIdx);
                    }
                }
            }
        } else if (depthFrom == 1 && depthTo == 1 && map.getFolderId(path) != null) {
            uri = ContentUris.withAppendedId(uri, map.getFolderId(path));
        }
        
        return uri;
    }
    
    private void updateSelection(ContentResolver cr, boolean showRoot) {
        String selection = null;
        String[] args = null;
        
        FolderMap map = KssFolder.getMap(cr);
        int depthTo = showRoot ? 127 : this.depthTo;
        // A root request adds no folder clause, so only the share condition below applies.
        if (!isRootRequest(path, depthFrom, depthTo, partSelection)) {
            File file = new File(path);
            String parent = file.getParent();
            
            Integer[] fids = null, parentIds;
            if (depthTo <= 0) {
                fids = new Integer[0];
            } else {
                // Requested depths are shifted down by one, floored at 0, before the folder map is
                // asked. Depth 1..1 asks for 0..0, and depth 0..2 asks for 0..1.
                fids = map.getFolderIds(path, Math.max(depthFrom - 1, 0), 
                        depthTo - 1, null, null);
            }
            parentIds = map.getFolderIds(parent, 0, 0, null, null);
            String name = file.getName();
            
            // This happens, for example, when the path's parent is not in the folder map.
            if (parentIds.length <= 0 || (fids.length <= 0 && depthFrom > 0 && depthTo > 0)) {
                // Nothing can match: select a row id that never exists
                selection = ColumnNames.columnEquals("_id");
                args = new String[] {
                        String.valueOf(-1)
                    };
            } else {
                if ((depthFrom | depthTo) == 0) {
                    selection = ColumnNames.and(ColumnNames.columnEquals("folder_id"),
                            ColumnNames.columnEquals("name"));
                    args = new String[] {
                            String.valueOf(parentIds[0]), name
                        };
                } else if (depthFrom == 0) {
                    // depthTo is positive here, because the 0..0 case was taken above, yet the map
                    // found no folders, so only the entry itself can match.
                    if (fids.length <= 0) {
                        selection = ColumnNames.and(ColumnNames.columnEquals("folder_id"),
                                ColumnNames.columnEquals("name"));
                        args = new String[] {
                                String.valueOf(parentIds[0]), name
                            };
                    } else {
                        // Folder ids are written into the SQL text, not bound. For ids 3 and 7 the
                        // builder holds "3, 7, ", and the trailing ", " is cut to give "3, 7".
                        StringBuilder fidstr = new StringBuilder();
                        for (Integer integer : fids) {
                            fidstr.append(integer);
                            fidstr.append(", ");
                        }
                        int end = fidstr.length();
                        if (end > 1) {
                            end -= 2;
                        }
                        
                        String where1 = ColumnNames.format("%s IN ( %s )",
                                new String[] { "folder_id", fidstr.substring(0, end) });
                        String where2 = ColumnNames.and(ColumnNames.columnEquals("folder_id"),
                                ColumnNames.columnEquals("name"));
                        
                        // the folder's content or the folder itself
                        selection = ColumnNames.or(where1, where2);
                        // Only where2 has placeholders, because the IN list is inlined.
                        args = new String[] {
                                String.valueOf(parentIds[0]), name
                            };
                    }
                } else {
                    // When depthFrom > 0 the entry itself is excluded, and args stays null because
                    // the clause has no placeholders.
                    StringBuilder fidstr = new StringBuilder();
                    for (Integer integer : fids) {
                        fidstr.append(integer);
                        fidstr.append(", ");
                    }
                    int end = fidstr.length();
                    if (end > 1) {
                        end -= 2;
                    }
                    selection = ColumnNames.format("%s IN ( %s )",
                            new String[] { "folder_id", fidstr.substring(0, end) });
                }
            }
        }
        
        // The bound value 0 splits rows on share_state, so the share box seed row with -1 falls
        // only into part 2.
        if (partSelection == 1) {
            String where1 = ColumnNames.and(selection, 
                    ColumnNames.format("%s>=?", new String[] { "share_state" }));
            String[] args1 = ColumnNames.concat(args, new String[] { String.valueOf(0) });
            selection = where1;
            args = args1;
        } else if (partSelection == 2) {
            String where1 = ColumnNames.and(selection, 
                    ColumnNames.format("%s<?", new String[] { "share_state" }));
            String[] args1 = ColumnNames.concat(args, new String[] { String.valueOf(0) });
            selection = where1;
            args = args1;
        }
        // Folder and share conditions go first, ahead of the filters and caller selection from
        // buildWhereClause, and their arguments are prepended in the same order.
        this.selection = ColumnNames.and(selection, this.selection);
        this.selectionArgs = ColumnNames.concat(args, this.selectionArgs);
    }
    
    /**
     * An explicit projection goes through KssFile.resolveProjection. Otherwise queryLevel chooses
     * the projection, and any value other than 0 or 2 gets the default.
     */
    private void setProjection(String[] projection) {
        if (projection != null) {
            this.projection = KssFile.resolveProjection(projection);
        } else {
            switch (queryLevel) {
            case 0:
                this.projection = KssFile.PROJECTION_BASIC;
                break;
            case 2:
                this.projection = KssFile.PROJECTION_FULL;
                break;
            default:
                this.projection = KssFile.PROJECTION_DEFAULT;
                break;
            }
        }
    }
    
    /**
     * The whole tree counts as root when it is requested from "/" or an empty path with depths
     * 0..127 or more. A request for the share root with depths 0..126 or more and part selection 2
     * also counts. For example, setQuery with showRoot on "/" with depthFrom 0 passes depthTo 127,
     * so it is a root request.
     */
    private static boolean isRootRequest(String path, int depthFrom,
            int depthTo, int partSelect) {
        boolean isRoot = depthFrom == 0 && depthTo >= 127 
                && (TextUtils.isEmpty(path) || TextUtils.equals(path, "/"));
        if(!isRoot){
            isRoot = depthFrom == 0 && depthTo >= 126 
                    && partSelect == 2
                    && TextUtils.equals(path, KssFolder.getShareRoot());
        }
        return isRoot;
    }
    
    public static Uri buildQueryUri(String fileId, int depthFrom, int depthTo,
            FileType fileType,  int filterType, String exts, NotifyMode refreshMode, boolean notify) {
        // Part selection 3, so there is no share split, and query level 1. notifyByUri is omitted
        // and parses back as AUTO.
        return buildUri(fileId, depthFrom, depthTo, fileType, 
                3, filterType, exts, -1, 1, 
                null, refreshMode, notify, -1, null);
    }
    
    /**
     * True only when the authority equals the provider's authority and the first path segment is
     * "path". A null URI gives false.
     */
    public static boolean isPathUri(Uri uri) {
        boolean isPathUri = false;
        if (uri != null) {
            isPathUri = TextUtils.equals(uri.getAuthority(), KssProvider.getAuthority());
            
            List<String> seg = uri.getPathSegments();
            isPathUri &= seg != null && !seg.isEmpty()
                    && TextUtils.equals(seg.get(0), "path");
        }
        return isPathUri;
    }
    
    /**
     * Merges filterExt with the extension list of filterType, lowercases the result, splits it on
     * commas and removes duplicates. For example, "jpg,png" with a type list "png,gif" gives jpg,
     * png and gif joined with commas in HashSet iteration order, not input order. Returns null
     * when neither filter is set or nothing is collected.
     */
    public String getExtensionFilter(){
        String exts = null;
        if(filterType>=0 || !TextUtils.isEmpty(filterExt)){
            String uriExt = filterExt;
            HashSet<String> extSet = new HashSet<String>();
            String typeString = null;
            if(filterType >= 0){
                typeString = fileTypes.getExtensions(filterType);
                if(!TextUtils.isEmpty(typeString)){
                    if(uriExt != null){
                        uriExt = uriExt + "," + typeString;
                    }else{
                        uriExt = typeString;
                    }
                }
            }
            if(!TextUtils.isEmpty(uriExt)){
                String[] extTemp = uriExt.toLowerCase().split(",");
                extSet.addAll(Arrays.asList(extTemp));
            }
            StringBuilder extSb = new StringBuilder();
            for(String extString : extSet){
                extSb.append(extString).append(',');
            }
            if(extSb.length() > 0){
                exts = extSb.substring(0, extSb.length()-1);
            }
        }
        return exts;
    }
    
    /**
     * Set only by setQuery, and null before it runs.
     */
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    
    private void buildWhereClause() {
        String selection = null;
        ArrayList<String> argList = new ArrayList<String>();
        if(fileType == FileType.FOLDER || fileType == FileType.FILE){
            selection = ColumnNames.and(ColumnNames.columnEquals("type"), null);
            // FOLDER binds type 0 and FILE binds type 1. ALL adds no type condition.
            argList.add(0, String.valueOf(fileType == FileType.FOLDER ? 0 : 1));
        }
        
        if(filterType>=0){
            // The column named by getTypeNames()[filterType] must be above 0.
            selection = ColumnNames.and(selection, 
                    ColumnNames.format("%s>?", new String[] { fileTypes.getTypeNames()[filterType] }));
            argList.add(String.valueOf(0));
        }
        
        // FOLDER skips the size filter. FILE needs size >= filterSize, and ALL also lets rows with
        // type 0 pass, binding filterSize and then 0 in that order.
        if(filterSize > 0 && fileType != FileType.FOLDER){
            String where2 = ColumnNames.format("%s>=?", new String[] { "size" });
            argList.add(String.valueOf(filterSize));
            if(fileType != FileType.FILE){
                // folders pass the size filter
                String where3 = ColumnNames.or(where2, ColumnNames.columnEquals("type"));
                argList.add(String.valueOf(0));
                where2 = where3;
            }
            selection = ColumnNames.and(selection, where2);
        }
        
        if(!TextUtils.isEmpty(filterExt)){
            String[] extSelect = filterExt.split(",");
            int length = extSelect.length;
            String exts = null;
            for(int i = 0; i < length; i++){
                // the pattern is bound as an argument, not written into the SQL
                exts = ColumnNames.or(exts, 
                        ColumnNames.format("%s LIKE ?", new String[] { "extension" }));
                // "jpg,png" gives two LIKE clauses joined with OR, bound to "%/jpg/%" and
                // "%/png/%".
                argList.add("%/" + extSelect[i] + "/%");
            }
            selection = ColumnNames.and(selection, exts);
        }
        
        String[] allArgs = argList.toArray(new String[]{});
        // These filter clauses go in front of the caller's selection, and their arguments in front
        // of the caller's arguments.
        this.selection = ColumnNames.and(selection , this.selection);
        this.selectionArgs = ColumnNames.concat(allArgs , this.selectionArgs);
    }
    
    public String[] getSelectionArgs(){
        return this.selectionArgs;
    }
    
    public String getSelection(){
        return this.selection;
    }
    
    public String getLimitString(){
        // A limit below 1, such as the default -1, means no limit and gives null.
        return (limit < 1) ? null : String.valueOf(limit);    
    }
}
