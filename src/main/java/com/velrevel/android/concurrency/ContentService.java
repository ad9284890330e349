package com.velrevel.android.concurrency;

import com.velrevel.android.model.Product;
import com.velrevel.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Handles submitting asynchronous content requests for a given category.
 * Used to support 'parallel' product list requests.
 */
public class ContentService
{
	private static final int SHUTDOWN_WAIT_SECONDS = 60;
	
	private ExecutorService executorService;
	private CompletionService<List<Product>> completionService;
	
	/**
	 * Submits one task per URL to a fresh pool, blocks until one result per URL has been taken
	 * or the calling thread is interrupted, then shuts the pool down. Each call replaces the
	 * executor fields, so one instance must not run this concurrently. An empty list returns an
	 * empty map.
	 */
	public Map<String,List<Product>> submitRequests( List<String> requestURLs )
	{
		executorService = Executors.newCachedThreadPool();
		completionService = new ExecutorCompletionService<List<Product>>(executorService);
	
		Map<String,List<Product>> urlToProductMap = new HashMap<String, List<Product>>();
		
		// Each result is stored under the URL of its own task, whatever order the tasks finish in.
		Map<Future<List<Product>>,String> futureToURLMap = new HashMap<Future<List<Product>>, String>();
		
		// Works on a copy so the caller's list is left unchanged.
		List<String> urlsToSubmit = new ArrayList<String>();
		urlsToSubmit.addAll(requestURLs);
		
		do
		{
			// Add pending requests to the thread pool for execution.
			// Iterator has to be used so that we can remove urls which are accepted for 
			// execution from the urlsToSubmit collection. If an entry is removed from a collection
			// while iterating over it without using the iterator's remove method,
			// a ConcurrentModificationException is thrown.
			ListIterator<String> urlListIterator = urlsToSubmit.listIterator();
			while( urlListIterator.hasNext())
			{
				String url = urlListIterator.next();
				GetProductListTask task = new GetProductListTask(url);
				try
				{
					futureToURLMap.put(completionService.submit(task), url);
					urlListIterator.remove();
				}
				catch(RejectedExecutionException e)
				{
					// Rejected urls stay in the list and are retried on the next pass.
				}
			}
			
		} while(urlsToSubmit.size() > 0);
		
		// Blocking algorithm until all products arrive.
		for( String url : requestURLs )
		{
			try 
			{
				// One take per requested URL matches the number of tasks submitted. A task that
				// throws leaves no entry in the map.
				Future<List<Product>> resultList = completionService.take();
				List<Product> resultProductList = resultList.get(); 
				urlToProductMap.put(futureToURLMap.get(resultList), resultProductList);
			} 
			catch (InterruptedException e) 
			{
				Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
				// Restores the interrupt flag and stops waiting; the map holds the results taken so far.
				Thread.currentThread().interrupt();
				break;
			}
			catch (ExecutionException e) 
			{
				Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
			}
		}
		
		try 
		{
			executorService.shutdownNow();
			if (!executorService.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS)) 
			{
				executorService.shutdownNow();
				if (!executorService.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS ))
					Logger.e("APP_DEBUG", "Pool did not terminate");
			}   
		} 
		catch (InterruptedException e) 
		{
			Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
			executorService.shutdownNow();
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
		
		return urlToProductMap;
	}
}
