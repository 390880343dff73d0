/*
 * Wraps the reader web API behind one shared client. Callers set an auth key with setAuth. Every
 * request then sends that key in an Authorization header built from _AUTHPARAMS and parses the
 * jsoup response body as elements. getSubscriptionsList and getFeedList turn listing responses
 * into Subscription and FeedElement objects. editTag and suscribeFeed post changes that also carry
 * a token from getGoogleToken. The single instance holds the auth key, the cached user info and
 * the last HTTP status of getFeedList, so getLastStatusCode only means something right after
 * getFeedList.
 */
package org.elvivio.pure_news.provider.googlereader;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;
import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.newsManagement.FeedElement;
import org.elvivio.pure_news.newsManagement.ImgTools;
import org.elvivio.pure_news.newsManagement.Subscription;

public class GoogleReaderClient 
{
	private static final boolean LOGD = false;
	private static final String TAG = "GoogleReaderClient";
	
	//urls and others stuffs
	private static final String APP_NAME = "Pure news widgtet";
    /**
     * Connect and read timeout in milliseconds for jsoup requests; getTagList passes its own 6000
     * instead.
     */
    private static final int TIMEOUT_HTTP = 5000;
	/**
	 * Every request appends the current key to this prefix to form the Authorization header value,
	 * e.g. key abc gives "GoogleLogin auth=abc".
	 */
	private static final String _AUTHPARAMS = "GoogleLogin auth=";
    private static final String _HEADER_AUTHO = "Authorization";
    private static final String _USER_LABEL = "user/-/label/";
	/**
	 * The host can be replaced through the pure_news.google_url system property, read once when
	 * the class loads, so every URL constant below is fixed from then on.
	 */
	private static final String _GOOGLE_URL = System.getProperty("pure_news.google_url", "https://www.google.com");
	private static final String _GOOGLE_LOGIN_URL = _GOOGLE_URL + "/accounts/ClientLogin";
	private static final String _READER_BASE_URL = _GOOGLE_URL + "/reader/";
	private static final String _API_URL = _READER_BASE_URL + "api/0/";
    private static final String _TAG_LIST_URL = _API_URL + "tag/list";
    private static final String _SUBSCRIPTION_LIST_URL = _API_URL + "subscription/list";
    private static final String _SUBSCRIPTION_URL = _API_URL + "subscription/edit";
    private static final String _TOKEN_URL = _API_URL + "token";
    private static final String _USER_INFO_URL = _API_URL + "user-info";
    private static final String _RENAME_TAG_URL = _API_URL + "rename-tag";
    private static final String _DISABLE_TAG_URL = _API_URL + "disable-tag";
    private static final String _ATOM_FEED_URL = _READER_BASE_URL + "atom/feed/";
    private static final String _EDIT_TAG_URL = _API_URL + "edit-tag";
    private static final boolean USE_CRAWL_DATE = true;
    
    //stored in memory data
    private String mAuth;
    /**
     * Cached body text of the user-info response; null means the next getUserInfo call fetches it
     * again, which setAuth forces whenever the key changes.
     */
    private String mUserInfo = null;

    /**
     * Shared instance created on the first getInstance call; both listers reuse it, so a setAuth
     * call changes the key for every later caller.
     */
    private static GoogleReaderClient instance = null;
  
    /**
     * Stays -1 until getFeedList runs, then holds that call's HTTP status, or 401 when no status
     * could be read.
     */
    private int lastStatusCode = -1;
    
    
    public static GoogleReaderClient getInstance()
    {
    	if (instance == null) instance = new GoogleReaderClient();
    	return instance;
    }
    
    public int getLastStatusCode ()
    {
    	return lastStatusCode;
    }
    
    /**
     * Used when a new login is requested, set the account to use for grab data
     * @param googleReaderAuth
     */
    public void setAuth(String googleReaderAuth) 
    {
    	// The user info is that of the key's account: another key fetches it again
    	if (googleReaderAuth == null || !googleReaderAuth.equals(this.mAuth)) this.mUserInfo = null;
    	this.mAuth = googleReaderAuth;
    }
    
