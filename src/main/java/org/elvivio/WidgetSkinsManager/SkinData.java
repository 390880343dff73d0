/*
 * Holds the metadata of one widget skin: names, installed and server versions, preview bitmap,
 * nine-patch chunk in text and byte form, sizes, file type, preferred text color, transparency,
 * dpi, note and a list of SkinExtraData. Instances are built in one of two ways. One constructor
 * reads a widget's content-provider row and fills only the background name, nine-patch blob and
 * transparency. The other two constructors copy fields passed in directly. A textual chunk is
 * turned into bytes on demand by getNinePatchChunckByteFromStr, and compareTo orders skins by
 * note, highest first, then by long name.
 */
package org.elvivio.WidgetSkinsManager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.util.ArrayList;

/**
 * Comparable is used raw, so compareTo casts its argument to SkinData and throws
 * ClassCastException for any other type.
 */
public class SkinData implements Comparable {
	
	public static final String BACKGROUND = "background";
    public static final String BACKGROUND_NINE_PATCH_CHUNCK = "background_nine_patch_chunck";
    public static final String BACKGROUND_TRANSPARENCY = "background_transparency";

	/**
	 * Columns requested from the widget row; the constructor looks each one up by name with
	 * getColumnIndex, so their order here does not matter.
	 */
	private static final String[] PROJECTION_APPWIDGETS = { 
														BACKGROUND, BACKGROUND_NINE_PATCH_CHUNCK,
														BACKGROUND_TRANSPARENCY}; 
	
	
	private String shortName = "";
	private String longName = "";
	private boolean isInstalled = false;
	private String serverVersion = "";
	private String installedVersion  = "";
	private Bitmap previewIcon = null;
	private String ninePatchChunck = "";
	private byte[] ninePatchChunckByte = null;
	private String sizes = "";
	private FileType file_type = null;
	private String file_type_str = "";
	private String prefered_text_color = "";
	private int transparency = 0;
	/**
	 * Starts at DisplayMetrics.DENSITY_DEFAULT (160) and only changes through the full constructor
	 * or setDpi.
	 */
	private int dpi = DisplayMetrics.DENSITY_DEFAULT;
	private int note = 0;
	
