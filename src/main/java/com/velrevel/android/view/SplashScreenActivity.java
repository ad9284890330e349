package com.velrevel.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.velrevel.android.R;
import com.velrevel.android.model.Category;
import com.velrevel.android.model.UserSunsetMessage;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.net.AmazonEngine.Marketplaces;
import com.velrevel.android.net.AsyncNotificationListener;
import com.velrevel.android.net.CacheManager;
import com.velrevel.android.net.NetworkBroadcastReceiver;
import com.velrevel.android.net.NetworkListener;
import com.velrevel.android.utils.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Launch activity that presents a Loading screen. 
 * 1. Fires the Browse root category request in the background. 
 * 2. If the country is set, presents a message offering to open the country's app (sunset message).
 */
public class SplashScreenActivity extends Activity implements NetworkListener, AsyncNotificationListener<UserSunsetMessage> {

	
	/** Dialog box to notify that we couldn't load information from server. */
	private AlertDialog contentErrorDialog;
	
	/**
	 * Set while the country chooser dialog is up, so that onResume does not stack a second chooser
	 * on top of it.
	 */
	private boolean countryChooserVisible = false;
    
	private NetworkBroadcastReceiver<SplashScreenActivity> neManager;
	
	/**
	 * Hard-coded German texts, used only when the stored country matches the DE marketplace code.
	 * The UK dialog uses string resources instead.
	 */
	private static final String SUNSET_MESSAGE_STRING_DE = "Neue Version erh\u00e4ltlich";
	private static final String SUNSET_OK_STRING_DE = "Aktualisieren";
	private static final String SUNSET_CANCEL_STRING_DE = "Sp\u00e4ter";
	
	/**
	 * While true, onResume skips the fetch. Either sunset button clears it, and "Later" then
	 * starts the fetch itself.
	 */
	private boolean sunsetMessageVisible = false;
	
