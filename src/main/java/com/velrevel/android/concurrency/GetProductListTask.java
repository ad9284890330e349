/*
 * A Callable that fetches one product list URL through the engine and returns the list stored
 * under the genres products key; any exception reaches the caller wrapped by Future.get.
 */
package com.velrevel.android.concurrency;

import com.velrevel.android.model.Product;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.view.GenresFragment;

import java.util.List;
import java.util.concurrent.Callable;

public class GetProductListTask implements Callable<List<Product>> 
{
	private String productListURL;
	
	public GetProductListTask(String productListURL)
	{
		this.productListURL = productListURL;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Product> call() throws Exception
	{
		return (List<Product>) AmazonEngine.getInstance().requestCategoryProductList(productListURL).get(GenresFragment.EXTRA_GENRE_PRODUCTS);
	}
}
