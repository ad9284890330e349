/*
 * A thread that downloads one genre's product list and reports it to a listener, passing back the
 * category, genre and URL it was built with so one listener can serve many fetchers.
 */
package com.velrevel.android.net;

import com.velrevel.android.model.Product;
import com.velrevel.android.view.GenresFragment;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Background thread intended to retrieve product listings.
 */
public class GenreProductListFetcher extends Thread 
{
	private final String topCategory;
	private final String genre;
	private final String productListURL;
	private final ProductListListener listener;
	private final AmazonEngine engine = AmazonEngine.getInstance();
		
	public GenreProductListFetcher( String category, String genre, String url, ProductListListener listener )
	{
		this.topCategory = category;
		this.genre = genre;
		this.productListURL = url;
		this.listener = listener;
	}
	
	public String getURL()
	{
		return productListURL;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final void run() 
	{
		// Both callbacks run on this fetching thread, not the UI thread; only an IOException is
		// reported as a failure, with its toString and message.
		try
		{
			ArrayList<Product> products = (ArrayList<Product>) engine.requestCategoryProductList(productListURL).get(GenresFragment.EXTRA_GENRE_PRODUCTS);
			listener.productListDownloaded(topCategory, genre, productListURL, products);
		}
		catch (IOException ex)
		{
			listener.productListDownloadFailed(topCategory, genre, ex.toString(), ex.getMessage());
		}
	}
}
