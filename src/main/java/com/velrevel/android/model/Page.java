package com.velrevel.android.model;

import java.io.Serializable;

/**
 * The next page of a product list.
 */
public class Page implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String url;

	public Page(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}
}
