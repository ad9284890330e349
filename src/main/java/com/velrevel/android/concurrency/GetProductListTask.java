package com.velrevel.android.concurrency;

import com.velrevel.android.model.Product;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Callable so ContentService can run it through its CompletionService; the URL is fixed at
 * construction.
 */
public class GetProductListTask implements Callable<List<Product>> 
{
	private String productListURL;
	
	public GetProductListTask(String productListURL)
	{
		this.productListURL = productListURL;
	}

	@Override
	public List<Product> call() throws Exception
	{
		return null;
	}
}
