package com.velrevel.android.model;

import java.io.Serializable;

/**
 * Age certificate of a product, e.g. "12", "u" (BBFC) or "kj" (FSK).
 */
public class AudienceRating implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String rating;

	public AudienceRating(String rating)
	{
		this.rating = rating;
	}

	public String getRating()
	{
		return rating;
	}
}
