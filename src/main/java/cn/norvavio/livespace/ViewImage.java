/*
 * Shows one picture full screen inside a TabController parent and lets the user swipe to the
 * previous or next picture of the same folder. Three ImageViews inside a ViewFlipper form a ring:
 * the displayed one holds the current picture, and its two ring neighbours are preloaded with the
 * previous and next pictures, which getNextPictureFileID finds with wraparound. When the full
 * picture is not yet buffered, a preview or waiting image is shown and a Timer polls the view-data
 * pool every 100 ms from a background thread. The result reaches the views through updatehandler
 * on the UI thread. A completed swipe runs endAnimation, which releases the old picture's view
 * data, loads the new one, refills the neighbours and only then flips the ViewFlipper.
 */
package cn.norvavio.livespace;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import cn.norvavio.livespace.fs.DirEntry;
import cn.norvavio.livespace.view.FileSystemList;
import cn.norvavio.livespace.view.UIViewGenImage;
import cn.norvavio.livespace.view.fileitem.ViewDataContentItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ViewImage extends Activity
{
	
	/**
	 * Minimum horizontal travel, in MotionEvent.getX pixels between ACTION_DOWN and ACTION_UP, for
	 * a release to change picture; shorter moves only drag.
	 */
	static final int			SWIPE_MIN_DISTANCE			= 120;
	static final int			SWIPE_MAX_OFF_PATH			= 250;
	static final int			SWIPE_THRESHOLD_VELOCITY	= 200;
	
	/**
	 * A move must shift at least this many pixels from the touch-down point before the current
	 * view follows the finger and the gesture counts as a drag rather than a tap.
	 */
	static final int			DRAG_MIN_DISTANCE			= 30;
		
	/**
	 * The picture shown now and its neighbours in folder order; previous and next are null when
	 * the folder has no other picture.
	 */
	private String                currentPictureID;
	private String                previousPictureID;
	private String                nextPictureID;
	/**
	 * isLoadAroundPictures makes prepareAroundPictures load neighbours once per shown picture,
	 * until releaseAroundPictures resets it. hasAroundPictures is true only when both a previous
	 * and a next image were found, and it gates all swiping.
	 */
	private boolean               isLoadAroundPictures = false;
	private boolean               hasAroundPictures = false;
	
	/**
	 * ID from the launching intent; it is never reassigned, so updateTabTitle keeps receiving it
	 * as its first argument after every swipe.
	 */
	private String               originalFileID;
	
	/**
	 * Pool entry for the current picture; the timer thread reads it and endAnimation replaces it,
	 * so both paths are synchronized on the activity.
	 */
	private ViewDataContentItem  pictureViewData;
	private Switcher             switcher;
	/**
	 * Listing of the first picture's parent folder, built lazily by the first getNextPictureFileID
	 * call and reused afterwards.
	 */
	private FileSystemList       fsList;
	
	private Timer                timer;
	
	private LinearLayout         fullscreen_loading;
	
	private ImageView            mImageView_c;	
	private ImageView            mImageView_l;
	private ImageView            mImageView_r;
	private ViewFlipper          flipper;
	
	/**
	 * Views in the order centre, right, left. currentImageViewIndex points at the one showing the
	 * current picture and moves with wraparound after each swipe.
	 */
	private List<ImageView>      imageviewList;
	private int                  currentImageViewIndex;
	
	/**
	 * The counter is static, so it is shared by every instance. With a limit of 1, the content
	 * check runs on every tick, i.e. every period milliseconds.
	 */
	private static int           loadFileTickCount = 0;
	private static final int 	 kLoadContentFileTickCount = 1;  	
	private long                 period = 100;
	
	/**
	 * Set when the shown picture's view data had no bitmap; the timer keeps polling until the load
	 * succeeds or fails, then clears it.
	 */
	private boolean             isNeedUpatePictureFile;
	
	/**
	 * Created on the thread that builds the activity, so messages posted from the timer thread are
	 * handled there, where views may be changed. The showError flag picks between the loaded
	 * bitmap, fitted to the view, and the error picture, centred unscaled; the loading overlay is
	 * hidden either way.
	 */
	private Handler updatehandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			boolean showError = msg.getData().getBoolean("showError");
			fullscreen_loading.setVisibility(View.GONE);
			if( !showError )
			{	
				Bitmap obj = (Bitmap)(pictureViewData.viewObject);			
                imageviewList.get(currentImageViewIndex).setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageviewList.get(currentImageViewIndex).setImageBitmap(obj);
				
			}
			else
			{
				imageviewList.get(currentImageViewIndex).setScaleType(ImageView.ScaleType.CENTER);
			    imageviewList.get(currentImageViewIndex).setImageBitmap(switcher.images.getImageContentError_picture());			    
			}
		}
	};
	
	/**
	 * Reports a touch to the parent's file list with true before closing this tab.
	 */
	@Override
	public void onBackPressed() 
	{ 
		TabController tab = (TabController)this.getParent();
		tab.fileListView.doTouch(true);
		tab.doCloseTabForBack();
	} 
	
    @Override
    protected void onDestroy()
	{
		super.onDestroy();
	}
    
	/**
	 * The menu key is consumed here: it opens the parent's pop-down menu unless that menu is
	 * already showing. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
		boolean result=false; 
		if(keyCode==KeyEvent.KEYCODE_MENU)
		{
			TabController tab = (TabController)this.getParent();
			tab.fileListView.doTouch(true);
			if( !tab.filePopWindow.isShowing() )
			{
				tab.filePopWindow.showLikePopDownMenu(true);
			}
			result=true; 
		}
		else
		{          
			result = super.onKeyDown(keyCode, event); 
		}          
		return result; 
	}
	
    /**
     * Called from the timer thread; the flag travels in a Bundle so updatehandler can read it back
     * on the UI thread.
     */
    private void sendUpdateMsg(boolean showError) 
    {
    	Message msg = new Message();
    	Bundle data = new Bundle();
    	data.putBoolean("showError", showError);
    	msg.setData(data);
    	updatehandler.sendMessage(msg);  
    }

	
    
    /**
     * Expects a fileId extra, and the pool must already hold view data for it, since its
     * viewObject is read without a null check. Falls back from the buffered bitmap to a preview,
     * then to the waiting image with the loading overlay, and marks the full picture for polling
     * whenever the buffered bitmap is missing.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);		
		
		originalFileID = getIntent().getExtras().getString("fileId");
		currentPictureID = originalFileID;
		switcher = (Switcher)getApplicationContext();
		fullscreen_loading = (LinearLayout)findViewById(R.id.fullscreen_loading);
		
		mImageView_c = (ImageView)findViewById(R.id.mImageView_c);
		mImageView_r = (ImageView)findViewById(R.id.mImageView_r);
		mImageView_l = (ImageView)findViewById(R.id.mImageView_l);
		imageviewList = new ArrayList<ImageView>();
		imageviewList.add(mImageView_c);
		imageviewList.add(mImageView_r);
		imageviewList.add(mImageView_l);
		
        flipper = (ViewFlipper)findViewById(R.id.flipper);
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        // The centre view, first in imageviewList, shows the opening picture.
        currentImageViewIndex = 0;
		
		ViewDataContentItem data = switcher.viewDataPool.findBufferedViewDataByFileID(currentPictureID);
		this.pictureViewData = data;		
		Bitmap obj = (Bitmap) pictureViewData.viewObject;
		if (obj == null)
		{
			isNeedUpatePictureFile = true;
			obj = UIViewGenImage.loadPreviewImage(switcher.fileSystem, currentPictureID);
			if (obj == null) 
			{
				obj = switcher.images.getImageContentWaiting_picture();
				imageviewList.get(currentImageViewIndex).setScaleType(ImageView.ScaleType.CENTER);
	    		fullscreen_loading.setVisibility(View.VISIBLE);
			}
		} 	
		
		mImageView_c.setImageBitmap(obj); 
		// Runs after pictureViewData is set, because getNextPictureFileID starts from its fileID.
		prepareAroundPictures();
	}
    
    /**
     * Loads previews of the folder neighbours into the two ring views beside
     * currentImageViewIndex. When a preview is missing, it substitutes the waiting image, centred
     * unscaled. Both neighbours must exist for either to be shown; with a single picture in the
     * folder both IDs are null and swiping stays off.
     */
    public void prepareAroundPictures()
	{
    	if(isLoadAroundPictures == false)
		{
	    	Bitmap previousImage = null;
	    	Bitmap nextImage = null;
	    	previousPictureID = getNextPictureFileID(false);
	    	boolean preNoImageFlag =false;
	    	boolean nextNoImageFlag =false;
	    	if(previousPictureID != null )
	    	{
	    		previousImage = UIViewGenImage.loadPreviewImage(switcher.fileSystem, previousPictureID);
	    		if(previousImage == null)
	    		{
	    			previousImage = switcher.images.getImageContentWaiting_picture();
	    			preNoImageFlag = true;
	    		}
	    	}
			nextPictureID = getNextPictureFileID(true);
			if(nextPictureID !=null)
			{
				nextImage = UIViewGenImage.loadPreviewImage(switcher.fileSystem, nextPictureID);
				if(nextImage == null)
				{
					nextImage = switcher.images.getImageContentWaiting_picture();
					nextNoImageFlag = true;
				}
			}
			
	    	hasAroundPictures = false;
	    	if(previousImage != null && nextImage != null)
	    	{ 				
	    		hasAroundPictures = true;
	    		// Index plus one holds the next picture and index minus one the previous one,
	    		// matching flipper.showNext and showPrevious in endAnimation.
	    		ImageView next = getNextImageView(currentImageViewIndex, false);
	    		if(nextNoImageFlag)
	    			next.setScaleType(ImageView.ScaleType.CENTER);
	    		else
	    			next.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    		next.setImageBitmap(nextImage);
	    		
	    		ImageView pre = getNextImageView(currentImageViewIndex, true);
	    		if(preNoImageFlag)
	    			pre.setScaleType(ImageView.ScaleType.CENTER);
	    		else
	    			pre.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    		pre.setImageBitmap(previousImage);			
	    	} 
			isLoadAroundPictures = true;
		}
	}
    
	/**
	 * A running timer is kept, so repeated onStart calls do not stack tasks.
	 */
	protected void startUpdateTimer()
	{
		if (timer == null)
		{
			timer = new Timer();
			timer.schedule(new UpdateTask(), 0, period);
		}
	}
	
	protected void stopUpdateTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		startUpdateTimer();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		stopUpdateTimer();
	}
	
	/**
	 * Runs on the Timer's own thread and does nothing while the file system reports no login.
	 */
	private class UpdateTask extends TimerTask
	{
		@Override
		public void run()
		{
			if(switcher.fileSystem.isLoggedin())
			{
				loadFileTickCount++;
				if (loadFileTickCount >= kLoadContentFileTickCount)
				{
					onTimerCheckContentFile();
					loadFileTickCount = 0;
				}
			}
		}
	}
    
	
	/**
	 * Asks the pool to advance the load, then reacts only once loading has stopped. On success it
	 * re-reads the buffered entry, posts a display message and stamps its date; on failure it
	 * posts the error picture. Either way, polling ends for this picture.
	 */
	private synchronized void onTimerCheckContentFile()
	{
		if ( (pictureViewData != null) && (isNeedUpatePictureFile == true) )
		{
			switcher.viewDataPool.CheckLoadViewContent(pictureViewData);
			
			if ((pictureViewData.isLoadingFile == false) && (pictureViewData.isSucceeded == true))
			{
				ViewDataContentItem data = switcher.viewDataPool.findBufferedViewDataByFileID(currentPictureID);
				pictureViewData = data;
				sendUpdateMsg(false);
				// The date is later compared with the file's updateTime in cleanUpContent to mark
				// the entry out of date.
				pictureViewData.date = new Date();
				isNeedUpatePictureFile = false;
				return;
			}
			
			if ((pictureViewData.isLoadingFile == false) && (pictureViewData.isSucceeded == false))
			{
				sendUpdateMsg(true);
				isNeedUpatePictureFile = false;
			}
		}
	}	
	/**
	 * Steps one index back or forward around the flipper's children; with 3 children, 0 back gives
	 * 2 and 2 forward gives 0.
	 */
	private int getNextImageViewIndex(int currentImageViewIndex, boolean pre)
	{
		int nextIndex;
		if(pre)
			nextIndex = currentImageViewIndex - 1;
		else
			nextIndex = currentImageViewIndex + 1;
		if (nextIndex >= flipper.getChildCount()) {
			nextIndex = 0;
		}else if (nextIndex < 0){
			nextIndex = flipper.getChildCount() - 1;
		}	
		return nextIndex;
	}	
	
	/**
	 * Same wraparound as getNextImageViewIndex, but returns the ImageView at that index.
	 */
	private ImageView getNextImageView(int currentImageViewIndex, boolean pre)
	{
		int nextIndex;
		if(pre)
			nextIndex = currentImageViewIndex - 1;
		else
			nextIndex = currentImageViewIndex + 1;
		if (nextIndex >= flipper.getChildCount()) {
			nextIndex = 0;
		}else if (nextIndex < 0){
			nextIndex = flipper.getChildCount() - 1;
		}	
		return imageviewList.get(nextIndex);		
	}	
	
	/**
	 * Completes a swipe after onTouchEvent has set the flipper animations; pre true moves to the
	 * previous picture. Does nothing unless neighbours were loaded and both exist.
	 */
	public synchronized void endAnimation(boolean pre)
	{
		String nextPictureID = null;
		if(isLoadAroundPictures)
		{
			if(hasAroundPictures)
			{			
				if(pre)
					nextPictureID = previousPictureID;
				else
					nextPictureID = this.nextPictureID;
			}
			if (nextPictureID != null)
			{
				DirEntry item = switcher.fileSystem.getItemInfo(nextPictureID);
				TabController parent = (TabController)(this.getParent());
				parent.updateTabTitle(originalFileID, nextPictureID, item.name);	
				
				// Releases the old entry and clears all view bitmaps before the new picture is
				// drawn, so that clearing cannot wipe it.
				switchToContent(nextPictureID );
				currentPictureID = nextPictureID;
				// Based on the displayed child before the flip below, so it names the view the
				// flip will bring in.
				currentImageViewIndex = getNextImageViewIndex(flipper.getDisplayedChild(),pre);
				// Replaces the entry set by triggerShowPicture with the buffered one for the new
				// ID; its viewObject is read without a null check.
				ViewDataContentItem data = switcher.viewDataPool.findBufferedViewDataByFileID(currentPictureID);
				pictureViewData = data;		

				Bitmap obj = (Bitmap) pictureViewData.viewObject;
				if(obj == null)
				{
					obj = UIViewGenImage.loadPreviewImage(switcher.fileSystem, currentPictureID);
					if (obj == null) 
					{
						obj = switcher.images.getImageContentWaiting_picture();
						imageviewList.get(currentImageViewIndex).setScaleType(ImageView.ScaleType.CENTER);
						fullscreen_loading.setVisibility(View.VISIBLE);
					}else{
						fullscreen_loading.setVisibility(View.GONE);
						imageviewList.get(currentImageViewIndex).setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
				}else{
					fullscreen_loading.setVisibility(View.GONE);
					imageviewList.get(currentImageViewIndex).setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				imageviewList.get(currentImageViewIndex).setImageBitmap(obj); 	
				
				// Neighbours are computed from the new pictureViewData, and the flip runs last so
				// the incoming view already holds its bitmap.
				prepareAroundPictures();
				if(!pre)
					flipper.showNext();
				else
					flipper.showPrevious();
			}
		}
	}
	
	public synchronized void switchToContent(String pictureFileID)
	{
		cleanUpContent();
		triggerShowPicture(pictureFileID);
	}
	
	/**
	 * Flags the current entry as out of date when the file changed after the entry's date, returns
	 * it to the pool, then has the pool drop all out-of-date entries.
	 */
	private void cleanUpContent()
	{
		releaseAroundPictures();
		if (pictureViewData != null)
		{	
			DirEntry fileEntry = switcher.fileSystem.getItemInfo(pictureViewData.fileID);
			if(pictureViewData.date.before(fileEntry.updateTime))
			{
				pictureViewData.isOutOfDate = true;
			}
			switcher.viewDataPool.releaseViewData(pictureViewData);
			switcher.viewDataPool.releaseAllOutOfDateData();
			pictureViewData = null;
		}
	}
	
	/**
	 * Takes a pool reference for the new picture and requests polling when it has no bitmap yet; a
	 * null result leaves pictureViewData null.
	 */
	private void triggerShowPicture(String pictureFileID)
	{
		ViewDataContentItem viewData = switcher.viewDataPool.refViewDataByFileID(pictureFileID);
		if (viewData != null)
		{
			this.pictureViewData = viewData;
			Bitmap obj = (Bitmap) viewData.viewObject;
			if (obj == null)
				isNeedUpatePictureFile = true;
			else
				isNeedUpatePictureFile = false;
		}
	}
	
	/**
	 * Clears all three views, including the centre one, only when neighbours had been shown, and
	 * resets isLoadAroundPictures so prepareAroundPictures runs again.
	 */
	public void releaseAroundPictures()
	{
		if (isLoadAroundPictures)
		{
			if (hasAroundPictures)
			{
				mImageView_c.setImageBitmap(null);
				mImageView_l.setImageBitmap(null);
				mImageView_r.setImageBitmap(null);
				hasAroundPictures = false;
			}			
			
			isLoadAroundPictures = false;
		}
	}
	
	/**
	 * Walks the cached folder listing in order, skipping non-pictures, and returns the picture
	 * after or before the current one with wraparound. For pictures A, B, C, the next of C is A,
	 * the previous of A is C, and the next of A is B. Returns null when the current file is
	 * unknown, the listing has no children, or the file is the only picture.
	 */
	public String getNextPictureFileID(boolean isNext)
	{
		String originalFileID = pictureViewData.fileID; 
		
		DirEntry info = switcher.fileSystem.getItemInfo(originalFileID);
		if(info == null)
			return null;
		
		if(fsList == null)
			fsList = new FileSystemList().initFileSystemForPic(switcher.fileSystem, info.parent);
		
		String nextID = null;
		String firstPic = null;
		String lastPic = null;
		boolean isHitPic = false;
	
		if(fsList.arrChildFiles != null)
		{
			for(FileSystemList fileInfo : fsList.arrChildFiles)
			{
				// On reaching the current entry, next makes lastPic fall back to the first picture
				// seen before it, and previous takes the picture just before it as the answer.
				if(isHitPic == false && fileInfo != null && originalFileID.equals(fileInfo.fileID))
				{
					isHitPic = true;
					if(isNext)
					{
						// wraps around to the first picture if none follows
						lastPic = firstPic;
						continue;
					}
					else
					{
						if(lastPic == null)
							continue; // no picture before, wraps around to the last one
						
						firstPic = lastPic;
						break;
					}
				}

				if(!switcher.fileSystem.isPicture(fileInfo.fileID))
					continue;	
				
				// After the current entry, next stops at the first picture found. Previous, with
				// no earlier picture, keeps overwriting firstPic and so ends on the last picture
				// of the folder.
				if(firstPic == null)
					firstPic = fileInfo.fileID;
				
				lastPic = fileInfo.fileID;
				
				if(isHitPic)
				{
					if(isNext)
						break;
					else
						firstPic = fileInfo.fileID;
				}		
			}
			if(isNext)
				nextID = lastPic;
			else
				nextID = firstPic;
		}				
		return nextID;
	}

	/**
	 * Drag state shared by onTouchEvent and AnimationHelper: the dragged view's left and right
	 * edges, its width (static so the static helper can read it), and the touch-down x.
	 */
	private int inFromLeftX, inFromRightX;
	private static int layoutW;
	private float mOldTouchValue;
	
	/**
	 * Drags the current view horizontally with the finger, revealing the neighbour that a release
	 * would bring in. Always returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) 
	{
		if(flipper != null)
		{
			View viewCurrent = flipper.getCurrentView();
			ImageView nextLeft= null, nextRight = null;
			if(hasAroundPictures)
			{
				nextLeft = getNextImageView(currentImageViewIndex, true);
				nextRight = getNextImageView(currentImageViewIndex, false);
			}
			switch (touchevent.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					mOldTouchValue = touchevent.getX();
					if(hasAroundPictures)
					{
						nextLeft.setVisibility(View.INVISIBLE);
						nextRight.setVisibility(View.INVISIBLE);
						// Parks the neighbours one view width off each side, hidden, before any
						// drag.
						nextLeft.layout(-viewCurrent.getWidth(), viewCurrent.getTop(), 0, viewCurrent.getBottom());
						nextRight.layout(viewCurrent.getWidth(), viewCurrent.getTop(), 2*viewCurrent.getWidth(), 
													viewCurrent.getBottom());
					}
					
					break;
										
				case MotionEvent.ACTION_UP:			
					float currentX = touchevent.getX();
					
					if(hasAroundPictures)
					{
						nextLeft.setVisibility(View.GONE);
						nextRight.setVisibility(View.GONE);
						// The finger moved right more than SWIPE_MIN_DISTANCE, so the previous
						// picture slides in from the left.
						if (currentX - mOldTouchValue > SWIPE_MIN_DISTANCE)
						{
							// left->right
							flipper.setInAnimation(AnimationHelper.inFromLeftAnimation(inFromLeftX));
							flipper.setOutAnimation(AnimationHelper.outToRightAnimation(inFromLeftX));
							endAnimation(true);					
						} 
						else if (mOldTouchValue - currentX > SWIPE_MIN_DISTANCE) 
						{
							// right->left
							flipper.setInAnimation(AnimationHelper.inFromRightAnimation(inFromRightX));
							flipper.setOutAnimation(AnimationHelper.outToLeftAnimation(inFromRightX));
							endAnimation(false);
						}
					}
					else
					{
						// Without neighbours, a drag only springs the view back to x 0.
						if(mdragFlag)
						{
							viewCurrent.layout(0, viewCurrent.getTop(), viewCurrent.getWidth(), viewCurrent.getBottom());
						}
					}
					// A gesture that never became a drag is reported to the parent's file list as
					// a touch with false.
					if( !mdragFlag )
					{
						TabController parent = (TabController)(this.getParent());
						parent.fileListView.doTouch(false);
					}
					mdragFlag = false;
					break;
				case MotionEvent.ACTION_MOVE:					
					int dragDis;					
					// Offset from touch-down. For example, down at 300 and now at 100 gives -200,
					// which moves the view 200 pixels left and shows the right neighbour at its
					// new right edge.
					dragDis = (int)(touchevent.getX() - mOldTouchValue );
					if(Math.abs(dragDis) >= DRAG_MIN_DISTANCE)
					{
						mdragFlag = true;
						layoutW = viewCurrent.getWidth();
						viewCurrent.layout(dragDis, viewCurrent.getTop(), dragDis + viewCurrent.getWidth(), viewCurrent.getBottom());
					
						if( hasAroundPictures ){
							//Left animation init 
							if(dragDis > 0 )
							{
								inFromLeftX = viewCurrent.getLeft();
								nextLeft.layout(viewCurrent.getLeft() - viewCurrent.getWidth(), nextLeft.getTop(), viewCurrent.getLeft(), nextLeft.getBottom());
								nextLeft.setVisibility(View.VISIBLE);
							}
							else
							{
								inFromRightX = viewCurrent.getRight();
								nextRight.layout(viewCurrent.getRight(), nextRight.getTop(), viewCurrent.getRight()+ viewCurrent.getWidth(), nextRight.getBottom());
								nextRight.setVisibility(View.VISIBLE);
							}											
						}	
					}
					break;
			}	
		}
		return false;
	}
	
	/**
	 * Builds 80 ms accelerating horizontal slides that continue from the released drag position.
	 * For a 480-pixel view dragged 200 pixels left, inFromRightX is 280: the incoming view starts
	 * 280 pixels right and the outgoing one moves 280 left. Dragged 200 right, the incoming view
	 * starts at -280 and the outgoing one moves 280 right.
	 */
	public static class AnimationHelper {
		public static Animation inFromRightAnimation(int inFromRightX) {
			Animation inFromRight = new TranslateAnimation(
					Animation.ABSOLUTE, inFromRightX, Animation.ABSOLUTE, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f
			);
			inFromRight.setDuration(80);
			inFromRight.setInterpolator(new AccelerateInterpolator());
			return inFromRight;
		}

		public static Animation outToLeftAnimation(int inFromRightX) {
			Animation outtoLeft = new TranslateAnimation(
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -inFromRightX,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f
			);
			outtoLeft.setDuration(80);
			outtoLeft.setInterpolator(new AccelerateInterpolator());
			return outtoLeft;
		}

		public static Animation inFromLeftAnimation(int inFromLeftX) {
			Animation inFromLeft = new TranslateAnimation(
					Animation.ABSOLUTE, -layoutW + inFromLeftX, Animation.ABSOLUTE, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f
			);
			inFromLeft.setDuration(80);
			inFromLeft.setInterpolator(new AccelerateInterpolator());
			return inFromLeft;
		}

		public static Animation outToRightAnimation(int inFromLeftX) {
			Animation outtoRight = new TranslateAnimation(
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, layoutW - inFromLeftX,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f
			);
			outtoRight.setDuration(80);
			outtoRight.setInterpolator(new AccelerateInterpolator());
			return outtoRight;
		}
	}
	
	
	 /**
	  * Set once a move passes DRAG_MIN_DISTANCE and cleared on ACTION_UP.
	  */
	 private boolean      mdragFlag = false;
}
