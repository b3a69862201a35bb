package com.solmelor.bubblechat.activity;

import android.location.Location;

/**
 * This class is designed to contain informations about a bubble location and its radius
 * 
 */
public class BubbleLocation extends Location {

	private float mBubbleRadius;

	/**
	 * An instance of BubbleLocation need a provider to match the constructor of the parent class (android.location)
	 * 
	 * @param provider
	 *            {@link LocationManager#GPS_PROVIDER} or {@link LocationManager#NETWORK_PROVIDER}
	 * @param bubbleRadius
	 *            the radius of the bubble
	 */
	public BubbleLocation(String provider, float bubbleRadius) {
		// The empty location only gives the parent constructor a provider; its coordinates are not
		// set here.
		this(new Location(provider), bubbleRadius);
	}

	public BubbleLocation(Location location, float bubbleRadius) {
		super(location);
		setBubbleRadius(bubbleRadius);
	}

	/**
	 * @return the bubble radius
	 */
	public float getBubbleRadius() {
		return mBubbleRadius;
	}

	/**
	 * @param newRadius
	 *            the bubble radius to set
	 */
	public void setBubbleRadius(float newRadius) {
		mBubbleRadius = newRadius;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.location.Location#getAccuracy()
	 */
	@Override
	public float getAccuracy() {
		// the accuracy is the bubble radius multiplied by 1000
		return getBubbleRadius() * 1000;
	}

}
