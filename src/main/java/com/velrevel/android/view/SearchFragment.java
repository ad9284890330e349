/*
 * Shows a list titled "Search" through an ArrayAdapter over a product list that starts empty; each
 * row shows the Product's toString in simple_list_item_1.
 */
package com.velrevel.android.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.velrevel.android.model.Product;

import java.util.ArrayList;

public class SearchFragment extends LoveListFragment {

	private ArrayList<Product> products;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActivity().setTitle("Search");
		products = new ArrayList<Product>();	
		ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(
				getActivity(),
                android.R.layout.simple_list_item_1, products);
		setListAdapter(adapter);
	}

}
