package com.solmelor.bubblechat;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the host: Robolectric's own shadow of the platform's zoom buttons (which the maps'
 * built-in zoom controls use) builds no buttons, so the calls that reach them would fail; here they
 * do nothing. Registered in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController extends org.robolectric.shadows.ShadowZoomButtonsController {

	/**
	 * These do nothing, because there are no buttons to enable or show.
	 */
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}

	@Implementation
	protected boolean onTouch(View view, MotionEvent event) {
		// The touch is not consumed, so the view goes on to handle it.
		return false;
	}
}
