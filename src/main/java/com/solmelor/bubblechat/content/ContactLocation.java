/*
 * Read access to a contact's coordinates and accuracy, plus copying from another location.
 */
package com.solmelor.bubblechat.content;

import android.location.Location;

public interface ContactLocation {

    int getId();

    double getLatitude();

    double getLongitude();

    float getAccuracy();

    Location getLocation();

    void set(ContactLocation contactLocation);

}
