/*
 * Command-line helper that fetches URLs and logs each response's status, headers and body line by
 * line. main installs a process-wide cookie manager that accepts all cookies, then calls fetch for
 * every argument and for each line read from standard input. Cookies set by one response are
 * therefore sent with later requests in the same run.
 */
package com.velrevel.android.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches http utl's and stores retrieved cookies
 * 
 * Use main method to test reuqests/responses making use 
 * of cookies in simple java class (i.e without emulator etc)
 */
public class HttpURLFetcher {

	public static void fetch(String aURL) {
		InputStream in = null;
		try {
			URL url = new URL(aURL);

			// read the response and status code
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();  	
			in = conn.getInputStream();  	
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			int status  = conn.getResponseCode();
			Logger.d("APP_DEBUG","Status = "+status);
			// read headers
			Logger.d("APP_DEBUG","Headers-------start-----");
			int i = 1;
			// Header index 0 holds the status line, whose key is null, so the loop starts at 1 and
			// stops at the first missing key.
			while (true) {
				String key = conn.getHeaderFieldKey(i);
				if (key == null) break;
				Logger.d("APP_DEBUG",key + ":" + conn.getHeaderField(i));
				i++;
			}
			Logger.d("APP_DEBUG","Headers-------end-----");
			// read response stream
			Logger.d("APP_DEBUG","Content-------start-----");
			while (true) {
				String line = reader.readLine();
				if (line == null) break;
				Logger.d("APP_DEBUG",line);
			}
			Logger.d("APP_DEBUG","Content-------end-----");
		} catch (Exception e) {
			Logger.e("APP_DEBUG","Exception:"+e.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				Logger.e("APP_DEBUG","Exception:"+e.getMessage());
			}
		}
	}

	public static void main(String[] args) {
		CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );

		for (int i = 0; i < args.length; i ++) {
			fetch(args[i]);
		}

		// read further URLs from standard input
		InputStreamReader isr = new InputStreamReader(System.in);
		BufferedReader reader = new BufferedReader(isr);

		try {

			String prompt = "> ";
			System.out.print(prompt);

			// Loops until end of input, printing the prompt again after each fetch.
			while (true) {
				String line = reader.readLine();
				if (line == null) break;
				fetch(line);
				System.out.print(prompt);
			}
		} catch (IOException e) {
			Logger.e("APP_DEBUG","Exception:"+e.getMessage());
		}

	}
}
