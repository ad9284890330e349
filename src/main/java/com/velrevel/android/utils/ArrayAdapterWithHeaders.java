/*
 * List adapter that renders a mix of header rows and Category rows, choosing the layout for each
 * position by Item.isHeader. The layout ids and text-field ids come from the constructor, and each
 * row's TextView is filled from the header title or the category label.
 */
package com.velrevel.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrevel.android.model.Category;
import com.velrevel.android.model.HeaderItem;
import com.velrevel.android.model.Item;

public class ArrayAdapterWithHeaders<T> extends LFArrayAdapter<T> {

	private LayoutInflater vi;
	private int itemView, headerView, itemFieldName, headerFieldName;


	public ArrayAdapterWithHeaders(Context context, int headerView, int itemView, int headerFieldName, int itemFieldName) {
		// Passes 0 as the layout resource because getView inflates headerView or itemView itself.
		super(context, 0);
		this.headerView = headerView;
		this.itemView = itemView;
		this.headerFieldName = headerFieldName;
		this.itemFieldName = itemFieldName;
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		Item item = (Item) this.getItem(position);

		// A null item returns convertView unchanged. Items that are not headers must be Category
		// instances, or the cast throws.
		if (item != null) {
			if(item.isHeader()) {
				HeaderItem headerItem = (HeaderItem)item;
				v = vi.inflate(headerView, null);
				v.setOnClickListener(null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);

				final TextView headerTextView = (TextView)v.findViewById(this.headerFieldName);
				headerTextView.setText(headerItem.getTitle());
			} else {
				Category category = (Category) item;
				v = vi.inflate(itemView, null);

				final TextView title = (TextView)v.findViewById(this.itemFieldName);

				if (title != null) {
					title.setText(category.getLabel());
				}
			}
		}
		return v;
	}
}