    /**
     * Get the auth key from user email and pass
     */
    public String getGoogleAuthKeyFromUserPwd(String username, String password) throws UnsupportedEncodingException, IOException
    {
    	  /*
    	   *  ****IMPORTANT NOTE******
    	   * Please replace <your app name> by the name 
    	   * of the app you'll have to use.
    	   * 
    	   */
    	Document doc = Jsoup.connect(_GOOGLE_LOGIN_URL)
    		.data("accountType", "GOOGLE",
    				"Email", username, 
    				"Passwd", password, 
    				"service", "reader", 
    				"source", "&lt;your app name&gt;")
    		.userAgent(APP_NAME)
    		.timeout(TIMEOUT_HTTP)
    		.post(); 
    	
    	// Keeps the body text from the first "Auth=" onward and removes every "Auth=" in it, e.g.
    	// "SID=a LSID=b Auth=xyz" gives "xyz"; without "Auth=", indexOf returns -1 and substring
    	// throws StringIndexOutOfBoundsException.
    	return doc.body().text().substring(doc.body().text().indexOf("Auth="),
    			doc.body().text().length()).replace("Auth=", "");
    }
    
    /**
     * return the auth key
     * @return auth key for google reader (retrieve from user input or account manager)
     */
    public String getGoogleAuthKey() throws UnsupportedEncodingException, IOException
    {
		// Returns the key given to setAuth without any network call, so it is null until setAuth
		// has run.
		return this.mAuth;
    }
    
    /**
     * Function that retrieve the Google token
     * @return
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public String getGoogleToken() throws UnsupportedEncodingException, IOException
    {
    	// GET with the auth header; the whole body text is the token, which the edit and subscribe
    	// posts send as parameter T.
    	Document doc = Jsoup.connect(_TOKEN_URL)
	    	.header(_HEADER_AUTHO, _AUTHPARAMS + getGoogleAuthKey())
	    	.userAgent(APP_NAME)
	    	.timeout(TIMEOUT_HTTP)
	    	.get();
    	
    	return doc.body().text();
    }
    
    /**
     * Function that retrieve google reader user informations
     * @return
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public String getUserInfo() throws UnsupportedEncodingException, IOException
    {
    	// The user info is fetched once and cached until setAuth sets another key.
    	if (mUserInfo == null)
    	{
			Document doc = Jsoup.connect(_USER_INFO_URL)
	    		.header(_HEADER_AUTHO, _AUTHPARAMS + getGoogleAuthKey())
	    		.userAgent(APP_NAME)
	    		.timeout(TIMEOUT_HTTP)
	    		.get();
				
			// Stored before returning, so getGoogleUserID and later calls reuse this response
			// until the key changes.
			mUserInfo = doc.body().text();
    	}
    	return mUserInfo;
    }
    
    /**
     * Return the Google user userID (ex: 1234567890123456789)
     * @return
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public String getGoogleUserID() throws UnsupportedEncodingException, IOException
    {
    	// Takes the fixed 20-character window from index 11 to 30 of the user info text; a shorter
    	// text throws IndexOutOfBoundsException.
    	return (String) getUserInfo().subSequence(11,31);
    }
    

    
    /**
     * Return the titles of the user's tags
     * 
     * @return
     */
	public String [] getTagList()
	{ 
    	ArrayList<String> _TAGTITLE_ARRAYLIST = new ArrayList<String>();
		         
		 try { String _TAGPREFIX = "user/" + getGoogleUserID() + "/label/";
		 } catch (IOException e) {
			e.printStackTrace();} 
		
		Document doc = null;
		
		try {
			// Uses 6000 ms rather than TIMEOUT_HTTP; an I/O failure returns an empty array instead
			// of propagating.
			doc = Jsoup.connect(_TAG_LIST_URL)
		      	    .header(_HEADER_AUTHO, _AUTHPARAMS + getGoogleAuthKey()) 
		       		.userAgent(APP_NAME)
		       		.timeout(6000)
		       		.get();
		} catch (IOException e) {
			e.printStackTrace();
			return new String[0];
		}
				
	     // Each string element anywhere in the response adds its text in document order, so
	     // repeated titles stay repeated.
	     Elements links = doc.select("string");

	     for (Element link : links) {
	    	 
	    	 String tagAttrib = link.attr("name");
	    	 String tagText = link.text();
	    	 
	    	 _TAGTITLE_ARRAYLIST.add(tagText);
	     }
	     
		String [] _TAGTITLE_ARRAY = new String[_TAGTITLE_ARRAYLIST.size()];
		         _TAGTITLE_ARRAYLIST.toArray(_TAGTITLE_ARRAY); 
		 
	     return _TAGTITLE_ARRAY;
    }
	
