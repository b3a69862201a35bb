/*
 * Reads and writes avatar images as PNG files in the app's cache directory, one file per avatar
 * id; for example, id 42 maps to avatar_42.png there. Both methods open a buffered stream on that
 * path and close it in finally if it was opened. A missing file or a failed close is logged and
 * yields null or false.
 */
package com.solmelor.bubblechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class FileManager {

	private static final String CLASSTAG = FileManager.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	static private final String AVATAR_FILE_PREFIX = "avatar_";
	static private final String AVATAR_FILE_EXTENSION = ".png";
			
	private final Context mAppContext;
	
	FileManager(Context context){
		// Only the application context is kept, so a FileManager does not hold an activity in
		// memory.
		this.mAppContext = context.getApplicationContext();
	}
	
	Bitmap getAvatarBitmapFromId(int avatarId) {
		Bitmap bitmap = null;
		
		String pathName = this.getAvatarPathNameForId(avatarId);
		File avatarFile = new File(pathName);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = AvatarManager.AVATAR_WIDTH;
		options.outHeight = AvatarManager.AVATAR_HEIGTH;
		InputStream inputStream = null;
		
		try {
			inputStream = new BufferedInputStream(new FileInputStream(avatarFile));
			// decodeStream returns null for data it cannot decode, and that case is logged like a
			// missing avatar.
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			if (bitmap != null) {
				Logger.v(DEBUG, CLASSTAG, "Avatar(Id: " + avatarId + ") Found!");
			} else {
				Logger.w(DEBUG, CLASSTAG, "Avatar(Id: " + avatarId + ") Not found.");
			}
		} catch (FileNotFoundException fnfe) {
			Logger.w(DEBUG, CLASSTAG, fnfe);
		} finally {
			if ( inputStream != null ) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					Logger.w(true, CLASSTAG, ioe);
				}
			}
		}
		return bitmap;
	}
	
	boolean saveAvatarBitmapWithId(Bitmap bitmap, int avatarId) {
		boolean compressSuccess = false;
		
		String pathName = this.getAvatarPathNameForId(avatarId);
		File avatarFile = new File(pathName);
		OutputStream outputStream = null;
		
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(avatarFile));
			// PNG is lossless, so the quality argument of 0 has no effect on the image.
			compressSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
			Logger.v(DEBUG, CLASSTAG, "compressSuccess : " + compressSuccess);
		} catch (FileNotFoundException fnfe) {
			Logger.w(true, CLASSTAG, fnfe);
		} finally {
			if ( outputStream != null ) {
				try {
					outputStream.close();
				} catch (IOException ioe) {
					// The buffered data could not be written out, so the file is incomplete.
					compressSuccess = false;
					Logger.w(true, CLASSTAG, ioe);
				}
			}
		}
		return compressSuccess;
	}
	
	private String getAvatarPathNameForId(int avatarId) {
		String pathName = mAppContext.getCacheDir().getAbsolutePath()
						+ File.separator
						+ AVATAR_FILE_PREFIX
						+ avatarId
						+ AVATAR_FILE_EXTENSION;
		return pathName;
	}
	
	
}
