/*
 * Holds fixed header values for the REST calls; every content type and accept value, binary ones
 * included, is the JSON media type.
 */
package com.velrevel.android.net;

/**
 * Header values used for the REST calls.
 * 
 */
public class AmazonHttpHeaders 
{	
	public final static String APPID = "YOUR_APP_ID";
	public final static String ContentTypeHeader  = "application/json";
	public final static String ContentTypeBinaryHeader  = "application/json";
	public final static String AcceptHeader = "application/json";
	public final static String AcceptBinaryHeader = "application/json";
		
}
