/*
 * Shows the user's rental list in a TWebView and decides, for each link the page opens, where it
 * should go. When the view is created it records a launch analytics event, loads the engine's
 * cookies into CookieManager, and sets up the WebView with JavaScript and the engine's user agent.
 * onResume then loads the rental list or the login page depending on login state, or a localised
 * reload page when there is no connection. onPause saves the WebView state into a Bundle, and
 * onCreateView restores it if the view is created again.
 */
package com.velrevel.android.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.velrevel.android.R;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.net.NetworkUtil;
import com.velrevel.android.utils.Logger;
import com.velrevel.android.web.TWebView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * <p>
 * Fragment class that shows the users rental list
 * </p>
 *
 */
public class RentalListFragment extends LoveFragment {
	/**
	 * Static, so every instance of the fragment shares it. It is set in onCreateView, and onPause
	 * and onResume skip analytics while it is null.
	 */
	private static MobileAnalyticsManager analytics = null;
	private TWebView webEngine;
	/**
	 * Written by onPause and read by onCreateView. It is null until the first pause, so the first
	 * creation skips restoreState.
	 */
	private Bundle webViewBundle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String rentalListTabName = getResources().getString(R.string.rental_list_tab_name);
		getActivity().setTitle(rentalListTabName);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d("APP-DEBUG", "onCreateView RentalListFragment");
		LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.rental_list_tab, container, false);	
		
		// The back key is only logged. Returning false leaves the event unconsumed, so the default
		// back handling still runs.
		View.OnKeyListener keyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch(keyCode){
				case KeyEvent.KEYCODE_BACK:
					Logger.d("APP-DEBUG", "Fragment Back key pressed.");					
					break;
				}
				return false;
			}
		};
		// Fetched again on every view creation. When the engine has no analytics manager, no
		// launch event is recorded.
		analytics = AmazonEngine.getInstance().getAnalytics();
		if (analytics != null) {			
			AnalyticsEvent event = analytics.getEventClient().createEvent("RentalListLaunched");
			analytics.getEventClient().recordEvent(event);			
		}
		linearLayout.setOnKeyListener(keyListener);
		// Cookies are accepted and seeded here, before the WebView loads anything; the first load
		// happens in onResume.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		AmazonEngine engine = AmazonEngine.getInstance();
		engine.setCookiesForWebView(cookieManager);
		
		this.webEngine = (TWebView) linearLayout.findViewById(R.id.web_engine);		
		this.webEngine.getSettings().setJavaScriptEnabled(true);	
		String userAgent = AmazonEngine.getInstance().getUserAgent();
		this.webEngine.getSettings().setUserAgentString(userAgent);	
		this.webEngine.requestFocus(View.FOCUS_DOWN);		
		// Each navigation either loads a replacement URL in this WebView, starts another activity,
		// or shows the reload page. Every path returns true, so the WebView never loads a request
		// on its own.
		this.webEngine.setWebViewClient(new WebViewClient(){				
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					String url) {
				// Starts as the requested URL, so pages that stay in the WebView reload unchanged;
				// the refresh and success branches replace it.
				String urlOverride = url;	
				AmazonEngine httpEngine = AmazonEngine.getInstance();
				Activity activity = getActivity();
				Logger.d("APP-DEBUG", "RentalList: New URL requested:"+url);
				if (NetworkUtil.hasConnection(getActivity())) {
					if (url.contains("https://#refresh")) {
						if (httpEngine.isUserLoggedIn(activity)) {
							urlOverride = httpEngine.getRentalListURL();
						}
						else {
							urlOverride = httpEngine.getLoginURL(); 
						}
					}
					else  if (url.contains("x-com-velrevel://success")) {
						// The login success callback is stored as logged in before the rental list
						// is loaded.
						httpEngine.setUserLoggedIn(activity, true);
						urlOverride = httpEngine.getRentalListURL();
					}
					else  if (url.startsWith("x-com-velrevel") && url.contains("play")){
						try {
							Logger.d("APP-DEBUG", "New URL requested:"+url);
							String trailerURL = null;
							String uValue = null;
							List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(url), "UTF-8");
							Iterator<NameValuePair> parameterIterator = parameters.iterator();
							while (parameterIterator.hasNext()) {
								NameValuePair parameter = parameterIterator.next();
								if (parameter.getName().equals("url")) {
									uValue = parameter.getValue();
									break;
								}
							}
							if (uValue != null) {
								trailerURL = URLDecoder.decode(uValue, "UTF-8");
								Logger.d("APP_DEBUG", "Trailer URL:"+trailerURL);
								Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
								intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_URL, trailerURL);
								startActivity(intent);
								return true;
							}
						}
						catch (URISyntaxException ex) {
							Logger.e("APP_DEBUG", "Exception:"+ex.getMessage());
						}
						catch (UnsupportedEncodingException ex) {
							Logger.e("APP_DEBUG", "Exception:"+ex.getMessage());
						}
					}
					else if (url.contains("/gp/aw/rl") || url.contains("/gp/aw/rentallist/nativeAppEntrypoint.html") 
							|| url.contains("/gp/aw") || url.contains("/ap/signin")) {
						// Amazon pages stay in the WebView
					}
					else {
						Logger.d("APP_DEBUG", "Should open in browser:"+url);						
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						return true;
					}
					view.loadUrl(urlOverride);
				}
				else {
					// With no connection, every requested URL is replaced by the engine's
					// localised reload page.
					String defaultHTML = httpEngine.getLocalisedReloadPage();						
					view.loadData(defaultHTML, "text/html", "UTF-8");
				}
				// The load was made above, in place of the requested one.
				return true;	
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Logger.d("APP-DEBUG", "Error Loading URL,"+description);
			}

			/**
			 * override SSL auth error handler and accept all https requests
			 * outside the production environment
			 */
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {	
				if (AmazonEngine.getInstance().isProdEnv()) {
					super.onReceivedSslError(view, handler, error);
				}
				else {
					handler.proceed();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.d("APP-DEBUG", "Page started URL:"+url);
				Logger.d("APP-DEBUG", "CurrentThread:"+Thread.currentThread().getId()+" "+Thread.currentThread().getName());
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.d("APP-DEBUG", "Page Loading finished:"+url);
				super.onPageFinished(view, url);	
			}	
			
		});	
		// Brings back the state saved by the last onPause.
		if (webViewBundle != null ) {
			webEngine.restoreState(webViewBundle);
		}
		return linearLayout;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (analytics != null){
			// Pauses the analytics session and submits the events queued so far.
			analytics.getSessionClient().pauseSession();
			analytics.getEventClient().submitEvents();			
		}
		// Each pause builds a new Bundle, which replaces the state saved before.
		webViewBundle = new Bundle();
		webEngine.saveState(webViewBundle);			
	}
	
	@Override
	public void onResume() {
		Logger.d("APP_DEBUG", "RentalFragment onResume");
		super.onResume();
		if (analytics != null){
			analytics.getSessionClient().resumeSession();
			AnalyticsEvent event = analytics.getEventClient().createEvent("RentalListResumed");
			analytics.getEventClient().recordEvent(event);						
		}
		AmazonEngine httpEngine = AmazonEngine.getInstance();
		// Repeats the refresh branch's choice on every resume, so the page is reloaded each time
		// the fragment returns.
		if (NetworkUtil.hasConnection(getActivity())) {						
			if (httpEngine.isUserLoggedIn(getActivity())) {
				String rentalListURL = httpEngine.getRentalListURL();
				webEngine.loadUrl(rentalListURL);
			}
			else {
				String loginURL = httpEngine.getLoginURL();
				webEngine.loadUrl(loginURL);
			}
		}
		else {
			String defaultHTML = httpEngine.getLocalisedReloadPage();						
			webEngine.loadData(defaultHTML, "text/html", "UTF-8");
		}
	}

}
