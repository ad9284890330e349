package com.velrevel.android.net;

/**
 * Used by API to provide callback when asynchronous requests were successful / failed.
 * 
 *
 * @param <R>
 */
public interface AsyncNotificationListener<R>
{
	/**
	 * Called when operation is successful.
	 * @param result
	 */
	public void onSuccess( R result );
	
	/**
	 * Called if operation failed.
	 * @param cause
	 * @param UIMessage
	 */
	public void onFailure( Exception cause, String UIMessage );
}
