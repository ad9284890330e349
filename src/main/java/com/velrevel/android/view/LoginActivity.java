package com.velrevel.android.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrevel.android.R;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.net.NetworkUtil;
import com.velrevel.android.utils.Logger;
import com.velrevel.android.web.TWebView;

public class LoginActivity extends Activity {

	private WebView webEngine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginscreen);
		// The view in the layout must be a TWebView or this cast throws, though it is kept under
		// the WebView type.
		this.webEngine = (TWebView) findViewById(R.id.web_engine);
        webEngine.setWebViewClient(new WebViewOverrideClient());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        AmazonEngine httpEngine = AmazonEngine.getInstance();
        // Cookies are placed in the shared CookieManager here, before onResume loads the first
        // page.
        httpEngine.setCookiesForWebView(cookieManager);
        webEngine.getSettings().setJavaScriptEnabled(true);
        String userAgent = httpEngine.getUserAgent();
        webEngine.getSettings().setUserAgentString(userAgent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AmazonEngine httpEngine = AmazonEngine.getInstance();
		Activity context = this;
		// Runs on every resume, so returning to this screen reloads the login page from the start.
		if (NetworkUtil.hasConnection(context)) {			
			String loginURL = httpEngine.getLoginURL();
			webEngine.loadUrl(loginURL);
		} else {
			String defaultHTML = httpEngine.getLocalisedReloadPage();					    
			webEngine.loadData(defaultHTML, "text/html", "UTF-8");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Cancels the login and closes this screen.
	 * 
	 * @param v
	 */
	public void selfDestruct(final View v) {
		// This is the cancel counterpart to the RESULT_OK that shouldOverrideUrlLoading sets on a
		// successful login.
		setResult(RESULT_CANCELED);
		finish();
	}

	private class WebViewOverrideClient extends WebViewClient {

		/**
		 * Both are in milliseconds. If a page finishes without a recorded start, its latency is
		 * measured from 0.
		 */
		private long pageLoadStart = 0;
		private long pageLoadEnd = 0;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			String urlOverride = url;
			AmazonEngine httpEngine = AmazonEngine.getInstance();
			Activity ctx = LoginActivity.this;
			Logger.d("APP-DEBUG", "New URL requested:" + url);
			Logger.d("APP-DEBUG", "Endpoint:" + httpEngine.getEndpoint());
			if (NetworkUtil.hasConnection(ctx)) {
				if (url.contains("https://#refresh")) {
					if (httpEngine.isUserLoggedIn(ctx)) {
						urlOverride = httpEngine.getRentalListURL();
					} else {
						urlOverride = httpEngine.getLoginURL();
					}
				}else if(isLoginSuccessUrl(url)){
					//successful login..now close the stage..and save something..
					httpEngine.setUserLoggedIn(ctx, true);
					Intent returnIntent = new Intent();
					LoginActivity.this.setResult(RESULT_OK,returnIntent);     
					LoginActivity.this.finish();
					return true;
				}else if(!url.contains("/ap/signin") &&
						 !url.contains("/gp/aw/rentallist/nativeAppEntrypoint.html")){
					Logger.d("APP_DEBUG", "Should open in browser:" + url);					
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return true;
				}
				// Load new URL
				webView.loadUrl(urlOverride);
			} else {
				String defaultHTML = httpEngine.getLocalisedReloadPage();				 
				webView.loadData(defaultHTML, "text/html", "UTF-8");
			}
			return true; // The load was made above, in place of the requested one.
		}

		private boolean isLoginSuccessUrl(String url) {
			Uri uri = Uri.parse(url);
			return "x-com-velrevel".equalsIgnoreCase(uri.getScheme())
					&& "success".equalsIgnoreCase(uri.getHost());
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap b) {			
			pageLoadStart = System.currentTimeMillis();
		}

		@Override
		public void onPageFinished(WebView webView, String url){
			super.onPageFinished(webView, url);
			webView.requestFocus(View.FOCUS_DOWN);
			pageLoadEnd  = System.currentTimeMillis();
			// Integer division truncates, so a 1999 ms load logs as 1 secs.
			Logger.d("APP-DEBUG", "Page Latency:"+(pageLoadEnd-pageLoadStart)/1000+ " secs.");
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(url);
			Logger.d("APP-DEBUG", "Login Cookie present:"+(cookie != null));

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Logger.d("APP-DEBUG", "Error Loading URL,"+description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}
}
