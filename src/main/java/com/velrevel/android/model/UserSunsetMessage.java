/*
 * Carries a user message text and a dismissible flag between Android components as a Parcelable;
 * writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.velrevel.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Used to represent a user message.
 *
 */
public class UserSunsetMessage implements Parcelable
{
	/**
	 * Required by Parcelable; rebuilds instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<UserSunsetMessage> CREATOR = new Parcelable.Creator<UserSunsetMessage>()
	{
		@Override
		public UserSunsetMessage createFromParcel(Parcel in)
		{
			return new UserSunsetMessage(in);
		}
		
		@Override
		public UserSunsetMessage[] newArray(int size)
		{
			return new UserSunsetMessage[size];
		}
	};
	
	private final String text;
	private final Boolean dismissible;
	
	public UserSunsetMessage(String text, boolean dismissible)
	{
		this.text = text;
		this.dismissible = dismissible;
	}
	
	public String getText()
	{
		return text;
	}
	
	public boolean isDismissible()
	{
		return dismissible;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeString(text);
		// The flag travels as one byte, 1 for true and 0 for false.
		out.writeByte((byte)(dismissible ? 1: 0 ));
	}

	private UserSunsetMessage(Parcel in)
	{
		text = in.readString();
		// Reads in write order, text first and then the byte, where only 1 means true.
		dismissible = in.readByte() == 1;
	}
}
