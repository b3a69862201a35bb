package com.solmelor.bubblechat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Keeps the latest location from the GPS and network providers; each new fix is announced with a
 * local SINGLE_LOCATION_UPDATE_ACTION broadcast.
 */
public class LocationService extends Service implements LocationListener {

	private static final boolean DEBUG = false;
	private static final String CLASSTAG = LocationService.class.getSimpleName();

	public static final String SINGLE_LOCATION_UPDATE_ACTION = "com.solmelor.bubblechat.LocationService.SINGLE_LOCATION_UPDATE_ACTION";

	/**
	 * Both loops go through this order, so a usable GPS fix is taken before a network one.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	// In meters and milliseconds: a known location this accurate and this recent is used at start.
	private static final float INITIAL_LOCATION_ACCURACY = 100.0F;
	/**
	 * A last known fix is used at start only if it is within 100 m accuracy and at most 60 s old.
	 */
	private static final long INITIAL_LOCATION_MAX_AGE = 60000L;

	private static volatile LocationService sLocationService;

	// A provider of "?" marks the location as invalid: there is no fix yet.
	private static volatile Location sLocation = new Location("?");

	private LocationManager mLocationManager;

	public static LocationService getLocationService() {
		return sLocationService;
	}

	/**
	 * @return the latest location, never null; its provider is "?" while there is no fix.
	 */
	public static Location getLocation() {
		return sLocation;
	}

	/**
	 * @return the number of enabled location providers (GPS, network), 0 with no service.
	 */
	public static int getLocationSources() {
		int sources = 0;
		// The volatile field is read once, so it cannot turn null between the check and the loop.
		LocationService service = sLocationService;
		if (service != null) {
			for (String provider : PROVIDERS) {
				if (service.mLocationManager.isProviderEnabled(provider))
					sources++;
			}
		}
		return sources;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.i(DEBUG, CLASSTAG, "onCreate@" + System.currentTimeMillis());
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sLocationService = this;

		// If no provider is enabled, nothing is requested and sLocation keeps its "?" provider.
		getLastKnowLocationOrRequestSingleUpdate(INITIAL_LOCATION_ACCURACY, INITIAL_LOCATION_MAX_AGE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		sLocationService = null;
		// Removes this listener, which also drops single updates still pending.
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Take the last known location of an enabled provider if it is accurate and recent enough,
	 * otherwise ask each enabled provider for one update.
	 * 
	 * @param accuracy the largest accepted accuracy radius, in meters
	 * @param maxAge the largest accepted age, in milliseconds
	 */
	public void getLastKnowLocationOrRequestSingleUpdate(float accuracy, long maxAge) {
		for (String provider : PROVIDERS) {
			if (mLocationManager.isProviderEnabled(provider)) {
				Location lastKnownLocation = mLocationManager.getLastKnownLocation(provider);
				// A null last fix, an inaccurate one, or an old one is skipped. For example, a fix
				// taken at time t passes the age test until t + 60000 ms.
				if (lastKnownLocation != null
						&& lastKnownLocation.getAccuracy() <= accuracy
						&& System.currentTimeMillis() - lastKnownLocation.getTime() <= maxAge) {
					// The first acceptable fix ends the search; later providers are not consulted.
					onLocationChanged(lastKnownLocation);
					return;
				}
			}
		}

		for (String provider : PROVIDERS) {
			if (mLocationManager.isProviderEnabled(provider)) {
				Logger.d(DEBUG, CLASSTAG, "requestSingleUpdate/" + provider);
				// Callbacks come on the main thread. With both providers enabled, two fixes may
				// arrive, and the later one replaces the earlier one.
				mLocationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Logger.d(DEBUG, CLASSTAG, "onLocationChanged/" + location.getProvider() + "/accuracy:" + location.getAccuracy());
		// The newest fix always wins, whatever its accuracy compared with the previous one.
		sLocation = location;
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SINGLE_LOCATION_UPDATE_ACTION));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