	/** The root category fetch that is running, or null; only one runs at a time. */
	private AsyncTask<String, Integer, List<Category>> fetchContentAsyncTask;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.unable_to_retrieve_information);
        alertDialogBuilder.setMessage(R.string.do_you_want_to_retry);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.refresh, 
        					new DialogInterface.OnClickListener()
			        	    {	
		           					public void onClick(DialogInterface dialog,int id)
		           					{
		           						fireBackgroundFetch();
		           					}
								}
        );
        		
       
        // create alert dialog
        contentErrorDialog = alertDialogBuilder.create();
        
        //Network viewer
        neManager = new NetworkBroadcastReceiver<SplashScreenActivity>(this);
		// A connectionUp callback starts a background fetch unless one runs or a dialog waits for
		// the user. Unregistered in onStop.
		neManager.registerForNetworkActivities();
       
        setContentView(R.layout.activity_splashscreen);

        AmazonEngine amazonEngine = AmazonEngine.getInstance();
        boolean isCountryPreferenceSet = amazonEngine.isCountrySet(this);
        // A SIM country of "GB" or a UK or DE marketplace code is stored as that marketplace and
        // skips the chooser. Any other value, or null, shows the chooser.
        if(!isCountryPreferenceSet){
			//Try the SIM card country
			String locationCountryCode = CacheManager.getCountryFromSIMCard(SplashScreenActivity.this);
			// If not able to, or the country isn't supported, present the country chooser.
			if(locationCountryCode == null || !(locationCountryCode.equalsIgnoreCase("GB") || locationCountryCode.equalsIgnoreCase(Marketplaces.UK.getCode()) || locationCountryCode.equalsIgnoreCase(Marketplaces.DE.getCode()))){
				Logger.d("APP_DEBUG", "Need to present country chooser");
				presentCountryChooser();
			}
			else{
				amazonEngine.setCountryPreference(this, locationCountryCode.equalsIgnoreCase(Marketplaces.DE.getCode()) ? Marketplaces.DE.getCode() : Marketplaces.UK.getCode());
			}
		}
		else{
			// With a stored country, the sunset dialog comes first and the fetch waits for "Later"
			// or for onResume.
			presentSunsetMessage();
		}
    }
    
    private void presentCountryChooser(){
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.changing_country_title);
        alertDialogBuilder.setCancelable(false);
        
        final List<Marketplaces> countries = AmazonEngine.getInstance().getSupportedCountries();
        Logger.d("APP_DEBUG", "Presenting Country Chooser");
        String[] displayedCountries = AmazonEngine.getInstance().getMarketplaceCodes();
        // The picked index reads from getSupportedCountries, so that list must match
        // getMarketplaceCodes in order and length.
        alertDialogBuilder.setItems(displayedCountries, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					Logger.d("APP_DEBUG", "Lang set, will be firing the background task if network available."+countries.get(which).getCode());
       				// Set Marketplace preference in terms of Marketplaces values.
       				AmazonEngine.getInstance().setCountryPreference(SplashScreenActivity.this, countries.get(which).getCode());
       				AmazonEngine.getInstance().setCountryPreferencePresented(SplashScreenActivity.this);
       				countryChooserVisible = false;
       				//Fire background task
       				fireBackgroundFetch();
			}});
        	
        // Set before show() so a resume that runs while the dialog is open sees it as already
        // visible.
        countryChooserVisible = true;
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
    
    private void presentSunsetMessage(){
    	String APP_ID_DE = "com.velrevel.lovefilmde";
    	String APP_ID_UK = "com.velrevel.lovefilmuk";


    	String currentCountry = AmazonEngine.getInstance().getCountryPreference(SplashScreenActivity.this);
    	
    	// Country codes compare case-insensitively.
    	final boolean deCountry = currentCountry.equalsIgnoreCase(Marketplaces.DE.getCode());
    	// "GB" counts as UK, as does the UK marketplace code.
    	final boolean ukCountry = currentCountry.equalsIgnoreCase(Marketplaces.UK.getCode()) || currentCountry.equalsIgnoreCase("GB");
    	
    	// Any non-DE country gets the UK app id. Countries that are neither DE nor UK return below
    	// before this id is used.
    	final String selectedAppId = deCountry?APP_ID_DE:APP_ID_UK;
    	
    	DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id)
	        {
	           sunsetMessageVisible = false;
	           openApp(selectedAppId);
	        }
    	};
    	
    	DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id)
	        {
	           sunsetMessageVisible = false;
	           fireBackgroundFetch();
	        }
    	}; 
    		
    	AlertDialog.Builder velrevelBuilder = null;
    	
    	// A stored country that is neither DE nor UK falls back to the chooser, and no dialog is
    	// built.
    	if(deCountry || ukCountry){
    		velrevelBuilder = new AlertDialog.Builder(SplashScreenActivity.this).setCancelable(false);
    	}
    	else{
    		Logger.e("country", "Executing presentSunsetMessage but country is not set!");
    		presentCountryChooser();
    		return;
    	}
    	
    	if(deCountry){
    		velrevelBuilder.setMessage(SUNSET_MESSAGE_STRING_DE);
    		velrevelBuilder.setPositiveButton(SUNSET_OK_STRING_DE,okClickListener);
	    	velrevelBuilder.setNegativeButton(SUNSET_CANCEL_STRING_DE, cancelClickListener);
    	}
    	
    	if(ukCountry){
    		velrevelBuilder.setMessage(R.string.sunset_message);
    		velrevelBuilder.setPositiveButton(R.string.sunset_ok,okClickListener);
	    	velrevelBuilder.setNegativeButton(R.string.sunset_cancel, cancelClickListener);
    	}
    	
    	sunsetMessageVisible = true;
    	
    	AlertDialog alert = velrevelBuilder.create();
        alert.show();
    	
    }
    
    private void openApp(String APP_ID) {
    	 // Opens the installed app if it has a launch intent. Otherwise it tries the Play Store
    	 // app, then the Play Store web page.
    	 Intent launchIntent = getPackageManager().getLaunchIntentForPackage(APP_ID);
    	 if(launchIntent!=null)
    	 {
             startActivity(launchIntent);
       	 }
    	 else
    	 {
    		 Context mContext = getApplicationContext();
    		 Intent intent = new Intent(Intent.ACTION_VIEW);
    		    intent.setData(Uri.parse("market://details?id="+APP_ID));   

    		    // Query the Market to find a list of apps that purport to handle this intent
    		    List<ResolveInfo> appsList = mContext.getPackageManager().queryIntentActivities(intent, 
    		        0);
    		    // Look for the Market package in the list of packages that can handle this intent
    		    boolean resolved = false; 
    		    for(ResolveInfo info : appsList) {
    		        // Only the com.android.vending handler is targeted, with an explicit
    		        // component, so no app picker appears.
    		        if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
    		            // Create a component with the Market's package and activity names
    		            ComponentName componentName = new ComponentName(
    		                info.activityInfo.applicationInfo.packageName, 
    		                info.activityInfo.name);
    		            // Set to run in a separate task
    		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
    		            intent.setComponent(componentName); 
    		            // Start the Market client 
    		            mContext.startActivity(intent);
    		            resolved = true;
    		            break; 
    		        }
    		    }  

    		    // Reached when the Play Store app is not installed or does not resolve the market:
    		    // URI.
    		    if (!resolved) {
    		        // Open Market page for this application
    		    	Intent appIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="+APP_ID));
    		    	appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                mContext.startActivity(appIntent);
    		    }
    	 }
    }
    
    @Override
    protected void onResume() {
	    super.onResume();
	    Logger.d("APP_DEBUG", "onResume Splash");
		
		// Covers the first resume after onCreate, and any later return to this screen.
		boolean countryChooserRequired = !AmazonEngine.getInstance().isCountrySet(SplashScreenActivity.this);
	    if(countryChooserRequired){
	    	Logger.d("APP_DEBUG", "Language is not set yet.");
	    	if(!countryChooserVisible){
	    		Logger.d("APP_DEBUG", "Country chooser is not displayed.");
	    		presentCountryChooser();
	    	}
	    }
	    else if(!sunsetMessageVisible){
	    	String current = AmazonEngine.getInstance().getCountryPreference(SplashScreenActivity.this);
			Logger.d("APP_DEBUG", "Language is set "+current);
			fireBackgroundFetch();
		}
    }
    
    @Override
	protected void onPause()
	{
		super.onPause();
		Logger.d("APP-DEBUG", "SplashScreenListActivity is Pausing..");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		neManager.unRegisterForNetworkActivities();
		Logger.d("APP-DEBUG", "SplashScreenListActivity is onStop..");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A fetch still running reports to no one, so it shows no dialog on the dead window.
		if(fetchContentAsyncTask != null)
			fetchContentAsyncTask.cancel(true);
		// Hiding the dialog before dismissing keeps it from outliving the destroyed window.
		if(contentErrorDialog != null)
		{
			contentErrorDialog.hide();
			contentErrorDialog.dismiss();
		}
		Logger.d("APP-DEBUG", "SplashScreenListActivity is onDestroy..");
	}
	
	private void doneWithSplash()
	{
		// Starts the tab activity and finishes this one, so back from the tabs leaves the app.
		contentErrorDialog.dismiss();
		Logger.d("APP_DEBUG", "doneWithSplash, performing Activity...");
		Intent intent = new Intent(SplashScreenActivity.this, TabActionBarActivity.class);
		intent.putExtra("SplashDone", "SPLASH_DONE");
	    startActivity(intent);
	    finish();
	}

	/**
	 * Called from resume, retry, the chooser, "Later" and connectionUp. A call while a fetch runs
	 * does nothing, so the tabs open once.
	 */
	private final void fireBackgroundFetch()
	{
		if(fetchContentAsyncTask != null)
			return;
		Logger.d("APP_DEBUG", "Firing the Async..");
		fetchContentAsyncTask = new AsyncTask<String, Integer, List<Category>>()
		{
			
			@Override
			protected List<Category> doInBackground(String... params)
			{
				Context context = getApplicationContext();
				// An empty list signals failure. Both caught exceptions leave it empty, and
				// onPostExecute then offers a retry.
				List<Category> rootCategories = Collections.emptyList();
				try
				{
					rootCategories = AmazonEngine.getInstance().requestRootCategories(context);
				}
				catch (JsonProcessingException e)
				{
					Logger.e("APP_DEBUG", "Exception:"+e.getMessage());
				}
				catch (IOException e)
				{
					Logger.e("APP_DEBUG", "Exception:"+e.getMessage());
				}
				
				//Once we get list of categories, 
				if(rootCategories != null && rootCategories.size() > 0){
					Logger.d("APP_DEBUG", "Got "+rootCategories.size()+" root categories.");
					//request each category's list
					for(Category category : rootCategories){
						try {
							Logger.d("APP_DEBUG", "Requesting "+category.getText()+" -  url:"+category.getUrl());
							AmazonEngine.getInstance().requestCategoryList(context, category.getUrl(), category.getText());
						} catch (IOException e) {
							Logger.e("APP_DEBUG", "Exception:"+e.getMessage());
							// The first IOException stops the remaining category requests. The
							// root list is still returned, so the splash still completes.
							break;
						}
					}
				}
				return rootCategories;
			}

			@Override
			protected void onProgressUpdate(Integer... values)
			{}

			@Override
			protected void onPostExecute(List<Category> result)
			{
				Logger.d("APP_DEBUG", "Splash onPostExecute..");
				fetchContentAsyncTask = null;
				if(result != null)
				{
					// isShowing keeps several failing fetches from showing the dialog again.
					if(result.size() == 0 && !contentErrorDialog.isShowing())
					{
						//If no rootCategories, the request failed; offer a retry.
						contentErrorDialog.show();
					}
					else if(result.size() > 0)
					{
						doneWithSplash();
					}
				}
				else
				{
					Logger.d("APP_DEBUG", "SplashRoot category is null.");
				}
				Logger.d("APP_DEBUG", "Splash onPostExecute Completed.");
			}
			
		};
		// doInBackground ignores its parameter.
		fetchContentAsyncTask.execute("none");
	}

	public String getClassName()
	{
		return SplashScreenActivity.class.getName();
	}
	
	@Override
	public void connectionUp(String strNetwork, int type)
	{
		// While the chooser or the sunset dialog is showing, their buttons start the fetch.
		if(!countryChooserVisible && !sunsetMessageVisible)
			fireBackgroundFetch();
	}

	@Override
	public void connectionDown(String strNetwork)
	{
	}

	/**
	 * Sunset callbacks are accepted but ignored.
	 */
	@Override
	public void onSuccess(UserSunsetMessage responseMessage) {
	}

	@Override
	public void onFailure(Exception exception, String message) {
	}

}
