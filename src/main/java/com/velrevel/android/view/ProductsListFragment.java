/*
 * Shows a list of products passed in through the fragment arguments. It loads further pages in the
 * background as the user scrolls near the end, and lets the user switch between the full list and
 * two filter categories. nextPage is the paging cursor shared by scroll loading and filter
 * switches, and a page result is applied only while its cursor is still current. allProducts and
 * allNextPage hold the unfiltered list so that filterByAll can restore it. Row images come from a
 * ThumbnailDownloader thread: it is started in onCreate, rows queue work on it, its queue is
 * cleared when the view is destroyed, and it quits in onDestroy.
 */
package com.velrevel.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.velrevel.android.R;
import com.velrevel.android.model.Category;
import com.velrevel.android.model.Page;
import com.velrevel.android.model.Product;
import com.velrevel.android.model.Rating;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.net.ThumbnailDownloader;
import com.velrevel.android.utils.LFArrayAdapter;
import com.velrevel.android.utils.Logger;
import com.velrevel.android.web.TWebViewFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProductsListFragment extends LoveListFragment {

	/**
	 * Cursor for the next page of whichever list is shown. Null means there are no more pages, so
	 * requestNextPage only resets fetchingMore. Page tasks compare it by identity to detect a list
	 * switch.
	 */
	private Page nextPage;
	/**
	 * Cursor of the unfiltered list. It is set only in onCreate, and filterByAll restores nextPage
	 * from it.
	 */
	private Page allNextPage;
    private ThumbnailDownloader<ImageView> mThumbnailThread;
	private ProductAdapter adapter;
	/**
	 * Filter categories by key. When the map is empty, the segmented filter control is hidden in
	 * onCreateView.
	 */
	private HashMap<AmazonEngine.CategoryKeys,Category> filters = null;
	private Category category;
	private Activity fragmentContext;
	/**
	 * The unfiltered products from the arguments. The adapter gets its own list, so allProducts
	 * stays the source that filterByAll reloads from.
	 */
	private ArrayList<Product> allProducts = null;
	/**
	 * True while a page request is pending. It stops repeated onScroll callbacks from starting
	 * parallel requests. onPostExecute clears it, or requestNextPage clears it when there is no
	 * cursor.
	 */
	private boolean fetchingMore;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the adapter, the progress dialog, the inflater, resources and the country
		// preference lookup.
		fragmentContext = getActivity();
		
		Logger.d("APP_DEBUG", "PorudctsListFragment onCreate, starting mThumbnailThread");

		// get params passed in from Activity
		Bundle params = getArguments();
		if (params != null) {
			category = (Category) params.getSerializable(GenresFragment.EXTRA_GENRE);
			String viewTitle  = (String) params.getSerializable(GenresFragment.EXTRA_GENRE_TITLE);
			// Unchecked casts, so the arguments must hold exactly these types under these keys.
			allProducts = (ArrayList<Product>) params.getSerializable(GenresFragment.EXTRA_GENRE_PRODUCTS);
			filters = (HashMap<AmazonEngine.CategoryKeys, Category>) params.getSerializable(GenresFragment.EXTRA_GENRE_PRODUCT_FILTERS);
			allNextPage = (Page) params.getSerializable(GenresFragment.EXTRA_GENRE_PRODUCT_LIST_NEXT);
			// The first scroll load continues the unfiltered list.
			nextPage = allNextPage;
			
			fragmentContext.setTitle(viewTitle);

			if( nextPage != null )
				Logger.d("APP_DEBUG", "NextPage:"+ nextPage.getUrl() );
		}
		
		// Without arguments the lists start empty, so the adapter and filterByAll still have a
		// list to work on.
		if( allProducts == null )
			allProducts = new ArrayList<Product>();
		
		if( filters == null )
			filters = new HashMap<AmazonEngine.CategoryKeys,Category>();
		
		ArrayList<Product> adapterList = new ArrayList<Product>();
		adapterList.addAll(allProducts);
		adapter = new ProductAdapter(adapterList);
		setListAdapter(adapter);

		// The Handler is created on the thread running onCreate, which is the main thread, and is
		// passed to the downloader.
		mThumbnailThread = new ThumbnailDownloader<ImageView>(new Handler());
		mThumbnailThread.setListener(new ThumbnailDownloader.Listener<ImageView>() {
			public void onThumbnailDownloaded(ImageView imageView,
					Product product) {
				// Callbacks that arrive after the fragment stops being visible leave the views
				// alone.
				if (isVisible()) {
					if( product.getImage() != null )
						imageView.setImageBitmap(product.getImage());
				}
			}
		});
		// Started here so the thread is running before getView queues thumbnails.
		mThumbnailThread.start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.product_list, null);
	    ListView listView = (ListView) v.findViewById(android.R.id.list);
	    listView.setLongClickable(false);
	    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// start loading the next page shortly before the end of the list is reached
				boolean lastItem = (firstVisibleItem + 7 + visibleItemCount) >= totalItemCount;
				// Example: firstVisibleItem 10, visibleItemCount 5, totalItemCount 22 gives
				// 10+7+5=22>=22, so loading starts while 7 rows are still unseen. A list shorter
				// than visible+7 meets the condition on its first scroll callback.
				if( lastItem && !fetchingMore ){
					Logger.d("APP_DEBUG", "Load more...");
					fetchingMore = true;
					requestNextPage();
				}
			}
		});

	    RadioGroup segmentedControl = (RadioGroup) v.findViewById(R.id.filterSegmentedControl);
	    segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Logger.v("Selected", "New radio item selected: " + checkedId);
				switch (checkedId) {
				case R.id.filter_btn_all:
					filterByAll();
					break;
				case R.id.filter_btn_dvd:
					filterByDVD();
					break;
					
				case R.id.filter_btn_bluray:
					filterByBluray();
					break;
				}
		        
			}
		});

	    Logger.d("APP_DEBUG", "Filter size:"+ filters.size());
	    // With no filter categories there is nothing to choose, so the control is hidden and
	    // disabled.
	    if( filters.size() == 0 ){
	    	segmentedControl.setEnabled( false );
	    	segmentedControl.setVisibility(View.GONE);
	    }
		return v;
	}

	/**
	 * Fetches the page at nextPage in an AsyncTask and appends it to the adapter only if that
	 * cursor is still current when the task finishes.
	 */
	private void requestNextPage(){
		AsyncTask<Page, Integer, Map<String, Object>> fetchNextPageAsyncTask = new AsyncTask<Page, Integer, Map<String, Object>>() {
			// The cursor this page was asked for. A filter switch replaces nextPage meanwhile, and
			// then the page belongs to a list that is no longer shown.
			private final Page requestedPage = nextPage;

			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected Map<String, Object> doInBackground(Page... params) {
				Map<String, Object> container = new HashMap<String, Object>();

				// A failed request is only logged, and the empty map is returned, which
				// onPostExecute treats as no result.
				if( params != null && params[0] != null ){
					try {
						container = AmazonEngine.getInstance().requestCategoryProductList( params[0].getUrl() );
					} catch (JsonProcessingException je) {
						Logger.e("APP_DEBUG", "Exception:"+ je.getMessage());
					} catch (IOException ie) {
						Logger.e("APP_DEBUG", "Exception:"+ ie.getMessage());
					}
				}
				return container;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				// Cleared before the checks, so a dropped or failed page still lets a later scroll
				// try again.
				fetchingMore = false;
				// The results are dropped if the fragment has been detached or the list has been
				// switched while the request ran. Both keys must be present, even though only the
				// products and the next page are read.
				if ( getActivity() != null && requestedPage == ProductsListFragment.this.nextPage && result != null
						&& result.get(GenresFragment.EXTRA_GENRE_PRODUCTS) != null
						&& result.get(GenresFragment.EXTRA_GENRE_PRODUCT_FILTERS) != null) {
					ArrayList<Product> productsList = (ArrayList<Product>) result.get(GenresFragment.EXTRA_GENRE_PRODUCTS);
					// If the result has no next key this is null, which ends paging for the
					// current list.
					Page nextPage = (Page) result.get(GenresFragment.EXTRA_GENRE_PRODUCT_LIST_NEXT);
					ProductsListFragment.this.nextPage = nextPage;
					addToProductList( productsList );
				}
			}
		};
		
		// With no cursor, no task runs and the flag is reset, so later scrolls come back here and
		// return at once.
		if( nextPage != null )
			fetchNextPageAsyncTask.execute( nextPage );
		else
			fetchingMore = false;
	}
	
	private void addToProductList( ArrayList<Product> list ){
		// Appends after the existing rows, as paging needs.
		adapter.addAll(list);
		adapter.notifyDataSetChanged();
	}
	
	private void updateProductList( ArrayList<Product> list ){
		// Replaces all rows, as used by filter switches.
		adapter.clear();
		adapter.addAll(list);
		// Update the adapter
		adapter.notifyDataSetChanged();
	}
	
	public void filterByAll(){
		// Swapping the cursor object makes any page still in flight for a filter list fail the
		// identity check and be dropped.
		nextPage = allNextPage;
		updateProductList(allProducts);
		if( category != null ){
			if( category.getLabel() != null )
				category.getLabel();
		}
	}
	
	public void filterByBluray(){
		Logger.d("APP-DEBUG", "Filter by Bluray");
		if( filters != null ){
			if( this.category != null ){
				if( this.category.getLabel() != null )
					this.category.getLabel();
			}
			// A missing key gives a null category. In that case doInBackground skips the request,
			// returns an empty map, and onPostExecute clears the list and shows the no-content
			// alert.
			Category category = filters.get(AmazonEngine.CategoryKeys.FilterBluRayKey);
			retrieveFilteredProductList(category);
		}
	}

	public void filterByDVD(){
		Logger.d("APP-DEBUG", "filterByDVD");
		if( filters != null ){
			if( this.category != null ){
				if( this.category.getLabel() != null )
					this.category.getLabel();
			}
			Category category = filters.get(AmazonEngine.CategoryKeys.FilterDvdKey);
			retrieveFilteredProductList(category);
		}
	}
	
	private void retrieveFilteredProductList(Category category){
		// Shows a non-cancelable progress dialog, fetches the filter category's product list in
		// the background, then replaces the shown list and its cursor.
		AsyncTask<Category, Integer, Map<String, Object>> fetchFilterContentAsyncTask = new AsyncTask<Category, Integer, Map<String, Object>>() {
			private long start;
			
			// Created while the task object is built, on the thread calling
			// retrieveFilteredProductList.
			final ProgressDialog dialog = new ProgressDialog(fragmentContext);
			
			@Override
			protected void onPreExecute() {
				start = System.currentTimeMillis();
				Resources res = getActivity().getResources();
				dialog.setMessage(res.getString(R.string.loading_message));
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected Map<String, Object> doInBackground(Category... params) {
				Map<String, Object> container = new HashMap<String, Object>();
				if( params != null && params.length != 0 && params[0] != null ){
					try {
						Logger.d("APP_DEBUG", "Before reading filter content - Key:"+ params[0].getKey() +" label:"+ params[0].getLabel());
						container = AmazonEngine.getInstance().requestCategoryProductList( params[0].getUrl() );
					} catch (JsonProcessingException je) {
						Logger.e("APP_DEBUG", "Exception:"+ je.getMessage());
					} catch (IOException ie) {
						Logger.e("APP_DEBUG", "Exception:"+ ie.getMessage());
					}
				}
				return container;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				long end = System.currentTimeMillis();
				long duration = end - start;
				Logger.d("APP_DEBUG", "AsyncTask finished.");
				// A destroyed activity has taken the dialog's window with it.
				if( !fragmentContext.isDestroyed() )
					dialog.dismiss();
				// Both keys must be present. Otherwise the list is emptied and the alert explains
				// that there is no content.
				if ( result.get(GenresFragment.EXTRA_GENRE_PRODUCTS) != null
						&& result.get(GenresFragment.EXTRA_GENRE_PRODUCT_FILTERS) != null) {
					ArrayList<Product> productsList = (ArrayList<Product>) result.get(GenresFragment.EXTRA_GENRE_PRODUCTS);
					// Setting a new cursor here also causes results from any page request already
					// running to be discarded.
					nextPage = (Page) result.get(GenresFragment.EXTRA_GENRE_PRODUCT_LIST_NEXT);
					updateProductList( productsList );
				}else{
					// A null cursor stops scroll loading for the emptied list.
					nextPage = null;
					updateProductList( new ArrayList<Product>() );
					// A detached fragment has no activity to show the alert in.
					if( getActivity() == null )
						return;
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					
					alertDialogBuilder.setTitle(R.string.search_tab_name);
					alertDialogBuilder.setMessage(R.string.no_filter_content).setCancelable(true).setPositiveButton(R.string.ok,null);
					AlertDialog errorDialog = alertDialogBuilder.create();
					errorDialog.show();
				}
			}
	    };
		fetchFilterContentAsyncTask.execute( category );
	}

	/**
	 * Builds product rows, reusing recycled views. Every optional field is reset on each bind so
	 * that a recycled row keeps nothing from its previous product.
	 */
	private class ProductAdapter extends LFArrayAdapter<Product>{

		private Bitmap loadingImage = null;
		
		public ProductAdapter(ArrayList<Product> movies) {
			super(fragmentContext, 0, movies);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent){
			// Only a fresh row is inflated; a recycled one is refilled below.
			if( view == null ){
				LayoutInflater li = fragmentContext.getLayoutInflater();
				view = li.inflate(R.layout.products_list_item, null);
				view.setMinimumHeight(150);
			}
			
			// getString below needs an attached fragment, so rows are left unfilled while
			// detached.
			if( getActivity() != null){
				Product p = getItem(position);
				ImageView imageView = (ImageView) view.findViewById(R.id.product_icon);
				Bitmap pimage = p.getImage();
				// The placeholder shows until the downloader's listener sets the fetched bitmap.
				if( pimage == null ){
					mThumbnailThread.queueThumbnail(imageView, p);
					imageView.setImageResource(R.drawable.loading_image);
				}else
					imageView.setImageBitmap(pimage);
				
				TextView textView = (TextView) view.findViewById(R.id.product_title);
				String title = p.getTitle();
				// Example: title "Title" with release date "2010" is shown as "Title (2010)".
				if( p.getReleaseDate() != null ){
					title += " ("+ p.getReleaseDate() +")";
				}
				textView.setText(title);
				ImageView aratingImage = (ImageView) view.findViewById(R.id.arating);
				// An unmatched certificate returns null, which clears the image left from a
				// recycled row.
				aratingImage.setImageBitmap(
						convertStringToCertImage( p.getAudienceRating().getRating() ));
				
				TextView storageFormat = (TextView) view.findViewById(R.id.storage_format);
				// getStorageFormat must not be null. An empty value hides the label.
				if( p.getStorageFormat().isEmpty() ){
					storageFormat.setVisibility(View.GONE);
				}else{
					storageFormat.setText(p.getStorageFormat());
					storageFormat.setVisibility(View.VISIBLE);
				}
				
				RatingBar ratingBar = (RatingBar) view.findViewById(R.id.product_rating);
				TextView ratingText = (TextView) view.findViewById(R.id.product_rating_text);
				Rating rat = p.getRating();
				float rating = 0.0f;

				// Both start hidden and are shown only for a positive rating count.
				ratingText.setVisibility(View.GONE);
				ratingBar.setVisibility(View.GONE);
				if( rat != null && rat.getRating() != null){
					// An unparsable rating is logged and the bar uses 0.
					try{ rating = Float.parseFloat(rat.getRating());
					}catch(NumberFormatException me){
						Logger.e("APP_DEBUG", "Exception:"+ me.getMessage());
					}
					
					// A count of 1 uses the singular string. A count of 3 shows "3 " followed by
					// the plural string. A count of zero leaves both views hidden.
					if( rat.getCount() > 0 ){
						String desc = "";
						if( rat.getCount() == 1 ){
							desc = getString(R.string.rating_one);
						}else{
							desc = rat.getCount() +" "+ getString(R.string.ratings);
						}
						ratingText.setText( desc );
						ratingBar.setRating( rating );
						ratingText.setVisibility(View.VISIBLE);
						ratingBar.setVisibility(View.VISIBLE);
					}
				}
				
				TextView directorName = (TextView) view.findViewById(R.id.director_name);
	    		// A comma is taken to mean several directors and selects the plural label. An
	    		// empty string clears the text.
	    		if(p.getDirectors().contains(",") )
	    			directorName.setText( getString(R.string.ftv_directors) +" "+ p.getDirectors() );
	    		else if(p.getDirectors().length() > 0)
	    			directorName.setText( getString(R.string.ftv_director) +" "+ p.getDirectors() );
	    		else
	    			directorName.setText("");
			}
			return view;
		}
		
		/**
		 * Lowercases the text and matches it against the values for the stored country preference,
		 * decoding a new bitmap on each call. Example: "PG" with "uk" becomes "pg" and gives
		 * certificate_bbfc_pg. "12" maps to a different drawable under "de", and any other
		 * country, or an unmatched value, returns null.
		 */
		public Bitmap convertStringToCertImage(String text){
			String country = AmazonEngine.getInstance().getCountryPreference(fragmentContext);
			text = text.toLowerCase();
			if( country.equals("uk") ){
				if(text.equals("12")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_bbfc_12); 
				if(text.equals("15")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_bbfc_15); 
				if(text.equals("18")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_bbfc_18); 
				if(text.equals("tbc") || text.equals("tba") ) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_bbfc_tbc); 
				if(text.equals("u") || text.equals("universal, particularly children")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_bbfc_u); 
				if(text.equals("pg")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_bbfc_pg); 
				if(text.equals("e")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_bbfc_e); 
				if(text.equals("ex")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_bbfc_ex); 
			}else if( country.equals("de") ){
				if(text.equals("6")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_fsk_6); 
				if(text.equals("12")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_fsk_12); 
				if(text.equals("16")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_fsk_16); 
				if(text.equals("18")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_fsk_18); 
				if(text.equals("info")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_fsk_i); 
				if(text.equals("kj")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_fsk_kj); 
				if(text.equals("oa")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_fsk_oa); 
				if(text.equals("tbc")) return BitmapFactory.decodeResource(fragmentContext.getResources(), R.drawable.certificate_fsk_tbc); 
			}
			return null;
		}
	}
	
	/**
	 * Opens a TWebViewFragment with the clicked product in its arguments, pushed through
	 * navController.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		Logger.d("APP_DEBUG", "ProductList onListItemClick..");
		Product product = (Product) getListAdapter().getItem(position);
		
		v.setSelected(true);
		
		TWebViewFragment webViewFragment = new TWebViewFragment();
		Bundle params = new Bundle();
		params.putSerializable(GenresFragment.EXTRA_PRODUCT, product);
		webViewFragment.setArguments(params);
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		
	    navController.push(webViewFragment, transaction);
	}
	
	/**
	 * From here to onDetach, the lifecycle overrides only log and call super.
	 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		Logger.d("APP_DEBUG", "ProductsListFragment onAttach");
	}
	
	public void onActivityCreated(Bundle bundle){
		Logger.d("APP_DEBUG", "ProductsListFragment onActiviyCreated");
		super.onActivityCreated(bundle);
	}
	
	@Override
	public void onViewStateRestored(Bundle bundle){
		Logger.d("APP_DEBUG", "ProductsListFragment onViewStateRestored");
		super.onViewStateRestored(bundle);
	}
	
	@Override
	public void onStart(){
		Logger.d("APP_DEBUG", "ProductsListFragment onStart");
		super.onStart();
	}
	
	@Override
	public void onResume(){
		Logger.d("APP_DEBUG", "ProductsListFragment onResume");
		super.onResume();
	}
	
	@Override
	public void onPause(){
		Logger.d("APP_DEBUG", "ProductsListFragment onPause");
		super.onPause();
	}

	@Override
	public void onStop(){
		Logger.d("APP_DEBUG", "ProductsListFragment onStop");
		super.onStop();
	}
	
	@Override
	public void onDetach(){
		Logger.d("APP_DEBUG", "");
		super.onDetach();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Logger.d("APP_DEBUG", "ProductsListFragment onDestroy. mThumbranilThread quiting..");
		// Ends the downloader thread started in onCreate.
		mThumbnailThread.quit();
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		Logger.d("APP_DEBUG", "ProductsListFragment onDestroy View, mThumbnailThread clearing..");
		// Drops pending requests for the ImageViews of the destroyed view. The thread keeps
		// running in case the view is recreated.
		mThumbnailThread.clearQueue();
	}
}
