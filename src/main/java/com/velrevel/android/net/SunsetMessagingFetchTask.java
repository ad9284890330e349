/*
 * An AsyncTask that downloads the sunset message document from the URL given as its first
 * parameter, parses it through the UserMessageService on the background thread, and reports the
 * result to the listener on the UI thread. A null message means failure, and onFailure then
 * receives the stored IOException, which is null when parsing gave no message.
 */
package com.velrevel.android.net;

import android.os.AsyncTask;

import com.velrevel.android.model.UserSunsetMessage;
import com.velrevel.android.service.UserMessageService;
import com.velrevel.android.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Used to asynchronously retrieve the VelreVel user sunset messages.
 */
public class SunsetMessagingFetchTask extends AsyncTask<String, Integer, UserSunsetMessage>
{
	private final AsyncNotificationListener<UserSunsetMessage> listener;
	private final UserMessageService userMessageService;
	/**
	 * Set only by an IOException in doInBackground and read later in onPostExecute.
	 */
	private Exception exception;
	
	/**
	 * Retrieves VelreVel user sunset messages.
	 */
	SunsetMessagingFetchTask(AsyncNotificationListener<UserSunsetMessage> listener, UserMessageService userMessageService)
	{
		this.userMessageService = userMessageService;
		this.listener = listener;
	}
	
	@Override
	protected UserSunsetMessage doInBackground(String... params) 
	{
		// Only the first parameter is used; executing with no arguments throws
		// ArrayIndexOutOfBoundsException.
		String sunSetURL = params[0];
		StringBuilder sb = new StringBuilder();
		String data = null;
		InputStream is = null;
		UserSunsetMessage userMessage = null;
		DefaultHttpClient httpClient = null;
		
		try
		{
	        httpClient = new DefaultHttpClient();    
	        ClientConnectionManager mgr = httpClient.getConnectionManager(); 
	        HttpParams httpParams = httpClient.getParams(); 
	        // Rebuilds the client on a ThreadSafeClientConnManager, reusing the default client's
	        // parameters and scheme registry. The default client's manager is not used again.
	        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, mgr.getSchemeRegistry()), httpParams);
	        mgr.shutdown();
	        
	    	HttpGet request = new HttpGet(sunSetURL);  
	    	HttpResponse response = httpClient.execute(request);
	    	
	    	// After cancellation the body is not read; AsyncTask then calls onCancelled instead of
	    	// onPostExecute, so the listener hears nothing.
	    	if (isCancelled()) 
	    		return null;  
	    		
	    	is = response.getEntity().getContent();
	    	
	    	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));	    	
	    	String line = null;
	    	
	    	// readLine drops line terminators, so a body with lines "a" and "b" is joined as "ab".
	    	while ((line = bufferedReader.readLine()) != null) 	 
	    	{
	    		sb.append(line);
	    	}
	    	
	    	data = sb.toString();
		}
		catch(IOException ex )
		{
			exception = ex;
			return null;
		}
		finally
		{ 	
	    	// Runs on success, failure and the cancelled return alike, closing the stream and
	    	// shutting down the client's connection manager.
	    	if (is != null) 
	    	{
		        try 
		        {
		        	is.close();
		        } 
		        catch (IOException e) 
		        {
		        	Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
		        }
		    }
	    	if (httpClient != null)
	    		httpClient.getConnectionManager().shutdown();
		}
		
		// data stays null only when an IOException returned early, so parsing runs whenever the
		// body was read, even when it is empty.
		if (data != null)    	
			userMessage = userMessageService.parseMessage(data);
		
		return userMessage;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		// Not used.
	}
	
	@Override
	protected void onPostExecute(UserSunsetMessage userMessage) 
	{
		if( listener != null )
		{
			if( userMessage != null )
			{
				listener.onSuccess(userMessage);
			}
			else
			{
				listener.onFailure(exception, "Unable to retrieve sunset message.");
			}
		}
	}
}
