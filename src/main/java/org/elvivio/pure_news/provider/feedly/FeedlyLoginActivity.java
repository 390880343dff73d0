/*
 * Runs the Feedly OAuth sign-in in a WebView and returns the resulting tokens to the calling
 * activity. onCreate sets up the layout, a cancel button and the WebView, which loads the
 * authorization URL built by its own FeedlyClient. When the page redirects to the callback URL,
 * shouldOverrideUrlLoading takes the code query parameter, trades it at the auth/token endpoint
 * for an access token and a refresh token, fetches the profile with the new token only to log it,
 * and finishes with RESULT_OK and both tokens as extras. The cancel button finishes with
 * RESULT_CANCELED, and a failed token exchange only shows a toast and leaves the activity open.
 */
package org.elvivio.pure_news.provider.feedly;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.net.URI;

import net.smartam.leeloo.client.OAuthClient;
import net.smartam.leeloo.client.URLConnectionClient;
import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.client.response.OAuthJSONAccessTokenResponse;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.elvivio.pure_news.R;
import org.elvivio.widget_utils.UtilsSdkVersion;
import org.elvivio.widget_utils.UtilsStrictPolicy;

public class FeedlyLoginActivity extends Activity {

    private static final String TAG = "FeedlyLoginActivity";

    /**
     * Extra keys under which onLoginSuccess returns the tokens in the result intent.
     */
    public static final String EXTRA_PROVIDER_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_PROVIDER_REFRESH_TOKEN = "refresh_token";

    private WebView mWebView;

    private Button mFinishButton;

    private Activity activity;
    /**
     * Used both as the redirect URI sent with the auth request and as the prefix that marks the
     * redirect carrying the authorization code.
     */
    private final String CALLBACKURL = "http://localhost";

