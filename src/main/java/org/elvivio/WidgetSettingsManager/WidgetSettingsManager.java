/*
 * Backs up and restores a widget's settings as files in an archive folder on external storage.
 * exportSettings reads the widget's row from its content provider. It keeps the columns whose
 * declared types getHashMapColumnsTypes recovers from the table's CREATE statement and writes them
 * as XML attributes. importSettings parses such a file with a SAX handler, converts each value
 * back by its recorded type and updates the provider. The shared-preference methods copy a
 * preference XML file between the app's shared_prefs folder and the same archive folder, marking
 * those copies with a double underscore so getArchivedSettings lists only settings archives.
 */
package org.elvivio.WidgetSettingsManager;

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
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class WidgetSettingsManager
{
	private static final String TAG = "WidgetSettingsManager";
	
	// debug 
	private static final boolean LOGD = true;
	// archive file management
	private static final String SHARED_PREF_FILE_NAME_SEPARATOR = "__";
	private static final String WIDGET_CONFIGS_PATH_ON_SDCARD = "/widget_configs/";
	private static final String UNKNOW_WIDGET_TYPE_STRING = "UnknowType";
	private static final String WIDGET_CLASSNAME_EXTENSION = "AppWidget";
	// database field name / types
	private static final String DB_WIDGET_ID = "_id";
	/**
	 * Type names as spelled in the table's CREATE statement; export and import compare them
	 * exactly, so a column declared with another spelling (lowercase, or REAL) is exported with an
	 * empty value and skipped on import.
	 */
	private static final String TYPE_INTEGER = "INTEGER";
	private static final String TYPE_SHORT = "SHORT";
	private static final String TYPE_FLOAT = "FLOAT";
	private static final String TYPE_STRING = "STRING";
	private static final String TYPE_TEXT = "TEXT";
	private static final String TYPE_BLOB = "BLOB";
	// XML data name
	private static final String TAG_WIDGET_DATA		= "data";
	private static final String TAG_WIDGET_CONFIG	= "widget_config";
	private static final String ATTRIBUTE_NAME	 	= "name";
	private static final String ATTRIBUTE_TYPE	 	= "type";
	private static final String ATTRIBUTE_VALUE	 	="value";

	// SharedPreference management
	public boolean exportSharedSettings(Context ctx, int widgetId, String prefFileName)
	{
		// Copies <dataDir>/shared_prefs/<prefFileName>.xml into the archive folder as
		// <widgetId>_<type>__<prefFileName>.xml, e.g. 12_Large__p.xml for widget 12 of type Large
		// and prefs p. The archive folder is not created here, so the copy fails and false is
		// returned unless exportSettings has already made it.
		boolean cpRes = false;

		File folder = getSharedPrefFolder(ctx);
		if(LOGD) Log.d(TAG, "getSharedPrefFolder = " + folder);

		File shared_prefs_folder = new File(getSharedPrefFolder(ctx), "shared_prefs");
		if(shared_prefs_folder != null && shared_prefs_folder.exists())
		{
			File originalSharedPrefFile = new File(shared_prefs_folder, prefFileName + ".xml");
			if(LOGD) Log.d(TAG, "originalSharedPrefFile exists = " + originalSharedPrefFile.exists());

			// Starts with the same <widgetId>_<type> base as the exportSettings archive, so the
			// name getArchivedSettings returns is enough for importSharedSettings to find this
			// copy.
			String archiveFileName = "" + widgetId + "_" + getWidgetType(ctx,widgetId) + SHARED_PREF_FILE_NAME_SEPARATOR + prefFileName + ".xml"; // name used to archive SharedPreferenceD
			File archiveFile = new File(getArchiveFolder(ctx), archiveFileName);
			if(LOGD) Log.d(TAG, "archiveFile exists = " + archiveFile.exists());

			cpRes = copyFile(originalSharedPrefFile, archiveFile);
			if(LOGD) Log.d(TAG, "copyFile result = " + cpRes + " ---- " + originalSharedPrefFile.toString() + " --> " + archiveFileName.toString());
		}

		return cpRes;
	}

	public boolean importSharedSettings(Context ctx, String prefFileName, String widgetNameAndType)
	{
		// Reverses exportSharedSettings: widgetNameAndType is an entry such as 12_Large, so
		// 12_Large__p.xml is copied over the app's shared_prefs/p.xml, truncating any existing
		// file first.
		boolean cpRes = false;

		File folder = getSharedPrefFolder(ctx);
		if(LOGD) Log.d(TAG, "getSharedPrefFolder = " + folder);

		File shared_prefs_folder = new File(getSharedPrefFolder(ctx), "shared_prefs");
		if(shared_prefs_folder != null && shared_prefs_folder.exists())
		{
			File newSharedPrefFile = new File(shared_prefs_folder, prefFileName + ".xml");
			if(LOGD) Log.d(TAG, "newSharedPrefFile exists = " + newSharedPrefFile.exists());

			String archiveFileName = widgetNameAndType + SHARED_PREF_FILE_NAME_SEPARATOR + prefFileName + ".xml"; // use the same name to archive SharedPreferenceD
			File archiveFile = new File(getArchiveFolder(ctx), archiveFileName);
			if(LOGD) Log.d(TAG, "archiveFile exists = " + archiveFile.exists());

			cpRes = copyFile(archiveFile, newSharedPrefFile);
			if(LOGD) Log.d(TAG, "copyFile result = " + cpRes + " ---- " + archiveFile.toString() + " --> " + newSharedPrefFile.toString());
		}

		return cpRes;
	}

	// Database management
	public String exportSettings(Context ctx, int widgetId, Uri widgetDbUri, IAppWidgetDatabase widgetDbAccess)
	{
		// Exports only the first row of widgetDbUri and returns the written name with its
		// extension, e.g. 12_Large.xml. Returns null when the provider query or the file write
		// throws; serializer errors are rethrown as RuntimeException.
		ContentResolver resolver = ctx.getContentResolver();

		XmlSerializer serializer= Xml.newSerializer();
		StringWriter writer = new StringWriter(); 
		try {String filename = UNKNOW_WIDGET_TYPE_STRING;
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", TAG_WIDGET_CONFIG);
			{
				// get data types from config
				HashMap<String, String> hashMapTypes = getHashMapColumnsTypes(resolver, widgetDbAccess);

				// read all fields from provider
				Cursor cursor = null;
				try
				{
					// A null projection fetches every column; columns missing from the type map
					// are logged and left out of the XML.
					cursor = resolver.query(widgetDbUri, null, null, null, null);
					// An empty result still yields a document holding only the root element, and
					// that document is saved.
					if(cursor != null && cursor.moveToFirst())
					{
						for(String colName : cursor.getColumnNames())
						{
							String type = hashMapTypes.get(colName);
							if(type != null)
							{
								// write found data to XML file
								serializer.startTag("", TAG_WIDGET_DATA);
								{
									String value = "";
									int colIndexInDb = cursor.getColumnIndex(colName); 
									if(type.equals(TYPE_INTEGER))
									{
										value = Integer.toString( cursor.getInt(colIndexInDb) );
									}
									else if(type.equals(TYPE_FLOAT))
									{
										value = Float.toString( cursor.getFloat(colIndexInDb) );
									}
									else if(type.equals(TYPE_SHORT))
									{
										value = Short.toString( cursor.getShort(colIndexInDb) );
									}
									else if(type.equals(TYPE_STRING) || type.equals(TYPE_TEXT))
									{
										value = cursor.getString(colIndexInDb);
										if(value == null) value = "";
									}
									else if(type.equals(TYPE_BLOB))
									{
										// Blobs are stored as signed decimal bytes joined by ", ",
										// e.g. {1, -2, 3} becomes "1, -2, 3"; a null blob leaves
										// the value empty, which importSettings then skips.
										byte [] blobValue = cursor.getBlob(colIndexInDb);
										if(blobValue != null)
										{
											if(LOGD) Log.d(TAG, "blob size = " + blobValue.length);
											for(int i = 0; i < blobValue.length; i++)
											{
												if(i != blobValue.length - 1)
													value += blobValue[i] + ", ";
												else
													value += blobValue[i];
											}
										}
									}
									else
									{
										// An unrecognised type still gets a data element, with an
										// empty value.
										if(LOGD) Log.d(TAG, "unknow type for " + colName + " : " + type);
									}

									serializer.attribute("", ATTRIBUTE_NAME, colName);
									serializer.attribute("", ATTRIBUTE_TYPE, type);
									serializer.attribute("", ATTRIBUTE_VALUE, value);
									serializer.endTag("", TAG_WIDGET_DATA);
									// Puts each setting on its own line; the SAX handler ignores
									// character data, so this has no effect on import.
									serializer.text("\n");

									if(LOGD) Log.d(TAG,  ">>> " + colName + " / type = " + type + " / " + value + " / colIndexInDb = " + colIndexInDb);
								}
							}
							else
							{
								if(LOGD) Log.d(TAG, "unknow type for " + colName + " : " + type);
							}
						}
					}

					if (cursor != null)
					{
						cursor.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (cursor != null)
					{
						cursor.close();
					}
					// A failed read abandons the export before anything reaches storage.
					return null;
				}
			}
			serializer.endTag("", TAG_WIDGET_CONFIG);
			serializer.endDocument();

			// save on external memory
			try
			{
				String folder = getArchiveFolder(ctx);
				File dirOutputFile = new File(folder);
				// Creates the package folder and widget_configs together; if this fails, the
				// FileOutputStream below throws and null is returned.
				dirOutputFile.mkdirs();

				filename = widgetId + "_" + getWidgetType(ctx,widgetId) + ".xml";
				FileOutputStream fos = new FileOutputStream(folder + filename);
				try
				{
					// startDocument declared UTF-8, so the bytes are encoded to match.
					fos.write(writer.toString().getBytes("UTF-8"));
				}
				finally
				{
					fos.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}

			return filename;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// get all keys in hashmap types and build projection
	private String[] getProjection(HashMap<String, String> hashMapTypes)
	{
		// Keys come out in HashMap iteration order, which is not the table's column order.
		final Iterator<Map.Entry<String, String>> iter = hashMapTypes.entrySet().iterator();
		ArrayList<String> proj = new ArrayList<String>();

		while (iter.hasNext())
		{
			final Map.Entry<String, String> entry = iter.next();

			proj.add(entry.getKey());
		}

		return proj.toArray(new String[proj.size()]);
	}

	/**
	 * One data element read back from an archive: column name, declared type and value, all kept
	 * as text until importSettings converts them.
	 */
	public class DbData
	{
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
	 * Collects DbData entries in document order for one parse.
	 */
	public class ParsedExampleDataSet
	{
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
	 * Reacts only to data elements, reading their name, type and value attributes; text and
	 * closing tags are ignored.
	 */
	public class ExampleHandler extends DefaultHandler
	{
		private ParsedExampleDataSet myParsedExampleDataSet = new ParsedExampleDataSet();

		// Accessor to get the parsed data
		public ParsedExampleDataSet getParsedData() {
			return this.myParsedExampleDataSet;
		}

		// Called when the document starts being parsed
		@Override
		public void startDocument() throws SAXException
		{
			// Replaces the set at each document start, so reusing the handler for another parse
			// drops earlier entries.
			this.myParsedExampleDataSet = new ParsedExampleDataSet();
		}

		// Called when the document is finished being parsed
		@Override
		public void endDocument() throws SAXException
		{
		}

		// Called at the beginning of each element
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
		{
			if (localName.equals(TAG_WIDGET_DATA))
			{
				// A missing name or type attribute yields null here, and importSettings then skips
				// that entry in its per-entry catch.
				String attrName = atts.getValue(ATTRIBUTE_NAME);
				String attrType = atts.getValue(ATTRIBUTE_TYPE);
				String attrValue = atts.getValue(ATTRIBUTE_VALUE);

				this.myParsedExampleDataSet.addData(attrName, attrType, attrValue);
			}
		}

		// Called at the end of each element
		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
		}

		// Called using the string in between each element
		@Override
		public void characters(char[] ch, int start, int length)
		{
		}
	}

	/**
	 * filename is an archive base name without extension, as returned by getArchivedSettings.
	 * Returns false if opening or parsing the file, the provider update or the backup call throws.
	 * A single bad entry only drops that column.
	 */
	public boolean importSettings(Context ctx, long appWidgetId, Uri widgetDbUri, String filename, boolean htcHeroBug, IAppWidgetDatabase widgetDbAccess)
	{
		try
		{
			// load file content
			FileInputStream fstream = new FileInputStream(getArchiveFolder(ctx) + filename + ".xml");
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true); // the handler reads localName, which only a namespace-aware parser fills in
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// the archive lives on shared storage: never resolve external entities
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
			}

			ExampleHandler myExampleHandler = new ExampleHandler();  
			xr.setContentHandler(myExampleHandler);  

			try
			{
				xr.parse(new InputSource(fstream));
			}
			finally
			{
				fstream.close();
			}

			ParsedExampleDataSet parsedExampleDataSet = myExampleHandler.getParsedData();
			if(LOGD) Log.d(TAG, "nb data parsed = " + parsedExampleDataSet.data.size());

			ContentResolver resolver = ctx.getContentResolver();

			// get data types from config
			HashMap<String, String> hashMapTypes = getHashMapColumnsTypes(resolver, widgetDbAccess);

			// _id is always the target appWidgetId and the archived _id is skipped below, so
			// settings exported from widget 12 can be applied to widget 40.
			ContentValues values = new ContentValues();

			// set widget ID
			values.put(DB_WIDGET_ID, appWidgetId);

			for(DbData oneData : parsedExampleDataSet.data)
			{
				// Per-entry guard: a value that fails to parse, such as "abc" for INTEGER or 40000
				// for SHORT, loses only that column.
				try
				{
					// Only columns in the current schema are restored, but each value is converted
					// by the type recorded in the archive, not the current one.
					if(!oneData.name.equals(DB_WIDGET_ID) && hashMapTypes.containsKey(oneData.name))
					{
						if(oneData.type.equals(TYPE_INTEGER))
						{
							values.put(oneData.name, Integer.parseInt(oneData.value));
						}
						else if(oneData.type.equals(TYPE_FLOAT))
						{
							values.put(oneData.name, Float.parseFloat(oneData.value));
						}
						else if(oneData.type.equals(TYPE_SHORT))
						{
							values.put(oneData.name, Short.parseShort(oneData.value));
						}
						else if(oneData.type.equals(TYPE_STRING))
						{
							values.put(oneData.name, oneData.value);
						}
						else if(oneData.type.equals(TYPE_TEXT))
						{
							values.put(oneData.name, oneData.value);
						}
						else if(oneData.type.equals(TYPE_BLOB))
						{
							// Splitting "1, -2, 3" on commas gives "1", " -2", " 3", so each piece
							// is trimmed before Byte.parseByte. An empty value yields no bytes and
							// the column is left out of the update.
							String [] blobStrElems = oneData.value.split(",");
							if(LOGD && blobStrElems != null) Log.d(TAG, "blob elem sizes = " +blobStrElems.length);
							else if(LOGD && blobStrElems == null) Log.d(TAG, "blob elem sizes = 0");

							byte [] blobBytes = null;
							if(blobStrElems != null && !oneData.value.equals("") && blobStrElems.length > 0)
							{
								blobBytes = new byte[blobStrElems.length];
								for(int i =0; i < blobStrElems.length; i++)
								{
									blobBytes[i] = Byte.parseByte(blobStrElems[i].trim());
								}
							}

							if(blobBytes != null)
							{
								if(LOGD) Log.d(TAG, "blob binay sizes = " + blobBytes.length);
								values.put(oneData.name, blobBytes);
							}
							else
							{
								if(LOGD) Log.d(TAG, "blob binay sizes = 0");
							}
						}
						else
						{
							if(LOGD) Log.d(TAG, "warning : data '" + oneData.name + "' not restored (unknow type)");
						}
					}
				}
				catch(Exception e)
				{
					if(LOGD) Log.d(TAG, "warning : data '" + oneData.name + "' not restored (error)");
				}
			}

			// send resulting DB to provider
			resolver.update(widgetDbUri, values, null, null);

			// The update above has no selection, so it applies to whatever rows widgetDbUri
			// addresses. When this flag is set, the same values also go to a backup copy through
			// widgetDbAccess, updated if present, inserted otherwise.
			if(htcHeroBug)
			{
				// htcHeroBug fix
				if(LOGD) Log.d(TAG, ">>> HTC Hero Sprint : use bug fix");
				if(widgetDbAccess.isBackupWidgetPresent(ctx))
				{
					widgetDbAccess.updateBackupWidget(ctx, values);
				}
				else
				{
					widgetDbAccess.insertBackupWidget(ctx, values);
				}
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes every "AppWidget" from the provider's class name, then the package prefix: for
	 * package org.x and class org.x.Large4x2AppWidget the result is Large4x2. An id with no
	 * provider info gives UnknowType.
	 */
	private String getWidgetType(Context ctx,int appWidgetId)
	{
		String widgetSizeName = UNKNOW_WIDGET_TYPE_STRING;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		if(info != null)
		{
			widgetSizeName = info.provider.getClassName().replaceAll(WIDGET_CLASSNAME_EXTENSION, "").replaceAll(ctx.getPackageName() + ".", "");
		}
		return widgetSizeName;
	}

	private String getArchiveFolder(Context ctx)
	{
		// The leading dot hides the folder on external storage, and the trailing slash lets
		// callers append file names directly.
		return Environment.getExternalStorageDirectory() + "/." + ctx.getPackageName() + WIDGET_CONFIGS_PATH_ON_SDCARD;
	}

	public String[] getArchivedSettings(Context ctx)
	{
		// Lists archive base names without .xml, e.g. 12_Large for 12_Large.xml, excluding
		// preference copies whose names contain "__". A missing folder gives an empty array.
		ArrayList<String> files = new ArrayList<String>();
		
		File folder = new File(getArchiveFolder(ctx));
		if(folder.exists())
		{
			File[] folderFileList = folder.listFiles();
			for(int i = 0; folderFileList != null && i < folderFileList.length; i++)
			{
				if(folderFileList[i].getName().contains(SHARED_PREF_FILE_NAME_SEPARATOR) == false)
					files.add(folderFileList[i].getName().replaceAll("\\.xml$", ""));
			}
		}

		return files.toArray(new String[files.size()]);
	}
	
	private HashMap<String, String> getHashMapColumnsTypes(ContentResolver resolver, IAppWidgetDatabase widgetDbAccess)
	{
		// Reads the stored CREATE TABLE text of the appwidgets table through the URI
		// widgetDbAccess supplies. If several rows match, the last wins. No row gives an empty
		// map, so export writes no data and import restores only _id.
		String sql = null;

		// try to find data types
		Cursor cursorTypes = resolver.query(widgetDbAccess.getTypesQueryUri(), new String[] {"sql"}, "type='table' and tbl_name='appwidgets'", null, null);
		HashMap<String, String> mapColumnTypes = new HashMap<String, String>();

		while((cursorTypes != null) && cursorTypes.moveToNext())
		{
			if(LOGD) Log.d(TAG, "cursorTypes.getCount() = " + cursorTypes.getCount());

			sql = cursorTypes.getString(0);
			if(LOGD) Log.d(TAG,"sql = " + sql);
		}

		if (cursorTypes != null)
		{
			cursorTypes.close();
		}

		if(sql != null)
		{
			// Takes the text between the first '(' and the last ')' and splits it on commas. For
			// "CREATE TABLE appwidgets (_id INTEGER PRIMARY KEY, title TEXT)" this gives
			// _id→INTEGER and title→TEXT.
			String typesStr = sql.substring(sql.indexOf('(')+1, sql.lastIndexOf(')'));
			if(LOGD) Log.d(TAG, "typesStr = " + typesStr);
			String [] types = typesStr.split(",");

			for(String type : types)
			{
				type = type.trim();

				String strDataName = type.substring(0,type.indexOf(' ')).trim();
				// Keeps only the first word after the column name, so constraints such as PRIMARY
				// KEY are dropped.
				String strDataType = type.trim().substring(type.indexOf(' '), type.length()).trim().split(" ")[0];
				mapColumnTypes.put(strDataName, strDataType);

				if(LOGD) Log.d(TAG, "strDataName = " + strDataName + " / strDataType = " + strDataType);
			}

			if(LOGD) Log.d(TAG, "hasMap size = " + mapColumnTypes.values().size());

			return mapColumnTypes;
		}
		else
		{
			return mapColumnTypes;
		}
	}

	/**
	 * Resolves the app's data directory from its own package info. Gives null if the lookup fails
	 * or reports no data directory.
	 */
	private File getSharedPrefFolder(Context ctx)
	{
		File file = null;

		try
		{
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			if(packageInfo != null)
			{
				ApplicationInfo applicationInfo = packageInfo.applicationInfo;
				if(applicationInfo != null)
				{
					if(applicationInfo.dataDir != null)
					{
						file = new File(applicationInfo.dataDir);
					}
				}
			}
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			file = null;
		}

		return file;
	}

	/**
	 * Returns false if the source can't be opened or copying throws. Once opened, the input stream
	 * is closed even when the copy fails.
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
	 * Streams in 4096-byte chunks until read returns -1, overwriting destFile. The output is
	 * closed before returning, but the input is left for the caller to close. A failure partway
	 * returns false after part of the data may already be written.
	 */
	public static boolean copyToFile(InputStream inputStream, File destFile) {
		try {
			OutputStream out = new FileOutputStream(destFile);
			try {
				try {
					byte[] buffer = new byte[4096];
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer)) >= 0) {
						out.write(buffer, 0, bytesRead);
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
