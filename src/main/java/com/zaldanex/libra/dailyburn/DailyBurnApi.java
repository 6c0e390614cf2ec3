/*
 * Wraps the DailyBurn OAuth flow and HTTP calls behind one shared instance. login fetches a
 * request token, stores it and opens the authorization page in a browser. After the redirect to
 * CALLBACK_URI, completeLogin exchanges the verifier for an access token and sets the logged-in
 * flag. Tokens live in the private oauth preferences: saveConsumer writes them and loadConsumer
 * reads them back whenever the instance is built. get and postValue sign each request with the
 * consumer and send it through a newly built HTTPS client.
 */
package com.zaldanex.libra.dailyburn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.UnitManager;

import java.util.LinkedList;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.signature.SignatureMethod;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Communication with the DailyBurn API.
 */
public class DailyBurnApi {
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private static final String REQUEST_TOKEN_URL = "https://dailyburn.com/api/oauth/request_token";
	private static final String ACCESS_TOKEN_URL = "https://dailyburn.com/api/oauth/access_token";
	private static final String AUTHORIZE_URL = "https://dailyburn.com/api/oauth/authorize";
	
	/**
	 * Endpoint read by Synchronizer's import and written to by postValue.
	 */
	public static final String BODY_LOG_ENTRIES = "https://dailyburn.com/api/body_log_entries.xml";
	public static final String USER_DETAILS = "https://dailyburn.com/api/users/current.xml";
	/**
	 * Redirect target handed to the provider in login; the URI that arrives here carries the
	 * verifier that completeLogin needs.
	 */
	public static final String CALLBACK_URI = "libra://sync";

	private static final String PREFERENCES_FILE = "oauth";
	private static final String LOGGED_IN = "logged_in";
	/**
	 * These keys hold whatever token the consumer currently has, which is the access token once
	 * completeLogin has run.
	 */
	private static final String REQUEST_TOKEN = "request_token";
	private static final String REQUEST_SECRET = "request_secret";
	
	private static DailyBurnApi instance = null;
	
	/**
	 * Singleton constructor.
	 * @param context
	 */
	protected DailyBurnApi(Context context) {
		// loadConsumer reads preferences, so preferences must be assigned first. The provider is
		// then bound to that consumer and stores the tokens it gets into it.
		this.context = context;
		this.preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		this.consumer = loadConsumer();
		this.provider = new DefaultOAuthProvider(consumer, REQUEST_TOKEN_URL,
				ACCESS_TOKEN_URL, AUTHORIZE_URL);
	}
	
	/**
	 * Get the DailyBurnApi instance.
	 * @param context
	 * @return instance
	 */
	public static DailyBurnApi getInstance(Context context) {
		// The first context passed is kept for the life of the process; later calls reuse the
		// instance and ignore their context.
		if (instance == null) {
			instance = new DailyBurnApi(context);
		}
		
		return instance;
	}

	/**
	 * Attempts to authenticate to DailyBurn.
	 */
	public void login() throws Exception {
		// Fills the consumer with a new request token and returns the authorization URL. Saving
		// right away lets a consumer rebuilt by loadConsumer carry that token when the browser
		// later redirects to CALLBACK_URI.
		String authUrl = provider.retrieveRequestToken(CALLBACK_URI);
		saveConsumer();
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
	}
	