    /**
     * Function that return the list of user's subscriptions ("feeds")
     * @return
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public ArrayList<Subscription> getSubscriptionsList(int widgetId) throws UnsupportedEncodingException, IOException
    {    		
		ArrayList<Subscription> subsciptionList = new ArrayList<Subscription>();
		
	     Document doc = Jsoup.connect(_SUBSCRIPTION_LIST_URL)
	   	    .header(_HEADER_AUTHO, _AUTHPARAMS + getGoogleAuthKey())
	     	.userAgent(APP_NAME)
	     	.timeout(TIMEOUT_HTTP)
	     	.get();

         // Declared outside the loop and only key is reset after an add, so name and url carry
         // over from the previous object when an object lacks a title or a feed id.
         String key=null,name=null,url=null;
	     // doc.select also returns objects nested inside lists, and each match is processed as a
	     // possible subscription.
	     Elements objects = doc.select("object");
         
         for (Element object : objects) {
       	  Elements all = object.getAllElements();
         	 
    	     // object.select searches all descendants, including strings in nested list objects;
    	     // only the names sortid, title and id set a field.
    	     Elements feedElem = object.select("string");
        	 for (Element elem : feedElem) 
        	 {
        		 String tagAttrib = elem.attr("name");
        		 
        		 if (tagAttrib.equals("sortid")) key = elem.text(); // get the "sortid"
        		 
        		 if (tagAttrib.equals("title")) name = elem.text(); // get the "title"
        		 
        		 if (tagAttrib.equals("id"))
        		 {
        			 if (elem.text().startsWith("feed"))
        			 {
        				 // startsWith tests "feed" and substring(5) drops five characters, so
        				 // "feed/abc" gives "abc".
        				 url = elem.text().substring(5);
        			 }
        		 }
        	 }

        	 String catName = "";
        	 String catKey = "";
        	 // Category name and key come from the last label and id strings across all objects in
        	 // the lists, so only the last category is kept; with none, both stay empty strings.
        	 Elements listElem = object.select("list");
        	 for (Element element : listElem) 
	         {
                 Elements objetcs2  = element.select("object");
                 for (Element object2 : objetcs2) 
        	     {
            	     Elements cat = object2.select("string");
            	     
            	     for (Element catElem : cat) 
            	     {
            	    	 String tagAttrib = catElem.attr("name");
            	    	 if (tagAttrib.equals("label")) catName = catElem.text(); // get the "label"
            	    	 if (tagAttrib.equals("id")) catKey = catElem.text(); // get the "id"
            	     }
        	     }        		 
	         }


         	// Only an object that supplied a sortid becomes a subscription, and resetting key
         	// makes the next object supply its own.
         	if (key!=null)
         	{
         		subsciptionList.add( new Subscription(AppWidgetDatabase.PROVIDER_ID_GOOGLE_READER, widgetId, key, name, url, catName, catKey) );
         		key = null;
         	}
	     }
 
     return subsciptionList;
   }

    /**
     * Function that return the List of feeds (list of items) for the subscription specified
     * @return
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public ArrayList<FeedElement> getFeedList(String subscriptionIdKey, String subscriptionTitle, String url, long startTimeMillis, int nbMaxFeedElements) throws UnsupportedEncodingException, IOException
    {
    	ArrayList<FeedElement> feedElements = new ArrayList<FeedElement>();
    	
    	// The ot parameter takes whole seconds, so 90500 ms becomes 90.
    	long startTimeSec = startTimeMillis / 1000;
    	    	
    	// url is appended as given (the feed lister URL-encodes it), and n caps how many entries
    	// the server returns.
    	String grFeedUrl = _ATOM_FEED_URL + url + "?ot=" + startTimeSec + "&n=" + nbMaxFeedElements;

    	Log.d(TAG,"getFeedList : grFeedUrl = " + grFeedUrl);
    	
    	Document doc = null;
    	
    	// Preset so that a failure before any response reports 401, which the feed lister treats
    	// as a reason to refresh the key.
    	lastStatusCode = 401;
    	
    	try
    	{
    		Connection.Response ret = Jsoup.connect( grFeedUrl )
	    			.header(_HEADER_AUTHO, _AUTHPARAMS + getGoogleAuthKey())
	    			.userAgent(APP_NAME)
	    			.timeout(TIMEOUT_HTTP)
	    			.execute();
    		
    		int status = ret.statusCode();
    		Log.d(TAG,"getFeedList : status = " + status);
    		lastStatusCode = status;
    		
    		// Only a 200 response is parsed; any other status leaves doc null and the method
    		// returns an empty list.
    		if (status == 200)
    		{
    			doc = ret.parse();
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		
    		
    		try
    		{
    			// Reads the first three characters of the exception message as the status, e.g.
    			// "403 Forbidden" gives 403; a null, short or non-numeric message leaves the 401
    			// preset.
    			lastStatusCode = Integer.parseInt(e.getMessage().substring(0, 3));
    		}
    		catch(Exception e2)
    		{
    			e2.printStackTrace();
    		}
    	}
    	
    	if (doc != null)
    	{
	    	String externalId, title, content, linkUrl, imgUrl;
	    	String summary = null;
	    	String originalContent = null;
	    	
	    	// One Date is reused for all entries; FeedElement receives the long from getTime(), so
	    	// later setTime calls do not change elements already built.
	    	Date time = new Date( System.currentTimeMillis() );
	
	    	for (Element entry : doc.select("entry")) 
			{  
	    		Elements elem2;  
	    		imgUrl = null;
	    		
	    		//get the id / item key
	    		elem2 = entry.select("id");
	    		// get(0) throws IndexOutOfBoundsException when an entry has no id or title, and
	    		// that exception ends getFeedList.
	    		externalId = elem2.get(0).text();
	    		
	    		
	    		//get the title
	    		elem2 = entry.select("title");
	    		title = elem2.get(0).text();
	    		
	    		//get timestamp -> Date
	    		time.setTime( Long.parseLong( entry.attributes().get("gr:crawl-timestamp-msec") ) );
	    		
	    		//get if "Read" / "Unread" status
	    		boolean isRead = false;
	    		// The entry counts as read if any of its categories has the label "read".
	    		elem2 = entry.select("category");
	    		for (Element element : elem2) 
    			{
	    			String catTitle = element.attr("label");
    				if (catTitle.equals("read"))
    				{
    					isRead = true;
    				}
    			}
	    		
	    		//get the web link url
	    		elem2 = entry.select("link");
	    		linkUrl = null;
	    		for (Element element : elem2) 
    			{
    				// The first alternate link is kept; each enclosure link overwrites imgUrl, so
    				// the last enclosure wins.
    				if ( (element.attr("rel").equals("alternate")) && (linkUrl == null) )
    				{
    					linkUrl = element.attr("href");
    				}
    				else if (element.attr("rel").equals("enclosure"))
    				{
    					imgUrl = element.attr("href");
    				}
    			}
	    		
	    		//get the summary
	    		String summaryList = "";
	    		elem2 = entry.select("summary");
	    		// With no summary element, summary becomes an empty string rather than null.
	    		if ( elem2.size() > 0 ) summaryList += elem2.get(0).text();
	    		summary = summaryList;
	    		
	    		//get the original web page article
	    		originalContent = "";
	    		
	    		elem2 = entry.select("content");
	    		// Content is preferred; summary text inside a details element is used only when
	    		// content is absent, and with neither, originalContent stays empty.
	    		if ( elem2.size() > 0 ) originalContent += elem2.get(0).text();
	    		else
	    		{
		    		elem2 = entry.select("details");
		    		if (elem2.size() > 0) originalContent += elem2.select("summary").text();
	    		}
	    		
	    		content = null;
	    		if ( originalContent != null )
	    		{
		    		// Allows only br and p tags, so Jsoup.clean removes every other tag and all
		    		// attributes.
		    		Whitelist wl = new Whitelist();	    		
		    		wl.addTags("br", "p");
		    		content = Jsoup.clean(originalContent, wl); 
	    		}
	    		
	    		if ( title != null )
	    		{
		    		FeedElement feedElem = new FeedElement(externalId, AppWidgetDatabase.PROVIDER_ID_GOOGLE_READER, subscriptionIdKey, subscriptionTitle, time.getTime(), title, content, linkUrl, isRead);
		    		
		    		if ( (imgUrl != null) && (!imgUrl.equals("")) )
		    		{
		    			// The enclosure is kept only if the URL ends with one of four image
		    			// extensions, e.g. "x/a.png" passes and "x/a.png?s=1" is rejected.
		    			if ( imgUrl.endsWith( "jpg" ) || imgUrl.endsWith( "jpeg" ) || imgUrl.endsWith( "gif" ) || imgUrl.endsWith( "png" ) )
		    			{
		    				feedElem.addImgUrlList( imgUrl );
		    			}
		    			else Log.d(TAG,"add image from content : REJECTED : " + imgUrl);		    			
		    		}
		    		else
		    		{
		    			ArrayList<String> imgList;
		    			// Without an enclosure, images come from the content first and from the
		    			// summary only when the content gave none; here a URL passes if it
		    			// contains an extension anywhere, not only at the end.
		    			imgList = ImgTools.extractImageUrl( originalContent );
		    				
		    			if (imgList.size()>0) 
		        		{
	    					for (String oneimgUrl : imgList) 
			        		{
	    						if ( oneimgUrl.contains("jpg") || oneimgUrl.contains("jpeg") || oneimgUrl.contains("gif") || oneimgUrl.contains("png") )
	    		    			{
	    							feedElem.addImgUrlList( oneimgUrl );
	    		    			}
			        			else Log.d(TAG,"add image from content : REJECTED : " + oneimgUrl);
			        		}
		        		}
		    			else 
		    			{
			    			imgList = ImgTools.extractImageUrl( summary );
			        		if (imgList.size()>0) 
			        		{
			        			for (String oneimgUrl : imgList) 
				        		{
			        				if ( oneimgUrl.contains("jpg") || oneimgUrl.contains("jpeg") || oneimgUrl.contains("gif") || oneimgUrl.contains("png") )
			    	    			{
			        					feedElem.addImgUrlList( oneimgUrl );
			    	    			}
				        			else Log.d(TAG,"add image from summary : REJECTED : " + oneimgUrl);
				        		}
			        		}
		    			}
		    		}
		    		feedElements.add( feedElem );		    		
	    		}
			}
			
    	}
		return feedElements;
    }
	    
    /**
     * Test to try to add an feed subscription to Google Reader
     * @return
     */
    public boolean suscribeFeed()
    {
		// Posts one fixed subscribe request under the "Pure news" label; true only means no
		// IOException occurred, since the response body is only logged.
		boolean isOk = false;
		
		try 
		{
			String userID = getUserInfo();
			
			// Alternating key and value strings that jsoup's data(String...) pairs up: s the feed,
			// ac the action, a the label, T the token.
			String data[] = { 
					"s",
					"feed/http://xkcd.com/rss.xml",
					"ac", 
					"subscribe", 
					"a",
					_USER_LABEL + "Pure news",
					"T", 
					getGoogleToken()
			};

			Document doc = Jsoup.connect(_SUBSCRIPTION_URL)
					.data(data)
					.header(_HEADER_AUTHO, _AUTHPARAMS + getGoogleAuthKey())
					.timeout(TIMEOUT_HTTP)
					.post();
			
			Log.d(TAG, "doc = " + doc);

			isOk = true;
		} 
		catch (UnsupportedEncodingException e) { e.printStackTrace();} 
		catch (IOException e1) { e1.printStackTrace(); }
    	
    	return isOk;
    }
    
    
    
