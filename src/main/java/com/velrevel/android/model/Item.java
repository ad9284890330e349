package com.velrevel.android.model;

import java.io.Serializable;

/**
 * Provides the type of item for a listview.
 * 
 */
public interface Item extends Serializable
{
	/**
	 * True when the listview row is a header rather than a content item.
	 */
	boolean isHeader();
}
