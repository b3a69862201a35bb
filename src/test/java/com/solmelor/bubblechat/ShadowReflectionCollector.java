package com.solmelor.bubblechat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the host: Robolectric adds a public instance field to the classes it instruments, among
 * them android.os.Build, which ACRA's ReflectionCollector reads as a constant and fails on, losing
 * the rest of the report (its custom data with it). This collects the same text from the static
 * fields only, as on a device. Registered in robolectric.properties, with org.acra.collector
 * instrumented.
 */
@Implements(className = "org.acra.collector.ReflectionCollector", isInAndroidSdk = false)
public class ShadowReflectionCollector {

	@Implementation
	public static String collectConstants(Class<?> someClass, String prefix) throws IllegalAccessException {
		StringBuilder result = new StringBuilder();
		for (Field field : someClass.getFields()) {
			// The instance field Robolectric adds is public, so getFields lists it, and get(null)
			// would fail on it. Only static fields are read.
			if (Modifier.isStatic(field.getModifiers())) {
				// A null or empty prefix adds no dot: with "Build" a line reads
				// "Build.MODEL=<value>", without it "MODEL=<value>".
				if (prefix != null && prefix.length() > 0) {
					result.append(prefix).append('.');
				}
				// One constant per line, in the order getFields returns them.
				result.append(field.getName()).append('=').append(field.get(null)).append('\n');
			}
		}
		return result.toString();
	}
}
