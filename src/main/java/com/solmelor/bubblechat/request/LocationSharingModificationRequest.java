/*
 * Holds per-group location-sharing flags under LOCATION_SHARING_MODIFICATION, built from varargs
 * pairs into a read-only enum map.
 */
package com.solmelor.bubblechat.request;

import android.util.Pair;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class LocationSharingModificationRequest extends ClientRequest {
    
    private final Map<Group, Boolean> mModifications;
    
    private LocationSharingModificationRequest(
            Pair<Group, Boolean>... modifications) {
        super(Type.LOCATION_SHARING_MODIFICATION);
        
        // EnumMap keeps one entry per group, so with duplicates the last pair wins: (FRIEND, true)
        // then (FRIEND, false) leaves FRIEND mapped to false. No pairs gives an empty map, and a
        // pair with a null group throws NullPointerException.
        Map<Group, Boolean> tempMap = new EnumMap<Group, Boolean>(Group.class);
        for (Pair<Group, Boolean> modif : modifications) {
            tempMap.put(modif.first, modif.second);
        }
        // tempMap is not kept anywhere else, so wrapping it leaves callers with contents they
        // cannot change.
        mModifications = Collections.unmodifiableMap(tempMap);
    }
    
    public static LocationSharingModificationRequest newLocationSharingModificationRequest(
            Pair<Group, Boolean>... modifications) {
        return new LocationSharingModificationRequest(modifications);
    }
    
    public final Map<Group, Boolean> getModifications() {
        return mModifications;
    }
    
    public enum Group {
        
        FRIEND,
        ;
        
    }
}
