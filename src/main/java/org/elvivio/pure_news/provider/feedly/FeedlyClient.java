/*
 * Talks to the Feedly cloud API over HTTP and turns its JSON into the app's Subscription and
 * FeedElement objects. The sign-in flow starts with getAuthUrl; the code Feedly sends back to the
 * callback goes to getTokenFromWeb, and the caller stores the returned token with setAccessToken.
 * getRefreshedAccessTokenFromWeb swaps in a new access token from the stored refresh token. The
 * subscription, stream and marker requests all send the stored access token in an "OAuth <token>"
 * Authorization header. One shared instance holds both tokens and the last HTTP status.
 * getFeedList and markAsRead update that status, and getLastStatusCode exposes it so callers can
 * spot a 401 and refresh.
 */
package org.elvivio.pure_news.provider.feedly;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.smartam.leeloo.client.OAuthClient;
import net.smartam.leeloo.client.URLConnectionClient;
import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.client.response.OAuthJSONAccessTokenResponse;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.elvivio.pure_news.AppWidgetDatabase;
import org.elvivio.pure_news.newsManagement.FeedElement;
import org.elvivio.pure_news.newsManagement.ImgTools;
import org.elvivio.pure_news.newsManagement.Subscription;

/**
 * Singleton class handling exchanges (network) with Feedly RSS
 * 
 *
 */
public class FeedlyClient {

	/**
	 * Log tag for the Log.e and Log.d calls in this class.
	 */
	private static final String TAG = "FeedlyClient";

	
	private static final boolean LOGD = false;

	
    /**
     * Stays -1 until getFeedList or markAsRead sets it. getFeedList writes 401 on any failure, so
     * a network error and an expired token look the same to callers.
     */
    private int lastStatusCode = -1;
	/**
	 * Created lazily by getInstance. Every caller shares this object, so tokens set by one caller
	 * are used by the requests of all the others.
	 */
	private static FeedlyClient instance;

	/**
	 * Prefix of the Authorization header value; with a token "abc" the header reads "OAuth abc".
	 */
	private static final String  _AUTHPARAMS = "OAuth ";
	private static final String  _HEADER_AUTHO = "Authorization";

	private static final  String _READER_BASE_URL           = "http://cloud.feedly.com/v3/";
	private static final  String _READER_SECURE_BASE_URL    = "https://cloud.feedly.com/v3/";

	/**
	 * Base of every Feedly URL; the system property pure_news.feedly_url points them elsewhere.
	 */
	public static String getBaseUrl(){
		// Every request URL is built from this base, so setting the system property redirects all
		// requests at once, including the auth endpoints.
		return System.getProperty("pure_news.feedly_url", _READER_SECURE_BASE_URL);
	}

	/**
	 * Sent in the Authorization header of every API request. Only the setter and
	 * getRefreshedAccessTokenFromWeb replace it.
	 */
	private String mAccessToken;
	/**
	 * Read only by getRefreshedAccessTokenFromWeb, which sends it as the refresh_token form field;
	 * it is never changed by the network code.
	 */
	private String mRefreshToken;


	
	/**
	 * Returns the single shared client, creating it on first use.
	 */
	public static FeedlyClient getInstance(){
		
		if (instance  == null) instance = new FeedlyClient();
		return instance;
	}
	
	/**
	 * Returns status of the last Http query (especially if code 401 appears, it can mean expired tokens)
	 * @return
	 */
	public int getLastStatusCode(){
		return this.lastStatusCode;
	}
	
	public void setAccessToken(String accessToken){
		this.mAccessToken = accessToken;
	}
	public String getAccessToken(){
		return this.mAccessToken;
	}

	public void setRefreshToken(String refreshToken){
		this.mRefreshToken = refreshToken;
	}
	public String getRefreshToken(){
		return this.mRefreshToken;
	}

	/**
	 * Builds the browser URL for the auth/auth endpoint, with the client id, redirect URI,
	 * subscription scope and response_type=code in the query string. Feedly later calls the
	 * redirect URI with a code, and that code is what getTokenFromWeb needs. Builder errors are
	 * rethrown unchanged.
	 */
	public String getAuthUrl(String callbackUrl) throws Exception {
		OAuthClientRequest request;
		try {
			request = OAuthClientRequest
					.authorizationLocation(getBaseUrl() + "auth/auth")
					.setClientId(FeedlyApplication.CONSUMER_KEY)
					.setRedirectURI(callbackUrl)
					.setScope("https://cloud.feedly.com/subscriptions")
					.setResponseType("code")
					.buildQueryMessage();

		} catch (Exception e) {
			throw e;
		}

		return request.getLocationUri();
	}

