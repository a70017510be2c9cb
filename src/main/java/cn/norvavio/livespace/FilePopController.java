/*
 * Builds a small popup panel from the file_pop layout with a delete button and a download button,
 * whose click listeners come from the file list controller. initialize inflates the layout, adds
 * it to this LinearLayout and sizes it to 140 by 98 density-independent units converted to pixels.
 * setFileID only hands the ID on to the controller, so the buttons act on whatever file the
 * controller last received.
 */
package cn.norvavio.livespace;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class FilePopController extends LinearLayout {

	public int popHeight;
	public int popWidth;
	public Context context;
	
	private FileListController fileListController;
	private View view;
	private Button delfile;
	private Button downfile;
	
	public FilePopController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	/**
	 * The controller is stored before initialize runs, because initialize reads its listeners.
	 */
	public FilePopController(Context context,FileListController fileListController) {
		super(context);
		this.fileListController=fileListController;
		initialize(context);
	}
	
	/**
	 * Passes the file ID on to the file list controller.
	 * @param fileID
	 */
	public void setFileID(String fileID)
	{
		fileListController.setFileDetailID(fileID);
	}

	private void initialize(Context context) {
		this.context=context;
		popWidth = 140;
		popHeight = 98;
		view=LayoutInflater.from(context).inflate(R.layout.file_pop, null);
		delfile=(Button) view.findViewById(R.id.del_file);
		downfile=(Button) view.findViewById(R.id.download_file);
		
		
		delfile.setOnClickListener(fileListController.delfileLstener);
		downfile.setOnClickListener(fileListController.openfileLstener);
		
		// The view is added before its layout params are read, because inflating with a null root
		// gives it none; addView supplies them.
		this.addView(view);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Rounds up after scaling by screen density: at density 1.5, 140 by 98 becomes 210 by 147
		// pixels.
		popWidth = (int) Math.ceil(popWidth * dm.density);
		popHeight = (int) Math.ceil(popHeight * dm.density);
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = popWidth;
		params.height = popHeight;
		view.setLayoutParams(params);
	}

}
