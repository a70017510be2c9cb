/*
 * Turns a file menu item id into a fragment action on the first selected path. Copy and cut open
 * the folder picker with request 1000 or 1001. Delete, rename and share show dialogs 4, 6 and 10.
 * Download runs in the background, and open views the file.
 */
package cn.sybedor.android.fragment;

import cn.sybedor.widget.OnPopupItemClickListener;
import cn.sybedor.widget.PopupMenuItem;

import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.StorageUtils;

import java.io.File;

/** A file's menu: 0 copy, 1 delete, 2 download, 3 cut, 4 open, 5 rename, 6 and 7 share. */
class PopupItemListener implements OnPopupItemClickListener {
    final FileBrowserBaseFragment fragment;

    PopupItemListener(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPopupItemClick(PopupMenuItem item) {
        FileBrowserBaseFragment f = fragment;
        String path = f.getFirstSelectedPath();
        switch (item.getId()) {
            case 0:
                f.showFileDialogActivity(1000);
                break;
            case 1:
                f.showDialog(4);
                break;
            case 2:
                // Operation type 2 is set before bgDown is called. bgDown gets the path's parent
                // and an array holding just this one path.
                f.setOperationType(2);
                f.fileOperator.bgDown(new File(path).getParent(), new String[]{path}, true);
                break;
            case 3:
                f.showFileDialogActivity(1001);
                break;
            case 4:
                // Opening needs the device storage to be ready. If it is not, the fragment shows
                // its not-ready notice and nothing opens.
                if (!StorageUtils.isStorageReady()) {
                    f.showStorageNotReady();
                } else {
                    f.viewDocument(path, FileUtils.getFileName(path));
                }
                break;
            case 5:
                f.showDialog(6);
                break;
            // Both share ids open the same dialog 10. TransferReceiver then chooses between a link
            // and sending.
            case 6:
            case 7:
                f.showDialog(10);
                break;
            default:
                break;
        }
    }
}
