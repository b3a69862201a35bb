package com.solmelor.bubblechat;

import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the host: on a device, the framework's drawables named by class (such as the spinners'
 * AnimationScaleListDrawable) are always found by the framework's class loader. Resources that
 * appcompat-v7 creates for its activities carry the JVM's system class loader instead, which under
 * Robolectric holds a second, uninstrumented copy of the framework; this loads them from the
 * framework's loader, as a device does. Registered in robolectric.properties.
 */
@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {

	@Implementation
	protected Drawable inflateFromClass(String className) throws ReflectiveOperationException {
		// Loading through the framework's own loader resolves the class against the instrumented
		// framework. It needs a public no-argument constructor; otherwise the
		// ReflectiveOperationException propagates.
		return Class.forName(className, true, Drawable.class.getClassLoader())
				.asSubclass(Drawable.class).getConstructor().newInstance();
	}
}
