/*
 * Carries the new display name under DISPLAY_NAME_MODIFICATION; the string is stored as given,
 * null included, and instances come only from the static factory because the constructor is
 * private.
 */
package com.solmelor.bubblechat.request;

public class DisplayNameModificationRequest extends ClientRequest {

    private final  String displayName;
    
    private DisplayNameModificationRequest(String displayName) {
        super(Type.DISPLAY_NAME_MODIFICATION);
        this.displayName = displayName;
    }
    
    public static DisplayNameModificationRequest newDisplayNameModificationRequest(String displayName) {
        return new DisplayNameModificationRequest(displayName);
    }
    
    public String getDisplayName() {
        return displayName;
    }
}
