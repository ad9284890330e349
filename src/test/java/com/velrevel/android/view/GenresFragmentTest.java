/*
 * Checks GenresFragment inside TabActionBarActivity. It covers the cached category lists grouped
 * under headers on the Movies and TV tabs, a fetch when the cache is empty, and the offline
 * dialog. It also covers a fetch that ends after its screen is destroyed, and a category tap that
 * opens product lists. launchTabs, content, selectTab, idle and the task queue helpers are
 * inherited.
 */
package com.velrevel.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrevel.android.AppTestCase;
import com.velrevel.android.R;
import com.velrevel.android.model.Category;
import com.velrevel.android.model.Page;
import com.velrevel.android.model.Product;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.net.AmazonEngine.CategoryKeys;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class GenresFragmentTest extends AppTestCase {

	/**
	 * Builds a fresh row view for the position and reads the text of one view inside it.
	 */
	private static String rowText(ListAdapter adapter, int position, int textId) {
		return ((TextView) adapter.getView(position, null, null).findViewById(textId)).getText().toString();
	}

	@Test
	public void listsCachedCategoriesUnderHeaders() throws Exception {
		TabActionBarActivity tabs = launchTabs("uk").get();
		ListAdapter movies = ((GenresFragment) content(tabs)).getListAdapter();

		// Two headers with two categories under each make six rows, with the headers at positions
		// 0 and 3.
		assertEquals(6, movies.getCount());
		assertEquals("Hot lists", rowText(movies, 0, R.id.genre_header));
		assertEquals("Top Rentals", rowText(movies, 1, R.id.genre_title));
		assertEquals("New Releases", rowText(movies, 2, R.id.genre_title));
		assertEquals("Genres", rowText(movies, 3, R.id.genre_header));
		assertEquals("Action", rowText(movies, 4, R.id.genre_title));
		assertEquals("Comedy", rowText(movies, 5, R.id.genre_title));

		// Tab 2 holds the TV categories, and its rows 1 and 3 follow the same header layout.
		selectTab(tabs, 2);
		ListAdapter tv = ((GenresFragment) content(tabs)).getListAdapter();
		assertEquals("Box Sets", rowText(tv, 1, R.id.genre_title));
		assertEquals("Crime Drama", rowText(tv, 3, R.id.genre_title));
	}

	@Test
	public void emptyCacheIsFetchedOnlineAndReportedOffline() throws Exception {
		setCountry("de");
		// Requests the root categories for "de" before the tabs exist, so the list is filled only
		// after idle runs the request.
		AmazonEngine.getInstance().requestRootCategories(context);
		TabActionBarActivity tabs = Robolectric.buildActivity(TabActionBarActivity.class).setup().get();
		idle();
		ListAdapter movies = ((GenresFragment) content(tabs)).getListAdapter();
		// Here the items are read straight from the adapter: a header at position 0 and a category
		// at position 1.
		assertEquals("Top-Listen", ((com.velrevel.android.model.HeaderItem) movies.getItem(0)).getTitle());
		assertEquals("Topseller", ((Category) movies.getItem(1)).getLabel());

		setOnline(false);
		selectTab(tabs, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
		// When offline, the TV tab shows the alert and an empty list instead of fetching.
		assertEquals(0, ((GenresFragment) content(tabs)).getListAdapter().getCount());

		// A fetch whose screen is gone before the worker runs, as after a rotation, ends quietly.
		setOnline(true);
		// queueTasks holds back background work so that the activity can be destroyed before that
		// work runs. runQueuedTasks then lets it finish, and since nothing is asserted, the test
		// only requires that it ends without an exception.
		queueTasks();
		ActivityController<TabActionBarActivity> rotated = Robolectric.buildActivity(TabActionBarActivity.class).setup();
		selectTab(rotated.get(), 2);
		rotated.pause().stop().destroy();
		runQueuedTasks();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void categoryTapShowsCachedThenFreshProductsOfThatCategory() throws Exception {
		TabActionBarActivity tabs = launchTabs("uk").get();
		GenresFragment movies = (GenresFragment) content(tabs);
		ListView list = movies.getListView();
		// Position 4 is the Action row in the layout checked in the first test.
		list.performItemClick(null, 4, 4);
		idle();

		ProductsListFragment products = (ProductsListFragment) content(tabs);
		assertEquals("Action", tabs.getTitle());
		ArrayList<Product> firstPage = (ArrayList<Product>) products.getArguments().getSerializable(GenresFragment.EXTRA_GENRE_PRODUCTS);
		// The first page holds five products, UK001 to UK005 in order.
		assertEquals(5, firstPage.size());
		for (int i = 0; i < firstPage.size(); i++)
			assertEquals("UK00" + (i + 1), firstPage.get(i).getAsin());
		HashMap<CategoryKeys, Category> filters = (HashMap<CategoryKeys, Category>) products.getArguments().getSerializable(GenresFragment.EXTRA_GENRE_PRODUCT_FILTERS);
		assertEquals("DVD", filters.get(CategoryKeys.FilterDvdKey).getText());
		assertEquals("Blu-ray", filters.get(CategoryKeys.FilterBluRayKey).getText());
		// The next page is passed as a URL for page 2.
		assertTrue(((Page) products.getArguments().getSerializable(GenresFragment.EXTRA_GENRE_PRODUCT_LIST_NEXT)).getUrl().endsWith("page=2"));

		// The first back step leaves a product list whose first item has the title of the first
		// product passed in. Only the second back step returns to the genres.
		tabs.onBackPressed();
		idle();
		ProductsListFragment cached = (ProductsListFragment) content(tabs);
		assertEquals(firstPage.get(0).getTitle(), ((Product) cached.getListAdapter().getItem(0)).getTitle());
		tabs.onBackPressed();
		idle();
		assertTrue(content(tabs) instanceof GenresFragment);
	}
}
