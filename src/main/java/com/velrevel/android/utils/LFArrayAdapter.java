/*
 * Passes both constructor forms straight to ArrayAdapter and adds nothing, so subclasses keep
 * ArrayAdapter's behaviour.
 */
package com.velrevel.android.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The app's base list adapter.
 */
public class LFArrayAdapter<T> extends ArrayAdapter<T> {

	public LFArrayAdapter(Context context, int resource) {
		super(context, resource);
	}

	public LFArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}
}
