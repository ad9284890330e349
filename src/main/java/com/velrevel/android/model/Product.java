/*
 * Holds one product's string fields, ratings and image, converts them to JSON and survives Java
 * serialisation. The bitmap is transient, so setImage also keeps a PNG copy as bytes that are
 * serialised, and getImage rebuilds the bitmap from those bytes when it is missing, as after
 * deserialisation.
 */
package com.velrevel.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable
{
	/**
	 * Fixed so serialised instances still read back after compatible class changes; changing it
	 * makes previously written data fail to deserialise.
	 */
	private static final long serialVersionUID = 1111000L;
	
	/**
	 * Keys used by toJSON; as non-static, non-transient fields they are also written out by
	 * serialisation.
	 */
	private final String JSON_Asin = "asin";
	private final String JSON_Group = "group";
	private final String JSON_Availability = "availability";
	private final String JSON_DetailURL = "detailurl";
	private final String JSON_ImageURL = "imageurl";
	private final String JSON_ReleaseDate = "releasedate";
	private final String JSON_Runtime = "runtime";
	private final String JSON_Title = "title";
	private final String JSON_Rating = "rating";
	private final String JSON_Arating = "arating";
	private final String JSON_Image_Title = "imagetitle";
	
	private String asin;
	private String group;
	private String availability;
	private String detailURL;
	private String imageURL;
	private String releaseDate;
	private String runtime;
	private String title;
	private String directors;
	private String storageFormat;
	
	private Rating rating;
	private AudienceRating arating;
	
	// Image is not serialisable so serialised bytes are.
	private transient Bitmap image;
	private byte[] serialisedImage;
	
	/**
	 * Produces the products JSON object.
	 * @return product in JSON format.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject product = new JSONObject();
		
		// Any field still null is left out of the object, since JSONObject.put with a null value
		// removes the key rather than storing a null.
		product.put(JSON_Asin, asin);
		product.put(JSON_Group, group);
		product.put(JSON_Availability, availability);
		product.put(JSON_DetailURL, detailURL);
		product.put(JSON_ImageURL, imageURL);
		product.put(JSON_ReleaseDate, releaseDate);
		product.put(JSON_Runtime, runtime);
		product.put(JSON_Title, title);
		// Ratings are written as their getRating values, not as objects; an unset rating leaves
		// its key out.
		product.put(JSON_Rating, rating == null ? null : rating.getRating());
		product.put(JSON_Arating, arating == null ? null : arating.getRating());
		// The image title key holds the same text as the title key.
		product.put(JSON_Image_Title, title);
		return product;
	}
	
	public String getAsin() 
	{
		return asin;
	}
	
	public void setAsin(String asin) 
	{
		this.asin = asin;
	}
	
	public String getGroup() 
	{
		return group;
	}
	
	public void setGroup(String group) 
	{
		this.group = group;
	}
	
	public String getAvailability() 
	{
		return availability;
	}
	
	public void setAvailability(String availability) 
	{
		this.availability = availability;
	}
	
	public String getDetailURL() 
	{
		return detailURL;
	}
	
	public void setDetailURL(String detailURL) 
	{
		this.detailURL = detailURL;
	}
	
	public String getImageURL() 
	{
		return imageURL;
	}
	
	/**
	 * Adjusts the given url to the image variant to display.
	 * @param imageURL
	 */
	public void setImageURL(String imageURL) 
	{
		// Remove the "Rentalsash" prefix from the url.
		this.imageURL = imageURL.replace(".jpg", "_AC_.jpg").replace("Rentalsash", "");
	}
	
	public String getReleaseDate() 
	{
		return releaseDate;
	}
	
	public void setReleaseDate(String releaseDate) 
	{
		this.releaseDate = releaseDate;
	}
	
	public String getRuntime() 
	{
		return runtime;
	}
	
	public void setRuntime(String runtime) 
	{
		this.runtime = runtime;
	}
	
	public String getTitle() 
	{
		return title;
	}
	
	public void setTitle(String title) 
	{
		this.title = title;
	}
	
	public Rating getRating() 
	{
		return rating;
	}
	
	public void setRating(Rating rating) 
	{
		this.rating = rating;
	}
	
	public AudienceRating getAudienceRating() 
	{
		return arating;
	}
	
	public void setAudienceRating(AudienceRating arating) 
	{
		this.arating = arating;
	}

	
	/**
	 * Override to provide a more readable toString.
	 */
	@Override
	public String toString()
	{
		return title;
	}
	
	public void setImage(Bitmap image)
	{
		// A null bitmap leaves both the cached bitmap and its stored bytes unchanged.
		if( image == null )
			return;
		
		this.image = image;
		
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect; these bytes are the copy
		// that serialisation keeps.
		image.compress(Bitmap.CompressFormat.PNG, 100, blob);
		serialisedImage = blob.toByteArray();
	}
	
	public Bitmap getImage()
	{
		// Returns the cached bitmap if present; otherwise decodes the stored bytes once and caches
		// the result, returning null when no image was ever set.
		if( this.image != null ) 
		{
			return this.image;
		}
		else 
		{
			if ( serialisedImage != null )
				this.image = BitmapFactory.decodeByteArray(serialisedImage, 0, serialisedImage.length);
			
			return this.image;
		}
	}

	public void setDirectors(String directors) 
	{
		this.directors = directors;
	}
	
	public String getDirectors() 
	{
		return directors;
	}

	public void setStorageFormat(String storageFormat) 
	{
		this.storageFormat = storageFormat;
	}
	
	public String getStorageFormat() 
	{
		return storageFormat;
	}
}
