/*
 * Describes one extra skin setting as a name, a type tag and a string value, and writes it into a
 * widget's provider row. The type tag chooses the conversion. INTEGER, FLOAT and SHORT are parsed
 * as numbers, STRING and TEXT are stored as they are, and BLOB is read as comma-separated bytes.
 * Any other tag is logged, and the update still runs with only _id.
 */
package org.elvivio.WidgetSkinsManager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class SkinExtraData{


	String name;
	String type;
	String value;
	
    private static final String TAG = "SkinExtraData";
	
	private static final String TYPE_STRING = "STRING";
	private static final String TYPE_INTEGER = "INTEGER";
	private static final String TYPE_TEXT = "TEXT";
	private static final String TYPE_FLOAT = "FLOAT";
	private static final String TYPE_BLOB = "BLOB";
	private static final String TYPE_SHORT = "SHORT";
	
	/** Constructor with all variables **/
	public SkinExtraData(String name_p, String type_p, String value_p){
		
	
		name = name_p;
		type = type_p;
		value = value_p;
	}
	
    /**
     * Builds a ContentValues holding _id and at most one converted column, then updates uriWidget
     * with no selection. A failed number parse throws out of the method before the update, because
     * only the update call is inside try.
     */
    public void putToDatabase(Context ctx, Uri uriWidget, int mAppWidgetId) {

    	ContentValues values = new ContentValues();     	
    	
        values.put("_id", mAppWidgetId);
        
        //STRING,INTEGER,TEXT,FLOAT,BLOB,SHORT

		if (type.equals(TYPE_INTEGER)) {
			values.put(name, Integer.parseInt(value));
		}else if (type.equals(TYPE_FLOAT)) {
			values.put(name, Float.parseFloat(value));
		}else if (type.equals(TYPE_SHORT)) {
			values.put(name, Short.parseShort(value));
		}else if (type.equals(TYPE_STRING)  || type.equals(TYPE_TEXT)) {
			values.put(name, value);
		}else if (type.equals(TYPE_BLOB)) {
			
			// Converts the comma-separated value into bytes, so "10, -3" becomes {10,-3}. Each
			// element is trimmed and must fit a byte.
			String[] blobStrElems = value.split(",");
			
			if (blobStrElems != null)
				Log.d(TAG, "blob elem sizes = " + blobStrElems.length);
			else
				Log.d(TAG, "blob elem sizes = 0");
			
			byte[] blobBytes = null;
			
			// An empty value is skipped; one element or more is written as that many bytes.
			if (blobStrElems != null && (!value.equals("")) && (blobStrElems.length > 0)){
				
				blobBytes = new byte[blobStrElems.length];
				
				for (int i = 0; i < blobStrElems.length; i++){
					blobBytes[i] = Byte.parseByte(blobStrElems[i].trim());					
				}
			}
			
			if (blobBytes != null) {
				Log.d(TAG, "blob binay sizes = " + blobBytes.length);	
				values.put(name, blobBytes);
			}else
				Log.d(TAG, "blob binay sizes = 0");							
		}
		else{
			
			Log.d(TAG, "warning : data '" + name + "' not restored (unknow type)");			
		}
		
		
		ContentResolver contentResolver = ctx.getContentResolver();
		
		// Provider exceptions are logged with name, type and value and then swallowed, so the
		// caller never learns that the write failed.
		try{
			contentResolver.update(uriWidget, values, null, null);
		}catch(Exception ex){
			
			Log.d(TAG, "impossible to set : " + name + " / " + type + " / " + value);
			
			ex.printStackTrace();
		}	
    }

	
}
