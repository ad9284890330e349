/*
 * Hosts the app's main screen as five action-bar tabs: search, movies, TV, my list and settings.
 * Each tab is driven by a NavigationController that owns a stack of fragments, starting from a
 * root fragment. onCreate builds the controllers and tabs through initialiseControllers and keeps
 * tabController indices equal to tab positions, so back presses and search updates can find a
 * tab's controller by its position. A search query travels from the SearchView into shared
 * preferences, is read by a background task that calls AmazonEngine.search, and comes back through
 * updateSearchResults onto the search tab's stack. Lifecycle methods also drive analytics sessions
 * and a sunset-message check, whose result launches a separate activity.
 */
package com.velrevel.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnCloseListener;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.velrevel.android.R;
import com.velrevel.android.model.Category;
import com.velrevel.android.model.Page;
import com.velrevel.android.model.Product;
import com.velrevel.android.model.UserSunsetMessage;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.net.AsyncNotificationListener;
import com.velrevel.android.net.NetworkBroadcastReceiver;
import com.velrevel.android.net.NetworkListener;
import com.velrevel.android.service.CountryChangeListener;
import com.velrevel.android.utils.Logger;
import com.velrevel.android.web.TWebView;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class represents main tab activity of VelreVel application. This activity contains presentation logic
 * for main tabs of the app, including their root views and navigation controllers.
 */
public class TabActionBarActivity extends ActionBarActivity implements CountryChangeListener, NetworkListener, OnQueryTextListener, OnCloseListener, NavigationControllerListener, AsyncNotificationListener<UserSunsetMessage> {

	
	public static final String EXTRA_MESSAGE = "com.velrevel.android.view.MESSAGE";
	public static final String EXTRA_URL = "com.velrevel.android.view.URL";
	public static final int LOGIN_REQUEST = 0;
	/**
	 * Request code for the sunset message activity; onActivityResult matches it to decide whether
	 * to skip the next sunset check.
	 */
	public static final int SHOW_SUNSET_MESSAGE = 1;
	/**
	 * Shared-preferences key under which onQueryTextSubmit stores the query and SearchProductsTask
	 * reads it back.
	 */
	public static final String PREF_SEARCH_QUERY = "searchQuery";
	/**
	 * One controller per tab, appended in the same order the tabs are added, so index i holds the
	 * controller of the tab at position i; resetControllers replaces entries in place by index.
	 */
	private ArrayList<NavigationController<?>> tabController = new ArrayList<NavigationController<?>>();
	private ActionBar actionBar;
	/**
	 * Registered in onCreate and unregistered in onDestroy; it delivers connection changes to
	 * connectionUp and connectionDown.
	 */
	private NetworkBroadcastReceiver<TabActionBarActivity> neManager;
	private SearchFragment searchFragment;
	private SearchView searchView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why fragmentDidAppear and fragmentDidDisappear
	 * check it before use.
	 */
	private SupportMenuItem searchMenuItem;
	/**
	 * Static, so every instance of this activity shares the client fetched from AmazonEngine; each
	 * analytics call in this class is skipped while it is null.
	 */
	private static MobileAnalyticsManager analytics = null;
	/**
	 * Set only by onActivityResult after the sunset message activity returns RESULT_OK, and
	 * cleared by the onResume that consumes it.
	 */
	private boolean showSunsetLater = false; //Show sunset message on the next onResume()
	/**
	 * Tags attached to the tabs; onCreate, onBackPressed and the fragment callbacks identify the
	 * selected tab by these values rather than by position.
	 */
	private final String TAG_TAB_SEARCH = "SEARCH";
	private final String TAG_TAB_MOVIES = "MOVIES";
	private final String TAG_TAB_TV = "TV";
	private final String TAG_TAB_MYLIST = "MYLIST";
	private final String TAG_TAB_SETTINGS = "SETTINGS";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d("APP_DEBUG", "TabActionBarActivity onCreate()");
        super.onCreate(savedInstanceState);

