/*
 * Holds the app's shared bitmaps and drawables, decoded from resources through the Switcher, so
 * view code can reuse one decoded copy of each image. initialize must run first: it stores the
 * Switcher, decodes the list buttons, file-type icons, portrait desktop and loading tip, and takes
 * the Switcher's extension lists. The remaining drawables are decoded lazily on their getter's
 * first call through the stored Switcher. getIcon turns a file name into a type icon by its
 * extension. terminate drops every reference, including the Switcher, so lazy getters need another
 * initialize afterwards.
 */
package cn.norvavio.livespace.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import cn.norvavio.livespace.R;
import cn.norvavio.livespace.Switcher;
import cn.norvavio.livespace.util.StringUtil;

import java.util.List;

public class ImageIconPool
{
	public ImageIconPool()
	{
	}

	/**
	 * Source of Resources for every lazy getter; set by initialize and cleared by terminate, so a
	 * lazy getter whose value is not yet cached throws NullPointerException outside that window.
	 */
	private Switcher	switcher;
	private Bitmap		folderdetail			= null;									//文件目录下图示
	private Bitmap		filedetail				= null;									//文件下列表底
	private Bitmap		filedetailselect		= null;									//文件下列选择上图示
	private Bitmap		filedetail_down			= null;									//文件下列表底
	private Bitmap		filedetailselect_down	= null;									//文件下列选择下图示

	private Bitmap		imageFolder				= null;									//目录图标
	private Bitmap		imagePicture			= null;
	private Bitmap		imagePDF				= null;
	private Bitmap		imageHtml				= null;
	private Bitmap		imageText				= null;
	private Bitmap		imageDoc				= null;
	private Bitmap		imageExcel				= null;
	private Bitmap		imagePpt				= null;

	private Bitmap		imageContentWaiting_picture	= null;						//等待图示
	/**
	 * Not decoded by initialize; created on the first call to getImageContentError_picture.
	 */
	private Bitmap		imageContentError_picture	= null;						//出错图示

	private Bitmap		imagefilelist			= null;
	private Bitmap		imagefilelisthi			= null;
	private Bitmap		imagesetting			= null;
	private Bitmap		imagesettinghi			= null;

	private Drawable	imagedesktop			= null;
	/**
	 * This and the six list backgrounds after it stay null until their getters first run, while
	 * imagedesktop is filled eagerly by initialize.
	 */
	private Drawable	imagedesktop_land		= null;
	private Drawable	filelist_up				= null;
	private Drawable	filelist_middle			= null;
	private Drawable	filelist_down			= null;
	private Drawable	filelist_up_land		= null;
	private Drawable	filelist_middle_land	= null;
	private Drawable	filelist_down_land		= null;

	/**
	 * Indexes 0 to 6 are read by getIconByExtension as the picture, pdf, html, text, doc, excel
	 * and ppt extension lists.
	 */
	private List<List<String>>	supportedIcons		= null;

	/**
	 * These login and info drawables are never touched by initialize; each is decoded only when
	 * its getter is first called.
	 */
	private Drawable	login_head = null;
	private Drawable	login_input_background_land_left = null;
	private Drawable	info_buttonarea = null;
	private Drawable	info_buttonarea_land = null;
	private Drawable	info_left = null;
	private Drawable	info_right = null;
	private Drawable	info_top = null;

	/**
	 * Decodes on the first call and returns the same cached Drawable afterwards; every lazy getter
	 * in this class follows this pattern.
	 */
	public Drawable getLogin_head() {
		if (login_head == null) login_head = switcher.getResources().getDrawable(R.drawable.image_login_head);
		return login_head;
	}

	public Drawable getLogin_input_background_land_left() {
		if (login_input_background_land_left == null) login_input_background_land_left = switcher.getResources().getDrawable(R.drawable.image_login_input_background_land_left);
		return login_input_background_land_left;
	}

	public Drawable getInfo_buttonarea() {
		if (info_buttonarea == null) info_buttonarea = switcher.getResources().getDrawable(R.drawable.image_info_buttonarea);
		return info_buttonarea;
	}

	public Drawable getInfo_buttonarea_land() {
		if (info_buttonarea_land == null) info_buttonarea_land = switcher.getResources().getDrawable(R.drawable.image_info_buttonarea_land);
		return info_buttonarea_land;
	}

