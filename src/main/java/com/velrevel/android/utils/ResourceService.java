/*
 * Thin wrapper over a Context for reading strings, integers and drawable ids from the app's
 * resources. getDrawableId builds a fully qualified name with compileResourcePath and resolves it
 * through getIdentifier. The name must be in package:type/name form, because getIdentifier is
 * given null for both type and package.
 */
package com.velrevel.android.utils;

import android.content.Context;

/**
 * Enables access to application resources including strings & image
 * identifiers etc.
 */

public class ResourceService {

	
	private static final String RESOURCE_DRAWABLE_PREFIX = "com.velrevel.android:drawable/";
	public static final String CERTIFICATE = "certificate";
	private static final String RESOURCE_ERROR = "General resource error: ";
	private final Context context;

	ResourceService(final Context aContext) {
		context = aContext;
	}

	public String getString(final int aResourceId) {
		return context.getString(aResourceId);
	}

	public String getString(final int aResourceId, final Object... formatArgs) {
		String string ;
		try {
			string = context.getResources().getString(aResourceId, formatArgs);
		} catch (final IndexOutOfBoundsException exception) {
			string = RESOURCE_ERROR + aResourceId+", "+formatArgs;
		}
		return string;
	}

	public int getInt(final int aResourceId) {
		return context.getResources().getInteger(aResourceId);
	}

	public int getDrawableId(final String... aDrawablePath) {
		final String path = compileResourcePath(RESOURCE_DRAWABLE_PREFIX, aDrawablePath);
		// getIdentifier returns 0 when no drawable has that name, so a 0 result means no match.
		return context.getResources().getIdentifier(path, null, null);
	}
	
	/**
	 * The first component follows the prefix directly and later ones are joined with "_". For
	 * example, {"star", "red"} gives "com.velrevel.android:drawable/star_red".
	 */
	String compileResourcePath(final String aDrawablePath, final String[] aDrawablePathComponent) {
		final StringBuffer path = new StringBuffer();
		String delimeter = aDrawablePath;
		boolean first = true;
		// With no components the loop never runs, and the path comes back empty, without even the
		// prefix.
		for (String pathComponent : aDrawablePathComponent) { 
			path.append(delimeter).append(pathComponent);
			if (first) {
				first = false;
				delimeter ="_";
			}
		}
		return path.toString();
	}
}