        // Starts listening for connectivity changes; the matching unregister call is in onDestroy.
        neManager = new NetworkBroadcastReceiver<TabActionBarActivity>(this);
        neManager.registerForNetworkActivities();
        // The analytics client is stored in the static field here and reused by the lifecycle,
        // search and sunset callbacks.
        analytics = AmazonEngine.getInstance().getAnalytics();
		if (analytics != null) {
			// The device attribute joins brand, manufacturer, product and model, so brand A,
			// manufacturer B, product C and model D give "A (B) C (D)".
			AnalyticsEvent event = analytics.getEventClient()
					.createEvent("AppLaunched")
					.withAttribute("device", Build.BRAND+" ("+Build.MANUFACTURER+") "+Build.PRODUCT+" ("+Build.MODEL+")")
					.withAttribute("OSversion",Build.VERSION.RELEASE);
			Logger.d("APP_DEBUG_ANALYTICS","Analytics sent "+Build.VERSION.RELEASE );
            analytics.getEventClient().recordEvent(event);
		}
        Intent intent = getIntent();

        String message = intent.getStringExtra(EXTRA_MESSAGE);
        this.setTheme(R.style.CustomActionBarTheme);
    	
        // The support action bar must be fetched before initialiseControllers, which builds its
        // tabs with actionBar.newTab().
        actionBar = getSupportActionBar();
    	
