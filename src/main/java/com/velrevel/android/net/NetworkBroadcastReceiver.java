/*
 * Watches connectivity and Wi-Fi state broadcasts for an activity that is also a NetworkListener,
 * showing a no-network dialog when the connection drops and hiding it when it returns.
 * registerForNetworkActivities must run first: it registers the receiver and builds the dialog,
 * and onReceive ignores broadcasts until then. The dialog flag makes each transition report once,
 * so the listener hears connectionUp only after a connectionDown.
 */
package com.velrevel.android.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.velrevel.android.R;
import com.velrevel.android.utils.Logger;

/**
 * Receives network connectivity updates (Up/Down) etc.
 */
public class NetworkBroadcastReceiver<T extends Activity & NetworkListener> extends BroadcastReceiver
{
	private T listener;
	private boolean isRegistered;
	/**
	 * True while the dialog is showing; gates both events so repeated broadcasts of the same state
	 * do nothing.
	 */
	private boolean isNoConnectionDialogDisplayed;
	private AlertDialog networkErrorDialog;
	
	public NetworkBroadcastReceiver( T handler )
	{
		listener = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if((intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) && listener != null)
        {   	
			// Get connection type.
       		String statusStr = NetworkUtil.getConnectivityStatusString(context);
       		int status = NetworkUtil.getConnectivityStatus(context);
       		
 			// Locks on this, the same monitor as the synchronized register and unregister methods,
 			// so a broadcast cannot act on a receiver midway through unregistering.
 			synchronized ( this )
 			{
        		if(isRegistered)
        		{
        			if(status == NetworkUtil.TYPE_NOT_CONNECTED )
        			{
        				sendConnectionDownEvent( statusStr );
        			}
        			else
        			{
        				sendConnectionUpEvent( statusStr, status );
        			}
        		}
 			}		
        }
	}
	
	/**
	 * Registers for notifications of network activities.
	 */
	public synchronized void registerForNetworkActivities()
	{
		if( !isRegistered )
		{
			IntentFilter inf = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			IntentFilter wif = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
			// Two registrations of the same receiver; the single unregisterReceiver call removes
			// both.
			listener.registerReceiver(this, inf);
			listener.registerReceiver(this, wif);
			isRegistered = true;	
			// The dialog is built once per registration, with the activity as its context.
			networkErrorDialog = createAlertDialog();
		}
	}
	
	/**
	 * Unregisters for network notifications.
	 */
	public synchronized void unRegisterForNetworkActivities()
	{
		if( isRegistered )
		{
			if( networkErrorDialog != null )
			{
				networkErrorDialog.dismiss();
				networkErrorDialog = null;
			}
			// The dialog is gone, so the next registration shows its own on the next disconnect.
			isNoConnectionDialogDisplayed = false;
			isRegistered = false;
			listener.unregisterReceiver(this);
		}
	}
	
	private void sendConnectionUpEvent( String statusString, int type )
	{
		if( isNoConnectionDialogDisplayed )
		{
			Logger.d("APP_DEBUG", "Remove No Connection Dialog:" + statusString);
			isNoConnectionDialogDisplayed = false;
			// hide keeps the dialog so a later drop can show it again; it is dismissed only on
			// unregistration.
			networkErrorDialog.hide();
			listener.connectionUp( statusString, type );
		}
	}
		
	private void sendConnectionDownEvent( String statusString )
	{
		if( !isNoConnectionDialogDisplayed )
		{
			Logger.d("APP_DEBUG", "Display No Connection Dialog:" + statusString);
			isNoConnectionDialogDisplayed = true;
			networkErrorDialog.show();
			listener.connectionDown(statusString);
		}
	}
	
	private AlertDialog createAlertDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(listener);
		alertDialogBuilder.setTitle(R.string.no_network_title);
		alertDialogBuilder.setMessage(R.string.no_network_description);
		// Not cancelable, so the dialog stays until connectivity returns or the receiver
		// unregisters.
		alertDialogBuilder.setCancelable(false);
		AlertDialog dialog = alertDialogBuilder.create();
		
		return dialog;
	}
}
