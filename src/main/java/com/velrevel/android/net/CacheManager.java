package com.velrevel.android.net;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.velrevel.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Timer;

/**
 * Responsible for handling product list caching.
 * Objects are serialised to private files named after the language and key.
 *
 */
public class CacheManager 
{
	public static final int MovieCategory = 0;
	public static final int TVCategory = 1;
	
	private String moviesCategoryListFilename = "mvcatlist.json";
	private String tvCategoryListFilename = "tvcatlist.json";
	
	private Timer cacheTimer;
	
	private static CacheManager _instance = null;
	
	private CacheManager(){
		// A Timer starts its own background thread when constructed.
		cacheTimer = new Timer();
	}
	
	private static FileOutputStream getOutputStream(Context context, final String cacheFolder, final String targetFile) throws FileNotFoundException{
		File cacheDir = context.getDir(cacheFolder, Context.MODE_PRIVATE);
		File cacheFile = new File(cacheDir, targetFile);
		FileOutputStream outStream = new FileOutputStream(cacheFile);
		
		return outStream;
	}
	
	public static void writeObject(Context context, final String key, final String targetLanguage, final Object javaObject) throws IOException{
		Logger.d("APP_DEBUG", "CachedDirectory=" + context.getCacheDir() + "ExternalCacheDir:" + context.getExternalCacheDir() + "TestDir:" + context.getDir("test", Context.MODE_PRIVATE));
		Logger.d("APP_DEBUG", "Writing Object..");
		// File name is "<targetLanguage>_<key>", e.g. "en_movies"; an existing file of that name
		// is replaced. javaObject and everything it references must be Serializable or
		// NotSerializableException is thrown.
		FileOutputStream fos = context.openFileOutput(targetLanguage+ "_" + key, Context.MODE_PRIVATE);		
		ObjectOutputStream oos = null;
		
		try {
			oos = new ObjectOutputStream(fos);
			oos.writeObject(javaObject);
		} finally {
			// Closing the object stream first flushes its buffered data before the file stream
			// closes. Both are closed when the write fails too.
			if (oos != null)
				oos.close();
			fos.close();
		}
	}
	
	public static Object readObject(Context context, final String key, final String targetLanguage) throws IOException, ClassNotFoundException{
		Logger.d("APP_DEBUG", "Reading Object..");
		// Reads the file writeObject produced for the same key and language; FileNotFoundException
		// if none exists, ClassNotFoundException or InvalidClassException if the stored classes no
		// longer match.
		FileInputStream fis = context.openFileInput(targetLanguage + "_" + key);
		ObjectInputStream ois = new ObjectInputStream(fis);
		Object objectToReturn = null;
		try {
			objectToReturn = ois.readObject();
		} finally {
			ois.close();
		}
		
		return objectToReturn;
	}
	
	/**
	 * Synchronised so concurrent first calls still create a single instance.
	 */
	public synchronized static CacheManager getInstance(){
		if(_instance == null){
			_instance = new CacheManager();
		}
		
		return _instance;
	}
	
	private void doBackgroundRefresh(){
		
	}
	
	private void checkLocalExternalAvailibility(){
		// note this checks whether external storage is
		// available for reading.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			// External Storage Available
		}
	}
	
	/**
	 * helper method for finding out which country the user is currently based in.
	 * @param activity
	 * @return the SIM country code, or null if none is available.
	 */
	public static String getCountryFromSIMCard(Activity activity){
		TelephonyManager mTelephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE); 
		
		String simCountry = mTelephonyMgr.getSimCountryIso();
		
		Logger.d("APP_DEBUG", "SimCountry:" + simCountry);
		
		// An empty code is turned into null so callers need only a null check.
		if (simCountry == null || simCountry.isEmpty()){
			simCountry = null;
		}
		
		return simCountry;
	}

}
