/*
 * A map view built on osmdroid's MapView that sets itself up with the MAPNIK tile source,
 * multi-touch gestures, built-in zoom buttons and a minimum zoom level of 4. Every public
 * constructor funnels into the protected six-argument one, which calls the superclass and then
 * runs initFriendMapView. The AttributeSet constructor, used when the view is inflated from a
 * layout, supplies a 256-pixel tile size and a new DefaultResourceProxyImpl. In the layout editor
 * preview the setup is skipped, so the preview shows a bare MapView.
 */
package com.solmelor.bubblechat.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

public final class FriendMapView extends MapView {

	private IGeoPoint mFriendLocation;

	private void initFriendMapView() {
		setTileSource(TileSourceFactory.MAPNIK);

		getController();
		
		setMultiTouchControls(true);  
		setBuiltInZoomControls(true);
		// Neither pinch gestures nor the zoom buttons can zoom out past level 4.
		setMinZoomLevel(4);		
	}
	
	protected FriendMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs) {
		super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler, attrs);

		// The layout editor preview only gets a bare map, because tile-source and control setup
		// are skipped here.
		if ( isInEditMode() ) {
			return;
		}
		
		initFriendMapView();
		
	}

	public FriendMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider, Handler tileRequestCompleteHandler) {
		this(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler, null);
	}

	public FriendMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
		this(context, tileSizePixels, resourceProxy, aTileProvider, null);
	}

	public FriendMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy) {
		this(context, tileSizePixels, resourceProxy, null);
	}

	public FriendMapView(Context context, int tileSizePixels) {
		this(context, tileSizePixels, new DefaultResourceProxyImpl(context));
	}

    public FriendMapView(final Context context, final AttributeSet attrs) {
        // Layout inflation enters here, passing a 256-pixel tile size and null for the tile
        // provider and the completion handler.
        this(context, 256, new DefaultResourceProxyImpl(context), null, null, attrs);
    }
    
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}
	
}