	public Drawable getInfo_left() {
		if (info_left == null) info_left = switcher.getResources().getDrawable(R.drawable.image_info_left);
		return info_left;
	}

	public Drawable getInfo_right() {
		if (info_right == null) info_right = switcher.getResources().getDrawable(R.drawable.image_info_right);
		return info_right;
	}

	public Drawable getInfo_top() {
		if (info_top == null) info_top = switcher.getResources().getDrawable(R.drawable.image_info_top);
		return info_top;
	}

	/**
	 * Must run before the eager getters, which return null until it has. Calling it again
	 * re-decodes and replaces the eager images, but lazily cached drawables are kept because they
	 * are not reset here.
	 */
	public void initialize(Switcher switcher)
	{
		this.switcher = switcher;
		folderdetail = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.filelist_btn_folderdetail);
		filedetail = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.filelist_btn_filedetail);
		filedetailselect = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.filelist_btn_filedetailselect);
		filedetail_down = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.filelist_btn_filedetail_down);
		filedetailselect_down = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.filelist_btn_filedetailselect_down);
		imageFolder = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.icon_folder);
		imagePicture = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.icon_picturenormal);
		imagePDF = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.icon_pdf);
		imageHtml = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.icon_html);
		imageText = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.icon_text);
		imageDoc = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.icon_doc);
		imageExcel = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.icon_xls);
		imagePpt = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.icon_ppt);

		imagedesktop = switcher.getResources().getDrawable(
				R.drawable.image_desktop);

		imageContentWaiting_picture = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.tip_loading_picture);

		imagefilelist = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.filelist_btn_list);
		imagefilelisthi = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.filelist_btn_listhi);
		imagesetting = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.filelist_btn_setting);
		imagesettinghi = BitmapFactory.decodeResource(
				switcher.getResources(), R.drawable.filelist_btn_settinghi);

		// Keeps the Switcher's own list by reference, so later changes to those lists are seen by
		// getIconByExtension.
		supportedIcons = switcher.supportedIcons;
	}

	/**
	 * Returns the folder icon for null; any other name goes through its extension to a file-type
	 * icon, never null once initialize has run.
	 */
	public Bitmap getIcon(String name)
	{
		Bitmap image;
		// Only null means a folder; a non-null name without an extension still ends on a file icon
		// via the empty-extension fallback.
		if (name == null) {// folder
			image = imageFolder;
		} else {
			String tail = StringUtil.pathExtension(name);
			image = getIconByExtension(tail);
		}
		return image;
	}

	/**
	 * Decoded by initialize, unlike the error picture, so this returns null before initialize
	 * runs.
	 */
	public Bitmap getImageContentWaiting_picture()
	{
		return imageContentWaiting_picture;
	}

	public Bitmap getImageContentError_picture()
	{
		if(imageContentError_picture == null)
			imageContentError_picture = BitmapFactory.decodeResource(switcher.getResources(),
					R.drawable.tip_unsupported_picture_format);
		return imageContentError_picture;
	}

	public Bitmap getFolderIcon()
	{
		return imageFolder;
	}

	public Bitmap getFolderdetail()
	{
		return folderdetail;
	}

	public Bitmap getFiledetail()
	{
		return filedetail;
	}

	public Bitmap getFiledetailselect()
	{
		return filedetailselect;
	}

	public Bitmap getFiledetail_down()
	{
		return filedetail_down;
	}

	public Bitmap getFiledetailselect_down()
	{
		return filedetailselect_down;
	}

	/**
	 * Set by initialize, whereas the landscape variant below is decoded on demand.
	 */
	public Drawable getImagedesktop()
	{
		return imagedesktop;
	}

	public Drawable getImagedesktop_land()
	{
		if (imagedesktop_land == null) imagedesktop_land = switcher.getResources().getDrawable(R.drawable.image_desktop_land);
		return imagedesktop_land;
	}

	public Bitmap getImagefilelist()
	{
		return imagefilelist;
	}

	public Bitmap getImagefilelisthi()
	{
		return imagefilelisthi;
	}

	public Bitmap getImagesetting()
	{
		return imagesetting;
	}

	public Bitmap getImagesettinghi()
	{
		return imagesettinghi;
	}

	public Drawable getFilelist_up()
	{
		if (filelist_up == null) filelist_up = switcher.getResources().getDrawable(R.drawable.filelist_bg_up);
		return filelist_up;
	}

	public Drawable getFilelist_middle()
	{
		if (filelist_middle == null) filelist_middle = switcher.getResources().getDrawable(R.drawable.filelist_bg_middle);
		return filelist_middle;
	}

	public Drawable getFilelist_down()
	{
		if (filelist_down == null) filelist_down = switcher.getResources().getDrawable(R.drawable.filelist_bg_down);
		return filelist_down;
	}

	public Drawable getFilelist_up_land()
	{
		if (filelist_up_land == null) filelist_up_land = switcher.getResources().getDrawable(R.drawable.filelist_bg_up_land);
		return filelist_up_land;
	}

	public Drawable getFilelist_middle_land()
	{
		if (filelist_middle_land == null) filelist_middle_land = switcher.getResources().getDrawable(R.drawable.filelist_bg_middle_land);
		return filelist_middle_land;
	}

	public Drawable getFilelist_down_land()
	{
		if (filelist_down_land == null) filelist_down_land = switcher.getResources().getDrawable(R.drawable.filelist_bg_down_land);
		return filelist_down_land;
	}

	/**
	 * Maps an extension to one of the seven type icons, defaulting to imageText when nothing
	 * matches; ext must be non-null because its length is read first.
	 */
	public Bitmap getIconByExtension(String ext)
	{
		Bitmap image = null;
		// An empty extension skips every list and drops straight to the text-icon fallback.
		if (ext.length() > 0) {
			// Lists are tested in index order and the first hit wins: an extension found in both
			// list 0 and list 3 gets imagePicture. An unmatched extension reads all seven lists,
			// so supportedIcons needs at least seven entries.
			if (this.isExtensionInArray(supportedIcons.get(0), ext)) {// internal
																				// support
																				// image
				image = imagePicture;
			} else if (this.isExtensionInArray(supportedIcons.get(1), ext)) {// internal
																				// support
																				// pdf
				image = imagePDF;
			} else if (this.isExtensionInArray(supportedIcons.get(2), ext)) {// internal
																				// support
																				// html
				image = imageHtml;
			} else if (this.isExtensionInArray(supportedIcons.get(3), ext)) {// internal
																				// support
																				// text
				image = imageText;
			} else if (this.isExtensionInArray(supportedIcons.get(4), ext)) {// internal
																				// support
																				// doc
				image = imageDoc;
			} else if (this.isExtensionInArray(supportedIcons.get(5), ext)) {// internal
																				// support
																				// excel
				image = imageExcel;
			} else if (this.isExtensionInArray(supportedIcons.get(6), ext)) {// internal
																				// support
																				// ppt
				image = imagePpt;
			}

		}
		// Covers both an empty extension and one absent from every list, so callers always get an
		// icon.
		if (image == null) {
			image = imageText;
		}
		return image;
	}

	/**
	 * Linear scan that ignores case, so "PDF" matches a list entry "pdf"; it stops at the first
	 * match and returns false for an empty list.
	 */
	public boolean isExtensionInArray(List<String> list, String ext)
	{
		boolean rt = false;
		for (String tmp : list) {
			if (ext.equalsIgnoreCase(tmp)) {
				rt = true;
				break;
			}
		}
		return rt;
	}

	/**
	 * Only drops references; bitmaps are not recycled here. After this, lazy getters with no
	 * cached value fail until initialize is called again.
	 */
	public void terminate()
	{
		folderdetail=null;
		filedetail=null;
		filedetailselect=null;
		filedetail_down=null;
		filedetailselect_down=null;
		imageFolder=null;
		imagePicture=null;
		imagePDF=null;
		imageHtml=null;
		imageDoc=null;
		imageText=null;
		imageExcel=null;
		imagePpt=null;

		imageContentWaiting_picture=null;
		imageContentError_picture=null;

		supportedIcons=null;
		
		imagedesktop=null;
		imagedesktop_land=null;
		
		switcher = null;
		
		imagefilelist = null;
		imagefilelisthi = null;
		imagesetting = null;
		imagesettinghi = null;
		filelist_up = null;
		filelist_middle = null;
		filelist_down = null;
		filelist_up_land = null;
		filelist_middle_land = null;
		filelist_down_land = null;
		
		login_head = null;
		login_input_background_land_left = null;
		info_buttonarea = null;
		info_buttonarea_land = null;
		info_left = null;
		info_right = null;
		info_top = null;
	}
}
