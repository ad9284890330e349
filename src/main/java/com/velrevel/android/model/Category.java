package com.velrevel.android.model;

/**
 * A category of the content service: a root (movies, TV), a hot list or genre under a root, or a
 * product filter. The text names it; the label is what the lists show.
 */
public class Category implements Item
{
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String label;
	private final String text;
	private final String url;
	private final boolean hot;

	public Category(String key, String label, String text, String url, boolean hot)
	{
		this.key = key;
		this.label = label;
		this.text = text;
		this.url = url;
		this.hot = hot;
	}

	@Override
	public boolean isHeader()
	{
		return false;
	}

	public String getKey()
	{
		return key;
	}

	public String getLabel()
	{
		return label;
	}

	public String getText()
	{
		return text;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean isHot()
	{
		return hot;
	}
}
