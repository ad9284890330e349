package com.velrevel.android.model;

/**
 * A section header row of a list.
 */
public class HeaderItem implements Item
{
	private static final long serialVersionUID = 1L;

	private final String title;

	public HeaderItem(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	@Override
	public boolean isHeader()
	{
		return true;
	}
}
