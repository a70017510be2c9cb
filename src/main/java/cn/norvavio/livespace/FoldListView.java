/*
 * Builds one expandable row for the file list: a vertical layout with the file_row summary on top
 * and a file_row_down action strip below, whose visibility setExpanded toggles. Button handlers
 * come from the owning FileListController and are attached only when
 * addFileDetailViewClickListener is called. Detail IDs are forwarded back to the same controller.
 */
package cn.norvavio.livespace;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FoldListView extends LinearLayout{
	
	private LayoutInflater mInflater;
	private FileListController fileListController;
	
	RelativeLayout fileDetail;

	RelativeLayout fileDetailDown;
	ImageView icondetail;
	ImageView icon ;
	TextView filename_text;
	TextView fileinfo_down_info1;
	TextView fileinfo_down_info2;
	private ImageView fileinfo_down_button1;
	private ImageView fileinfo_down_button2;
	private ImageView fileinfo_down_button3;
	
	
	/**
	 * Reads the context and the switcher's display metrics from the controller, so both must
	 * already be available when the row is built.
	 */
	public FoldListView(FileListController fileListController) {
        super(fileListController.context);
        this.fileListController = fileListController;
        
        setOrientation(VERTICAL);
        mInflater = LayoutInflater.from(fileListController.context);
        
        fileDetail = (RelativeLayout) mInflater.inflate(R.layout.file_row, null);
        filename_text= (TextView)fileDetail.findViewById(R.id.filename_text); 
        icon = (ImageView)fileDetail.findViewById(R.id.icon);
        icondetail =(ImageView)fileDetail.findViewById(R.id.icondetail);
        addView(fileDetail, new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
        
		fileDetailDown = (RelativeLayout) mInflater.inflate(R.layout.file_row_down, null);
        fileinfo_down_info1= (TextView)fileDetailDown.findViewById(R.id.fileinfo_down_info1); 
        fileinfo_down_info2= (TextView)fileDetailDown.findViewById(R.id.fileinfo_down_info2); 
		fileinfo_down_button1= (ImageView)fileDetailDown.findViewById(R.id.del_file);
		fileinfo_down_button2= (ImageView)fileDetailDown.findViewById(R.id.download_file);
		fileinfo_down_button3= (ImageView)fileDetailDown.findViewById(R.id.sendmail_file);
		// The strip height is 89 density-independent units converted to pixels and rounded up; at
		// density 1.5 that is ceil(133.5) = 134 px.
		addView(fileDetailDown, new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,  (int) Math.ceil(89 * fileListController.switcher.metrics.density)));
	}
	
	/**
	 * Must be called before the delete, download and send-mail buttons respond. All three share
	 * the controller's rowdownImageListener for touch feedback.
	 */
	public void addFileDetailViewClickListener(){
		fileinfo_down_button1.setOnClickListener(fileListController.delfileLstener);
		fileinfo_down_button1.setOnTouchListener(fileListController.rowdownImageListener);
		fileinfo_down_button2.setOnClickListener(fileListController.openfileLstener);
		fileinfo_down_button2.setOnTouchListener(fileListController.rowdownImageListener);
		fileinfo_down_button3.setOnClickListener(fileListController.sendmailfileLstener);
		fileinfo_down_button3.setOnTouchListener(fileListController.rowdownImageListener);
	}
	
	public void setFileDetailID(String fileId){
		fileListController.setFileDetailID(fileId);
	}
	
	public void setExpanded(boolean isExpanded){
		// GONE rather than INVISIBLE, so a collapsed row takes no space and shows only the summary
		// line.
		fileDetailDown.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
	}
}