	/**
	 * Stores authentication data.
	 * @param uri
	 */
	public void completeLogin(Uri uri) throws Exception {
		// The verifier comes from the oauth_verifier query parameter of the callback URI. The
		// logged-in flag is set only after the access-token exchange succeeds, and failures are
		// rethrown to the caller.
		String verifier = uri.getQueryParameter("oauth_verifier");
		try {
			provider.retrieveAccessToken(verifier);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(LOGGED_IN, true);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		// Reached only on success, this overwrites the stored request token with the access token
		// the consumer now holds.
		saveConsumer();
	}
	
	/**
	 * Removes the authentication data stored.
	 */
	public void logout() {
		// A null token and secret make saveConsumer remove both keys, so a later loadConsumer
		// starts without credentials.
		consumer.setTokenWithSecret(null, null);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(LOGGED_IN, false);
		editor.commit();
		
		saveConsumer();
	}
	
	/**
	 * Check if we are logged in to DailyBurn.
	 * @return
	 */
	public boolean isLoggedIn() {
		// Reads only the stored flag and does not check the tokens against the server.
		return preferences.getBoolean(LOGGED_IN, false);
	}
	
	/**
	 * Gets a string from the url.
	 * @param url
	 * @return result
	 */
	public String get(String url) {
		String result = null;
		
		try {			
			HttpGet request = new HttpGet(url);
			consumer.sign(request);
			
        	DefaultHttpClient client = generateHttpClient();
        	// Any failure leaves the result null, including signing errors and, through
        	// BasicResponseHandler, any response status of 300 or above; Synchronizer treats null
        	// as a failed connection.
        	result = client.execute(request, new BasicResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Insert a new value into DailyBurn.
	 * @param value
	 */
	public void postValue(Value value) throws Exception {
		HttpPost request = new HttpPost(BODY_LOG_ENTRIES);
		String weightIdentifier = "body_weight";
		// The unit is sent as the user's current weight unit name in lower case, and the date as
		// its toStandardString form.
		String unitName = UnitManager.getInstance(context).getWeightUnit().toLowerCase();
		
		LinkedList<BasicNameValuePair> data = new LinkedList<BasicNameValuePair>();
		data.add(new BasicNameValuePair("body_log_entry[body_metric_identifier]", weightIdentifier));
		data.add(new BasicNameValuePair("body_log_entry[value]", value.getWeight() + ""));
		data.add(new BasicNameValuePair("body_log_entry[unit]", unitName));
		data.add(new BasicNameValuePair("body_log_entry[logged_on]", value.getDate().toStandardString()));
		
		request.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
		// Turns off the Expect: 100-continue handshake so the body is sent straight after the
		// headers.
		request.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		// Signed after the entity is set, so the url-encoded form parameters can be included in
		// the OAuth signature.
		consumer.sign(request);
		
    	DefaultHttpClient client = generateHttpClient();
		HttpResponse response = client.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();
		// The body is consumed before the status check so the connection is released even when an
		// exception follows.
		response.getEntity().consumeContent();
		
		// Any status other than 200 is reported as OAuthNotAuthorizedException, so the caller sees
		// the same exception type for every rejected post.
		if (statusCode != 200) {
			throw new OAuthNotAuthorizedException();
		}
	}
	
    /**
     * Saved the oauth tokens to disk.
     */
	private void saveConsumer() {
		SharedPreferences.Editor editor = preferences.edit();
		String token = consumer.getToken();
		String secret = consumer.getTokenSecret();
		
    	// A null token or secret removes its key instead of storing null, which keeps the
    	// both-present check in loadConsumer meaningful.
    	if(token == null) {
    		editor.remove(REQUEST_TOKEN);
    	} else {
    		editor.putString(REQUEST_TOKEN, token);
    	}
    	
    	if(secret == null) {
    		editor.remove(REQUEST_SECRET);
    	} else {
    		editor.putString(REQUEST_SECRET, secret);
    	}

    	editor.commit();
	}
	
	/**
	 * Loads the OAuth consumer and any stored credentials.
	 * @return  consumer
	 */
	private OAuthConsumer loadConsumer() {
    	OAuthConsumer c = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET, SignatureMethod.HMAC_SHA1);
    	String token = preferences.getString(REQUEST_TOKEN, null);
    	String secret = preferences.getString(REQUEST_SECRET, null);

    	// Credentials are restored only when both token and secret are stored; otherwise the
    	// consumer starts with none.
    	if(token != null && secret != null) {
    		c.setTokenWithSecret(token, secret);
    	}

    	return c;
    }

	/**
	 * Builds an HTTP client whose HTTPS scheme checks the server's host name.
	 */
	private DefaultHttpClient generateHttpClient() {
		// A new client and connection manager are built for each request. Only the https scheme on
		// port 443 is registered, so only https URLs like the constants above can be executed.
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();

		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		// Host names are matched against the server certificate using the browser-compatible
		// rules.
		socketFactory.setHostnameVerifier( SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER );
		registry.register( new Scheme("https", socketFactory, 443 ) );

		ClientConnectionManager manager = new ThreadSafeClientConnManager( params, registry );
		return new DefaultHttpClient( manager, params );
	}

	private OAuthConsumer consumer;
	private OAuthProvider provider;
	private SharedPreferences preferences;
	private Context context;
}
