/*
 * Builds, once per process, eleven orange and eleven red star-strip bitmaps for ratings 0 to 5 in
 * half steps, and hands out the one that matches a rating. The public creators all go through the
 * private float starCreator, which runs init on its first call and then picks a cached strip by
 * exact comparison. The int overload divides by ten first. Because the strips are static, every
 * caller shares the same Bitmap objects.
 */
package com.velrevel.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.velrevel.android.R;

/**
 * Bitmaps have to be recycled when you don't 
 * use then any more
 */
public class RatingImageProducer {
	
	/**
	 * Orange strips, one per half step. The suffix is the rating times ten, so rating35 shows
	 * three and a half stars.
	 */
	private static Bitmap rating0;
	private static Bitmap rating05;
	private static Bitmap rating1;
	private static Bitmap rating15;
	private static Bitmap rating2;
	private static Bitmap rating25;
	private static Bitmap rating3;
	private static Bitmap rating35;
	private static Bitmap rating4;
	private static Bitmap rating45;
	private static Bitmap rating5;
	
	/**
	 * Red strips in the same half-step order, returned when isUserRating is true.
	 */
	private static Bitmap userrating0;
	private static Bitmap userrating05;
	private static Bitmap userrating1;
	private static Bitmap userrating15;
	private static Bitmap userrating2;
	private static Bitmap userrating25;
	private static Bitmap userrating3;
	private static Bitmap userrating35;
	private static Bitmap userrating4;
	private static Bitmap userrating45;
	private static Bitmap userrating5;
	
	/**
	 * Set after the first init, so later calls reuse the strips and ignore the context they pass.
	 */
	private static boolean initialized = false;
	
