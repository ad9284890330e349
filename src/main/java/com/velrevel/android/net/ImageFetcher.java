package com.velrevel.android.net;

import com.velrevel.android.utils.Logger;

import java.io.IOException;

/**
 * Retrieves image data in a background thread.
 */
public class ImageFetcher extends Thread 
{
	private final AmazonEngine engine = AmazonEngine.getInstance();
	private final String imageURL;
	private ImageDownloadListener listener;

	public ImageFetcher( String imageURL, ImageDownloadListener listener )
	{
		this.imageURL = imageURL;
		this.listener = listener;
	}
	
	@Override
	public final void run() 
	{
		// The listener may be null and is then skipped. An IOException is logged and reported to it.
		try 
		{
			byte imageData[] = engine.getBytes(imageURL);
			
			if( listener != null )
				listener.imageDidFinishDownloading(imageURL, imageData);
		} 
		catch (IOException ex) 
		{
			Logger.e("APP_DEBUG", "Exception:" + ex.getMessage());
			if( listener != null )
				listener.imageDownloadDidFailWithError(imageURL, ex.getMessage());
		}
	}
}
