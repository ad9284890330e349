/*
 * Shows the subcategories of one root category as a list under two headers, hot entries first and
 * genres second, and opens a product list when a row is tapped. onCreate fills the adapter at once
 * from the engine's cached category list. If the adapter is still empty in onResume, it either
 * shows a no-connection dialog or fetches the list on a background task and refills the same
 * adapter. A tap first pushes a product screen built from cached products when the engine has a
 * product map. It then fetches that category's product page in the background and pushes a second
 * screen built from the reply, both through the navController field.
 */
package com.velrevel.android.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.velrevel.android.R;
import com.velrevel.android.model.Category;
import com.velrevel.android.model.HeaderItem;
import com.velrevel.android.model.Item;
import com.velrevel.android.model.Page;
import com.velrevel.android.model.Product;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.net.AmazonEngine.CategoryKeys;
import com.velrevel.android.utils.ArrayAdapterWithHeaders;
import com.velrevel.android.utils.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenresFragment extends LoveListFragment {

	/**
	 * Keys shared by argument bundles and the reply map. updateContents reads
	 * EXTRA_GENRE_PRODUCTS, EXTRA_GENRE_PRODUCT_FILTERS and EXTRA_GENRE_PRODUCT_LIST_NEXT from the
	 * map returned by requestCategoryProductList, so changing these values changes what it looks
	 * up.
	 */
	public static final String EXTRA_CATEGORY_TITLE =  "com.amazon.android.bypost.EXTRA_CATEGORY_TITLE";
	public static final String EXTRA_GENRE_TITLE = "com.amazon.android.bypost.EXTRA_GENRE_TITLE";
	public static final String EXTRA_GENRE_PRODUCTS = "com.amazon.android.bypost.EXTRA_GENRE_PRODUCTS";
	public static final String EXTRA_GENRE = "com.amazon.android.bypost.EXTRA_GENRE";
	public static final String EXTRA_PRODUCT = "com.amazon.android.bypost.EXTRA_PRODUCT";
	public static final String EXTRA_GENRE_PRODUCT_FILTERS = "com.amazon.android.bypost.EXTRA_GENRE_PRODUCT_FILTERS";	
	public static final String EXTRA_GENRE_PRODUCT_LIST_NEXT = "com.amazon.android.byport.EXTRA_GENRE_PRODUCT_LIST_NEXT";
	public static final String ACTIVITY_TITLE = "com.amazon.android.bypost.ACTIVITY_TITLE";
	
	/**
	 * Set from the arguments in onCreate. Every later engine call uses it to pick the cached list,
	 * the root category and the product map.
	 */
	private AmazonEngine.CategoryKeys rootCategoryKey;
	/**
	 * Created once in onCreate. Both fills and the empty check in onResume use this same instance.
	 */
	private ArrayAdapterWithHeaders<Item> adapter = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Logger.d("APP_DEBUG", "GenreFragment onCreateBundle()");
		super.onCreate(savedInstanceState);
		// The creator must supply both arguments. Without any arguments getArguments() returns
		// null and this line throws, and the casts need a CategoryKeys here and a String under
		// ACTIVITY_TITLE.
		rootCategoryKey = (CategoryKeys) getArguments().getSerializable(EXTRA_CATEGORY_TITLE);
		getActivity().setTitle((String) getArguments().getSerializable(ACTIVITY_TITLE));
		
		adapter = new ArrayAdapterWithHeaders<Item>(getActivity(), R.layout.genre_list_header, R.layout.genre_list_item, R.id.genre_header, R.id.genre_title);
		
		Logger.d("APP_DEBUG","GenreFragment Calling AmazonEngine");
		AmazonEngine engine = AmazonEngine.getInstance();
		final Context context = getActivity().getApplicationContext();
		// The next line reads its size, so a null list here would throw.
		ArrayList<Category> cats =  engine.getCachedCategoryList(context, rootCategoryKey);
		Logger.d("APP_DEBUG","GenreFragment onCreate()->cats.size="+cats.size());
		addCategoriesToAdapter(cats, adapter);
		setListAdapter(adapter);
	}//onCreate

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated with no parent, so the root element's layout params are not resolved against
		// container.
		final View view = inflater.inflate(R.layout.genre_list, null);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}
	
	@Override
	public void onStart() {
		Logger.d("APP_DEBUG", "GenreFragment onStart");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		Logger.d("APP_DEBUG", "GenresFragment onResume");
		super.onResume();
		// A non-empty adapter skips both the dialog and the refresh. An empty one means the cached
		// list gave nothing to show.
		if (adapter.getCount() == 0) {
			if (!VelreVelApplicationDelegate.hasConnection()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						getActivity());
				alertDialogBuilder.setTitle("No Internet Connection");
				alertDialogBuilder
						.setMessage("Unable to connect to the network.");
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							// The dialog cannot be cancelled, so OK is the only way out. It just
							// closes the dialog and nothing is retried.
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog errorDialog = alertDialogBuilder.create();
				// show alert
				errorDialog.show();
			} else {
				Logger.d("APP_DEBUG", "GenresFragment Firing the Async..");
				AsyncTask<String, Integer, List<Category>> fetchContentAsyncTask = new AsyncTask<String, Integer, List<Category>>() {
					// Read here on the main thread, while the fragment is attached; the worker
					// thread may run after it has been detached.
					final Context context = getActivity()
							.getApplicationContext();

					@Override
					protected List<Category> doInBackground(String... urls) {
						// The root entry supplies the URL. When it is not cached, the task returns
						// null and onPostExecute leaves the adapter as it is.
						final Category root = AmazonEngine.getInstance()
								.getCachedRootCategory(rootCategoryKey, context);
						List<Category> categories = null;
						if (root != null) {
							// A network failure is caught below and leaves categories null, which
							// onPostExecute treats as nothing new to show.
							try {
								categories = AmazonEngine.getInstance()
										.requestCategoryList(context,
												root.getUrl(),
												rootCategoryKey);
								Logger.d("APP_DEBUG", "Categories:" + categories.size());
							} catch (SocketTimeoutException ex) {
								Logger.e("APP_DEBUG", "Exception:" + ex.getMessage());
							} catch (IOException ex) {
								Logger.e("APP_DEBUG", "Exception:" + ex.getMessage());
							}
						} else {
							Logger.e("APP_DEBUG",
									"Root categories are not loaded");
						}
						return categories;
					}

					@Override
					protected void onProgressUpdate(Integer... progress) {

					}

					@Override
					protected void onPostExecute(List<Category> categories) {
						Logger.d("APP_DEBUG", "GenresFragment AsyncTask finished.");
						if (categories != null) {
							Logger.d("APP_DEBUG", "Updating Adapter");
							// Runs on the main thread, so the adapter can be changed here. The
							// fetched list replaces the cached rows because addCategoriesToAdapter
							// clears first.
							addCategoriesToAdapter(categories, adapter);
						}

					}
				};
				// doInBackground never reads its argument; this value only satisfies execute.
				final String category = "none";
				fetchContentAsyncTask.execute(category);
			}
		}

	}

	@Override
	public void onPause() {
		Logger.d("APP_DEBUG", "GenreFragment onPaused");
		super.onPause();
	}

	@Override
	public void onStop() {
		Logger.d("APP_DEBUG", "GenreFragment onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.d("APP_DEBUG", "GenreFragment onDestroy");
		super.onDestroy();
	}

	private void addCategoriesToAdapter(List<Category> categories,
			ArrayAdapterWithHeaders<Item> adapterH) {
		Logger.d("APP_DEBUG", "GenresFragment addCategoriesToAdapter()->clear");
		// Clearing first makes each call a full replace, so calling it twice with the same list
		// does not duplicate rows.
		adapterH.clear();
		final List<Category> hotCategories = new ArrayList<Category>();
		final List<Category> genreCategories = new ArrayList<Category>();
		// Order within each group follows the input list. Example: [A hot, B, C hot] becomes hot
		// header, A, C, genres header, B.
		for (Category item : categories) {
			if (item.isHot()) {
				hotCategories.add(item);
			} else {
				genreCategories.add(item);
			}
		}
		// A header is added only when its group has members, so an empty input leaves the list
		// empty with no headers at all.
		if (!hotCategories.isEmpty()) {
			String hotListsLabel = AmazonEngine.getInstance().getLocalisedCategoryLabel(AmazonEngine.CategoryKeys.HotListsKey);
			adapterH.add(new HeaderItem(hotListsLabel));
			adapterH.addAll(hotCategories);
		}
		if (!genreCategories.isEmpty()) {
			String genresLabel = AmazonEngine.getInstance().getLocalisedCategoryLabel(AmazonEngine.CategoryKeys.GenresKey);
			adapterH.add(new HeaderItem(genresLabel));
			adapterH.addAll(genreCategories);
		}
		adapterH.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {

		AmazonEngine engine = AmazonEngine.getInstance();
		// Kept for the fresh list: the cached list pushed below replaces this fragment first.
		final FragmentManager fragmentManager = getFragmentManager();
		
		// May be null when the engine has no product map for this root. Then the immediate push is
		// skipped and only the screen from the fetch below appears.
		final HashMap<String,ArrayList<Product>> map = engine.getCategoryProductsMap(rootCategoryKey);
		// The tapped row must be a Category.
		final Category category = (Category) getListAdapter().getItem(position);
		if (map != null) {
			Logger.d("APP_DEBUG", "Got " + map.size() + " categories.");
			// Looked up by the row's text, so products is null when the map has no entry of that
			// name; the screen is pushed anyway.
			final ArrayList<Product> products = map.get(category.getText());
			//navigate to product list screen
			Bundle args = new Bundle();
			args.putSerializable(GenresFragment.EXTRA_GENRE_TITLE, category.getText());
			args.putSerializable(GenresFragment.EXTRA_GENRE_PRODUCTS, products);
			final ProductsListFragment categoryDetails = new ProductsListFragment();
			categoryDetails.setNavigationController(navController);
			categoryDetails.setArguments(args);
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			navController.push(categoryDetails, transaction);	    
		}else{
			Logger.d("APP_DEBUG", "NO Map at all.");
		}
	    //now updating the list for products in the category..
		AsyncTask<Category, Integer, Map<String, Object>> fetchContentAsyncTask = new AsyncTask<Category, Integer, Map<String, Object>>() {

			// Built when the task object is created on the main thread, while getActivity() still
			// returns the activity.
			final ProgressDialog dialog = new ProgressDialog(getActivity());

			@Override
			protected void onPreExecute() {
				final Resources resources = getActivity().getResources();
				dialog.setMessage(resources.getString(R.string.loading_message));
				// Not cancellable, so the user waits until onPostExecute dismisses it.
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected Map<String, Object> doInBackground(final Category... categories) {
				// Starts as an empty map, so a request that throws still returns a map, and
				// updateContents then pushes nothing.
				Map<String, Object> container = new HashMap<String, Object>();
				try {
					// Only the first category passed to execute is used.
					container = AmazonEngine.getInstance().requestCategoryProductList(
							categories[0].getUrl());
				} catch (JsonProcessingException ex) {
					Logger.e("APP_DEBUG", "Exception:" + ex.getMessage());
				} catch (IOException ex) {
					Logger.e("APP_DEBUG", "Exception:" + ex.getMessage());
				}
				return container;
			}

			@Override
			protected void onPostExecute(final Map<String, Object> container) {
				
				Logger.d("APP_DEBUG", "AsyncTask finished.");
				dialog.dismiss();
				// Runs on the main thread with the fragmentManager captured when the tap was
				// handled.
				updateContents(container, category, fragmentManager);
				
			}
		};
		fetchContentAsyncTask.execute(category);
	    
	}//onListItemClick

	private void updateContents(final Map<String, Object> container, final Category category, final FragmentManager fragmentManager) {
		// Both products and filters must be present, or nothing is pushed. The next-page entry may
		// be missing and is then stored as null.
		if (container.get(EXTRA_GENRE_PRODUCTS) != null
				&& container.get(EXTRA_GENRE_PRODUCT_FILTERS) != null) {
			Bundle args = new Bundle();
			final Page nextPage = (Page) container.get(EXTRA_GENRE_PRODUCT_LIST_NEXT);
			// Unchecked casts: the values must be an ArrayList and a HashMap, or these lines throw
			// ClassCastException.
			final ArrayList<Product> products = (ArrayList<Product>)container.get(EXTRA_GENRE_PRODUCTS);
			final HashMap<CategoryKeys, Category> filters = (HashMap<CategoryKeys, Category>)container.get(EXTRA_GENRE_PRODUCT_FILTERS);
			args.putSerializable(EXTRA_GENRE, category);
			args.putSerializable(EXTRA_GENRE_TITLE, category.getText());
			args.putSerializable(EXTRA_GENRE_PRODUCTS,products);								
			args.putSerializable(EXTRA_GENRE_PRODUCT_FILTERS,filters);			
			args.putSerializable(EXTRA_GENRE_PRODUCT_LIST_NEXT,nextPage);
			final ProductsListFragment categoryDetails = new ProductsListFragment();
			categoryDetails.setNavigationController(navController);
			categoryDetails.setArguments(args);
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			navController.push(categoryDetails, transaction);
		}
	}
}
