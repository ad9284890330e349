/*
 * Sets up cookie handling at startup and exposes the application context through static helpers.
 * onCreate makes WebView accept cookies and installs a cookie manager proxy accepting all cookies
 * as the process-wide CookieHandler. hasConnection and getWebEnvironment read the stored context,
 * so they depend on onCreate having run.
 */
package com.velrevel.android.view;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.velrevel.android.net.NetworkUtil;
import com.velrevel.android.utils.Logger;
import com.velrevel.android.web.WebkitCookieManagerProxy;

import java.net.CookieHandler;
import java.net.CookiePolicy;

public class VelreVelApplicationDelegate extends Application {

	/**
	 * Null until onCreate assigns it.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager.getInstance().setAcceptCookie(true);
		WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(
				null, CookiePolicy.ACCEPT_ALL);
		// Sets the default CookieHandler, which java.net connections that consult it, such as
		// HttpURLConnection, then use for their cookies.
		CookieHandler.setDefault(coreCookieManager);
		context = getApplicationContext();
	}

	public static boolean hasConnection() {
		return NetworkUtil.hasConnection(getAppContext());
	}

	public static Context getAppContext() {
		return context;
	}

	/**
	 * Reads the "webenv" entry from the application's manifest meta-data. If the lookup fails or
	 * there is no meta-data bundle, "prod" is returned; a bundle without the key gives null.
	 */
	public static String getWebEnvironment() {
		String env = "prod";
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			env = ai.metaData.getString("webenv");
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.e("APP_DEBUG", "Exception:" + ex.getMessage());
		} catch (NullPointerException ex) {
			Logger.e("APP_DEBUG", "Exception:" + ex.getMessage());
		}
		return env;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
