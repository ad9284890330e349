/*
 * Checks ProductsListFragment after a category tap on the Movies tab. It covers what each row
 * shows, German certificates, later items appended to the list, and the DVD, Blu-ray and All
 * filters. It also covers failures while the server is stopped, and results that arrive after the
 * screen is gone or after another filter was chosen. Lists are compared by their ASINs joined with
 * spaces.
 */
package com.velrevel.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velrevel.android.AppTestCase;
import com.velrevel.android.R;
import com.velrevel.android.model.Product;
import com.velrevel.android.net.AmazonEngine;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProductsListFragmentTest extends AppTestCase {

	/**
	 * Set by openMoviesCategory so that a test can destroy the activity while tasks are still
	 * queued.
	 */
	private ActivityController<TabActionBarActivity> controller;
	private TabActionBarActivity tabs;

	/** Taps a category of the Movies tab and returns the product list it ends on. */
	private ProductsListFragment openMoviesCategory(String country, int position) throws Exception {
		controller = launchTabs(country);
		tabs = controller.get();
		((GenresFragment) content(tabs)).getListView().performItemClick(null, position, position);
		idle();
		// Returns whatever fragment is on top after idle, which the caller expects to be the
		// product list.
		return (ProductsListFragment) content(tabs);
	}

	private static String asins(ListAdapter adapter) {
		StringBuilder asins = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			asins.append(((Product) adapter.getItem(i)).getAsin()).append(' ');
		// Gives an empty string for an empty list.
		return asins.toString().trim();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private boolean showsImage(View row, int id, int drawable) {
		return showsImage((ImageView) row.findViewById(id), drawable);
	}

	private boolean showsImage(ImageView view, int drawable) {
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// sameAs compares size, configuration and pixels, so the view must show a bitmap that
		// matches the one decoded from that resource.
		return shown.sameAs(BitmapFactory.decodeResource(context.getResources(), drawable));
	}

	private void check(ProductsListFragment products, int button) {
		((RadioButton) products.getView().findViewById(button)).setChecked(true);
		// idle lets the filter's fetch run before the list is read.
		idle();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rowsShowProductDetails() throws Exception {
		ProductsListFragment products = openMoviesCategory("uk", 4);
		ListAdapter adapter = products.getListAdapter();

		View first = adapter.getView(0, null, products.getListView());
		assertEquals("Harbour Lights (2012)", text(first, R.id.product_title));
		// The UK row shows a BBFC 15 certificate image and the DVD format.
		assertTrue(showsImage(first, R.id.arating, R.drawable.certificate_bbfc_15));
		assertEquals("DVD", text(first, R.id.storage_format));
		RatingBar rating = (RatingBar) first.findViewById(R.id.product_rating);
		assertEquals(View.VISIBLE, rating.getVisibility());
		assertEquals(4.5f, rating.getRating(), 0f);
		assertEquals("12 ratings", text(first, R.id.product_rating_text));
		assertEquals("Director: Ann Carter", text(first, R.id.director_name));

		// A product whose image has not been downloaded yet shows the placeholder until it arrives.
		Product fresh = ((ArrayList<Product>) AmazonEngine.getInstance().search("Night Train").get(GenresFragment.EXTRA_GENRE_PRODUCTS)).get(0);
		((ArrayAdapter<Product>) adapter).add(fresh);
		// The search hit appended above is now the last row.
		ImageView icon = (ImageView) adapter.getView(adapter.getCount() - 1, null, products.getListView()).findViewById(R.id.product_icon);
		assertTrue(showsImage(icon, R.drawable.loading_image));
		// Waits until the download sets the product image. The same ImageView then holds a bitmap
		// six pixels wide instead of the placeholder.
		waitFor(() -> fresh.getImage() != null);
		assertEquals(6, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		View second = adapter.getView(1, null, products.getListView());
		// One rating uses the singular label, and two directors use the plural label with the
		// names joined by a comma.
		assertEquals("1 rating", text(second, R.id.product_rating_text));
		assertEquals("Directors: Tom Reyes, Lia Novak", text(second, R.id.director_name));
		assertEquals("Blu-ray", text(second, R.id.storage_format));
		View unrated = adapter.getView(2, null, products.getListView());
		// Without a rating the bar is hidden, and without a director the text is empty.
		assertEquals(View.GONE, unrated.findViewById(R.id.product_rating).getVisibility());
		assertEquals("", text(unrated, R.id.director_name));
		// The first row, which had a director, is reused as the recycled view, and the director
		// text still comes out empty, so old text is cleared.
		assertEquals("", text(adapter.getView(2, first, products.getListView()), R.id.director_name));
	}

	@Test
	public void germanRowsShowFskCertificates() throws Exception {
		// Position 1 of the German Movies tab is the first category under its header.
		ProductsListFragment products = openMoviesCategory("de", 1);
		ListAdapter adapter = products.getListAdapter();
		// Only DE001 and DE003 appear, each with an FSK certificate.
		assertEquals("DE001 DE003", asins(adapter));
		assertTrue(showsImage(adapter.getView(0, null, products.getListView()), R.id.arating, R.drawable.certificate_fsk_12));
		assertTrue(showsImage(adapter.getView(1, null, products.getListView()), R.id.arating, R.drawable.certificate_fsk_6));
	}

	@Test
	public void nextPageIsAppendedNearTheEnd() throws Exception {
		ProductsListFragment products = openMoviesCategory("uk", 4);
		// Without any scrolling, the list already holds more than the five first-page items after
		// idle.
		assertEquals("UK001 UK002 UK003 UK004 UK005 UK006 UK007 UK014 UK015", asins(products.getListAdapter()));
	}

	@Test
	public void filterPagesOnAfterTheListHasEnded() throws Exception {
		ProductsListFragment products = openMoviesCategory("uk", 4);
		// The list is first scrolled to its end. The DVD list that replaces it must still load
		// further items when scrolled to its own end.
		products.getListView().setSelection(products.getListAdapter().getCount() - 1);
		idle();

		check(products, R.id.filter_btn_dvd);
		products.getListView().setSelection(products.getListAdapter().getCount() - 1);
		idle();
		assertEquals("UK001 UK003 UK005 UK006 UK014 UK015", asins(products.getListAdapter()));
	}

	@Test
	public void filtersReplaceTheListAndAllRestoresIt() throws Exception {
		ProductsListFragment products = openMoviesCategory("uk", 4);

		check(products, R.id.filter_btn_dvd);
		// The DVD and Blu-ray lists split the nine items of All into six and three, with no
		// product in both.
		assertEquals("UK001 UK003 UK005 UK006 UK014 UK015", asins(products.getListAdapter()));
		check(products, R.id.filter_btn_bluray);
		assertEquals("UK002 UK004 UK007", asins(products.getListAdapter()));
		check(products, R.id.filter_btn_all);
		assertEquals("UK001 UK002 UK003 UK004 UK005 UK006 UK007 UK014 UK015", asins(products.getListAdapter()));

		// The server is restarted in finally so that the later steps and tests can reach it again.
		stopServer();
		try {
			check(products, R.id.filter_btn_dvd);
		} finally {
			startServer();
		}
		// A failed filter fetch empties the list and shows the no_filter_content alert.
		assertEquals(0, products.getListAdapter().getCount());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.no_filter_content), shadowOf(alert).getMessage().toString());

		// A filter that fails after its screen is gone, as after a rotation, alerts no one.
		queueTasks();
		check(products, R.id.filter_btn_bluray);
		// The Blu-ray fetch is still queued when the activity is destroyed and the server is
		// stopped. It then fails with no screen left and must end without an exception.
		controller.pause().stop().destroy();
		stopServer();
		try {
			runQueuedTasks();
		} finally {
			startServer();
		}
	}

	@Test
	public void pageOfTheOldListIsDroppedAfterASwitch() throws Exception {
		ProductsListFragment products = openMoviesCategory("uk", 4);
		queueTasks();
		check(products, R.id.filter_btn_dvd);
		// The DVD list arrives and asks for its second page, which comes only after All.
		runQueuedTasks();
		check(products, R.id.filter_btn_all);
		runQueuedTasks();
		// Only the five first-page items of All remain, with no DVD item mixed in.
		assertEquals("UK001 UK002 UK003 UK004 UK005", asins(products.getListAdapter()));
	}
}