	/**
	 * Stays null unless the full constructor or setExtraDate assigns it.
	 */
	ArrayList<SkinExtraData> sedList;
	
	
	/** Constructor reading the background settings of a widget **/
	public SkinData(Context ctx, Uri appWidgetUri, boolean useHeroDbUri){
		
		Cursor cursor = null;
        
		ContentResolver resolver = ctx.getContentResolver();
		
		// Only the first row is read, and the finally block closes the cursor even if a getter
		// throws.
		try {			
			cursor = resolver.query(appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);
			
			if (cursor != null && cursor.moveToFirst()){
			
				// The background column fills shortName, so isInternal reports true when that
				// column holds an empty string.
				shortName = cursor.getString(cursor.getColumnIndex(BACKGROUND));
				ninePatchChunckByte = cursor.getBlob(cursor.getColumnIndex(BACKGROUND_NINE_PATCH_CHUNCK));
				transparency = cursor.getInt(cursor.getColumnIndex(BACKGROUND_TRANSPARENCY));
			}
		}finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}
		
	}
	
	/** Basic constructor **/
	public SkinData(String shortName_p, String longName_p, boolean isInstalled_p, String version_p, Bitmap bitmapPreview_p){
		shortName = shortName_p;
		longName = longName_p;
		isInstalled = isInstalled_p;
		serverVersion = version_p;
		previewIcon = bitmapPreview_p;
	}
	
	/** Constructor with all variables **/
	public SkinData(String shortName_p, 
						String longName_p, 
						boolean isInstalled_p, 
						String version_p, 
						String installed_version_p, 
						String nine_patch_chunck_p, 
						String sizes_p, 
						String file_type_str_p,
						String prefered_text_color_p,
						ArrayList<SkinExtraData> sedList_p,
						int note_p,
						int dpi_p){
		
		shortName = shortName_p;
		longName = longName_p;
		isInstalled = isInstalled_p;
		serverVersion = version_p;
		installedVersion = installed_version_p;
		ninePatchChunck = nine_patch_chunck_p;
		sizes = sizes_p;
		// PNG is a default that setFileTypeFromStr keeps when it receives null, because it only
		// reassigns file_type for non-null strings.
		file_type = FileType.PNG;
		prefered_text_color = prefered_text_color_p;
		
		setFileTypeFromStr(file_type_str_p);
		
		sedList = sedList_p;
				
		note = note_p;
		
		dpi = dpi_p;
	}
	
	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	public boolean isInstalled() {
		return isInstalled;
	}

	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}



	public Bitmap getPreviewIcon() {
		return previewIcon;
	}

	public void setPreviewIcon(Bitmap previewIcon) {
		this.previewIcon = previewIcon;
	}

	public String getInstalledVersion() {
		return installedVersion;
	}

	public void setInstalledVersion(String installedVersion) {
		this.installedVersion = installedVersion;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public String getNinePatchChunck() {
		return ninePatchChunck;
	}

	public void setNinePatchChunck(String ninePatchChunck) {
		this.ninePatchChunck = ninePatchChunck;
	}

	public String getSizes() {
		return sizes;
	}

	public void setSizes(String sizes_p) {
		this.sizes = sizes_p;
	}

	/**
	 * True exactly when shortName equals the empty string, such as a widget row whose background
	 * column is empty.
	 */
	public boolean isInternal() {
		return shortName.equals("");
	}

	public int getTransparency() {
		return transparency;
	}

	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}
	
	public enum FileType {
		ZIP,
		PNG,
		UNKNOW
	}
	
	/**
	 * Matching is case-sensitive: "zip" gives ZIP, but "ZIP" gives UNKNOW. The raw string is
	 * stored for getFileTypeStr in every case, null included.
	 */
	public void setFileTypeFromStr(String file_type_p){
		
		file_type_str = file_type_p;
		
		if (file_type_p != null){
			if (file_type_p.equals("zip")){
				file_type = FileType.ZIP;
			}else if (file_type_p.equals("png")){
				file_type = FileType.PNG;
			}else{
				file_type = FileType.UNKNOW;
			}
		}
		
	}
	
	public String getFileTypeStr(){
		return file_type_str;
	}

	public FileType getFileType() {
		return file_type;
	}

	public int getDpi() {
		return dpi;
	}

	public int getNote() {
		return note;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public void setNote(int note) {
		this.note = note;
	}

	public void setPreferedTextColorStr(String prefered_text_color_p){
		prefered_text_color = prefered_text_color_p;
	}
	
	public String getPreferedTextColor(){
		return prefered_text_color;
	}
	
	public byte[] getNinePatchChunckByte() {
		return ninePatchChunckByte;
	}
	
	public void setNinePatchChunckByte(byte[] ninePatchChunckByte) {
		this.ninePatchChunckByte = ninePatchChunckByte;
	}
	
	public ArrayList<SkinExtraData> getSkinExtraData(){
		return sedList;
	}
	
	public void setExtraDate(ArrayList<SkinExtraData> sedList_p){
		sedList = sedList_p;
	}
	
	/**
	 * Parses the comma-separated text, so "1, -2,3" becomes {1,-2,3}. Each element is trimmed and
	 * passed to Byte.parseByte, so a value outside -128..127 or a non-number throws
	 * NumberFormatException. Text of length 0 or 1, such as "5", returns null.
	 */
	public byte[] getNinePatchChunckByteFromStr(){
		
		if (ninePatchChunck != null && (!ninePatchChunck.equals("")) && (ninePatchChunck.length() > 1)){

			String[] backgroundNpcByteStr = ninePatchChunck.split(",");

			byte npc[] = new byte[backgroundNpcByteStr.length];
			
			for (int i = 0; i < backgroundNpcByteStr.length; i++){
				npc[i] = Byte.parseByte(backgroundNpcByteStr[i].trim());					
			}
			return npc;
		}

		return null;
	}

	@Override
	public int compareTo(Object obj) {

		SkinData tmp = (SkinData)obj; 
		
		// Returns a negative value when this note is higher, so sorting puts higher notes first.
		// For example, this.note 3 and tmp.note 5 give 2, which is clamped to 1, so this sorts
		// after tmp. Only equal notes fall back to longName order.
		int res = tmp.note - note;  
		
		if (res < -1){
			res = -1;
		}else if (res > 1){
			res = 1;
		}else if (res == 0){
			res = longName.compareTo(tmp.longName);
		}
		
		return res;
	}
}
