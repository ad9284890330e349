package com.velrevel.android.utils;

import android.content.Context;

/**
 * The expiration constant works out to 1 × 60 × 24 × 7 = 10080 minutes, one week. Nothing shown
 * reads either constant.
 */
public  class CachedAsyncImageLoader {

	// how long, in minutes, should the cached image be kept until expiration?
	private static final long EXPIRATION_IN_MINUTES = 1 * 60 * 24 * 7;

	// number of threads in the loader's thread pool
	private static final int THREAD_POOL_SIZE = 1;
	
	public CachedAsyncImageLoader(Context context) {

	}


}
