/*
 * Extends an Android Location with a bubble radius, and reports accuracy as that radius scaled by
 * 1000 instead of any accuracy copied from the source location.
 */
package com.solmelor.bubblechat.util;

import android.location.Location;

public class BubbleLocation extends Location {

    private float mBubbleRadius;

    public BubbleLocation(String provider, float bubbleRadius) {
        this(new Location(provider), bubbleRadius);
    }

    public BubbleLocation(Location location, float bubbleRadius) {
        super(location);
        setBubbleRadius(bubbleRadius);
    }

    public float getBubbleRadius() {
        return mBubbleRadius;
    }

    public void setBubbleRadius(float newRadius) {
        mBubbleRadius = newRadius;
    }

    @Override
    public float getAccuracy() {
        // A radius of 0.5 gives an accuracy of 500.0.
        return getBubbleRadius() * 1000.0f;
    }

}
