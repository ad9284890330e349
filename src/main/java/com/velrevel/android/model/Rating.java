package com.velrevel.android.model;

import java.io.Serializable;

/**
 * Customer rating of a product: the average (e.g. "4.5") and how many ratings it comes from.
 */
public class Rating implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String rating;
	private final int count;

	public Rating(String rating, int count)
	{
		this.rating = rating;
		this.count = count;
	}

	public String getRating()
	{
		return rating;
	}

	public int getCount()
	{
		return count;
	}
}
