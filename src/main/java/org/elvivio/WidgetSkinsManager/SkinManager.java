/*
 * Keeps a catalog of widget background skins: it reads a skin list from XML on external storage,
 * refreshes it from a server (primary address first, then the alternate one), downloads each
 * skin's preview, installs a skin as a single PNG or as an unpacked ZIP, and writes the merged
 * list back to a local XML file. The list lives in mSkinBackgroundsData. parseXmlResponse fills
 * it, refreshSkinList adds installed state and preview icons, and saveListToXml persists it. The
 * *Thread methods show a progress dialog and run the work on a background thread. They post
 * hideListView first and returnRes last onto the activity's UI thread, and mainErrorMsg carries
 * the result between the two threads. These entry points need the activity constructor and
 * setSkinListAdapter, because the runnables use mSkinManagerActivity and mSkinListAdapter.
 */
package org.elvivio.WidgetSkinsManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SkinManager {
	/**
	 * Selects a storage folder: BACKGROUND is the backgrounds subfolder on SD and the only type
	 * with a server path, while GENERAL is the skin root that holds the list files.
	 */
	public enum SkinType {
		BACKGROUND,
		GENERAL,
	};
	
	/**
	 * Attribute and tag names shared by parseXmlResponse and saveListToXml, so a local file
	 * written by one can be read by the other; changing a value changes the file format, and lists
	 * saved earlier then lose that attribute when read.
	 */
	private static final String ATTR_LIST_TYPE = "type";
	private static final String ATTR_SKIN_ZIP_NAME = "zip_name";
	private static final String ATTR_SKIN_LONG_NAME = "long_name";
	private static final String ATTR_SKIN_SERVER_VERSION = "version";
	private static final String ATTR_SKIN_INSTALLED_VERSION = "installed_version";
	private static final String ATTR_SKIN_NPC = "nine_patch_chunk";
	private static final String ATTR_SKIN_SIZES = "sizes";
	private static final String ATTR_SKIN_FILE_TYPE = "file_type";
	private static final String ATTR_SKIN_PREFERED_TEXT_COLOR = "prefered_text_color";
	private static final String ATTR_SKIN_SKIN_NOTE = "skin_note";
	
	private static final String ATTR_SKIN_DPI = "dpi";

	private static final String ATTR_SKIN_EXTRA_NAME = "name";
	private static final String ATTR_SKIN_EXTRA_TYPE = "type";
	private static final String ATTR_SKIN_EXTRA_VALUE = "value";

	private static final String TAG_ALLOWED_BACKGROUND_EXTRA = "allowed_background_extra";

	private static final String TAG_LIST = "list";
	private static final String TAG_BACKGROUND = "background";
	private static final String TAG_BACKGROUND_EXTRA = "background_extra";

	/**
	 * Compared with the status in downloadFileFromServer; any other code, including redirects, is
	 * treated as a download failure.
	 */
	private static final int HTTP_RESPONSE_STATUS_OK = 200;

	/**
	 * Sizes in bytes: the input buffer wraps the ZIP download stream, and the output size is used
	 * both for the chunk arrays and for the buffered file writers.
	 */
	private static final int IO_IN_BUFFER_SIZE = 500000;
	private static final int IO_OUT_BUFFER_SIZE = 50000;

	private static final String THREAD_NAME_SKIN_LIST = "SkinListBackground";
	/**
	 * Only some debug logs check this flag; several Log.d calls run regardless.
	 */
	private static final boolean LOGD = true;

	private static final String TAG = "SkinManager";
	
	/**
	 * In-memory skin list, matched by short name and rebuilt by refreshSkinList;
	 * getSkinBackgroundsData hands out this same list object, so callers see every later change.
	 */
	private ArrayList<SkinData> mSkinBackgroundsData = null;
	/**
	 * Emptied at the start of every parse and refilled from allowed_background_extra tags, so the
	 * most recently parsed file decides its content; saveListToXml writes it before the
	 * backgrounds.
	 */
	private ArrayList<SkinExtraData> mAllowedSkineExtraDataList = new ArrayList<SkinExtraData> ();
	
	
	private Context mCtx;
	private ISkinAppProperties mSkinManagerProps;
	/**
	 * Created by the *Thread methods; setProgressBarMax and setProgressBar use it directly, so one
	 * of those methods must have created it before refreshSkinList runs.
	 */
	private ProgressDialog mProgressDialog = null;
	private SkinManagerActivity.SkinAdapter mSkinListAdapter = null;
	private SkinManagerActivity mSkinManagerActivity = null;
	
	/**
	 * Local merged list (skin root plus get_LOCAL_SKIL_LIST_XML), separate from the downloaded
	 * server list named by get_SKIN_LIST_FILENAME; built once, in the constructor.
	 */
	private String mLocalSkinListPath = "";
	/**
	 * Resource id handed to SkinHelper.getBackgroundBitmap when preview icons are built; stays 0
	 * until a constructor or setter provides one.
	 */
	private int mWidgetSkinDefaultResId = 0;
	
	/**
	 * Sent to the server only when mSkinType is USER, as the list type parameter.
	 */
	private String mUsername = "";
	
	/**
	 * This constructor leaves mSkinManagerActivity null, so it fits direct calls such as
	 * downloadAndInstallSkin; the *Thread methods and the UI runnables need the other constructor.
	 */
	public SkinManager(Context context,ISkinAppProperties props)
	{
		mCtx = context;
		mSkinManagerProps = props;
		
		mSkinBackgroundsData = new ArrayList<SkinData>();
		
		mLocalSkinListPath = getSkinPathOnSd(mCtx,SkinType.GENERAL)+"/"+mSkinManagerProps.get_LOCAL_SKIL_LIST_XML();
	}
	
	public SkinManager(Context context_p,ISkinAppProperties props,SkinManagerActivity skinManagerActivity_p,int widgetSkinDefaultResId)
	{
		mCtx = context_p;
		mSkinManagerProps = props;
		mSkinManagerActivity = skinManagerActivity_p;
		
		mSkinBackgroundsData = new ArrayList<SkinData>();
		
		mLocalSkinListPath = getSkinPathOnSd(mCtx,SkinType.GENERAL)+"/"+mSkinManagerProps.get_LOCAL_SKIL_LIST_XML();
		
		mWidgetSkinDefaultResId = widgetSkinDefaultResId;
	}
	
	public void setWidgetSkinDefaultResId(int widgetSkinDefaultResId)
	{
		mWidgetSkinDefaultResId = widgetSkinDefaultResId;
	}

	
   public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	/**
	 * Chooses which list variant getSkinListPathOnServer asks for, and is overwritten by the list
	 * tag's type attribute on every parse, so loading a file can change what the next refresh
	 * requests.
	 */
	private eSkinType mSkinType = eSkinType.OFFICIAL;
	public eSkinType getSkinType()
   {
	   return mSkinType;
   }
   
   public void setSkinType(eSkinType eSkinType)
   {
	   mSkinType = eSkinType;
   }

	public void setSkinListAdapter(SkinManagerActivity.SkinAdapter skinListAdapter_p) {
		mSkinListAdapter = skinListAdapter_p;
	}

	public ArrayList<SkinData> getSkinBackgroundsData()
	{
		return mSkinBackgroundsData;
	}
	
	public ArrayList<SkinExtraData> getAllowedSkinExtraData()
	{
		return mAllowedSkineExtraDataList;
	}
	
	/**
	 * Linear search; the first entry whose short name matches is returned, or null when none does.
	 */
	public SkinData getSkinDataFromShortName(String selectedSkinBackgroundName)
	{
		for(int i=0;i<mSkinBackgroundsData.size();i++)
		{
			final String skinName = mSkinBackgroundsData.get(i).getShortName();
			
			if( skinName.equals(selectedSkinBackgroundName) )
				return mSkinBackgroundsData.get(i);
		}
		
		return null;
	}
	
	/**
	 * Moves the visible folder, named after the package without ".v2", to the hidden dot-prefixed
	 * name that getSkinPathOnSd uses; e.g. folder "a.b" for package "a.b.v2" becomes ".a.b". It
	 * does nothing when the old folder is absent, and the rename result is ignored.
	 */
	public void renameOldSkinDirectory()
	{
		File skinDirectoryOldversion = new File(Environment.getExternalStorageDirectory()+"/"+mCtx.getPackageName().replace(".v2", ""));
		if(skinDirectoryOldversion.exists())
		{
			skinDirectoryOldversion.renameTo(new File(Environment.getExternalStorageDirectory()+"/."+mCtx.getPackageName().replace(".v2", "")));
		}
	}
	
	/**
	 * Puts a .nomedia file in the skin root so Android's media scanner skips the skin images; this
	 * happens only while storage is mounted, an existing file is left alone, and a creation
	 * failure is only logged.
	 */
	public void createNoMediaFile(Context context)
	{
		if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
		{
			final File noMediaFile = new File(getSkinPathOnSd(context,SkinType.GENERAL) + "/.nomedia");
			
			if( !noMediaFile.exists() )
			{
				noMediaFile.getParentFile().mkdirs();
				
				try
				{
					noMediaFile.createNewFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
		}		
	}
	
	/**
	 * Return path to where skin files are stored on SD
	 * The caller should check SD card state before calling the function
	 * @param context Context
	 * @param skinType Background or other
	 * @return path to skin folder, or null for an unknown type
	 */
	public String getSkinPathOnSd(Context context, SkinType skinType)
	{
		// The package name loses ".v2" here, but getSkinPathOnServer keeps the full name.
		// BACKGROUND ends with a slash and GENERAL does not, so callers that add "/" to BACKGROUND
		// produce a double slash, which java.io.File collapses.
		if(skinType == SkinType.BACKGROUND)
		{
			return Environment.getExternalStorageDirectory()+"/."+context.getPackageName().replace(".v2", "")+mSkinManagerProps.get_SKIN_FOLDER_ON_SD()+"/backgrounds/";
		}
		else if(skinType == SkinType.GENERAL)
		{
			return Environment.getExternalStorageDirectory()+"/."+context.getPackageName().replace(".v2", "")+mSkinManagerProps.get_SKIN_FOLDER_ON_SD();
		}
		
		return null;
	}
	
	/**
	 * Joins base address (primary or alternate), the folder before the package, the full package
	 * name and the skin folder; no trailing slash is added, so the PNG code adds "/" itself. Any
	 * other type gets null.
	 */
	public String getSkinPathOnServer(Context context, SkinType skinType,boolean alternate)
	{
		if(skinType == SkinType.BACKGROUND)
		{
			return new StringBuilder()
					.append(alternate?mSkinManagerProps.get_SERVER_ADDRESS_ALTERNATE():mSkinManagerProps.get_SERVER_ADDRESS())
					.append(mSkinManagerProps.get_SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER())
					.append(context.getPackageName())
					.append(mSkinManagerProps.get_SKIN_FOLDER_ON_SERVER())
					.toString();
		}
		
		return null;
	}
	
	/**
	 * The type suffix starts with "&", so it is appended to a query already present in the
	 * configured list path. OFFICIAL adds nothing, and the username is URI-encoded, e.g. "a b"
	 * becomes "a%20b".
	 */
	public String getSkinListPathOnServer(Context context,boolean alternate)
	{	
		String skinListUrl = new StringBuilder()
				.append(alternate?mSkinManagerProps.get_SERVER_ADDRESS_ALTERNATE():mSkinManagerProps.get_SERVER_ADDRESS())
				.append(mSkinManagerProps.get_SKIN_LIST_PATH_ON_SERVER())
				.toString();
		
		if( mSkinType == eSkinType.BETA )
		{
			skinListUrl += "&t=beta";
		}
		else if( mSkinType == eSkinType.USER )
		{
			skinListUrl += "&t="+Uri.encode(mUsername);
		}
	   
		return skinListUrl;
	}
	
	/**
	 * Called on the UI thread: when storage is not mounted it only shows an alert and starts
	 * nothing; otherwise it shows a horizontal progress dialog and starts a worker thread, which
	 * installs, rebuilds the list and reports back.
	 */
	public void downloadAndInstallSkinThread(final String skinName, final SkinType type, final String version)
	{
		String state = Environment.getExternalStorageState();

		if( !Environment.MEDIA_MOUNTED.equals(state))
		{
			new AlertDialog.Builder(mCtx)
			.setTitle(mCtx.getResources().getString(R.string.skm_title))
			.setMessage(mCtx.getResources().getString(R.string.skm_sdcard_pb))
			.setNegativeButton(mCtx.getResources().getString(R.string.skm_btn_cancel), null)
			.show();
		}
		else
		{
			final Runnable installSkinThread = new Runnable()
			{

				@Override
				public void run()
				{
					// Hides the list while the worker clears and rebuilds the list that the
					// adapter displays.
					mSkinManagerActivity.runOnUiThread(hideListView);
					
					String errorMsg = downloadAndInstallSkin(skinName, type, version) ;
					
					// A failed install (errorMsg non-null) forces a fresh download of the list.
					// The message shown to the user comes from the install, not from this refresh.
					refreshSkinList(errorMsg != null);
					
					// Must be set before returnRes is posted, because that runnable reads it on
					// the UI thread to decide whether to show the error alert.
					mainErrorMsg = errorMsg;
					
					mSkinManagerActivity.runOnUiThread(returnRes);
				}
			};
			
			mProgressDialog = new ProgressDialog(mCtx);
			
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(mCtx.getString(R.string.common_please_wait));
			mProgressDialog.setMessage(mCtx.getString( R.string.common_retreiving_data ));
			mProgressDialog.show();

			Thread t = new Thread(null, installSkinThread, THREAD_NAME_SKIN_LIST);
			t.start();
		}
	}
	
	/**
	 * Returns null on success, and also when the name is empty or not in the list (that case is
	 * only logged). It tries the primary server and then the alternate one. Only after a
	 * successful download does it record the version and save the local list. Any unexpected
	 * exception becomes the skm_pb_download message.
	 */
	public String downloadAndInstallSkin(final String skinName, final SkinType type, final String version)
	{	
		String errorMsg = null;
		
		try
		{
			if( !skinName.equals("") )
			{
				// Check sd card status
				String state = Environment.getExternalStorageState();
				
				if( !Environment.MEDIA_MOUNTED.equals(state))
					errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_sdcard_pb );
				else
				{
					// PNG install target: backgrounds folder + "/" + name + ".png", the same file
					// refreshSkinList checks to mark the skin installed.
					final String skinBackgroundPathOnSdcard = getSkinPathOnSd(mCtx,SkinType.BACKGROUND)+"/"+skinName+".png";
					
					// Lookup only finds BACKGROUND skins; any other type gives null, so nothing is
					// installed for it.
					final SkinData sk = getSkinFromZipName(skinName, type);
					if(sk != null )
					{
						if( sk.getFileType().equals(SkinData.FileType.PNG) )
						{
							final String skinPathOnServer = getSkinPathOnServer(mCtx,SkinType.BACKGROUND,false)+"/"+skinName+".png";
							errorMsg = downloadFileFromServer(skinPathOnServer, skinBackgroundPathOnSdcard, SkinType.BACKGROUND);
						}
						else if( sk.getFileType().equals(SkinData.FileType.ZIP) )
						{
							// Unlike the PNG branch, no "/" is inserted between the server path
							// and the ZIP name; the archive is unpacked into a folder named after
							// the skin.
							final String skinZipPathOnServer = getSkinPathOnServer(mCtx,type,false)+ skinName +".zip";
							final String extractPathOnSd = getSkinPathOnSd(mCtx,type) + skinName + "/";
							errorMsg = extractSkinZipFromServer(skinZipPathOnServer, extractPathOnSd);
						}
						
						// Retries the same target on the alternate server; the second attempt's
						// result replaces the first one's error.
						if( errorMsg != null )
						{
							if( sk.getFileType().equals(SkinData.FileType.PNG) )
							{
								final String skinPathOnServerAlternate = getSkinPathOnServer(mCtx,SkinType.BACKGROUND,true)+"/"+skinName+".png"; 
								errorMsg = downloadFileFromServer(skinPathOnServerAlternate, skinBackgroundPathOnSdcard, SkinType.BACKGROUND);
							}
							else if( sk.getFileType().equals(SkinData.FileType.ZIP) )
							{
								final String skinZipPathOnServer = getSkinPathOnServer(mCtx,type,true)+skinName+".zip";
								final String extractPathOnSd = getSkinPathOnSd(mCtx,type) + skinName + "/";
								errorMsg = extractSkinZipFromServer(skinZipPathOnServer, extractPathOnSd);
							}					
						}
						
						if(errorMsg == null)
						{
							sk.setInstalledVersion(version);
							
							saveListToXml(mLocalSkinListPath);
						}
					}
					else
					{
						Log.d(TAG, "Error : skin name '"+skinName+"' not found");
					}
				}
			}
		}
		catch(Exception e)
		{
			if( LOGD ) Log.d(TAG, "Error download or extracting skin ZIP file" );
			errorMsg = mCtx.getString( R.string.skm_pb_download );
			e.printStackTrace();
		}
		
		return errorMsg;
	}
	
	/**
	 * Files are deleted only for BACKGROUND skins while storage is mounted: the extracted folder
	 * for ZIP skins, the PNG otherwise. The list entry is then dropped or reset, and the list is
	 * saved in both cases.
	 */
	public void removeInstalledSkin(final String skinName, final SkinType type)
	{
		if( !skinName.equals("") )
		{
			final SkinData sk = getSkinFromZipName(skinName, type);
			if(sk != null )
			{
				if( type == SkinType.BACKGROUND && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
				{
					if( sk.getFileType().equals(SkinData.FileType.ZIP) )
					{
					
						final String extractPathOnSd = getSkinPathOnSd(mCtx,type) + skinName + "/";
						deleteDirectory(new File(extractPathOnSd));
					}
					else
					{
						final String extractPathOnSd = getSkinPathOnSd(mCtx,type) + skinName + ".png";
						new File(extractPathOnSd).delete();
					}
				}
				
				if(type.equals(SkinType.BACKGROUND))
				{
					// An empty server version means the last parsed server list gave no version
					// for this skin (cleanServerVersions blanks all of them before parsing), so
					// the entry existed only locally and is removed entirely.
					if(sk.getServerVersion().equals(""))
					{
						mSkinBackgroundsData.remove(sk);
					}
					else
					{
						sk.setInstalledVersion("");
					}
				}
				
				saveListToXml(mLocalSkinListPath);
			}
		}
	}
	
	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; the result is
	 * that of deleting path itself, which is false when it did not exist.
	 */
	public boolean deleteDirectory(File path) {
	    if( path.exists() )
	    {
	    	File[] files = path.listFiles();
	    	for(int i=0; i<files.length; i++) {
	    		if(files[i].isDirectory()) {
	    			deleteDirectory(files[i]);
	    		}
	    		else {
	    			files[i].delete();
	    		}
	    	}
	    }
	    return(path.delete());
	}
	
	/**
	 * Same pattern as downloadAndInstallSkinThread: an alert when storage is unmounted, otherwise
	 * a dialog and a worker thread whose result reaches returnRes through mainErrorMsg.
	 */
	public void refreshSkinListThread(final boolean forceSkinListDownload)
	{
		String state = Environment.getExternalStorageState();

		if( !Environment.MEDIA_MOUNTED.equals(state))
		{
			new AlertDialog.Builder(mCtx)
			.setTitle(mCtx.getResources().getString(R.string.skm_title))
			.setMessage(mCtx.getResources().getString(R.string.skm_sdcard_pb))
			.setNegativeButton(mCtx.getResources().getString(R.string.skm_btn_cancel), null)
			.show();
		}
		else
		{
			final Runnable refreshSkinsThread = new Runnable()
			{

				@Override
				public void run()
				{
					mSkinManagerActivity.runOnUiThread(hideListView);
					
					mainErrorMsg = refreshSkinList(forceSkinListDownload) ;
					
					mSkinManagerActivity.runOnUiThread(returnRes);
				}
				
			};
			
			// A failure to build or show the dialog is swallowed and the worker still starts; the
			// max of 100 is replaced by refreshSkinList with the skin count.
			try
			{
				mProgressDialog = new ProgressDialog(mCtx);
				
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setTitle(mCtx.getString( R.string.common_please_wait ));
				mProgressDialog.setMessage(mCtx.getString( R.string.common_retreiving_data ));
				mProgressDialog.setMax(100);
				mProgressDialog.show();
			}
			catch(Exception e)
			{
				
			}

			Thread t = new Thread(refreshSkinsThread, THREAD_NAME_SKIN_LIST);
			t.start();
		}
	}
	
	public void setProgressBarMax(int value)
	{
		mProgressDialog.setMax(value);
	}
	
	public void setProgressBar(int value)
	{
		mProgressDialog.setProgress(value);
	}
	
	private String mainErrorMsg; 
	
	/**
	 * 
	 * @param forceSkinListDownload force new download of skin list
	 */
	public String refreshSkinList(boolean forceSkinListDownload)
	{
		boolean downloadSkinList = false;		
		boolean isUpdatedServerSkinList = false;
		String errorMsg = null;
		boolean updateSkinListOnly = false;
		mSkinBackgroundsData.clear(); // clear skin list from RAM
		
		String xmlFileToParse = getSkinPathOnSd(mCtx, SkinType.GENERAL ) + "/" +  mSkinManagerProps.get_SKIN_LIST_FILENAME();
		
		File xmlListOfficial = new File(mLocalSkinListPath);
		if( xmlListOfficial.exists() && !forceSkinListDownload )
		{
			// Loading the local list first means entries keep their installed versions when the
			// server list is merged over them.
			errorMsg = getSkinListFromXml(mLocalSkinListPath,false);
			updateSkinListOnly = true;
		}
		
		try
		{
			File skinList = new File(xmlFileToParse);

			// Example: a list saved 25 hours ago gives lastModified plus 24 hours earlier than
			// now, so it is fetched again; one saved 23 hours ago is reused unless the download is
			// forced.
			if( skinList.exists() )
			{
				// A cached server list older than a day is downloaded again.
				if( (skinList.lastModified()+DateUtils.DAY_IN_MILLIS) < System.currentTimeMillis() || forceSkinListDownload)
				{
					downloadSkinList = true;
				}
			}
			else
			{
				downloadSkinList = true;
			}
			
			if(downloadSkinList)
			{
				errorMsg = downloadFileFromServer( getSkinListPathOnServer(mCtx,false), getSkinPathOnSd(mCtx,SkinType.GENERAL) + "/" +  mSkinManagerProps.get_SKIN_LIST_FILENAME(), SkinType.GENERAL );
				if(errorMsg != null )
					errorMsg = downloadFileFromServer( getSkinListPathOnServer(mCtx,true), getSkinPathOnSd(mCtx,SkinType.GENERAL) + "/" +  mSkinManagerProps.get_SKIN_LIST_FILENAME(), SkinType.GENERAL );
				
				// Set even when both attempts fail, so any server list file already on SD is still
				// parsed below, while the returned error stays that of the alternate attempt.
				isUpdatedServerSkinList = true;
			}
		}
		catch(Exception e)
		{
			if( LOGD ) Log.d(TAG, "Error getting XML list");
			e.printStackTrace();
			errorMsg = mCtx.getString(R.string.skm_pb_download_list);
			// The finally block below still runs before this value is returned, but the sort and
			// the save after it are skipped.
			return errorMsg;
		}
		finally
		{
			// read file (downloaded or not) 
			try
			{
				if(isUpdatedServerSkinList)
				{
					// Blanking every server version first leaves skins missing from the new server
					// list with an empty version, which removeInstalledSkin relies on to drop
					// them.
					cleanServerVersions();

					// The returned error is ignored; a file that fails to parse is deleted by
					// getSkinListFromXml, so it is downloaded again next time.
					getSkinListFromXml(xmlFileToParse,updateSkinListOnly);
				}

				// The bar maximum is the skin count and the progress is the loop index, so it ends
				// at count minus one.
				setProgressBarMax(mSkinBackgroundsData.size());
				
				for(int i=0;i<mSkinBackgroundsData.size();i++)
				{
					final String skinName = mSkinBackgroundsData.get(i).getShortName();

					// read preview and set background image for SkinHelper adapter
					if( !skinName.equals("") && !skinName.equals("internal") )
					{
						// Download preview
						final String skinBackgroundPreviewPathOnSdcard = getSkinPathOnSd(mCtx,SkinType.BACKGROUND)+"/"+skinName+mSkinManagerProps.get_PREVIEW_EXTENSION()+".png";
						
						// Skin background path on server (skin in one piece or zip file)
						final String skinBackgroundPathOnSdcard;
						
						final SkinData.FileType fileType = mSkinBackgroundsData.get(i).getFileType();
						if( fileType.equals(SkinData.FileType.ZIP) )
						   skinBackgroundPathOnSdcard = getSkinPathOnSd(mCtx,SkinType.BACKGROUND)+"/"+skinName+"/";
						else
						   skinBackgroundPathOnSdcard = getSkinPathOnSd(mCtx,SkinType.BACKGROUND)+"/"+skinName+".png";

						// check if background preview exist on Sd (cache)
						boolean skinPreviewExist = new File(skinBackgroundPreviewPathOnSdcard).exists(); 

						// Previews are cached: once the file exists on SD it is never fetched
						// again, even after the server changes.
						if(!skinPreviewExist)
						{
							final String skinPreviewPathOnServer = getSkinPathOnServer(mCtx,SkinType.BACKGROUND,false)+"/"+skinName+mSkinManagerProps.get_PREVIEW_EXTENSION()+".png";
							String errMsg = downloadFileFromServer( skinPreviewPathOnServer, skinBackgroundPreviewPathOnSdcard, SkinType.BACKGROUND );

							if(errMsg != null)
							{
								Log.e(TAG,"error downloading preview : "+skinPreviewPathOnServer+" / "+errMsg);
								final String skinPreviewPathOnServerAlternate = getSkinPathOnServer(mCtx,SkinType.BACKGROUND,true)+"/"+skinName+mSkinManagerProps.get_PREVIEW_EXTENSION()+".png";
								if(errMsg != null)
								{
									errMsg = downloadFileFromServer(skinPreviewPathOnServerAlternate, skinBackgroundPreviewPathOnSdcard, SkinType.BACKGROUND );
								}
								
								if(errMsg != null)
									Log.e(TAG,"error downloading preview : "+skinPreviewPathOnServerAlternate+" / "+errMsg);
							}
						}

						// Try to load skin preview
						if( new File(skinBackgroundPreviewPathOnSdcard).exists() )
						{
							try
							{
								// Builds a 48x48 icon from the cached preview file; a failure only
								// leaves the previous icon in place and is logged.
								final Bitmap bitmapExpanded = SkinHelper.getBackgroundBitmap(mCtx, mSkinManagerProps, true, skinName+mSkinManagerProps.get_PREVIEW_EXTENSION(), 48, 48, mWidgetSkinDefaultResId, false,false);
								mSkinBackgroundsData.get(i).setPreviewIcon(bitmapExpanded);
							}
							catch(Exception e)
							{
								if( LOGD ) Log.d(TAG,"Impossible to set server icon preview");
								e.printStackTrace();
							}
						}
						else
						{
							mSkinBackgroundsData.get(i).setPreviewIcon(null);
						}

						// Set skin "installed" status
						if( new File(skinBackgroundPathOnSdcard).exists() )
						{
							mSkinBackgroundsData.get(i).setInstalled(true);
						}
						else
						{
							// A skin whose file is gone, for example deleted outside the app, also
							// loses its installed version, so the saved list shows it as not
							// installed.
							mSkinBackgroundsData.get(i).setInstalled(false);
							
							mSkinBackgroundsData.get(i).setInstalledVersion("");
						}
					}
					else
					{
						mSkinBackgroundsData.get(i).setInstalled(true);
						Bitmap bitmapExpanded = SkinHelper.getBackgroundBitmap(mCtx, mSkinManagerProps, false,"", 64, 64, mWidgetSkinDefaultResId,false,false);
						mSkinBackgroundsData.get(i).setPreviewIcon(bitmapExpanded);
					}
					
					setProgressBar(i);
				}
			}
			catch(Exception e)
			{
				Log.d(TAG,"Error reading skins from sd card");
				e.printStackTrace();
				errorMsg = mCtx.getString( R.string.skm_pb_list_skins );
			}
		}
		
		// Sort list
		Collections.sort(mSkinBackgroundsData);

		// Saving here makes the local file the merged result of the local list, the server list
		// and the SD scan.
		saveListToXml(mLocalSkinListPath);
		
		return errorMsg;
	}
	
	/**
	 * Called only before a server list is parsed; entries the server still lists get their version
	 * back in parseXmlResponse.
	 */
	private void cleanServerVersions()
	{
		for (SkinData skinData : mSkinBackgroundsData)
		{
			skinData.setServerVersion("");
		}
	}

	/**
	 * Runs on the UI thread after a worker ends. It refreshes the adapter and dismisses the dialog
	 * (errors ignored, e.g. when the window is gone). It then shows the list, updates the type
	 * button and, last, shows an alert when mainErrorMsg holds a message.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() 
		{
			mSkinListAdapter.notifyDataSetChanged();
			try
			{
				mProgressDialog.dismiss();
			}
			catch(Exception e)
			{
				
			}
			
			mSkinManagerActivity.listViewShow();
			mSkinManagerActivity.updateSkinTypeButton();
			
			if(mainErrorMsg != null)
			{
				new AlertDialog.Builder(mCtx)
				.setTitle(mCtx.getResources().getString(R.string.skm_title))
				.setMessage(mainErrorMsg)
				.setNegativeButton(mCtx.getResources().getString(R.string.common_ok), null)
				.show();
			}
		}
	};
	
	private Runnable hideListView = new Runnable() {
		public void run() 
		{
			mSkinManagerActivity.listViewHide();		
		}
	};
	
	/******************************** Network helper  **************************************/
	public String downloadFileFromServer(String fileUrl, String oututFile, SkinType type)
	{
		String errorMsg = null;
		HttpClient httpClient = new DefaultHttpClient();

		HttpGet request = new HttpGet(fileUrl);
		if( LOGD ) Log.d(TAG, "download : "+fileUrl);
		
		try
		{
			HttpResponse response = httpClient.execute(request);

			// Check response code
			StatusLine status = response.getStatusLine();
			if( LOGD ) Log.d(TAG, "Request returned status "+status);
			if( status.getStatusCode() == HTTP_RESPONSE_STATUS_OK )
			{
				// Create the directory if it's not there
				HttpEntity httpEntity = response.getEntity();
				// Only the folder for the given type is created, not the output file's own parent,
				// so the target must lie directly in that folder.
				File dirOutputFile = new File(getSkinPathOnSd(mCtx,type)+"/");
				dirOutputFile.mkdirs();
				errorMsg = writeStreamToFile(httpEntity.getContent(), new File( oututFile ));
			}
			else
			{
				errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_failure);
			}
		}
		catch(Exception e)
		{
			errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_failure);
			e.printStackTrace();
		}
		
		return errorMsg;
	}
	
	/**
	 * An error is returned only when the file cannot be opened. A parse failure is logged, the
	 * file is deleted, and the entries added before the failure stay in the list.
	 */
	public String getSkinListFromXml(String xmlFilePath_p,boolean takeIntoAccountNewValue_p)
	{
		Reader responseReader = null;
		String errorMsg = null;
		
		try
		{
			responseReader = new InputStreamReader(new FileInputStream( xmlFilePath_p ));
		}
		catch(IOException e)
		{
			if( LOGD ) Log.d(TAG, "Problem getting skin list");
			e.printStackTrace();
		}
		
		if( responseReader != null )
		{
			try
			{
				parseXmlResponse(responseReader,takeIntoAccountNewValue_p);
			}
			catch(Exception e)
			{
				if( LOGD ) Log.d(TAG, "Problem parsing skin list");
				new File(xmlFilePath_p).delete();
				if( LOGD ) Log.d(TAG, "delete XML file");
				e.printStackTrace();
			}
			try{ responseReader.close(); } catch(IOException e){ e.printStackTrace(); }
		}
		else
		{
			errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_failure);
		}
		
		return errorMsg;
	}
	
	/**
	 * Only BACKGROUND is searched; the first entry with an equal short name is returned, or null.
	 */
	private SkinData getSkinFromZipName(String zip_name,SkinType type)
	{
		if( type.equals(SkinType.BACKGROUND) )
		{
			for(SkinData singleSkinData : mSkinBackgroundsData)
			{
				if( singleSkinData.getShortName().equals(zip_name) )
				{
					return singleSkinData;
				}
			}
		}
		return null;
	}
	
	/**
	 * Appends the names of subfolders of the type's folder, which for backgrounds means extracted
	 * ZIP skins; plain PNG files are not listed, and skinList is not cleared first.
	 */
	public void getInstalledSkinListStr(ArrayList<String> skinList,SkinType type)
	{
		final String skinsPath = getSkinPathOnSd(mCtx,type);
	    final File folder = new File(skinsPath); 

	    if( folder.exists() )
	    {
		    // retrieve files
		    final File[] folderFileList = folder.listFiles();
		    for (int i = 0; i < folderFileList.length; i++)
		    {
		    	if( folderFileList[i].isDirectory()  )
		    	{
		    		skinList.add(folderFileList[i].getName());
		    	}
		    }
	    }
	}

	/**
	 * Streams the archive and unpacks it entry by entry into extractPath. A second connection is
	 * opened only to read the content length, which is -1 when the server does not send one. It
	 * returns null on success or the last error message set along the way.
	 */
	public String extractSkinZipFromServer(String url, String extractPath)
	{
		BufferedInputStream in = null;
		String errorMsg = null;
		
		Log.d(TAG,"extractSkinZipFromServer : url = "+url);
	    try
	    {
	        int zipSize = 0;
	        try
	        {
	        	URL urlDownload = new URL(url);
	        	in = new BufferedInputStream(urlDownload.openStream(), IO_IN_BUFFER_SIZE);

	        	HttpURLConnection c = (HttpURLConnection) urlDownload.openConnection();
	        	zipSize = c.getContentLength();
	        }
	        catch(Exception e)
	        {
				errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_failure);
	        	e.printStackTrace();
	        }
	        
			// The finally block still runs on this return, but in is null, so there is nothing to
			// close.
			if(in == null)
				return errorMsg; 
			else
			{
				if(mProgressDialog != null)
				{
					// The dialog's maximum is the archive's byte length, matching the compressed
					// sizes summed below.
					mProgressDialog.setMax(zipSize);
				}
				
				Log.d(TAG,"extractSkinZipFromServer : zipSize = "+zipSize);
// Stream reading version
	            
				ZipInputStream  znStream  = new ZipInputStream(in);
				BufferedOutputStream dest = null;
				ZipEntry entry;
				
				long total_count = 0;
				
				while((entry = znStream.getNextEntry())!= null)
				{
					byte data[] = new byte[IO_OUT_BUFFER_SIZE];

					// Entry names are appended to extractPath, which callers end with "/".
					String outputName = extractPath + entry.getName();
					File outFile = new File( outputName );
					new File(extractPath).mkdirs();
					
					// skip entries that would land outside the extraction folder
					if( !outFile.getCanonicalPath().startsWith(new File(extractPath).getCanonicalPath() + File.separator) )
					{
						continue;
					}
					
					if(entry.isDirectory())
					{
						outFile.mkdirs();
						if( LOGD ) Log.d(TAG, "Create Folder "+outFile);
					}
					else
					{
						// create the file, and its folder when the archive has no entry for it
						outFile.getParentFile().mkdirs();
						FileOutputStream fos=null;
						try
						{
							fos = new FileOutputStream(outputName);
						}
						catch(FileNotFoundException fnfe)
						{
							errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_failure);
							fnfe.printStackTrace();
						}
	
						dest = new BufferedOutputStream(fos, IO_OUT_BUFFER_SIZE );
						if(dest == null)
						   errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_failure);
	
						int count=-1;
						try
						{
				            // ZipInputStream.read returns -1 at the end of the current entry, so
				            // this loop copies just one file.
				            while (   (count = znStream.read(data, 0, IO_OUT_BUFFER_SIZE)) != -1 )
				               dest.write(data, 0, count);
						}
						catch(IOException ioe)
						{
							errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_sdcard_pb);
							ioe.printStackTrace();
						}
				        
						// Compressed sizes are summed so progress is on the same scale as the
						// archive length used as the maximum.
						total_count += entry.getCompressedSize();
				            
						try{ dest.flush(); } catch(IOException ioe){  errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_sdcard_pb); ioe.printStackTrace();}
						try{ dest.close(); } catch(IOException ioe){  errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_sdcard_pb); ioe.printStackTrace();}
						try{ fos.flush(); fos.close(); } catch(IOException ioe){  errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_sdcard_pb); ioe.printStackTrace();}
				            
						if(mProgressDialog != null)
						{
							mProgressDialog.setProgress( (int)total_count );
						}
					}
						
				}
				
				if(mProgressDialog != null)
				{
					// Progress is set to the full length at the end, so the bar completes whatever
					// the summed entry sizes came to.
					mProgressDialog.setProgress(zipSize);
				}
			}
	        
	    }
	    catch(IOException e)
	    {
			errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_failure);
	        e.printStackTrace();
	    }
	    finally
	    {
	        if(in != null)
	        {
	        	try
	        	{
					in.close();
				}
	        	catch (IOException e)
	        	{
					errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_sdcard_pb);
					e.printStackTrace();
				}
	        }
	    }
	    
		return errorMsg;
	}

	/**
	 * Copies the stream in chunks, overwriting any existing file, and closes both streams; it
	 * returns null on success or skm_dwnld_sdcard_pb on any I/O error.
	 */
	public String writeStreamToFile(InputStream is, File file)
	{
		String errorMsg = null;
		DataOutputStream o = null;
		try
		{
			o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			byte data[] = new byte[IO_OUT_BUFFER_SIZE];

			int count;
			while ((count = is.read(data, 0, IO_OUT_BUFFER_SIZE)) != -1)
			{
				o.write(data, 0, count);
			}

			is.close();
			o.close();
		}
		catch (IOException e)
		{
			errorMsg = mCtx.getResources().getString(R.string.skm_dwnld_sdcard_pb);
			e.printStackTrace();
		}
		finally
		{
			// after a failed read or write the streams are still open
			try{ is.close(); } catch(IOException e){ e.printStackTrace(); }
			try{ if(o != null) o.close(); } catch(IOException e){ e.printStackTrace(); }
		}
		return errorMsg;
	}

	/**
	 * Values from a background start tag are kept in locals until its end tag, and extras nested
	 * in between go into that background's sedList. At the end tag an existing entry with the same
	 * name is updated, or a new one is added. Malformed XML and non-numeric note or dpi values
	 * propagate to the caller; read errors are only logged.
	 */
	private void parseXmlResponse(Reader response,boolean takeIntoAccountNewValue_p) throws XmlPullParserException
	{
		try
		{
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser xpp = factory.newPullParser();
	
	        xpp.setInput(response);
	        int eventType;
	        eventType = xpp.getEventType();
	        
	        String zip_name_p = null;
	        String long_name_p = null;
	        String server_version_p = null;
	        String installed_version_p = null;
	        String nine_patch_chunck_p = null;
	        String sizes_p = null;
	        String file_type_p = null;
	        String prefered_text_color_p = null;
			// note and dpi start again from these defaults at each background, so one without
			// these attributes takes them.
			int note = 1;
	        

			int dpi = DisplayMetrics.DENSITY_DEFAULT;
	        
	        ArrayList<SkinExtraData> sedList = null;
	        
	        
	        mAllowedSkineExtraDataList.clear();
	        
	        while (eventType != XmlPullParser.END_DOCUMENT)
	        {
	            String thisTag;
	
	            switch (eventType)
	            {
	
	                case XmlPullParser.END_TAG: {
	                	thisTag = xpp.getName();
	
	                    if (TAG_BACKGROUND.equals(thisTag))
	                    {
	                    	// An existing entry keeps its installed version, because only
	                    	// server-side values are copied onto it; this is how local install
	                    	// state survives a server list merge.
	                    	SkinData sk = getSkinFromZipName(zip_name_p,SkinType.BACKGROUND);
	                    	if(sk != null)
	                    	{
	                    		sk.setServerVersion(server_version_p);
	                    		sk.setNinePatchChunck(nine_patch_chunck_p);
	                    		sk.setSizes(sizes_p);
	                    		sk.setLongName(long_name_p);
	                    		sk.setFileTypeFromStr(file_type_p);
	                    		sk.setPreferedTextColorStr(prefered_text_color_p);
	                    		sk.setExtraDate(sedList);
								sk.setNote(note);

								sk.setDpi(dpi);
	                    	}
	                    	else
	                    	{   
	                    		// New entries start as not installed; refreshSkinList then sets
	                    		// the real status from SD.
	                    		SkinData sd = new SkinData(
										zip_name_p,
										long_name_p,
										false,
										server_version_p,
										installed_version_p,
										nine_patch_chunck_p,
										sizes_p,
										file_type_p,
	                    				prefered_text_color_p,
	                    				sedList,
	                    				note,
	                    				dpi);
	                    		mSkinBackgroundsData.add(sd);
	                    	}
	                    }
	                }
	                break;
	
	                case XmlPullParser.START_TAG:
	                	thisTag = xpp.getName();
	
	                    if( TAG_LIST.equals(thisTag) )
	                    {
	                    	// Compared with the toString of the enum constants, the same form
	                    	// saveListToXml writes, so a saved type reads back unchanged; a
	                    	// missing attribute means OFFICIAL and any unmatched text means USER.
	                    	String listType = xpp.getAttributeValue(null, ATTR_LIST_TYPE);
	                    	if(listType != null)
	                    	{
								if(listType.equals(eSkinType.OFFICIAL.toString()))
									setSkinType(eSkinType.OFFICIAL);
								else if(listType.equals(eSkinType.BETA.toString()))
									setSkinType(eSkinType.BETA);
								else
									setSkinType(eSkinType.USER);
							}
	                    	else
							{
								setSkinType(eSkinType.OFFICIAL);
							}
	                    }
	                    else if( TAG_BACKGROUND.equals(thisTag) )
	                    {
	                    	// A fresh extras list for each background, so extras never carry over
	                    	// from the previous skin.
	                    	sedList = new ArrayList<SkinExtraData>();
	                    	note = 1;
	                    	dpi = DisplayMetrics.DENSITY_DEFAULT;
	                    	
	                    	zip_name_p = xpp.getAttributeValue(null, ATTR_SKIN_ZIP_NAME);
	                    	
	                    	
	                    	if( zip_name_p.equals("blue") )
	                    	{
	                    		Log.d("SkinManager","got it");
	                    	}
	                    	
	                    	long_name_p = xpp.getAttributeValue(null, ATTR_SKIN_LONG_NAME);
	                    	server_version_p = xpp.getAttributeValue(null, ATTR_SKIN_SERVER_VERSION);
	                    	installed_version_p = xpp.getAttributeValue(null, ATTR_SKIN_INSTALLED_VERSION);
	                    	// Missing attributes default to an empty string, file type to "png";
	                    	// the long name has no default and may stay null.
	                    	if(installed_version_p == null)
	                    		installed_version_p = "";
	                    	if(server_version_p == null)
	                    		server_version_p = "";
	                    	nine_patch_chunck_p = xpp.getAttributeValue(null, ATTR_SKIN_NPC);
	                    	if(nine_patch_chunck_p == null)
	                    		nine_patch_chunck_p = "";
	                    	sizes_p = xpp.getAttributeValue(null, ATTR_SKIN_SIZES);
	                    	if(sizes_p == null)
	                    		sizes_p = "";
	                    	file_type_p = xpp.getAttributeValue(null, ATTR_SKIN_FILE_TYPE);
	                    	if(file_type_p == null)
	                    		file_type_p = "png";
	                    	prefered_text_color_p = xpp.getAttributeValue(null, ATTR_SKIN_PREFERED_TEXT_COLOR);
	                    	if(prefered_text_color_p == null)
	                    		prefered_text_color_p = "";
	                    	
							String note_str = xpp.getAttributeValue(null, ATTR_SKIN_SKIN_NOTE);

							if(note_str != null) {
								// Integer.parseInt throws NumberFormatException on non-numeric
								// text; getSkinListFromXml catches it and deletes the file.
								note = Integer.parseInt(note_str);
							}

	                    	String dpi_str = xpp.getAttributeValue(null, ATTR_SKIN_DPI);
	                    	if(dpi_str != null)
	                    		dpi =  Integer.parseInt(dpi_str);
	                    }
	                    else if(TAG_BACKGROUND_EXTRA.equals(thisTag))
	                    {
	                    	String skinExtraName = xpp.getAttributeValue(null, ATTR_SKIN_EXTRA_NAME);
	                    	String skinExtraType = xpp.getAttributeValue(null, ATTR_SKIN_EXTRA_TYPE);
	                    	String skinExtraValue = xpp.getAttributeValue(null, ATTR_SKIN_EXTRA_VALUE);
	                    	
	                    	// detect extras declared twice for the same skin
	                    	boolean alreadyExist = false;
	                    	// Extras are matched by name; the first declaration is kept and later
	                    	// duplicates are only logged.
	                    	for (SkinExtraData sSkinExtraData : sedList)
	                    	{
								if(sSkinExtraData.name.equals(skinExtraName))
								{
									alreadyExist = true;
								}
							}
	                    	
	                    	if(alreadyExist == false)
	                    	{
		                    	SkinExtraData sed = new SkinExtraData(skinExtraName, skinExtraType, skinExtraValue);
	                   			sedList.add( sed );
	                    	}
	                    	else
	                    	{
	                    		Log.d("SkinManager","skin : zip_name = "+zip_name_p+" / extra doubled !! "+skinExtraName);
	                    	}
	                    }
	                    else if(TAG_ALLOWED_BACKGROUND_EXTRA.equals(thisTag))
	                    {
	                    	String skinExtraName = xpp.getAttributeValue(null, ATTR_SKIN_EXTRA_NAME);
	                    	String skinExtraType = xpp.getAttributeValue(null, ATTR_SKIN_EXTRA_TYPE);
	                    	String skinExtraValue = xpp.getAttributeValue(null, ATTR_SKIN_EXTRA_VALUE);

	                    	SkinExtraData sed = new SkinExtraData(skinExtraName, skinExtraType, skinExtraValue);
	                    	
	                    	// Allowed extras are kept as they appear, with no duplicate check.
	                    	mAllowedSkineExtraDataList.add(sed);
	                    }
	                    break;
	            }
	            
	            eventType = xpp.next();
	        }
	
	        Log.d(TAG , "parsing finished : "+mSkinBackgroundsData.size()+" skins found by parser");

		}
        catch (IOException e)
        {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes the whole list into memory, then writes it as UTF-8 to the path, replacing the
	 * file. Write failures are only logged, while serializer failures are rethrown as
	 * RuntimeException.
	 */
	public void saveListToXml(String filePath_p)
	{
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try
        {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", TAG_LIST);
            serializer.attribute("", ATTR_LIST_TYPE, getSkinType().toString());
            
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            if(mAllowedSkineExtraDataList != null )
       		{
	           for (SkinExtraData allowedSkinExtraData : mAllowedSkineExtraDataList)
	           {
	        	   serializer.startTag("", TAG_ALLOWED_BACKGROUND_EXTRA);
					serializer.attribute("", ATTR_SKIN_EXTRA_NAME, allowedSkinExtraData.name);
					serializer.attribute("", ATTR_SKIN_EXTRA_TYPE, allowedSkinExtraData.type);
					serializer.attribute("", ATTR_SKIN_EXTRA_VALUE, allowedSkinExtraData.value);
					serializer.endTag("", TAG_ALLOWED_BACKGROUND_EXTRA);
	           }
       		}	
            
            int i=0;

            Log.d(TAG, mSkinBackgroundsData.size()+" skins existing in memory");
            
            for (SkinData singleSkinData : mSkinBackgroundsData)
            {
            	serializer.startTag("", TAG_BACKGROUND);
				serializer.attribute("", ATTR_SKIN_ZIP_NAME, singleSkinData.getShortName());
				serializer.attribute("", ATTR_SKIN_LONG_NAME, singleSkinData.getLongName());

				serializer.attribute("", ATTR_SKIN_SERVER_VERSION, singleSkinData.getServerVersion());
				
				// A null installed version is written as an empty attribute, which
				// parseXmlResponse reads back as an empty string.
				if(singleSkinData.getInstalledVersion() != null)
					serializer.attribute("", ATTR_SKIN_INSTALLED_VERSION, singleSkinData.getInstalledVersion());
				else
					serializer.attribute("", ATTR_SKIN_INSTALLED_VERSION, "");

				serializer.attribute("", ATTR_SKIN_NPC, singleSkinData.getNinePatchChunck());
				serializer.attribute("", ATTR_SKIN_SIZES, singleSkinData.getSizes());
				serializer.attribute("", ATTR_SKIN_FILE_TYPE, singleSkinData.getFileTypeStr());
				serializer.attribute("", ATTR_SKIN_PREFERED_TEXT_COLOR, singleSkinData.getPreferedTextColor());
				// Note and dpi are written as decimal text so parseXmlResponse can read them back
				// with parseInt.
				serializer.attribute("", ATTR_SKIN_SKIN_NOTE, "" + singleSkinData.getNote() );
	           
				serializer.attribute("", ATTR_SKIN_DPI, ""+singleSkinData.getDpi());
				
				// Extras are written nested inside their background tag, which is where
				// parseXmlResponse collects them into that skin's list.
				if(singleSkinData.sedList != null)
	           {
		           for (SkinExtraData sSkinExtraData : singleSkinData.sedList)
		           {
		        	   serializer.startTag("", TAG_BACKGROUND_EXTRA);
						serializer.attribute("", ATTR_SKIN_EXTRA_NAME, sSkinExtraData.name);
						serializer.attribute("", ATTR_SKIN_EXTRA_TYPE, sSkinExtraData.type);
						serializer.attribute("", ATTR_SKIN_EXTRA_VALUE, sSkinExtraData.value);
						
						serializer.endTag("", TAG_BACKGROUND_EXTRA);
					}
	           }
			   serializer.endTag("", TAG_BACKGROUND);
			   i++;
			}
            serializer.endTag("", TAG_LIST);
            serializer.endDocument();
            Log.d(TAG,i+" skins pushed in XML file");
            
            try
            {
            	// The parent folder is not created here; when the skin root is missing, the open
            	// fails and the error is only logged.
            	FileOutputStream fos = new FileOutputStream(filePath_p);
            	fos.write(writer.toString().getBytes("UTF-8"));
            	fos.close();
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }		
	}
}
