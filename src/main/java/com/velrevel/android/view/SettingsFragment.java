/*
 * Builds a settings menu from localised labels: About, Legal, Country, Feedback, then Login or
 * Logout depending on login state. Clicks are routed by comparing the clicked text with the label
 * fields. Logout and a country change both clear the login flag and all cookies, then rebuild the
 * same adapter through getListItems. A country change also resets the tab controllers and fetches
 * categories again in an AsyncTask behind a progress dialog. A successful login result rebuilds
 * the list as well.
 */
package com.velrevel.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.velrevel.android.R;
import com.velrevel.android.model.Category;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.utils.LFArrayAdapter;
import com.velrevel.android.utils.Logger;
import com.velrevel.android.web.TWebActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Fragment class that shows the users settings
 * </p>
 *
 */
public class SettingsFragment extends LoveListFragment {	

	/**
	 * These defaults are replaced by localised strings in onCreate. onListItemClick matches the
	 * clicked text against these fields in order, so if two labels were equal, the first matching
	 * branch would win.
	 */
	private String ABOUT                = "About VelreVel";
	private String LEGAL                = "Legal Notices";
	private String FEEDBACK             = "Leave Feedback";
	private String LOGIN                = "Login";
	private String LOGOUT               = "Logout";
	private String COUNTRY              = "Country";
	private String MSG_ARE_YOU_SURE     = "Are your sure you want to Logout?";
	private String MSG_CHOOSE_COUNTRY   = "Choose Country";
	private String MSG_PLEASE_WAIT      = "Please wait...";
	/**
	 * Created in onCreate. updateList and the country OK handler refill this same instance rather
	 * than replacing it.
	 */
	private LFArrayAdapter<String> adapter = null;
	/**
	 * Holds the country picked while the dialog is open; the OK handler compares it with the
	 * stored preference.
	 */
	private String selectedCountry  = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedCountry = AmazonEngine.getInstance().getCountryPreference(this.getActivity());
		Resources resources = getActivity().getResources();
		String settingsText = resources.getString(R.string.settings_title);
		ABOUT               = resources.getString(R.string.about_velrevel);
		LEGAL               = resources.getString(R.string.legal_notices);
		FEEDBACK            = resources.getString(R.string.leave_feedback);
		LOGIN               = resources.getString(R.string.login);
		LOGOUT              = resources.getString(R.string.logout);
		COUNTRY             = resources.getString(R.string.country);
		MSG_ARE_YOU_SURE    = resources.getString(R.string.are_you_sure_to_logout);
		MSG_CHOOSE_COUNTRY  = resources.getString(R.string.changing_country_title);
		MSG_PLEASE_WAIT     = resources.getString(R.string.please_wait);
		
