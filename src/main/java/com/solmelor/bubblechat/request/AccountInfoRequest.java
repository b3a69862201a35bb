/*
 * Carries a request for one item of account information, tagged ACCOUNT_INFO;
 * ClientRequest.newAccountInfo forwards to the factory here.
 */
package com.solmelor.bubblechat.request;

public class AccountInfoRequest extends ClientRequest {
    
    private final Info mInfo;
    
    protected AccountInfoRequest(Info info) {
        super(Type.ACCOUNT_INFO);
        mInfo = info;
    }
    
    public static ClientRequest newAccountInfoRequest(Info info) {
        return new AccountInfoRequest(info);
    }
    
    public Info getInfo() {
        return mInfo;
    }
    
    /**
     * Each request carries exactly one of these items.
     */
    public enum Info {
        
        DISPLAY_NAME,
        AVATAR_ID,
        FRIEND_LIST,
        LOCATION_SHARING_WITH_FRIENDS,
        
    }
}
