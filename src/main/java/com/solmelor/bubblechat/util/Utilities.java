package com.solmelor.bubblechat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Static helpers for text filtering, bitmaps and byte arrays.
 */
public final class Utilities {

	private Utilities() {
		// Disallow instantiation of this class.
	}

	/**
	 * Every control character, newlines and tabs included, becomes one space, so the length of
	 * the text does not change.
	 */
	public static String replaceControlCharsWithSpaces(String text) {
		// \p{Cc} covers only the C0 and C1 controls. Other invisible characters, such as
		// zero-width spaces, are kept.
		return text.replaceAll("\\p{Cc}", " ");
	}

	/**
	 * True when the text, without its leading and trailing whitespace, has at least
	 * minimumLength characters.
	 */
	public static boolean isLongEnoughAfterTrimming(String text, int minimumLength) {
		// trim removes only characters up to U+0020, so a text of non-breaking spaces still counts
		// toward the length.
		return text.trim().length() >= minimumLength;
	}

	/**
	 * Decodes the image behind a content Uri. Returns null when the data is not an image
	 * BitmapFactory can decode; throws when the Uri cannot be opened.
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
		try (InputStream input = context.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(input);
		}
	}

	/**
	 * Compresses the bitmap as PNG, the format avatars are cached in.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Returns a new array holding first's bytes followed by second's.
	 */
	public static byte[] concatenateByteArrays(byte[] first, byte[] second) {
		// A combined length above Integer.MAX_VALUE wraps to a negative size and throws
		// NegativeArraySizeException.
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Returns the first key found whose value equals the given value, or null if there is none.
	 */
	public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
		for (Entry<K, V> entry : map.entrySet()) {
			// value.equals is called, so a null value throws. With several matching keys, the
			// map's iteration order decides which one is returned.
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

}