		getActivity().setTitle(settingsText);
		// Must run after the labels are loaded, because the list entries and click matching both
		// read the same fields.
		ArrayList<String> menuItems = getListItems();
		adapter = new LFArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, menuItems);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d("APP-DEBUG", "onCreateView SearchFragment");
		// Inflated without a parent, and the background is set to white.
		View view = inflater.inflate(R.layout.genre_list, null);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}	
	
	/**
	 * <p>Returns the menu items to be shown in the Settings</p>
	 */
	private ArrayList<String> getListItems() {
		// The order is fixed: four fixed rows, then a fifth row that is Logout when logged in and
		// Login otherwise.
		ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add(ABOUT);
		menuItems.add(LEGAL);		
		menuItems.add(COUNTRY);
		menuItems.add(FEEDBACK);
		boolean isLoggedIn = AmazonEngine.getInstance().isUserLoggedIn(getActivity());
		if (isLoggedIn) {
			menuItems.add(LOGOUT);
		}
		else {
			menuItems.add(LOGIN);
		}		
		return menuItems;
	}
	

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// Each adapter item is a label string, so it is compared with equals against the label
		// fields.
		String menu = (String) getListAdapter().getItem(position);
		if (menu.equals(ABOUT)) {
			Intent i = new Intent(getActivity(), TWebActivity.class);
			i.putExtra(TabActionBarActivity.EXTRA_URL, AmazonEngine.getInstance().getAboutURL());
			startActivity(i);			
		}
		else if (menu.equals(LEGAL)) {
			Intent i = new Intent(getActivity(), TWebActivity.class);
			i.putExtra(TabActionBarActivity.EXTRA_URL, AmazonEngine.getInstance().getLegalURL());
			startActivity(i);
		}
		else if (menu.equals(FEEDBACK)) {
			// Sends to the engine's feedback address as the EXTRA_EMAIL recipient, with a fixed
			// subject and body, and offers a chooser.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");      
			String[] aEmailList = { AmazonEngine.getInstance().getFeedbackURL()};
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "VelreVel by Post Feedback");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "[Feedback]");

			startActivity(Intent.createChooser(intent, "Send Email"));
		}
		else if (menu.equals(LOGIN)) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);		
			// The result comes back to onActivityResult under LOGIN_REQUEST.
			startActivityForResult(intent, TabActionBarActivity.LOGIN_REQUEST);
		}
		else if (menu.equals(LOGOUT)) {
			Logger.d("APP_DELEGATE", "Logging out and Removing all the cookies...");
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(LOGOUT);
			alertDialogBuilder.setMessage(MSG_ARE_YOU_SURE);
			alertDialogBuilder.setCancelable(false);
			// Yes clears the login flag and every cookie, then rebuilds the list so that Logout
			// becomes Login.
			alertDialogBuilder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					AmazonEngine.getInstance().setUserLoggedIn(getActivity(), false);
					CookieManager.getInstance().removeAllCookie();
					updateList();
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
		else if (menu.equals(COUNTRY)) {
			// Change the country menu is clicked.
			// Pop up a dialog to select the country
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(MSG_CHOOSE_COUNTRY);			
			alertDialogBuilder.setCancelable(false);
			// Preselects the stored country by a case-insensitive code match. If no code matches,
			// index stays 0 and the first row is preselected; for example, a stored code equal to
			// the third entry's code gives index 2.
			String country = AmazonEngine.getInstance().getCountryPreference(getActivity());
			// OK without a pick keeps the stored country, not one picked in a cancelled dialog.
			selectedCountry = country;
			List<AmazonEngine.Marketplaces> countries = AmazonEngine.getInstance().getSupportedCountries();
			int index = 0;
			for (int i =0; i< countries.size(); i++) {
				if (countries.get(i).getCode().equalsIgnoreCase(country)) {
					index = i;
					break;
				}
			}
			// The rows come from getMarketplaceCodes, but a pick is mapped through
			// countries.get(which), so both lists are expected to be in the same order.
			String[] array = AmazonEngine.getInstance().getMarketplaceCodes();
			alertDialogBuilder.setSingleChoiceItems(array, index,  
					new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					selectedCountry = countries.get(which).getCode();					
				}  
			});  
			alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int id) {
					String existingCountry = AmazonEngine.getInstance().getCountryPreference(getActivity());
					// If the codes match ignoring case, nothing changes and the dialog closes.
					// Otherwise the new country is saved, the user is logged out, cookies are
					// cleared, the list is rebuilt, the controllers are reset and categories are
					// fetched again.
					if (!selectedCountry.equalsIgnoreCase(existingCountry) ) {
						Logger.d("APP-DEBUG", "Selected Country is different than the existing one, changing");
						// Changing country should force the user to logout.
						Logger.d("APP_DELEGATE", "Logging out and Removing all the cookies...");
						AmazonEngine.getInstance().setCountryPreference(getActivity(), selectedCountry);
						AmazonEngine.getInstance().setUserLoggedIn(getActivity(), false);
						CookieManager.getInstance().removeAllCookie();
						ArrayList<String> menuItems = getListItems();
						adapter.clear();
						adapter.addAll(menuItems);
						adapter.notifyDataSetChanged();
						Logger.d("APP_DEBUG", "Lang set, will be firing the background task if network available.");
						// The cast expects the host activity to be a TabActionBarActivity.
						TabActionBarActivity tabActivity = (TabActionBarActivity)getActivity();
						tabActivity.resetControllers();
						dialog.dismiss();
						fireTopCategoryRequest();
					}
				}  
			});
			alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
		}
	}

	/**
	 * Fires an asynchronous task to request root categories
	 * from the server.
	 */
	private void fireTopCategoryRequest() {
		// onPreExecute shows the dialog on the main thread. doInBackground requests the root
		// categories and then each category's list one after another. If the root request fails,
		// the result is null and no sub-requests run; a failure on one category only skips that
		// category.
		AsyncTask<String, Integer, List<Category>> fetchContentAsyncTask = new AsyncTask<String, Integer, List<Category>>() {
				// Field initialisers run on the main thread when fireTopCategoryRequest creates
				// the task.
				final ProgressDialog dialog = new ProgressDialog(getActivity());				
				// Read on the main thread; the fragment may be detached when the worker runs.
				final Activity activity = getActivity();

				@Override
				protected void onPreExecute() {
					dialog.setMessage(MSG_PLEASE_WAIT);
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected List<Category> doInBackground(String... urls) {					
					Context context = activity.getApplicationContext();
					List<Category> rootCategories = null;
					try {
						rootCategories = AmazonEngine.getInstance().requestRootCategories(context);
					} catch (JsonProcessingException ex) {
						Logger.e("APP_DEBUG", "Exception:"+ex.getMessage());
					} catch (IOException ex) {
						Logger.e("APP_DEBUG", "Exception:"+ex.getMessage());
					}
					// For each root category, request sub categories
					if (rootCategories != null) {
						Logger.d("APP_DEBUG", "Got "+rootCategories.size()+" root categories.");
						for (Category category : rootCategories){
							try {
								Logger.d("APP_DEBUG", "Requesting "+category.getText() + " -  url:"+ category.getUrl());
								AmazonEngine.getInstance().requestCategoryList(context, category.getUrl(),category.getText());
								
							} catch (IOException ex) {
								Logger.e("APP_DEBUG", "Exception:"+ex.getMessage());
							}
						}
					}
					// onPostExecute only logs the result and closes the dialog.
					return rootCategories;
				}

				@Override
				protected void onProgressUpdate(Integer...progress) {					
				}

				@Override
				protected void onPostExecute(List<Category> rootCategories) {					
					Logger.d("APP_DEBUG", "AsyncTask finished.");	
					// A destroyed activity has taken the dialog's window with it.
					if (!activity.isDestroyed())
						dialog.dismiss();
				}
			};
			// doInBackground ignores the "none" argument.
			fetchContentAsyncTask.execute("none");			
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("APP_DEBUG", "Settings Fragment onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Only LOGIN_REQUEST with RESULT_OK changes anything, by rebuilding the menu; a cancelled
		// login is only logged.
		switch (requestCode) {
		case TabActionBarActivity.LOGIN_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				Logger.d("APP_DEBUG", "Login OK");
				updateList();			
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				Logger.d("APP_DEBUG", "Login is Cancelled");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Refills the attached adapter in place, so the ListView keeps the same adapter and shows the
	 * current login row.
	 */
	private void updateList() {
		ArrayList<String> menuItems = getListItems();
		adapter.clear();
		adapter.addAll(menuItems);
		adapter.notifyDataSetChanged();
	}


}