	private static void init(Context context) {
			
		Bitmap star = BitmapFactory.decodeResource(context.getResources(), R.drawable.orange_star);
		Bitmap starUnrated = BitmapFactory.decodeResource(context.getResources(), R.drawable.grey_star);
		Bitmap starHalfRated = BitmapFactory.decodeResource(context.getResources(), R.drawable.orange_half_star);
		
		// draw orange stars
		int starWidth = star.getWidth();
		int starSeparation = 2;
		int imageHeight = star.getHeight();
		int imageWidth = starWidth*5+(4 *starSeparation);
		int totalSeparation = starWidth+starSeparation;
		Bitmap blankOutImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(blankOutImage);
		Paint paint = new Paint();
		// Five grey stars form the base of every orange strip, so unfilled positions show grey.
		for (int i=0; i < 5; i++ ) {
			canvas.drawBitmap(starUnrated, i*totalSeparation, 0, paint);
		}
		// The bare grey strip is the zero rating and also the fallback for unmatched values.
		rating0 = Bitmap.createBitmap(blankOutImage);
		// The canvas is never cleared. Each step draws over what the earlier steps left, either
		// adding a half star at the next position or turning it full, and the createBitmap call
		// after each step holds that rating's strip. Reordering these calls would change which
		// field holds which rating.
		canvas.drawBitmap(starHalfRated, 0, 0, paint);
		rating05= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		rating1= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(starHalfRated, totalSeparation, 0, paint);
		rating15= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		rating2= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(starHalfRated, totalSeparation*2, 0, paint);
		rating25= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(star, totalSeparation*2, 0, paint);
		rating3= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(star, totalSeparation*2, 0, paint);
		canvas.drawBitmap(starHalfRated, totalSeparation*3, 0, paint);
		rating35= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(star, totalSeparation*2, 0, paint);
		canvas.drawBitmap(star, totalSeparation*3, 0, paint);
		rating4= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(star, totalSeparation*2, 0, paint);
		canvas.drawBitmap(star, totalSeparation*3, 0, paint);
		canvas.drawBitmap(starHalfRated, totalSeparation*4, 0, paint);
		rating45= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(star, totalSeparation*2, 0, paint);
		canvas.drawBitmap(star, totalSeparation*3, 0, paint);
		canvas.drawBitmap(star, totalSeparation*4, 0, paint);
		rating5= Bitmap.createBitmap(blankOutImage);
		
		
		// draw red stars
		star = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_star_small);
		starHalfRated = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_star_half_small);
		starWidth = star.getWidth();
		starSeparation = 2;
		imageHeight = star.getHeight();
		imageWidth = starWidth*5+(4 *starSeparation);
		totalSeparation = starWidth+starSeparation;
		blankOutImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(blankOutImage);
		 paint = new Paint();
		for (int i=0; i < 5; i++ ) {
			canvas.drawBitmap(starUnrated, i*totalSeparation, 0, paint);
		}
		userrating0 = Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(starHalfRated, 0, 0, paint);
		userrating05= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		userrating1= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(starHalfRated, totalSeparation, 0, paint);
		userrating15= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		userrating2= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(starHalfRated, totalSeparation*2, 0, paint);
		userrating25= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(star, totalSeparation*2, 0, paint);
		userrating3= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(star, totalSeparation*2, 0, paint);
		canvas.drawBitmap(starHalfRated, totalSeparation*3, 0, paint);
		userrating35= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(star, totalSeparation*2, 0, paint);
		canvas.drawBitmap(star, totalSeparation*3, 0, paint);
		userrating4= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(star, totalSeparation*2, 0, paint);
		canvas.drawBitmap(star, totalSeparation*3, 0, paint);
		canvas.drawBitmap(starHalfRated, totalSeparation*4, 0, paint);
		userrating45= Bitmap.createBitmap(blankOutImage);
		canvas.drawBitmap(star, 0, 0, paint);
		canvas.drawBitmap(star, totalSeparation, 0, paint);
		canvas.drawBitmap(star, totalSeparation*2, 0, paint);
		canvas.drawBitmap(star, totalSeparation*3, 0, paint);
		canvas.drawBitmap(star, totalSeparation*4, 0, paint);
		userrating5= Bitmap.createBitmap(blankOutImage);

	
	}
	
	/**
	 * An integer rating in tenths, such as 35, becomes 3.5f. Values that are not whole or half
	 * steps, such as 37, match no branch and get the zero-star strip.
	 */
	public static Bitmap starCreator(Context context, int rating, boolean isUserRating){
	    return starCreator(context,(float) (rating / 10.0),isUserRating);
		
	}
	
	/**
	 * Shorthand for the red user-rating strips; orangeStarCreator below selects the orange set.
	 */
	public static Bitmap redStarCreator(Context context, float rating) {
		return starCreator(context,rating,true);
	}
	
	public static Bitmap orangeStarCreator(Context context, float rating) {
		return starCreator(context,rating,false);
	}
	
/**
 * Ratings are matched by exact float equality, which works for half steps because they are exactly
 * representable. Anything else, including negative values or values above 5, falls through to the
 * zero-star strip.
 */
private static Bitmap starCreator(Context context, float rating, boolean isUserRating) {
	  if ( ! initialized ) {
		  init(context);
		  initialized = true;
	  }
	  
      // True picks the red set built in the second half of init, and false picks the orange set.
      if(isUserRating){
	        return (rating == 0.5f)? userrating05: 
	               (rating == 1f)   ? userrating1:
	               (rating == 1.5f) ? userrating15: 
	        	   (rating == 2f  ) ? userrating2: 
	        	   (rating == 2.5f) ? userrating25: 
	        	   (rating == 3f)   ? userrating3: 
	        	   (rating == 3.5f) ? userrating35: 
	        	   (rating == 4f)   ? userrating4: 
	        	   (rating == 4.5f) ? userrating45: 
	        	   (rating == 5f)   ? userrating5: 
	        	   userrating0;

	    }
	    else{
	        return (rating == 0.5f)? rating05: 
	               (rating == 1f)   ? rating1:
	               (rating == 1.5f) ? rating15: 
	        	   (rating == 2f  ) ? rating2: 
	        	   (rating == 2.5f) ? rating25: 
	        	   (rating == 3f)   ? rating3: 
	        	   (rating == 3.5f) ? rating35: 
	        	   (rating == 4f)   ? rating4: 
	        	   (rating == 4.5f) ? rating45: 
	        	   (rating == 5f)   ? rating5: 
	        	   rating0;
	    }
	}
	
}
