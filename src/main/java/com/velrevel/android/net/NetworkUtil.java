/*
 * Reports whether the active network is connected, as a ConnectivityManager type, as readable text
 * or as a boolean; all three read the same NetworkInfo.
 */
package com.velrevel.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the state of the active network.
 */
public class NetworkUtil 
{
	public static final int TYPE_NOT_CONNECTED = -1;

	/**
	 * The ConnectivityManager type of the connected active network, or TYPE_NOT_CONNECTED.
	 */
	public static int getConnectivityStatus(Context context)
	{
		// A network that exists but is not connected, for example still connecting, counts as not
		// connected.
		NetworkInfo activeNetwork = getActiveNetwork(context);
		if (activeNetwork != null && activeNetwork.isConnected())
			return activeNetwork.getType();
		return TYPE_NOT_CONNECTED;
	}

	public static String getConnectivityStatusString(Context context)
	{
		NetworkInfo activeNetwork = getActiveNetwork(context);
		if (activeNetwork != null && activeNetwork.isConnected())
			return activeNetwork.getTypeName() + " connected";
		return "Not connected to Internet";
	}

	public static boolean hasConnection(Context context)
	{
		return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
	}

	private static NetworkInfo getActiveNetwork(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network, which both callers check.
		return cm.getActiveNetworkInfo();
	}
}