	/**
	 * Exchanges an authorization code for an access token by posting a form body with grant type
	 * authorization_code to auth/token. It returns null if any step throws. The token is not
	 * stored here, so the caller must pass it to setAccessToken.
	 */
	public String getTokenFromWeb( String accessCode,String callbackUrl) {

		OAuthJSONAccessTokenResponse oAuthResponse = null;
		String accessToken = null;
		try {
			OAuthClientRequest oRequest = OAuthClientRequest
					.tokenLocation(getBaseUrl() + "auth/token")
					.setGrantType(GrantType.AUTHORIZATION_CODE)
					.setClientId(FeedlyApplication.CONSUMER_KEY)
					.setClientSecret(FeedlyApplication.CONSUMER_SECRET)
					.setRedirectURI(callbackUrl)
					.setParameter("access_token", "test")
					.setParameter("state", "test")
					.setCode(accessCode)
					.buildBodyMessage();
			OAuthClient oAuth = new OAuthClient(
					new URLConnectionClient());
			// The OAuth client parses the JSON response, and getAccessToken then reads its
			// access_token field.
			oAuthResponse = oAuth.accessToken(oRequest);
			accessToken = oAuthResponse.getAccessToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	/**
	 * Asks auth/token for a new access token using the stored refresh token and the client
	 * credentials, and replaces mAccessToken with the result. It returns true only if the response
	 * parsed as a JSON object with an access_token. A missing field or a network error is caught
	 * and yields false, leaving the old token in place.
	 */
	public boolean getRefreshedAccessTokenFromWeb(){
		boolean tokenOK = false;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost request = new HttpPost(getBaseUrl()+"auth/token");
			// The current access token is sent in the header as well, even though it may be the
			// expired one.
			request.setHeader(_HEADER_AUTHO, _AUTHPARAMS+getAccessToken());

			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("refresh_token", mRefreshToken));
			params.add(new BasicNameValuePair("client_id",  FeedlyApplication.CONSUMER_KEY));
			params.add(new BasicNameValuePair("client_secret", FeedlyApplication.CONSUMER_SECRET));
			params.add(new BasicNameValuePair("grant_type", GrantType.REFRESH_TOKEN.toString()));
			request.setEntity(new UrlEncodedFormEntity(params));


			HttpResponse result = httpClient.execute(request);
			HttpEntity resp = result.getEntity();
			InputStream istr = resp.getContent();
			BufferedReader bis= new BufferedReader(new InputStreamReader(istr,"utf8"),8);



			JsonParser jParser = new JsonParser();

			// The whole body must be a JSON object; if the server returns an array or non-JSON,
			// parsing throws and the method returns false.
			JsonObject refreshedTokenJO = jParser.parse(bis).getAsJsonObject();
			mAccessToken = refreshedTokenJO.get("access_token").getAsString();

			tokenOK  = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return tokenOK;
	}

    /**
     * Fetches the user's subscriptions as a JSON array and maps each entry to a Subscription for
     * the given widget. Errors are logged, not thrown, and the entries added before the failure
     * are still returned. This request does not update lastStatusCode.
     */
    public ArrayList<Subscription> getSubscriptionsList(int widgetId) throws UnsupportedEncodingException, IOException{

    	ArrayList<Subscription> subsciptionList = new ArrayList<Subscription>();
    	
     	try {

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(	getBaseUrl() + "subscriptions" );
			request.setHeader(_HEADER_AUTHO, _AUTHPARAMS+getAccessToken());

			HttpResponse result = httpClient.execute(request);
			HttpEntity resp = result.getEntity();


			
			InputStream istr = resp.getContent();

			BufferedReader bis= new BufferedReader(new InputStreamReader(istr,"utf8"),8);

			Gson gson=new Gson();
			JsonParser jParser = new JsonParser();

            // getAsJsonArray throws if the server answers with an object, such as an error body;
            // the catch then returns an empty list.
            JsonArray jsonArray = jParser.parse(bis).getAsJsonArray();
			

			//Iterate through JsonArray and deserialize each JsonObject to a JSonModelSubscriptions object
			for (JsonElement obj : jsonArray) {
				JSonModelSubscriptions subscription = gson.fromJson(obj, JSonModelSubscriptions.class);
				
				String feedUrl;
				if(subscription.id.startsWith("feed")) feedUrl =subscription.id.substring(5);
				else feedUrl = "";

                String category;
                String categoryKey;
                // Only the first category is kept; a subscription with no categories gets empty
                // label and key.
                if (subscription.categories.size() > 0) {
                    category = subscription.categories.get(0).label;
                    categoryKey = subscription.categories.get(0).id;
                }
                else { category =""; categoryKey = ""; }

                /**
                 * When the subscription has no sortId, a hash of the feed url is used instead
                 */
                String sortId;
                // The fallback sortId is the decimal form of String.hashCode and may be negative.
                // Two subscriptions with the same feed URL get the same fallback value.
                if (subscription.sortid == null) sortId = Integer.toString(feedUrl.hashCode());
                else sortId = subscription.sortid;
                 
                if (sortId != null)
                subsciptionList.add(new Subscription(	AppWidgetDatabase.PROVIDER_ID_FEEDLY,
														widgetId,
                										sortId,
                										subscription.title, 
                										feedUrl,
                										category,
                                                        categoryKey));
				
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Error converting result "+e.toString());
			e.printStackTrace();
		}
		
        return subsciptionList;
    }
    
    /**
     * Downloads one feed's stream contents, newest first, limited to nbMaxFeedElements entries
     * crawled after startTimeMillis. Each entry with a title becomes a FeedElement tagged with
     * sortid and feedName. Any failure, or any status other than 200, yields an empty list and
     * sets lastStatusCode to 401.
     */
    public ArrayList<FeedElement> getFeedList(	String sortid,
    											String feedName,
    										    final String feedUrl,
    										    final long startTimeMillis,
    										    final int nbMaxFeedElements
    										     ) throws UnsupportedEncodingException, IOException{

    	ArrayList<FeedElement> feedElements = new ArrayList<FeedElement>();

		// The stream id "feed/<url>" is one encoded path segment; the caller has encoded the url.
		String feedlyUrl =  getBaseUrl() + "streams/" + "feed%2F" + feedUrl + "/contents";
		
		JSonModelStream stream = null;
        // Preset so that an exception thrown before a response arrives still leaves 401 for
        // getLastStatusCode.
        lastStatusCode = 401; //Unauthorized


        boolean isStreamOk = false;

		try {

			DefaultHttpClient httpClient = new DefaultHttpClient();


			/**
			 * Query parameters:
			 * count: maximum number of entries to return
			 * ranked: sort order of the results (newest)
			 * newerThan: timestamp in milliseconds from which entries are retrieved
			 */
			feedlyUrl = Uri.parse(feedlyUrl).buildUpon()
										.appendQueryParameter("count", Integer.toString(nbMaxFeedElements))
										.appendQueryParameter("ranked", "newest")
										.appendQueryParameter( "newerThan", Long.toString(startTimeMillis))
										.build().toString();
			
			HttpGet request = new HttpGet(	feedlyUrl );
			request.setHeader(_HEADER_AUTHO, _AUTHPARAMS+getAccessToken());
			
			HttpResponse result = httpClient.execute(request);
			HttpEntity resp = result.getEntity();
			InputStream istr = resp.getContent();
			// The status is read before parsing, so it is recorded even when the body fails to
			// parse.
			lastStatusCode = result.getStatusLine().getStatusCode();
			BufferedReader bis= new BufferedReader(new InputStreamReader(istr,"utf8"),8);
			
			Gson gson=new Gson();
			
			// The body is parsed whatever the status; the isStreamOk check below discards the
			// result unless the status is 200.
			stream = gson.fromJson(bis, JSonModelStream.class);

			if (lastStatusCode == 200) isStreamOk=true;
			Log.d(TAG, "lastStatusCode = "+lastStatusCode);


		} catch (Exception e) {
			e.printStackTrace();
		}

		// Every non-200 outcome is reported as 401; for example, a 500 from the server still makes
		// getLastStatusCode return 401.
		if (!isStreamOk) {
			lastStatusCode = 401;
			return feedElements;  //break and return empty list
		}

		/**
		 * fields, we can't expect a field to be available every time
		 */
        String title = null;
		// These are declared outside the loop and reset at its end so that values from one entry
		// never carry over to the next.
		String content= null;
		String summary = null;
		String linkUrl = null;             // the url of the linked entry to FeedElement external HTML link
		String mediaUrl = null;            // url of the image related to the FeedElement
		String contentExpurged = null;     // the FeedElement content, filtered from HTML tags
		
		/**
		 * The mediaUrl is found this way:
		 * 		Check the Feedly visual url
		 * 		Check the enclosures
		 * 		Otherwise check the img tags of the content, then of the summary
		 */
		
	
		Date time = new Date(System.currentTimeMillis());

		//fill each FeedElement with the correct content
		for (JSonModelStreamItem item : stream.items) {

            // A Feedly visual URL is trusted as an image even without a known file extension; see
            // the extension check further down.
            boolean forceImage = false;

            String externalId   = item.id;
            title     = item.title;

            if (title != null) {
                // Only titles containing "<div" are cleaned, down to br and p tags; other titles
                // are kept as they arrive.
                if (  title.contains("<div") )
                {
                    Whitelist wl = new Whitelist();
                    wl.addTags("br","p");  // we keep only these tags in the title
                    title = Jsoup.clean(title, wl);
                }
            }


            // crawled holds epoch milliseconds as a string. A null or non-numeric value throws
            // NumberFormatException, which this loop does not catch, so it propagates out of
            // getFeedList.
            time.setTime(Long.parseLong(item.crawled)); //the crawled date is used as the published one

            boolean isRead = true;

            // parseBoolean yields true only for "true" in any letter case, so a missing unread
            // field marks the entry as read.
            if (Boolean.parseBoolean(item.unread)) isRead = false;
            // The first alternate link becomes the entry's external link; entries without one keep
            // a null link.
            if (item.alternate != null && item.alternate.size()>0) linkUrl = item.alternate.get(0).href;


            // Feedly visual
            if ( mediaUrl == null && item.visual !=null && item.visual.url!=null && !item.visual.url.equals("none")){
                // A visual URL of "none" means the entry has no visual and is skipped.
                mediaUrl = item.visual.url;
                forceImage = true;
            }

            /**
             *  check for imageUrl from enclosure
             *  2 kind of possible link to images so we check both
             */
            if (item.enclosure != null && item.enclosure.size()>0){
                // Enclosures override the visual, and the last matching enclosure wins. A typed
                // enclosure counts if its type contains "image"; an untyped one counts only if its
                // href ends in jpg, jpeg or gif. forceImage stays true if a visual was set before.
                for (JSonModelStreamItemAlternateOrEnclosure enc : item.enclosure){
                    if  (enc.type != null && enc.type.contains("image")) {
                        mediaUrl = enc.href;
                    } else if ((enc.type == null) && (enc.href != null && (enc.href.endsWith("jpg") || enc.href.endsWith("jpeg") || enc.href.endsWith("gif")))) {
                        mediaUrl = enc.href;
                        Log.d(TAG, "image from enclosure : url = "+mediaUrl);
                    }
                }
            }

            if (item.content!=null) content = item.content.content;
            // The summary is used when the content is missing or empty; it is also kept in summary
            // for the image fallback below.
            if (item.summary!=null && (content == null || content.equals(""))) {
                content = item.summary.content;
                summary = item.summary.content; //in case we would need it later for images
            }

            if (content !=null){
                Whitelist wl = new Whitelist();
                wl.addTags("br","p");  // we keep only these tags in the content
                // Jsoup.clean keeps the text but drops every tag other than br and p.
                contentExpurged = Jsoup.clean(content, wl);
            }

            // Entries without a title are dropped from the result.
            if (title !=null) {
                FeedElement feedElem = new FeedElement(	externalId,
                        AppWidgetDatabase.PROVIDER_ID_FEEDLY,
                        sortid,
                        feedName,
                        time.getTime(),
                        title,
                        contentExpurged,
                        linkUrl,
                        isRead);

                if (mediaUrl != null && mediaUrl.equals("") == false) {

                    //media rss
                    if ((mediaUrl.endsWith("jpg") || mediaUrl.endsWith("jpeg") || mediaUrl.endsWith("gif") || mediaUrl.endsWith("png") || forceImage)){
                        feedElem.addImgUrlList(mediaUrl);
                    }

                } else {

                    // Without a media URL, image URLs are extracted from the content's HTML. Here
                    // contains is used, so URLs with query strings pass. The summary is scanned
                    // only when the content yields no images.
                    ArrayList<String> imgList = ImgTools.extractImageUrl(content);
                    if (imgList.size()>0) {
                        for (String oneimgUrl : imgList){
                            if (oneimgUrl.contains("jpg") || oneimgUrl.contains("jpeg") || oneimgUrl.contains("gif") || oneimgUrl.contains("png") ){
                                feedElem.addImgUrlList(oneimgUrl);
                            }
                        }
                    } else {

                        imgList = ImgTools.extractImageUrl(summary);
                        if (imgList.size()>0) {
                            for (String oneimgUrl : imgList){
                                if (oneimgUrl.contains("jpg") || oneimgUrl.contains("jpeg") || oneimgUrl.contains("gif") || oneimgUrl.contains("png") ){
                                    feedElem.addImgUrlList(oneimgUrl);
                                }
                            }
                        }
                    }
                }

                feedElements.add(feedElem);
            }

            //Initialize every variables for the next loop (necessary to avoid getting the data from the previous loop)
            content = null;
            summary = null;
            contentExpurged  = null;
            linkUrl = null;  // the url of the linked entry to FeedElement external HTML link
            mediaUrl = null;  // url of the image related to the FeedElement
		}

        return feedElements;
    }

    //not implemented, always returns false
    public boolean star(String[] items){
        return false;
    }


    /**
     * Posts a markers request to Feedly that marks the given entry ids as read, or keeps them
     * unread when unread is true. The body looks like
     * {"action":"markAsRead","type":"entries","entryIds":["id1"]}. Connect and read timeouts are
     * 5000 ms each. It returns true only when the server answers 200.
     */
    public boolean markAsRead(String[] items, boolean unread) {

        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams,5000);
        HttpConnectionParams.setSoTimeout(httpParams,5000);
        final DefaultHttpClient client = new DefaultHttpClient(httpParams);
        final BasicCookieStore cookieStore = new BasicCookieStore();
        client.setCookieStore(cookieStore);
        String contentType = "application/json";

        // The braces form a plain statement block; a JSONException leaves jsonObj partly filled,
        // and it is still sent.
        JSONObject jsonObj=new JSONObject(); {
            try {
                if (!unread){
                    jsonObj.put("action", "markAsRead");
                }
                else
                    jsonObj.put("action", "keepUnread");

                jsonObj.put("type", "entries");
                JSONArray entries = new JSONArray();
                for (String it : items){
                    entries.put(it);
                }
                jsonObj.put("entryIds", entries);
            } catch (JSONException e) {
                Log.e(TAG, "markAsRead : JSONException: " + e);
            }
        }
        HttpPost request = new HttpPost(getBaseUrl() + "markers");
        //Post Data
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
        nameValuePair.add(new BasicNameValuePair("json", jsonObj.toString()));

        try {
            // The JSON is sent raw as a UTF-8 body, with content type application/json set on both
            // the entity and the request header.
            StringEntity entities = new StringEntity(jsonObj.toString(), "UTF-8");

            entities.setContentType(contentType);
            //Sending headers one by one
            request.setEntity(entities);
            request.setHeader("Content-Type", contentType);
            request.setHeader(_HEADER_AUTHO, _AUTHPARAMS+ getAccessToken());

            //Execute and get the response.
            HttpResponse response = client.execute(request);




            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream instream = entity.getContent();
                // lastStatusCode is updated only when the response has a body.
                lastStatusCode = response.getStatusLine().getStatusCode();

                StringBuilder sb = new StringBuilder();
                InputStreamReader istr = new InputStreamReader(instream);

                BufferedReader br = new BufferedReader(istr);

                // The body is read to the end, but only the status code decides the result.
                String read = br.readLine();

                while(read != null) {
                    sb.append(read);
                    read = br.readLine();
                }


                if (response.getStatusLine().getStatusCode() == 200) {
                    return true;
                }

            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "markAsRead : ClientProtocolException: " + e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "markAsRead : IOException: " + e);
            e.printStackTrace();

        }
        // Reached when a client-protocol or IO exception was thrown, when the response had no
        // body, or when the status was not 200.
        return false;
    }


}
