package com.velrevel.android.net;

import com.velrevel.android.model.Product;

import java.util.ArrayList;

/**
 * Implemented by classes that want to be updated when product listings have finished downloading.
 */
public interface ProductListListener 
{
	public void productListDownloaded(String topCategory, String genre, String url, ArrayList<Product> products);
	/**
	 * The failure reports the exception as a String, not as an Exception object.
	 */
	public void productListDownloadFailed( String topCategory, String genre, String exception, String message );
}
