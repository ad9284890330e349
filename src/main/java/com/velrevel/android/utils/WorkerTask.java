/*
 * Fetches web pages over HTTP on a background thread: doInBackground runs connectGET on each given
 * URL in turn and joins the bodies into one string, which onPostExecute hands to Logger.
 * connectGET follows Location redirects itself, using a fresh DefaultHttpClient for each hop, and
 * convertStreamToString reads the final body line by line. connectPOST sends a form with the
 * cookies field as its Cookie header, then replaces that field from the reply; connectGET never
 * reads or writes the field. testURConnection fetches one URL through URLConnection and passes its
 * headers and lines to Logger.
 */
package com.velrevel.android.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;

public class WorkerTask extends AsyncTask<String, Void, String> {

	/**
	 * Sent as the User-Agent header by both connectGET and connectPOST.
	 */
	private final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Starts as null and changes only through setCookies, which connectPOST calls after each
	 * request that executes.
	 */
	private String cookies;

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(String... urls) {

		// Bodies are appended in URL order. A URL whose fetch throws adds nothing and the loop
		// goes on, so with two URLs where the first fails the result is just the second body. With
		// no URLs the result is empty.
		String responseStr = "";
		for (String url : urls) {
			Logger.d("APP_DEBUG", "Getting the url:" + url);

			try {
				responseStr = responseStr + connectGET(url);
			} catch (Exception e) {
				Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
			}

		}
		return responseStr;
	}

	@Override
	protected void onProgressUpdate(Void... values) {

	}

	@Override
	protected void onPostExecute(String result) {
		Logger.d("APP-DEBUG", ">>>" + result);
	}

	protected void onPostExecute() {

	}

	public void testURConnection(String fullURL) {
		BufferedReader in = null;
		try {
			URL amazon = new URL(fullURL);
			URLConnection conn = amazon.openConnection();
			// Reading the header map opens the connection, and the same connection then supplies
			// the body stream.
			Map<String, List<String>> map = conn.getHeaderFields();
			for (Map.Entry<String, List<String>> entry : map.entrySet()) {
				Logger.d("APP_DEBUG", "Key : " + entry.getKey() + " ,Value : " + entry.getValue());
			}
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null)
				Logger.d("APP_DEBUG", inputLine);
		} catch (MalformedURLException e) {
			Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
		} catch (IOException e) {
			Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
		} finally {
			// in is still null if the URL or the connection failed before the reader was made,
			// hence the check.
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
			}
		}
	}

	/**
	 * Posts urlParameters as a form-encoded body with the stored cookies, then replaces the stored
	 * cookies with the value of the first Set-Cookie header of the reply.
	 */
	public void connectPOST(String loginPostURL, List<NameValuePair> urlParameters) throws IOException {

		HttpClient client = new DefaultHttpClient();
		HttpPost httpPostRequest = new HttpPost(loginPostURL);
		httpPostRequest.setHeader("Accept-Language", "en-US,en;q=0.5");
		httpPostRequest.setHeader("Cookie", getCookies());
		httpPostRequest.setHeader("Connection", "keep-alive");
		httpPostRequest.setHeader("User-Agent", USER_AGENT);
		// The pairs are encoded as name=value joined by &, in list order.
		UrlEncodedFormEntity encoded = new UrlEncodedFormEntity(urlParameters);
		httpPostRequest.setEntity(encoded);
		HttpResponse httpResponse = client.execute(httpPostRequest);
		Logger.d("APP_DEBUG", "Response Code : " + httpResponse.getStatusLine().getStatusCode());
		// Only the first Set-Cookie header is kept and later ones are dropped. A reply with none
		// sets the stored value to an empty string rather than keeping the old one.
		setCookies((httpResponse.getFirstHeader("Set-Cookie") == null) ? "" : httpResponse.getFirstHeader("Set-Cookie").getValue());
		BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		StringBuffer result = new StringBuffer();
		String line = "";
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}
		rd.close();
		// Each call builds its own client, so shutting down its connection manager releases only
		// this call's connections.
		client.getConnectionManager().shutdown();
	}

	// HTTP GET request, following Location redirects manually
	public String connectGET(String url) throws ClientProtocolException, IOException {
		boolean redirectsExists = true;
		String redirectURL = url;
		HttpResponse response;
		HttpClient httpclient;
		int redirects = 0;
		// Each pass builds a new client with its own redirect handling off, so every Location
		// header is followed here by hand, up to MAX_REDIRECTS times; one more throws. Each
		// redirect's client is shut down before the next pass.
		do {
			httpclient = new DefaultHttpClient();
			// With the client's own redirect handling off, a 3xx reply comes back as it is, so its
			// Location header can be read below.
			httpclient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
			// Each hop gets a new client with its own cookie store, so cookies set by one hop are
			// not sent on the next.
			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
			// Read back after each redirect as the limit: with 5, the sixth Location header
			// throws.
			httpclient.getParams().setParameter(ClientPNames.MAX_REDIRECTS, 5);
			new HttpHost(redirectURL);
			HttpGet httpGetRequest = new HttpGet(redirectURL);
			httpGetRequest.addHeader("User-Agent", USER_AGENT);
			httpGetRequest.setHeader("Accept-Language", "en-US,en;q=0.5");
			httpGetRequest.setHeader("Connection", "keep-alive");
			httpGetRequest.setHeader("Content-Type", "UTF-8");
			response = httpclient.execute(httpGetRequest);
			Header[] headers = response.getHeaders("Location");
			if (headers != null && headers.length > 0) {
				redirectsExists = true;
				Logger.d("APP_DEBUG", "..will be redirecting.");
				// When a reply carries several Location headers, the last one wins.
				for (int index = 0; index < headers.length; index++) {
					Header header = headers[index];
					redirectURL = header.getValue();
				}
				httpclient.getConnectionManager().shutdown();
				// The connection manager is already shut down here, but the client's params object
				// can still be read.
				if (++redirects > httpclient.getParams().getIntParameter(ClientPNames.MAX_REDIRECTS, 0))
					throw new ClientProtocolException("Maximum redirects exceeded: " + redirects);
			} else {
				redirectsExists = false;
			}

			Logger.i("APP-DEBUG", response.getStatusLine().toString());

		} while (redirectsExists);

		// response is the last, non-redirect reply, and httpclient is the one client that has not
		// been shut down yet.
		HttpEntity entity = response.getEntity();
		String result = "";
		if (entity != null) {
			InputStream instream = entity.getContent();
			result = convertStreamToString(instream);
			instream.close();
		}
		httpclient.getConnectionManager().shutdown();
		return result;
	}

	/**
	 * @return the cookies
	 */
	public String getCookies() {
		return cookies;
	}

	/**
	 * @param cookies
	 *            the cookies to set
	 */
	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	/**
	 * Each line gets a trailing newline, so a body without a final newline gains one and CRLF
	 * endings become LF. An IOException partway through keeps the lines already read.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException ex) {
			Logger.e("APP_DEBUG", "Exception:" + ex.getMessage());
		} finally {
			try {
				// Closes the stream the caller passed in, not just the reader.
				is.close();
			} catch (IOException ex) {
				Logger.e("APP_DEBUG", "Exception:" + ex.getMessage());
			}
		}

		return sb.toString();
	}

}
