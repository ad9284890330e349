package com.velrevel.android.net;

/**
 * Callbacks arrive on the downloading thread, since ImageFetcher calls them from run, not on the
 * UI thread.
 */
public interface ImageDownloadListener 
{
	/**
	 * Called if the image has been successfully downloaded. 
	 * @param imageURL - url of the image.
	 * @param image - image data.
	 */
	public void imageDidFinishDownloading( String imageURL, byte[] image );
	
	/**
	 * Called if an error occurred while downloading the product image.
	 * @param imageURL - url of the image.
	 * @param errMsg - extra contextual information.
	 */
	public void imageDownloadDidFailWithError( String imageURL, String errMsg);
}
