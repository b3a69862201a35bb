/*
 * Carries the friendship id whose location is asked for, tagged FRIEND_LOCATION_REQUEST; the
 * protected constructor lets subclasses reuse the tag, and the id is not checked.
 */
package com.solmelor.bubblechat.request;

public class FriendLocationRequest extends ClientRequest {
    
    private final int mFriendshipId;
    
    protected FriendLocationRequest(int friendshipId) {
        super(Type.FRIEND_LOCATION_REQUEST);
        mFriendshipId = friendshipId;
    }
    
    public static FriendLocationRequest newFriendLocationRequest(int friendshipId) {
        return new FriendLocationRequest(friendshipId);
    }
    
    public int getFriendshipId() {
        return mFriendshipId;
    }
}