    public boolean markAsRead(String[] items)
    {
    	return editTag(items, "read");
    }
    
    public boolean star(String[] items)
    {
    	return editTag(items, "starred");
    }
    
    
	/**
	 * Adds the state tag tagName to every item in a single post and returns true once the post
	 * completes without an IOException, whatever the response says.
	 */
	public boolean editTag(String items[], String tagName)
	{
		boolean isOk = false;
		
		try
		{
			// The user id is the fixed slice from getGoogleUserID, so tagName "read" gives "user/"
			// + that id + "/state/com.google/read".
			String tag = "user/" + getGoogleUserID() + "/state/com.google/" + tagName;
			
			ArrayList<String> postData = new ArrayList<String>();
			
			// Each item becomes its own "i" pair, so the server receives repeated i parameters; an
			// empty array still posts the tag and the token.
			for (String item : items)
			{
				postData.add("i");
				postData.add(item);
			}
			postData.add("a"); postData.add(tag);	//add a tag/label
			// Fetches a fresh token with a separate request, so each editTag call costs a token
			// request, plus a user-info request when none is cached.
			postData.add("T"); postData.add(getGoogleToken());
		
			String data[] =  postData.toArray(new String[0]);
			
			Log.d("GoogleReaderClient", "data = " + data);

			Document doc = Jsoup.connect(_EDIT_TAG_URL)
								.data(data)
								.header(_HEADER_AUTHO, _AUTHPARAMS + getGoogleAuthKey())
								.timeout(TIMEOUT_HTTP)
								.post();
			
			Log.d(TAG, "doc = " + doc);

			isOk = true;
			
		}
		catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		catch (IOException e1) { e1.printStackTrace(); }
		     
		return isOk;
	}
    
    

  
}