        actionBar.setDisplayHomeAsUpEnabled(false);
    	actionBar.setDisplayShowTitleEnabled(true);    	
    	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_CUSTOM);
    	

        // Tabs come back in the order search, movies, TV, my list, settings, the same order in
        // which their controllers were appended to tabController.
        ArrayList<Tab> tabs = this.initialiseControllers();
        Iterator<Tab> tabIterator = tabs.iterator();
        while(tabIterator.hasNext()){
        	Tab aTab = tabIterator.next();
            actionBar.addTab(aTab);
            
            // Matches the tag object set from the same constant in initialiseControllers, so the
            // movies tab is the selected tab at launch.
            if(aTab.getTag()==TAG_TAB_MOVIES) {
        		actionBar.selectTab(aTab);
        	}
        }
        
        // Tab navigation mode is switched on only after all five tabs are in place.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
    }
    


    /**
     * Resets actionbar controllers.
     */
    public void resetControllers() {
    	// Builds fresh root fragments and controllers for the first four tabs and installs them by
    	// index, leaving the settings controller at index 4 untouched. It needs onCreate to have
    	// run: set(i, ...) requires tabController to already hold those indices and getTabAt(i)
    	// requires the tabs to exist, otherwise both calls fail.
    	Logger.d("APP_DEBUG","Resetting controllers...");
    	SearchFragment searchRootFragment = null;
    	GenresFragment mvrootFragment = null;
    	GenresFragment tvrootFragment = null;
    	RentalListFragment rentalRootFragment = null;
    	
    	NavigationController<SearchFragment> searchNavigationController = null;
    	NavigationController<GenresFragment> moviesNavigationController = null;
    	NavigationController<GenresFragment> tvNavigationController = null;
    	NavigationController<RentalListFragment> rentalListNavigationController = null;
    	
    	Bundle mvargs = null;
        Bundle tvargs = null;
        
        Bundle rentalargs = null;
        String searchTabName = null;
        
        Tab tab = null;
        String movieTabName = getResources().getString(R.string.movies_tab_name);
        String tvTabName = getResources().getString(R.string.tv_tab_name);
        String rentalListTabName = getResources().getString(R.string.rental_list_tab_name);
        
    	searchRootFragment = new SearchFragment();
        // The new search root replaces the stored one, so later search work goes through this
        // fragment.
        this.searchFragment = searchRootFragment;

        searchTabName = getResources().getString(R.string.search_tab_name);

        searchNavigationController = new NavigationController<SearchFragment>(this, searchTabName, SearchFragment.class);
                        
        searchNavigationController.setRootFragment(searchRootFragment);
        searchNavigationController.setListener(this);
        searchRootFragment.setNavigationController(searchNavigationController);
        // Pointing the existing tab's listener at the new controller makes selecting the tab drive
        // the new stack instead of the old one.
        Tab aTab = this.actionBar.getTabAt(0);
        aTab.setTabListener(searchNavigationController);
        this.tabController.set(0, searchNavigationController);

        mvrootFragment = new GenresFragment();
        moviesNavigationController = new NavigationController<GenresFragment>(this, movieTabName, GenresFragment.class);
        mvrootFragment.setNavigationController(moviesNavigationController);
        mvargs = new Bundle();

        // The movies and TV roots differ only in the category key and the title placed in their
        // arguments.
        mvargs.putSerializable(GenresFragment.EXTRA_CATEGORY_TITLE, AmazonEngine.CategoryKeys.RootCategoryMoviesKey);
        mvargs.putSerializable(GenresFragment.ACTIVITY_TITLE, movieTabName);
        
        mvrootFragment.setArguments(mvargs);
        moviesNavigationController.setRootFragment(mvrootFragment);
        moviesNavigationController.setListener(this);

        tab = this.actionBar.getTabAt(1);
        tab.setTabListener(moviesNavigationController);
        this.tabController.set(1, moviesNavigationController);

        tvrootFragment = new GenresFragment();
        tvNavigationController = new NavigationController<GenresFragment>(this, tvTabName, GenresFragment.class);
        tvrootFragment.setNavigationController(tvNavigationController);
        tvargs = new Bundle();

        tvargs.putSerializable(GenresFragment.EXTRA_CATEGORY_TITLE, AmazonEngine.CategoryKeys.RootCategoryTVKey);
        tvargs.putSerializable(GenresFragment.ACTIVITY_TITLE, tvTabName);
        
        tvrootFragment.setArguments(tvargs);
        tvNavigationController.setRootFragment(tvrootFragment);
        tvNavigationController.setListener(this);

        tab = this.actionBar.getTabAt(2);
        tab.setTabListener(tvNavigationController);
        this.tabController.set(2, tvNavigationController);
        
        rentalRootFragment = new RentalListFragment();
        rentalListNavigationController = new NavigationController<RentalListFragment>(this, rentalListTabName, RentalListFragment.class);
        rentalRootFragment.setNavigationController(rentalListNavigationController);
        rentalargs = new Bundle();

        // The rental root reuses the GenresFragment category title key to carry the tab name.
        rentalargs.putSerializable(GenresFragment.EXTRA_CATEGORY_TITLE, rentalListTabName);
        
        rentalRootFragment.setArguments(rentalargs);
        rentalListNavigationController.setRootFragment(rentalRootFragment);
        rentalListNavigationController.setListener(this);

        tab = this.actionBar.getTabAt(3);
        tab.setTabListener(rentalListNavigationController);
        this.tabController.set(3, rentalListNavigationController);
    }
    /**
     * Method initialises main tabs view controllers.
     */
    public ArrayList<Tab> initialiseControllers() {
    	
    	// Builds each tab's root fragment, controller and action-bar tab in a fixed order. At each
    	// step it appends the controller to tabController and the tab to the returned list, so
    	// both lists share indices. It only appends, so a second call would add a second set of
    	// controllers after the first.
    	ArrayList<Tab> tabs = new ArrayList<Tab>();
    	
        GenresFragment mvrootFragment = null;
        GenresFragment tvrootFragment = null;
        RentalListFragment rentalRootFragment = null;
        SearchFragment searchRootFragment = null;
        SettingsFragment settingsRootFragment = null;
        
        NavigationController<SearchFragment> searchNavigationController = null;
        NavigationController<GenresFragment> moviesNavigationController = null;
        NavigationController<GenresFragment> tvNavigationController  = null;
        NavigationController<RentalListFragment> rentalListNavigationController = null;
        NavigationController<SettingsFragment> settingsNavigationController = null;
        
        Bundle mvargs = null;
        Bundle tvargs = null;
        Bundle rentalargs = null;
        
        String searchTabName = null;
        
        Tab tab = null;
        String movieTabName = getResources().getString(R.string.movies_tab_name);
        String tvTabName = getResources().getString(R.string.tv_tab_name);
        String rentalListTabName = getResources().getString(R.string.rental_list_tab_name);
        
    	searchRootFragment = new SearchFragment();

        searchTabName = getResources().getString(R.string.search_tab_name);

        searchNavigationController = new NavigationController<SearchFragment>(this, searchTabName, SearchFragment.class);
        // Fragment and controller reference each other. The fragment gets its controller, the
        // controller takes the fragment as its root, and the activity is registered as listener
        // for fragmentDidAppear and fragmentDidDisappear.
        searchRootFragment.setNavigationController(searchNavigationController);
        
        this.searchFragment = searchRootFragment;
                        
        searchNavigationController.setRootFragment(searchRootFragment);
        searchNavigationController.setListener(this);
        
        this.tabController.add(searchNavigationController);
        
        // The tag is what other methods compare against, and the controller is the tab listener,
        // so selecting the tab is handled by that tab's own stack.
        tab = this.actionBar.newTab().setText(searchTabName).setTag(TAG_TAB_SEARCH).setTabListener(searchNavigationController).setIcon(R.drawable.search);
        tabs.add(tab);
        
        mvrootFragment = new GenresFragment();
        moviesNavigationController = new NavigationController<GenresFragment>(this, movieTabName, GenresFragment.class);
        mvrootFragment.setNavigationController(moviesNavigationController);
        mvargs = new Bundle();

        mvargs.putSerializable(GenresFragment.EXTRA_CATEGORY_TITLE, AmazonEngine.CategoryKeys.RootCategoryMoviesKey);
        mvargs.putSerializable(GenresFragment.ACTIVITY_TITLE, movieTabName);
        
        mvrootFragment.setArguments(mvargs);
        moviesNavigationController.setRootFragment(mvrootFragment);
        moviesNavigationController.setListener(this);
        this.tabController.add(moviesNavigationController);
        tab = this.actionBar.newTab().setText(movieTabName).setTag(TAG_TAB_MOVIES).setTabListener(moviesNavigationController).setIcon(R.drawable.films);
        tabs.add(tab);

        tvrootFragment = new GenresFragment();
        tvNavigationController = new NavigationController<GenresFragment>(this, tvTabName, GenresFragment.class);
        tvrootFragment.setNavigationController(tvNavigationController);
        tvargs = new Bundle();

        tvargs.putSerializable(GenresFragment.EXTRA_CATEGORY_TITLE, AmazonEngine.CategoryKeys.RootCategoryTVKey);
        tvargs.putSerializable(GenresFragment.ACTIVITY_TITLE, tvTabName);
        
        tvrootFragment.setArguments(tvargs);
        tvNavigationController.setRootFragment(tvrootFragment);
        tvNavigationController.setListener(this);
        this.tabController.add(tvNavigationController);
        tab = this.actionBar.newTab().setText(tvTabName).setTag(TAG_TAB_TV).setTabListener(tvNavigationController).setIcon(R.drawable.tv);
        tabs.add(tab);
        
        rentalRootFragment = new RentalListFragment();
        rentalListNavigationController = new NavigationController<RentalListFragment>(this, rentalListTabName, RentalListFragment.class);
        rentalRootFragment.setNavigationController(rentalListNavigationController);
        rentalargs = new Bundle();

        rentalargs.putSerializable(GenresFragment.EXTRA_CATEGORY_TITLE, rentalListTabName);
        
        rentalRootFragment.setArguments(rentalargs);
        rentalListNavigationController.setRootFragment(rentalRootFragment);
        rentalListNavigationController.setListener(this);
        this.tabController.add(rentalListNavigationController);
        tab = this.actionBar.newTab().setText(rentalListTabName).setTag(TAG_TAB_MYLIST).setTabListener(rentalListNavigationController).setIcon(R.drawable.mylist);
        tabs.add(tab);
        
        // Settings
        String settingsTabName = getResources().getString(R.string.settings_tab_name);
        // The settings tab is built only here; resetControllers does not rebuild it.
        settingsRootFragment = new SettingsFragment();
        settingsNavigationController = new NavigationController<SettingsFragment>(this, settingsTabName, SettingsFragment.class);
        settingsRootFragment.setNavigationController(settingsNavigationController);
        Bundle settingsargs = new Bundle();
        settingsargs.putSerializable(GenresFragment.EXTRA_CATEGORY_TITLE, settingsTabName);
        settingsRootFragment.setArguments(settingsargs);
        settingsNavigationController.setRootFragment(settingsRootFragment);
        settingsNavigationController.setListener(this);
        
        this.tabController.add(settingsNavigationController);
        tab = this.actionBar.newTab().setText(settingsTabName).setTag(TAG_TAB_SETTINGS).setTabListener(settingsNavigationController).setIcon(R.drawable.settings);
        tabs.add(tab);
        
        return tabs;
    }

    /**
     * Returns controllers used by this view.
     */
    ArrayList<NavigationController<?>> getTabController() {
    	// Returns the live list rather than a copy, so callers see and can change the same
    	// controllers the activity uses.
    	return this.tabController;
    }
    
	@Override
    public void onStart(){
    	Logger.d("APP_DEBUG", "TabActionBarActivity onStart");
	    super.onStart();
	}
		
    @Override
    public void onRestart(){
    	Logger.d("APP_DEBUG", "TabActionBarActivity onRestart");
	    super.onRestart();
	}

    @Override
	public void onResume(){
    	Logger.d("APP_DEBUG", "TabActionBarActivity onResume");
	    super.onResume();
	    // Each return to the foreground resumes the analytics session paused in onPause and
	    // records an AppResumed event.
	    if (analytics != null) {
	    	analytics.getSessionClient().resumeSession();
		    AnalyticsEvent event = analytics.getEventClient().createEvent("AppResumed");
		    analytics.getEventClient().recordEvent(event);
	    }
	    
	    // The action bar is re-read and shown again if it was hidden, so the tabs are visible
	    // after returning.
	    actionBar = getSupportActionBar();
		
	    Logger.d("APP_DEBUG", "TabActionBarActivity actionbar tabCount:"+actionBar.getTabCount()+" height:"+actionBar.getHeight());
	    if(actionBar.getCustomView() != null){
	    	Logger.d("APP_DEBUG", "TabActionBarActivity actionbar refresh:"+actionBar.getCustomView().isFocusable()+" enabled:"+actionBar.getCustomView().isEnabled()+" shown:"+actionBar.getCustomView().isShown()+" activated:"+actionBar.getCustomView().isActivated()+" ");
	    }
	    
		if(!actionBar.isShowing()){
			Logger.d("APP_DEBUG", "TabActionBarActivity actionbar is not showing, will reshow.");
			actionBar.show();
		}
		// The flag suppresses exactly one sunset check. After the message activity returns
		// RESULT_OK, onActivityResult sets it; the next onResume clears it and skips the check,
		// and the onResume after that checks again. Without the flag, a new check would start
		// right after the message closes.
		if(showSunsetLater) {
			showSunsetLater = false;
		}else{
			// Passes this activity as the listener, so the outcome arrives in onSuccess or
			// onFailure.
			AmazonEngine.getInstance().checkSunsetMessage(this);
		}
	}
	
	@Override
    public void onPause() {
    	Logger.d("APP_DEBUG", "TabActionBarActivity onPause");
        super.onPause();
        // Pauses the session and submits queued events each time the activity leaves the
        // foreground.
        if (analytics != null) {
		    analytics.getSessionClient().pauseSession();
            analytics.getEventClient().submitEvents();
	    }
    }
	
	@Override
    public void onStop() {
    	Logger.d("APP_DEBUG", "TabActionBarActivity onStop");
        super.onStop();
    }

	@Override
	public void onDestroy() {
		Logger.d("APP_DEBUG", "TabActionBarActivity onDestroy");
		
    	super.onDestroy();
    	
    	// Releases the receiver registered in onCreate.
    	neManager.unRegisterForNetworkActivities();
	}
	
	
	/**
	 * Called when the SearchView is closed.
	 */
	@Override
	public boolean onClose() {
		Logger.d("APP_DEBUG", "SearchView onClose()...");
		// Returning false lets the SearchView run its default close handling.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Pops the top fragment off the selected tab's stack, looking up the controller by tab
		// position, which relies on tabController and the tab order staying aligned. For the my
		// list, TV and movies tabs it also sends the web view in the content frame back one page.
		// super.onBackPressed is never called, so the back key never closes the activity through
		// the default path.
		Tab selectedTab = this.actionBar.getSelectedTab();
		NavigationController<?> navController = this.tabController.get(selectedTab.getPosition());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        navController.pop(transaction);
		
        if (selectedTab.getTag()==TAG_TAB_MYLIST) {
        	Logger.d("APP_DEBUG", "Back for Rentallist button pressed....");
        	View frameLayout = this.findViewById(android.R.id.content);
        	TWebView myWebView = (TWebView)frameLayout.findViewById(R.id.web_engine); 
        	// This sends WebView to goBack state
        	myWebView.goBack();
        }else if (selectedTab.getTag()==TAG_TAB_TV || selectedTab.getTag()==TAG_TAB_MOVIES) {
        	Logger.d("APP_DEBUG", "Back for TV or MOvies button pressed....");
        	View frameLayout = this.findViewById(android.R.id.content);
        	TWebView myWebView = (TWebView)frameLayout.findViewById(R.id.web_engine);
			// On the TV and movies tabs a missing web view is tolerated, and then only the pop
			// above takes effect.
			if (myWebView != null){
				Logger.d("APP_DEBUG", "Back button for TV or MOvies WEB Frame pressed...");
				// This sends WebView to goBack state
				myWebView.goBack();
			}else{
				Logger.d("APP_DEBUG", "Back button for TV or MOvies Frames pressed...");
			}
		}
		
    	Logger.d("APP_DEBUG", "TabActivity back button pressed...");
	}

    
    /********************
     * Search method
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d("APP_DEBUG", "TabActionBarActivity onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tab_activity_actions, menu);
        
        // The search item starts hidden; fragmentDidAppear shows it only while the search tab is
        // selected.
        searchMenuItem = (SupportMenuItem) menu.findItem(R.id.tab_action_seach);
        searchMenuItem.setVisible(false);
        searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);

        // Returning true from both callbacks allows the action view to expand and to collapse.
        searchMenuItem.setSupportOnActionExpandListener(new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
        });
        
        searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean queryTextFocused) {
				// Keeps the search view expanded while its query text has focus.
				if (queryTextFocused) {
					searchMenuItem.expandActionView();
				}
			}
        });
        // Shows the soft keyboard when the search view gains focus.
		searchView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.showSoftInput(searchView.findFocus(), 0);
				}
			}
		});
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setFocusable(true);
		
        // Binds the SearchView to this activity's searchable configuration when the search service
        // is available.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (null != searchManager) {
	        ComponentName name = getComponentName();
            SearchableInfo info = searchManager.getSearchableInfo(name);
            searchView.setSearchableInfo(info);
        }
        
    	return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing alone does nothing; a search runs only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Logger.d("APP_DEBUG", "Submitting Query...");
		if (analytics != null) {
			analytics.getSessionClient().resumeSession();
		    AnalyticsEvent event = analytics.getEventClient().createEvent("SearchQuerySubmitted");
		    analytics.getEventClient().recordEvent(event);
	    }
		// commit() writes synchronously, so the query is in preferences before performSearch
		// starts the task that reads it back under the same key.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_SEARCH_QUERY, query).commit();
		searchView.clearFocus();
        performSearch();
		// Returning false leaves the default submit handling to the SearchView.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
        // Expands the search item and focuses its field, which triggers the focus listeners that
        // keep it expanded and show the keyboard; returning true marks the event as handled.
        case R.id.tab_action_seach:
            onSearchRequested();
            searchMenuItem.expandActionView();
            searchView.requestFocus();
            result = true;
            break;
        default:
        	result = super.onOptionsItemSelected(item);
        	break;
        }
        return result;
	}

	/**
	 * Starts async task to get results from the search term stored in shared preferences. The method updates search tab UI with the results.
	 */

	public void performSearch() {
		// Each call starts a new task; the query is not passed in but read from preferences in the
		// background.
		new SearchProductsTask(this).execute();
	}

	public void updateSearchResults(Map<String, Object> container) {
		// Resets the search tab to its root first, then pushes a results page only when the map
		// holds both a product list and filters. A map missing either key, such as the empty map
		// SearchProductsTask returns after a failed or skipped search, leaves the tab at its root
		// with no message. An empty product list pushes a fragment without arguments and shows a
		// no-results dialog. Otherwise the products, filters and next page go into the new
		// fragment's arguments.
		ProductsListFragment repackagedProductListFragment = new ProductsListFragment();
		NavigationController<?> searchNavController = this.tabController.get(0);
		searchNavController.popToRootFragment();
		if (null != container && null != container.get(GenresFragment.EXTRA_GENRE_PRODUCTS) && null != container.get(GenresFragment.EXTRA_GENRE_PRODUCT_FILTERS)) {
			searchView.clearFocus();
			Bundle args = new Bundle();
			
			// The next page may be absent; it is passed on as it is.
			Page nextPage = (Page) container.get(GenresFragment.EXTRA_GENRE_PRODUCT_LIST_NEXT);
			ArrayList<Product> products = (ArrayList<Product>) container.get(GenresFragment.EXTRA_GENRE_PRODUCTS);
			HashMap<AmazonEngine.CategoryKeys, Category> filters = (HashMap<AmazonEngine.CategoryKeys, Category>) container.get(GenresFragment.EXTRA_GENRE_PRODUCT_FILTERS);
			
			if(products.size()==0) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				searchNavController.push(repackagedProductListFragment, transaction);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.search_tab_name);
				alertDialogBuilder.setMessage(R.string.no_search_results_found);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setPositiveButton(R.string.ok,null);
				
				AlertDialog errorDialog = alertDialogBuilder.create();
				errorDialog.show();
			}else{
				args.putSerializable(GenresFragment.EXTRA_GENRE_TITLE, "Search Results");
				 
				args.putSerializable(GenresFragment.EXTRA_GENRE_PRODUCTS, products);
				 
				args.putSerializable(GenresFragment.EXTRA_GENRE_PRODUCT_FILTERS, filters);
				 
				args.putSerializable(GenresFragment.EXTRA_GENRE_PRODUCT_LIST_NEXT, nextPage);
				 
				repackagedProductListFragment.setArguments(args);
				repackagedProductListFragment.setNavigationController(searchNavController);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				searchNavController.push(repackagedProductListFragment, transaction);
			}
		}
		
		// Runs on every outcome, including an empty or incomplete map, so each search leaves the
		// search view unfocusable.
		searchView.setFocusable(false);
	}

	@Override
	public void countrySettingsDidChange() {

	}

	/**
	 * Called when a fragment is pushed or popped in a tab's stack. Shows the search menu item
	 * while the search tab is selected and hides it otherwise.
	 */
	@Override
	public void fragmentDidAppear(Fragment fragment, String tag) {
		// searchView is assigned together with searchMenuItem in onCreateOptionsMenu, so the null
		// check on the item covers both; setIconified(false) opens the query field when the item
		// is shown.
		Tab selectedTab = this.actionBar.getSelectedTab();

		if (selectedTab.getTag().equals(TAG_TAB_SEARCH)){
			if (searchMenuItem != null) {
				searchMenuItem.setVisible(true);
				searchView.setIconified(false);
			}
		}else{
			// Hides the item only if it is visible, clearing focus first so the field is not left
			// focused while hidden.
			if (searchMenuItem != null&&searchMenuItem.isVisible()) {
				searchView.clearFocus();
				searchMenuItem.setVisible(false);
			}
		}
	}


	@Override
	public void fragmentDidDisappear(Fragment fragment, String tag) {
		// When a fragment leaves while the search tab is selected, the search item is hidden;
		// fragmentDidAppear shows it again when the next fragment on that tab appears. For other
		// tabs this only logs.
		Tab selectedTab = this.actionBar.getSelectedTab();
		if (selectedTab.getTag().equals(TAG_TAB_SEARCH)){
			Logger.d("APP_DEBUG", "Search fragment disappeared");
			if(searchMenuItem != null && searchMenuItem.isVisible()){
				searchMenuItem.setVisible(false);
				searchView.clearFocus();
			}
		}else{
			Logger.d("APP_DEBUG", "Other fragment disappeared");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("APP_DEBUG", "TabActionBarActivity");
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Check which request we're responding to
	    if (requestCode == SHOW_SUNSET_MESSAGE) {
	    	// Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	        	// Any other result code leaves the flag unset, so the next onResume runs the
	        	// sunset check again.
	        	showSunsetLater = true;
	        }
	    }
	}
	/*
	 * Listener for connection change.
	 */
	@Override
	public void connectionUp(String status, int type) {
		
	}

	@Override
	public void connectionDown(String status) {
		
	}
	
	private void testScreenResolution() {
		// Builds a toast text from the pixel size, density bucket and screen size class. For
		// example, a 1080 by 1920 display at DENSITY_XXHIGH in the normal size class shows
		// "1080x1920 XX-HIGH Normal sized screen". A density that matches no case leaves the
		// bucket text empty.
		Display display =  getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		Logger.d("APP_DEBUG", "Screen size:"+screenWidth+" "+screenHeight);
		String res = screenWidth+"x"+screenHeight;
		
		String type = "";
		String screenSize = "";
		
		int density = getResources().getDisplayMetrics().densityDpi;
		
		Logger.d("APP_DEBUG", "DPI:"+density);
		switch ( density )
		{
		    case DisplayMetrics.DENSITY_LOW:
		    	type = "LDPI";
		        break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		    	type = "MDPI";
		        break;
		    case DisplayMetrics.DENSITY_TV:
		    	type = "TV";
		        break;
		    case DisplayMetrics.DENSITY_HIGH:
		    	type = "HDPI";
		        break;
		    case DisplayMetrics.DENSITY_XHIGH:
		    	type = "XHDPI";
		        break;
		    case DisplayMetrics.DENSITY_XXHIGH:
		    	type = "XX-HIGH";
		        break;
		    case DisplayMetrics.DENSITY_XXXHIGH:
		    	type = "XXX-HIGH";
		        break;
		}
		
		
		// Masking screenLayout keeps only the size class bits before they are compared with each
		// constant.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
		    Logger.d("APP_DEBUG", "Large screen");
		    screenSize = "Large Screen";
		}  else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
		    Logger.d("APP_DEBUG", "Normal sized screen");
		    screenSize = "Normal sized screen";
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
		    Logger.d("APP_DEBUG", "Small sized screen");
		    screenSize = "Small sized screen";
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		    Logger.d("APP_DEBUG", "XLarge screen");
		    screenSize = "XLarge screen";
		} else {
		    Logger.d("APP_DEBUG", "Screen size is neither large, normal or small");
		    screenSize = "Not sure";
		}
		
		
		Toast.makeText(getApplicationContext(), res+" "+type+" "+screenSize, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs a search off the main thread. onPreExecute shows a non-cancelable progress dialog, and
	 * doInBackground reads the stored query and calls AmazonEngine.search. onPostExecute then
	 * dismisses the dialog and hands the map to updateSearchResults on the main thread.
	 */
	private class SearchProductsTask extends AsyncTask<Void, Void, Map<String, Object>> {

		ProgressDialog dialog = null;
		Activity activity = null;

		public SearchProductsTask(Activity activity) {
			Logger.d("APP_DIALOG", "---" + activity);
			this.activity = activity;
			if (null != activity) {
				// The dialog exists only for a non-null activity; performSearch always passes this
				// activity.
				dialog = new ProgressDialog(activity);
			}
		}

		@Override
		protected void onPreExecute() {
			Logger.d("APP_DEBUG", "SHOW THE DIALOG PLEASE -000");
			dialog.setMessage(getResources().getString(R.string.searching));
			dialog.setCancelable(false);
			dialog.show();
			Logger.d("APP_DEBUG", "SHOW THE DIALOG PLEASE");
		}

		@Override
		protected Map<String, Object> doInBackground(Void... params) {
			// Reads the query written by onQueryTextSubmit; with no stored query the search is
			// skipped and an empty map is returned.
			String query = PreferenceManager.getDefaultSharedPreferences(activity).getString(PREF_SEARCH_QUERY, null);
			Map<String, Object> container = new HashMap<String, Object>();
			if (null != query) {
				AmazonEngine engine = AmazonEngine.getInstance();
				try {
					// On any of the caught exceptions, container keeps the empty map created
					// above, so updateSearchResults leaves the search tab at its root.
					container = engine.search(query);
				} catch (JsonProcessingException e) {
					Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
				} catch (SocketTimeoutException e) {
					Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
				} catch (IOException e) {
					Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
				}
			}
			return container;
		}

		@Override
		protected void onPostExecute(Map<String, Object> container) {
			// The progress dialog is closed before updateSearchResults pushes fragments or opens
			// the no-results alert.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (null != container) {
				// size() counts map entries, not products, so this logs how many keys the search
				// returned.
				Logger.d("APP_DEBUG", "We have got " + container.size() + " results.");
			} else {
				Logger.d("APP_DEBUG", "No search results.");
			}
			updateSearchResults(container);
			
		}

		@Override
		protected void onCancelled(Map<String, Object> result) {
		}
	}

	@Override
	public void onSuccess(UserSunsetMessage result) {
		
		// Receives a message from checkSunsetMessage, records an analytics event and opens
		// UserSunsetMessageActivity under SHOW_SUNSET_MESSAGE, so onActivityResult can set
		// showSunsetLater when that activity returns.
		Intent intent = new Intent(this, UserSunsetMessageActivity.class);
		if (analytics != null) {
			analytics.getSessionClient().resumeSession();
		    AnalyticsEvent event = analytics.getEventClient().createEvent("SunsetMessageDisplayed");
		    analytics.getEventClient().recordEvent(event);
	    }
        intent.putExtra("userSunsetMessage", result);
        startActivityForResult(intent, SHOW_SUNSET_MESSAGE);
        
	}

	@Override
	public void onFailure(Exception exception, String errorParams) {
		// A failed sunset check only records an analytics event; nothing is shown to the user.
		if (analytics != null) {
			analytics.getSessionClient().resumeSession();
		    AnalyticsEvent event = analytics.getEventClient().createEvent("SunsetMessageFailure");
		    analytics.getEventClient().recordEvent(event);
	    }
	}
}
