/*
 * Backs up and restores a widget's settings as XML files in a hidden per-package folder on
 * external storage. exportSettings reads the first row behind a content URI and writes each column
 * whose type is declared in the 'appwidgets' CREATE statement as a data element. importSettings
 * parses such a file with SAX into DbData entries and writes them back in one update, with _id set
 * to the new widget id. The shared-settings methods copy a SharedPreferences XML file to and from
 * the archive under a 'name__pref.xml' name, which getArchivedSettings leaves out when listing.
 */
package org.elvivio.WidgetSettings;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class WidgetSettingsManager {
	private static final String TAG = "WidgetSettingsManager";
	private static final boolean LOGD = true;
	
	/**
	 * Appended after the dot-prefixed package name, and it ends in a slash so file names can be
	 * concatenated directly.
	 */
	private static final String WIDGET_CONFIGS_PATH_ON_SDCARD = "/widget_configs/";
	/**
	 * Removed from the provider class name by getWidgetType.
	 */
	private static final String WIDGET_CLASSNAME_EXTENSION = "AppWidget";
	private static final String UNKNOW_WIDGET_TYPE_STRING = "UnknowType";

	private static final String TAG_WIDGET_CONFIG = "widget_config";
	private static final String TAG_WIDGET_DATA = "data";
	
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_VALUE = "value";
	
	private static final String DB_WIDGET_ID = "_id"; 

	/**
	 * These match the type words in the table's CREATE statement and are compared case-sensitively
	 * with equals on export and import.
	 */
	private static final String TYPE_INTEGER = "INTEGER";
	private static final String TYPE_FLOAT = "FLOAT";
	private static final String TYPE_SHORT = "SHORT";
	private static final String TYPE_STRING = "STRING"; 
	private static final String TYPE_TEXT = "TEXT"; 
	private static final String TYPE_BLOB = "BLOB";

	/**
	 * Joins an archive name and a preference file name, and getArchivedSettings hides any file
	 * whose name contains it.
	 */
	private static final String SHARED_PREF_FILE_NAME_SEPARATOR = "__";
	
	/**
	 * One parsed data element, in which a field stays null if its attribute is absent;
	 * importSettings then fails on that entry and skips it inside its per-entry catch.
	 */
	public class DbData {
		String name; 
		String type;
		String value;
		
		public DbData(String attrName, String attrType, String attrValue)
		{
			name = attrName;
			type = attrType; 
			value = attrValue; 
		}
	}

	/**
	 * Keeps entries in document order, duplicates included; on import, a later entry with the same
	 * name overwrites the earlier one in ContentValues.
	 */
	public class ParsedExampleDataSet {
		ArrayList<DbData> data = null; 
		
		public ParsedExampleDataSet() {
			data = new ArrayList<DbData>(); 
		}
		
		public void addData(String attrName, String attrType, String attrValue)
		{
			data.add(new DbData(attrName, attrType, attrValue));
		}
	}
	
	/**
	 * Collects every element whose local name is 'data', at any depth, ignoring text and the
	 * enclosing widget_config tag.
	 */
	public class ExampleHandler extends DefaultHandler {
	    // ===========================================================
	    // Fields
	    // ===========================================================

	    private ParsedExampleDataSet myParsedExampleDataSet = new ParsedExampleDataSet();
	    // ===========================================================
	    // Getter & Setter
	    // ===========================================================

	    public ParsedExampleDataSet getParsedData() {
	            return this.myParsedExampleDataSet;
	    }

	    // ===========================================================
	    // Methods
	    // ===========================================================
	    @Override
	    public void startDocument() throws SAXException {
	            // Starting a new set here keeps a reused handler from carrying entries over from
	            // an earlier parse.
	            this.myParsedExampleDataSet = new ParsedExampleDataSet();
	    }

	    @Override
	    public void endDocument() throws SAXException {
	            // Nothing to do
	    }

	    /** Gets be called on opening tags like:
	     * <tag>
	     * Can provide attribute(s), when xml was like:
	     * <tag attribute="attributeValue">*/
	    @Override
	    public void startElement(String namespaceURI, String localName,
	                    String qName, Attributes atts) throws SAXException {
	            if (localName.equals(TAG_WIDGET_DATA)) {
	                    String attrName = atts.getValue(ATTRIBUTE_NAME);
	                    String attrType = atts.getValue(ATTRIBUTE_TYPE);
	                    String attrValue = atts.getValue(ATTRIBUTE_VALUE);
	                    myParsedExampleDataSet.addData(attrName, attrType, attrValue);
	            }
	    }

	    /** Gets be called on closing tags like:
	     * </tag> */
	    @Override
	    public void endElement(String namespaceURI, String localName, String qName)
	                    throws SAXException {
	            // Nothing to do
	    }

	    /** Gets be called on the following structure:
	     * <tag>characters</tag> */
	    @Override
	    public void characters(char[] ch, int start, int length) {
	    }
	}
	
	
	/**
	 * Copies <dataDir>/shared_prefs/<prefFileName>.xml to
	 * <archive>/<filename>__<prefFileName>.xml; for example "Home" and "prefs" give
	 * Home__prefs.xml. Returns false if shared_prefs is absent or the copy hits an IOException,
	 * such as a missing source file.
	 */
	public boolean exportSharedSettings(Context ctx, int widgetId, String prefFileName, String filename)
	{
		File folder = getSharedPrefFolder(ctx);
	    if (LOGD) Log.d(TAG, "getSharedPrefFolder = "+folder);
		
        File shared_prefs_folder = new File(getSharedPrefFolder(ctx), "shared_prefs");
        boolean cpRes = false;
        if(shared_prefs_folder!=null && shared_prefs_folder.exists())
        {
    	    File originalSharedPrefFile = new File(shared_prefs_folder, prefFileName+".xml");
    	    if (LOGD) Log.d(TAG, "originalSharedPrefFile exists = "+originalSharedPrefFile.exists());
    	        	    
    	    String archiveFileName = filename+SHARED_PREF_FILE_NAME_SEPARATOR+prefFileName+".xml";
    	    // The archive folder is not created here, so this copy fails until exportSettings has
    	    // run mkdirs at least once.
    	    File archiveFile = new File(getArchiveFolder(ctx), archiveFileName);
    	    if (LOGD) Log.d(TAG, "archiveFile exists = "+archiveFile.exists());
    	    cpRes = copyFile(originalSharedPrefFile, archiveFile); 
    	    if (LOGD) Log.d(TAG, "copyFile result = "+cpRes+" ---- "+originalSharedPrefFile.toString()+" --> "+archiveFileName.toString());
        }

		return cpRes;
	}
	
	/**
	 * Reverses exportSharedSettings: widgetNameAndType must equal the filename used at export so
	 * the same name__pref.xml is found, and the app's live preference file is overwritten.
	 */
	public boolean importSharedSettings(Context ctx, String prefFileName, String widgetNameAndType)
	{
		File folder = getSharedPrefFolder(ctx);
	    if (LOGD) Log.d(TAG, "getSharedPrefFolder = "+folder);
	    
        File shared_prefs_folder = new File(getSharedPrefFolder(ctx), "shared_prefs");
        boolean cpRes = false;
        if(shared_prefs_folder!=null && shared_prefs_folder.exists())
        {
    	    File newSharedPrefFile = new File(shared_prefs_folder, prefFileName+".xml");
    	    if (LOGD) Log.d(TAG, "newSharedPrefFile exists = "+newSharedPrefFile.exists());

    	    String archiveFileName = widgetNameAndType+SHARED_PREF_FILE_NAME_SEPARATOR+prefFileName+".xml";
    	    File archiveFile = new File(getArchiveFolder(ctx), archiveFileName);
    	    if (LOGD) Log.d(TAG, "archiveFile exists = "+archiveFile.exists());
    	    cpRes = copyFile(archiveFile, newSharedPrefFile); 
    	    if (LOGD) Log.d(TAG, "copyFile result = "+cpRes+" ---- "+archiveFile.toString()+" --> "+newSharedPrefFile.toString());
        }

		return cpRes;
	}
	
	/**
	 * Returns the archive name used, or "Last configuration" when filename is null; any failure,
	 * including an exception from the cursor, is rethrown wrapped in a RuntimeException.
	 */
	public String exportSettings(Context ctx, int widgetId, Uri widgetDbUri, Uri widgetDataTypesUri, String filename)
	{
	    ContentResolver resolver = ctx.getContentResolver(); 
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            // A standalone UTF-8 declaration that matches the encoding used when the bytes are
            // written below.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", TAG_WIDGET_CONFIG);
            	// Only columns declared in the table's CREATE statement are exported; any other
            	// column is logged and skipped.
            	HashMap<String, String> hashMapTypes = getHashMapColumnsTypes(resolver, widgetDataTypesUri);
        		Cursor cursor = null;
        		try
        		{
            		cursor = resolver.query(widgetDbUri, null, null, null, null);
            		// Only the first row is read, and an empty or null cursor still produces a
            		// file whose widget_config element has no data children.
            		if (cursor!=null && cursor.moveToFirst()) {
                		for (String colName : cursor.getColumnNames())
                		{
                			String type = hashMapTypes.get(colName);
                			if (type != null)
                			{
                			    serializer.startTag("", TAG_WIDGET_DATA);
                				// Starting from an empty string means an unknown type or a null
                				// blob is written as value="".
                				String value = "";
                				int colIndexInDb = cursor.getColumnIndex(colName);
                				if (type.equals(TYPE_INTEGER)) {
                					value = Integer.toString(cursor.getInt(colIndexInDb));
                				} else
                				if (type.equals(TYPE_FLOAT)) {
                					value = Float.toString(cursor.getFloat(colIndexInDb));
                				} else
                				if (type.equals(TYPE_SHORT)) {
                					value = Short.toString(cursor.getShort(colIndexInDb));
                				} else 
                				if (type.equals(TYPE_STRING) || type.equals(TYPE_TEXT)) {
                					value = cursor.getString(colIndexInDb);
                					if (value == null) value = "";
                				} else 
                				if (type.equals(TYPE_BLOB)) {
                					byte[] blobValue = cursor.getBlob(colIndexInDb);
                					if(blobValue!=null)
                					{
                						if (LOGD) Log.d(TAG, "blob size = "+blobValue.length);
                						// A blob is written as signed decimal bytes joined by ",
                						// ", so {1, -2, 3} becomes "1, -2, 3", which
                						// importSettings splits on commas and trims.
                						for(int i=0;i<blobValue.length; i++)
                						{
                							if(i!=blobValue.length-1)
                								value = value + blobValue[i] + ", ";
                							else 
                								value = value + blobValue[i] ;
                						}
                					}
                				} else {
                					if (LOGD) Log.d(TAG, "unknow type for "+colName+" : "+type);
                				}
                				serializer.attribute("", ATTRIBUTE_NAME, colName);
                				serializer.attribute("", ATTRIBUTE_TYPE, type);
                				serializer.attribute("", ATTRIBUTE_VALUE, value);
                				serializer.endTag("", TAG_WIDGET_DATA);
                			    // The newline text puts one data element on each line of the file.
                			    serializer.text("\n");
                				if (LOGD) Log.d(TAG, ">>> "+colName+" / type = "+type+" / "+value);
                			} else {
                				if (LOGD) Log.d(TAG, "unknow type for "+colName+" : "+type);
                			}
                		}
            		}
                    if (cursor != null) cursor.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        			if (cursor != null) cursor.close();
        			// The cursor is already closed here, and the outer catch wraps the rethrown
        			// exception.
        			throw e;
        		}
            serializer.endTag("", TAG_WIDGET_CONFIG);
            serializer.endDocument();
            
        	String folder = getArchiveFolder(ctx); 
        	File dirOutputFile = new File(folder);
        	dirOutputFile.mkdirs();
        	if(filename==null) filename = "Last configuration";
            // The folder string ends in a slash, so filename "Home" writes <archive>/Home.xml and
            // replaces any earlier file with that name.
            FileOutputStream fos = new FileOutputStream(folder+filename+".xml");
            try {
                fos.write(writer.toString().getBytes("UTF-8"));
            } finally {
                fos.close();
            }
	        
        	return filename;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

	}

    private String[] getProjection(HashMap<String, String> hashMapTypes)
    {
    	Iterator<Map.Entry<String, String>> iter = hashMapTypes.entrySet().iterator();
    	ArrayList<String> proj = new ArrayList<String>(); 
    	while (iter.hasNext())
    	{
    		Map.Entry<String, String> entry = iter.next(); 
    	    String key = entry.getKey();
    		proj.add(key);
    	}
    	return proj.toArray(new String[proj.size()]);
    } 
	
	/**
	 * Returns false if the file cannot be opened or parsed or the update throws. A bad entry only
	 * logs a warning and is skipped, and the remaining entries are still applied.
	 */
	public boolean importSettings(Context ctx, long appWidgetId, Uri widgetDbUri, String filename, Uri widgetDataTypesUri)
	{
		try {
	        FileInputStream fstream = new FileInputStream(getArchiveFolder(ctx)+filename+".xml");
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true); // the handler reads localName, which only a namespace-aware parser fills in
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // never resolve external entities from the archived file
	        xr.setEntityResolver(new EntityResolver() {
	            public InputSource resolveEntity(String publicId, String systemId) {
	                return new InputSource(new StringReader(""));
	            }
	        });
	        ExampleHandler myExampleHandler = new ExampleHandler();
	        xr.setContentHandler(myExampleHandler);
	        try {
	            // The stream is closed even if parsing throws, and that exception then reaches the
	            // outer catch, which returns false.
	            xr.parse(new InputSource(fstream));
	        } finally {
	            fstream.close();
	        }
		    // Parsed data becomes accessible
		    ParsedExampleDataSet parsedExampleDataSet =
		                    myExampleHandler.getParsedData();
		    if (LOGD) Log.d(TAG, "nb data parsed = "+parsedExampleDataSet.data.size());
		    
		    ContentResolver resolver = ctx.getContentResolver(); 
		    
        	// The types come from the current schema, so archived entries for columns that no
        	// longer exist are dropped.
        	HashMap<String, String> hashMapTypes = getHashMapColumnsTypes(resolver, widgetDataTypesUri);
        	
        	ContentValues values = new ContentValues();
        	// The row key comes from the new widget id; archived _id entries are skipped below so
        	// they cannot override it.
        	values.put(DB_WIDGET_ID, appWidgetId);
        	
        	for(DbData oneData : parsedExampleDataSet.data)
        	{
        		try
        		{
            		if(!oneData.name.equals(DB_WIDGET_ID))
            		{
            			if(hashMapTypes.containsKey(oneData.name))
        				{
            				// A parse failure, such as "abc" for INTEGER or "40000" for SHORT,
            				// throws into the per-entry catch, and only that column is skipped.
            				if (oneData.type.equals(TYPE_INTEGER)) {
        					  values.put(oneData.name, Integer.parseInt(oneData.value));
        					} else
            				if (oneData.type.equals(TYPE_FLOAT)) {
            					values.put(oneData.name, Float.parseFloat(oneData.value));
            				} else
            				if (oneData.type.equals(TYPE_SHORT)) {
            					values.put(oneData.name, Short.parseShort(oneData.value));
            				} else
            				if (oneData.type.equals(TYPE_STRING) || oneData.type.equals(TYPE_TEXT)) {
        					  values.put(oneData.name, oneData.value);
        					} else
            				if (oneData.type.equals(TYPE_BLOB)) {
        						// split never returns null, and "".split(",") gives one empty
        						// element, so the empty-string check below is what leaves
        						// blobBytes null for an empty blob.
        						String[] blobStrElems = oneData.value.split(",");
        						if (blobStrElems != null) {
            						if (LOGD) Log.d(TAG, "blob elem sizes = "+blobStrElems.length);
        						} else {
            						if (LOGD) Log.d(TAG, "blob elem sizes = 0");
        						}
        						byte[] blobBytes = null;
        						if(blobStrElems!=null && !oneData.value.equals("") && blobStrElems.length>0)
        						{
        							blobBytes = new byte[blobStrElems.length];
        							for(int i=0;i<blobStrElems.length; i++)
        							{
        								// Example: "1, -2, 3" becomes bytes 1, -2, 3; an element
        								// outside -128..127 throws, and the whole column is
        								// skipped.
        								blobBytes[i] = Byte.parseByte(blobStrElems[i].trim());
        							}
        						}
        						// An empty blob is left out of values, so the update leaves that
        						// column as it is.
        						if (blobBytes != null) {
            						if (LOGD) Log.d(TAG, "blob binay sizes = "+blobBytes.length);
            						values.put(oneData.name, blobBytes);
        						} else {
            						if (LOGD) Log.d(TAG, "blob binay sizes = 0");
        						}
        					} else {
        					  if (LOGD) Log.d(TAG, "warning : data '"+oneData.name+"' not restored (unknow type)");
        					}
            				if (LOGD) Log.d(TAG, ">>> "+oneData.name+" / type = "+oneData.type+" / "+oneData.value);
        				} 
            		}
        		} catch (Exception e) {
					if (LOGD) Log.d(TAG, "warning : data '"+oneData.name+"' not restored (error)");
				}
        	}
        	
        	// A single update with no selection, so which row or rows change depends on the
        	// provider behind widgetDbUri.
        	resolver.update(widgetDbUri, values, null, null);
        	return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Takes the widget's provider class name, removes every "AppWidget", and keeps the last
	 * dot-separated part, so a class ending in Clock4x2AppWidget gives "Clock4x2"; an id with no
	 * provider info gives "UnknowType".
	 */
	public String getWidgetType(Context ctx, int appWidgetId)
	{
        String widgetSizeName = UNKNOW_WIDGET_TYPE_STRING;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if(info != null)
        {
        	String[] split = info.provider.getClassName().replaceAll(WIDGET_CLASSNAME_EXTENSION, "").split("\\.");
        	widgetSizeName = split[split.length-1];
        }
        return widgetSizeName;
	}
	
    private String getArchiveFolder(Context ctx)
    {
    	// Gives <external storage>/.<package name>/widget_configs/ as a string with a trailing
    	// slash.
    	return Environment.getExternalStorageDirectory()+"/."+ctx.getPackageName()+WIDGET_CONFIGS_PATH_ON_SDCARD;
    }
    
	/**
	 * Lists the names importSettings accepts: each file in the archive folder whose name lacks
	 * "__", with a trailing .xml removed, so Home.xml and Home__prefs.xml yield just "Home".
	 * Returns an empty array if the folder is missing or cannot be listed.
	 */
	public String[] getArchivedSettings(Context ctx)
	{
		ArrayList<String> files = new ArrayList<String>();
		File folder = new File(getArchiveFolder(ctx)); 
		if(folder.exists())
		{
			File[] folderFileList = folder.listFiles();
			
			for(int i=0; folderFileList!=null && i<folderFileList.length; i++){
				if(! folderFileList[i].getName().contains(SHARED_PREF_FILE_NAME_SEPARATOR))
				{
					files.add(folderFileList[i].getName().replaceAll("\\.xml$", ""));
				}
			}
		}
		return files.toArray(new String[files.size()]);
	}
	
    /**
     * Maps column name to declared type by reading the sql text of the row with type 'table' and
     * tbl_name 'appwidgets', the layout of SQLite's sqlite_master, from widgetDataTypesUri. A null
     * cursor or no matching row gives an empty map.
     */
    private HashMap<String, String> getHashMapColumnsTypes(ContentResolver resolver, Uri widgetDataTypesUri)
    {
    	String sql = null;
	    Cursor cursorTypes =  resolver.query(widgetDataTypesUri, 
	    		new String[] {"sql"}, 
	    		"type='table' and tbl_name='appwidgets'", null, null); 
	
	    HashMap<String, String> mapColumnTypes = new HashMap<String, String>();
	
	    // If several rows match, the last row's text is kept.
	    while (cursorTypes != null && cursorTypes.moveToNext()) {
	           sql = cursorTypes.getString(0);
	    }
	    if (cursorTypes != null)
	    	cursorTypes.close();
	           
	    if(sql!=null)
	    {
		   // Takes the text between the first '(' and the last ')' and splits it on commas; "(_id
		   // INTEGER PRIMARY KEY, icon BLOB)" gives _id→INTEGER and icon→BLOB.
		   String typesStr = sql.substring(sql.indexOf('(')+1, sql.lastIndexOf(')'));
		   String[] types = typesStr.split(",");
		   for(String type : types){
		       try
		       {
			       // A piece with only one word throws ArrayIndexOutOfBounds, which is printed and
			       // skipped, and the other columns are still mapped.
			       String[] trimedTypeSplit = type.trim().split(" ");
			       String strDataName = trimedTypeSplit[0];
			       String strDataType = trimedTypeSplit[1]; 
			       mapColumnTypes.put(strDataName, strDataType);
		       }
		       catch (Exception e)
		       {
		    	   e.printStackTrace();
		       }
		   }	   
		   return mapColumnTypes;
	    }
	    else
	    {
		   return mapColumnTypes;
	    }
    }
    
    /**
     * Returns the app's private data directory from its own PackageInfo, or null if the lookup
     * fails or any value along the way is null.
     */
    private File getSharedPrefFolder(Context context) {
        File f = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pi != null) {
                ApplicationInfo ai = pi.applicationInfo;
                if (ai != null) {
                    if (ai.dataDir != null) {
                        f = new File(ai.dataDir);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return f;
    }
    
	/**
	 * Returns false if the source cannot be opened or the copy throws an IOException; the input
	 * stream is closed in every case.
	 */
	public static boolean copyFile(File srcFile, File destFile) {    
	    boolean result = false;    
	    try {    
	        InputStream in = new FileInputStream(srcFile);    
	            try {    
	                result = copyToFile(in, destFile);    
	            } finally {    
	                in.close();    
	            }    
	    } catch (IOException e) {    
	            result = false;    
	    }    
	    return result;    
	}    
	    
	/**
	 * Creates or overwrites destFile and reads until read returns -1, so a zero-length read does
	 * not end the loop. An IOException, such as a missing destination folder, returns false, and
	 * inputStream is left for the caller to close.
	 */
	public static boolean copyToFile(InputStream inputStream, File destFile) {    
	    try {    
	            OutputStream out = new FileOutputStream(destFile);    
	            try {    
	                // Transfer bytes from in to out    
	                byte[] buf = new byte[4096];    
	                int len;    
	                while ((len = inputStream.read(buf)) >= 0) {    
	                        out.write(buf, 0, len);    
	                }    
	            } finally {    
	                out.close();    
	            }    
	    } catch (IOException e) {    
	            return false;    
	    }    
	    return true;    
	}    
}
