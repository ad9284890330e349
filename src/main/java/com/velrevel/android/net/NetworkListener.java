package com.velrevel.android.net;

/**
 * Defines interface for classes which need to be notified on network availability.
 */
public interface NetworkListener 
{
	/**
	 * Called when connection is down.
	 * @param connectionType : string name for the connection status.
	 */
	public void connectionDown( String connectionType);
	
	/**
	 * Called when connection is up.
	 * @param connectionType : string name for connection.
	 * @param networkType : type of connection that was achieved. 
	 */
	public void connectionUp( String connectionType, int networkType );
}
