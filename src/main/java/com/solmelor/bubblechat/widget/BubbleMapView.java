package com.solmelor.bubblechat.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.solmelor.bubblechat.util.BubbleLocation;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

/**
 * Map view preset like FriendMapView, that can centre on a bubble and zoom so its whole radius
 * is shown.
 */
public final class BubbleMapView extends MapView {

	private void initBubbleMapView() {
		setTileSource(TileSourceFactory.MAPNIK);

		// Called only for its side effect of making the controller exist.
		getController();

		setMultiTouchControls(true);
		setBuiltInZoomControls(true);
		// Level 4 is also the floor for zoomToFitBubbleRadius, which stops there even when the
		// circle still doesn't fit.
		setMinZoomLevel(4);
	}

	public BubbleMapView(final Context context, final AttributeSet attrs) {
		// Inflation from XML uses 256-pixel tiles and a default resource proxy, as FriendMapView.
		super(context, 256, new DefaultResourceProxyImpl(context), null, null, attrs);

		// The layout editor's preview gets only the bare map, with no tile source, controls or
		// zoom limit set.
		if ( isInEditMode() ) {
			return;
		}

		initBubbleMapView();
	}

	/**
	 * Centres the map on the bubble and picks the highest zoom level at which the circle of the
	 * bubble radius fits in the smaller side of the view. Before layout the view has no size, so
	 * only the centre is set; a radius of 0 gives the highest zoom level.
	 */
	public void zoomToFitBubbleRadius(BubbleLocation bubbleLocation) {
		GeoPoint center = new GeoPoint(bubbleLocation);
		int sizePixels = Math.min(getWidth(), getHeight());

		if (sizePixels > 0) {
			// getAccuracy gives the bubble radius in metres.
			double diameterMeters = 2.0 * bubbleLocation.getAccuracy();
			// Ground resolution is metres per pixel at this latitude. With 256-pixel tiles at the
			// equator, a 500 m radius (1000 m) in a 400-pixel view gives zoom 16 at 2.39 m/px,
			// which is 955 m and too small, so the loop steps down. Zoom 15 at 4.78 m/px gives
			// 1911 m, which fits.
			int zoomLevel = getMaxZoomLevel();
			while (zoomLevel > getMinZoomLevel()
					&& TileSystem.GroundResolution(center.getLatitude(), zoomLevel) * sizePixels < diameterMeters) {
				zoomLevel--;
			}
			getController().setZoom(zoomLevel);
		}

		// The centre is set after the zoom, since the zoom change keeps the previous centre.
		getController().setCenter(center);
	}

}
