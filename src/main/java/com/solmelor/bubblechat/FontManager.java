/*
 * Loads typefaces from assets and caches them by asset path, so repeated lookups of one name reuse
 * the same object. A single lazily created instance holds the application context for asset
 * access.
 */
package com.solmelor.bubblechat;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class FontManager {
	private static final Map<String, Typeface> fontMap = Collections.synchronizedMap(new WeakHashMap<String, Typeface>());
	private static FontManager mInstance = null;
	private static final Object mLock = new Object();
	private final Context mAppContext;
	
	public static FontManager getInstance(Context context){
		synchronized(mLock){
			if ( mInstance == null ){
				mInstance = new FontManager(context);
			}	
			return mInstance;
		}
	}
	
	private FontManager(Context context){
		this.mAppContext = context.getApplicationContext();
	}
	
	public Typeface getTypeface(String typefaceName){
		// A name such as "title" resolves to the asset "fonts/title.ttf", which is also the cache
		// key.
		String assetPath = "fonts/" + typefaceName + ".ttf";
		if (!FontManager.fontMap.containsKey(assetPath)) {
			Typeface typeface = Typeface.createFromAsset(mAppContext.getAssets(), assetPath);
			if (typeface != null) {
                FontManager.fontMap.put(assetPath, typeface);
            }
		}
		return FontManager.fontMap.get(assetPath);
    }
}
