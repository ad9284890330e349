package com.velrevel.android.net;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.velrevel.android.model.Product;
import com.velrevel.android.utils.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains all the downloader logic necessary for downloading
 * Thumbnail Images in background Threads
 */

public class ThumbnailDownloader<Token> extends HandlerThread {

	private static final String TAG = "ThumbnailDownloader";
	private static final int MESSAGE_DOWNLOAD = 0;

	Handler mHandler;
	/**
	 * Pending requests keyed by token. Queueing the same token again replaces its product, so only
	 * the latest product for a token is delivered.
	 */
	Map<Token, Product> synchRequestMap = Collections.synchronizedMap(new HashMap<Token, Product>());

	Handler mResponseHandler;
	Listener<Token> mListener;

	public interface Listener<Token> {
		void onThumbnailDownloaded(Token token, Product thumbnail);
	}

	public void setListener(Listener<Token> listener){
		mListener = listener;
	}

	public ThumbnailDownloader(Handler responseHandler){
		super(TAG);
		mResponseHandler = responseHandler;
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onLooperPrepared() {

		// Built here so the handler is bound to this thread's looper and downloads run off the
		// response thread. Until this runs, mHandler is null and queueThumbnail only records the
		// request; those requests are sent once the handler exists.
		mHandler = new Handler()	{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == MESSAGE_DOWNLOAD)
				{
					@SuppressWarnings("unchecked")
					Token token = (Token)msg.obj;
					Logger.d(TAG, "Got a request for url: " + synchRequestMap.get(token));
					handleRequest(token);
				}
			}

		};
		synchronized (synchRequestMap) {
			for (Token token : synchRequestMap.keySet())
				mHandler.obtainMessage(MESSAGE_DOWNLOAD, token).sendToTarget();
		}
	}

	private void handleRequest(final Token token)
	{
		try {
			// get product with synchronized request map
			final Product product = synchRequestMap.get(token);
			if (product != null) {
				final String url = product.getImageURL();
				if (url == null) return;
				byte[] bitmapBytes = AmazonEngine.getInstance().getBytes(url);
				Logger.d("APP_DEBUG","byteSize:"+bitmapBytes.length);
				final Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
				product.setImage(bitmap);

				// send response back to caller
				mResponseHandler.post(new Runnable() {
					public void run() {
						// get product from synchronized request map
						Product prod = synchRequestMap.get(token);
						// Delivers only while the token still maps to a product whose URL is the
						// same string object fetched here. A token re-queued meanwhile is skipped
						// and its entry is kept for the newer request.
						if (prod != null && prod.getImageURL() == url ){
							synchRequestMap.remove(token);
							mListener.onThumbnailDownloaded(token, product);
						}
					}
				});
			}
		}catch (IOException e) {
			Logger.e("APP_DEBUG","Exception:"+e.getMessage());
		}
	}

	public void queueThumbnail(Token token, Product product){
		synchRequestMap.put(token, product);
		if (mHandler != null){
			// The message carries only the token; the product is looked up when the message is
			// handled, so a later put for the same token wins.
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, token)
			.sendToTarget();	
		}
	}

	public void clearQueue(){
		// A download already running finds no entry when it posts back, so it is not delivered.
		mHandler.removeMessages(MESSAGE_DOWNLOAD);
		synchRequestMap.clear();
	}
}