    /**
     * A private client used here only to build the authorization URL.
     */
    FeedlyClient mFeedlyClient = new FeedlyClient();
    /**
     * Starts as an empty string, so the success check below needs both non-null and non-empty to
     * accept a token.
     */
    private String mAccessToken = "";
    private String mRefreshToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UtilsSdkVersion.getInstance().getVersion() >= 9) {
            UtilsStrictPolicy.setThreadPrio();
        }


        // Kept for the anonymous WebView callbacks, which need the activity to set its title,
        // progress and toasts.
        this.activity = this;

        // Active really old-school 'Java 1.1 style' progressbar, which can get displayed
        // in the Titlebar...
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        // Requests title-bar progress, which must happen before setContentView for the feature to
        // take effect.
        this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                Window.PROGRESS_VISIBILITY_ON);

        setContentView(R.layout.feedly_login);

        mFinishButton = (Button) findViewById(R.id.finish_button);
        // The only way out of the page besides a successful login; it reports cancellation to the
        // caller.
        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Cancel
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        mWebView = (WebView) findViewById(R.id.webview);
        initLoginWebview();

    }

    /**
     * Returns both tokens to the caller and closes the activity; mRefreshToken may still be empty
     * if its parsing failed.
     */
    private void onLoginSuccess() {
        String feedlyRegisteredMessage = getResources().getString(R.string.widget_toast_feedly_registered);

        Toast toast = Toast.makeText(this, feedlyRegisteredMessage, Toast.LENGTH_LONG);
        toast.show();

        Intent intent = new Intent();
        intent.putExtra(EXTRA_PROVIDER_ACCESS_TOKEN, mAccessToken);
        intent.putExtra(EXTRA_PROVIDER_REFRESH_TOKEN, mRefreshToken);
        setResult(RESULT_OK, intent);
        finish();
    }

    /*
	 * Initialize the login webview;
	 */
    void initLoginWebview() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setBlockNetworkImage(false);
        mWebView.getSettings().setPluginsEnabled(false);
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The client intercepts the callback redirect and handles load errors, and the chrome
        // client drives the title-bar progress.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChrome);

        // Activities and WebViews measure progress with different scales.
        // The progress meter will automatically disappear when we reach 100%
        activity.setProgress(500);

        // If the authorization URL cannot be built or loaded, a local error page from a string
        // resource is shown instead, with its line breaks turned into br tags.
        try {
            String authUrl = mFeedlyClient.getAuthUrl(CALLBACKURL);
            mWebView.loadUrl(authUrl);
        } catch (Exception e) {
            e.printStackTrace();

            String data = "<html><body>" + getString(R.string.feedly_error_loading).replace("\n", "<br>") + "</body></html>";
            mWebView.loadData(data, "text/html", "utf-8");
        }
    }

    /*
     * Provide the implementation of WebViewClient for Login WebView
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView not to load the URL itself, which is what happens
            // for the callback address.
            boolean rv = true;

            // Only the redirect to the callback address is intercepted; every other URL goes to
            // the default handling.
            if (url.startsWith(CALLBACKURL)) {
                // Must parse response url for the authorization code
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");

                try {
                    // Builds an authorization-code token request whose parameters go in the POST
                    // body, using the app's client id and secret and the same redirect URI as the
                    // auth request.
                    OAuthClientRequest request = OAuthClientRequest
                            .tokenLocation(FeedlyClient.getBaseUrl() + "auth/token")
                            .setGrantType(GrantType.AUTHORIZATION_CODE)
                            .setClientId(FeedlyApplication.CONSUMER_KEY)
                            .setClientSecret(FeedlyApplication.CONSUMER_SECRET)
                            .setRedirectURI(CALLBACKURL)
                            .setParameter("access_token", "test")
                            .setParameter("state", "test")
                            .setCode(code)
                            .buildBodyMessage();


                    OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
                    // Runs the token exchange over a URLConnection-based client; any failure here
                    // is caught, leaving the tokens at their earlier values.
                    OAuthJSONAccessTokenResponse oauthResponse = oAuthClient.accessToken(request);

                    mAccessToken = oauthResponse.getAccessToken();
                    Log.d(TAG, "accessToken received = " + (mAccessToken != null));

                    // The refresh token is read from the raw JSON body; if that key is missing the
                    // exception skips it and mRefreshToken keeps its earlier value.
                    JSONObject jObj = new JSONObject(oauthResponse.getBody());
                    mRefreshToken = jObj.getString("refresh_token");
                    Log.d(TAG, "refreshToken received = " + (mRefreshToken != null));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Login succeeds only when a non-empty access token was received; the refresh
                // token is not required.
                if (mAccessToken != null && mAccessToken.length() > 0) {
                    // Fetch the profile with the new credentials
                    try {

                        // The profile request only logs the response, and a failure there does not
                        // block the login.
                        URI profileURI = new URI(FeedlyClient.getBaseUrl() + "profile");

                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet get = new HttpGet(profileURI);
                        get.setHeader("Authorization", "OAuth " + mAccessToken);
                        HttpResponse httpResponse = httpclient.execute(get);
                        String profile = EntityUtils.toString(httpResponse.getEntity());
                        Log.d(TAG, "profile = " + profile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    onLoginSuccess();
                } else {
                    // On a failed exchange the activity stays open on the current page so the user
                    // can cancel.
                    Toast.makeText(FeedlyLoginActivity.this, "error", Toast.LENGTH_LONG).show();
                }

            } else {
                // Non-callback URLs keep the default WebViewClient behavior.
                rv = super.shouldOverrideUrlLoading(view, url);
            }

            return rv;
        }

        // Replaces the page with the error code and description, so a failed load is shown in
        // place rather than as a blank view.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Failed to load login page
            mWebView.loadData("<html>" + errorCode + " " + description + "</html>",
                    "text/html", "UTF-8");
            Toast.makeText(activity, "Oh no! " + description,
                    Toast.LENGTH_SHORT).show();

        }

    };


    /**
     * WebView reports progress as 0 to 100 while the activity title-bar progress runs 0 to 10000,
     * hence the factor of 100; for example 50 becomes 5000, and the initial value of 500 is 5
     * percent.
     */
    private WebChromeClient mWebChrome = new WebChromeClient() {
        public void onProgressChanged(WebView view, int progress) {
            activity.setTitle("Loading...");
            // At 100 the value becomes 10000, which hides the title-bar progress bar, and the
            // title switches back from the loading text.
            activity.setProgress(progress * 100);
            if (progress == 100) {
                activity.setTitle("Feedly");
            }
        }
    };

}
